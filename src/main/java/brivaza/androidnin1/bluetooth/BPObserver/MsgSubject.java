/*
 * Passes raw socket input from BpReaderThread to BrivazaMsgObserver listeners. notifyObserverMsg
 * hands over the read buffer, and notifyObserverErr reports a read that failed. Like BPSubject,
 * each notification iterates a cloned snapshot of the Vector, so listeners added or removed during
 * a pass take effect on the next one.
 */
package brivaza.androidnin1.bluetooth.BPObserver;

import android.util.Log;

import java.util.Enumeration;
import java.util.Vector;

public class MsgSubject implements BrivazaMsgSubject {
    private Vector observersVector  = new Vector();//观察者

    public MsgSubject(){}
    public Enumeration observers() {
        return ((Vector) observersVector.clone()).elements();
    }

    @Override
    public void attach(BrivazaMsgObserver msgObserver) {
        observersVector.add(msgObserver);
    }
    @Override
    public void detach(BrivazaMsgObserver msgObserver) {
        observersVector.remove(msgObserver);
    }
    @Override
    public void notifyObserverMsg(byte[] buffer) {
        Enumeration myVector = observers();
        // Logs once per received chunk, even when no observer is attached.
        Log.d("debug","我被执行了，底层发通知");
        while (myVector.hasMoreElements()) {
            BrivazaMsgObserver msgObserver = (BrivazaMsgObserver) myVector.nextElement();
            // The whole shared buffer goes to each observer without its length, so the valid byte
            // count has to be read from BpReaderThread.bytesRead.
            msgObserver.msgByte(buffer);
        }
    }
    @Override
    public void notifyObserverErr() {
        Enumeration myVector = observers();
        while (myVector.hasMoreElements()) {
            BrivazaMsgObserver msgObserver = (BrivazaMsgObserver) myVector.nextElement();
            // Called once per listener for each read failure; BpReaderThread stops reading after
            // this.
            msgObserver.msgErr();
        }
    }
}
