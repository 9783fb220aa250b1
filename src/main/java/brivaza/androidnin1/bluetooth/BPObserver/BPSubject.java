/*
 * Keeps the list of BrivazaBPObserver listeners for device events and hands each event to every
 * one of them. attach and detach edit a Vector, and each notify method walks a cloned snapshot,
 * calling the matching callback in attach order. Because of the snapshot, attaching or detaching
 * during a notification only takes effect from the next one. Raw types are used, so each element
 * is cast when it is read.
 */
package brivaza.androidnin1.bluetooth.BPObserver;

import java.util.Enumeration;
import java.util.Vector;

//实现通知中心接口，实现所使用的通知更新方法
public class BPSubject  implements  BrivazaBPSubject {
	/**
	 * A Vector allows duplicates, so an observer attached twice is called twice per event.
	 */
	private Vector observersVector = new Vector();
	public BPSubject() { }
	public Enumeration observers() {
		// Clones the list and not the observers, so iteration is unaffected by later attach or
		// detach calls.
		return ((Vector) observersVector.clone()).elements();
	}

	@Override
	public void attach(BrivazaBPObserver msgObserver) {
		observersVector.add(msgObserver);
	}

	@Override
	public void detach(BrivazaBPObserver msgObserver) {
		// Removes only the first matching entry; removing an observer that is not in the list
		// changes nothing.
		observersVector.remove(msgObserver);
	}

	@Override
	public void notifyObserverInden() {
        Enumeration myVector = observers();
        while (myVector.hasMoreElements())
        {
            BrivazaBPObserver msgObserver = (BrivazaBPObserver) myVector.nextElement();
            // A runtime exception thrown by one observer propagates out of the loop, and observers
            // later in the list miss that event.
            msgObserver.msgInden();
        }
	}

	@Override
	public void notifyObserverBattery(int battery) {
        Enumeration myVector = observers();
        while (myVector.hasMoreElements())
        {
            BrivazaBPObserver msgObserver = (BrivazaBPObserver) myVector.nextElement();
            // The battery value is passed through unchanged; no range is checked here.
            msgObserver.msgBattery(battery);
        }
	}

	@Override
	public void notifyObserverUserStatus(int state) {
        Enumeration myVector = observers();
        while (myVector.hasMoreElements())
        {
            BrivazaBPObserver msgObserver = (BrivazaBPObserver) myVector.nextElement();
            msgObserver.msgUserStatus(state);
        }
	}

	@Override
	public void notifyObserverErrorMsg(int state) {
        Enumeration myVector = observers();
        while (myVector.hasMoreElements())
        {
            BrivazaBPObserver msgObserver = (BrivazaBPObserver) myVector.nextElement();
            msgObserver.msgError(state);
        }
	}

	@Override
	public void notifyObserverAngle(int angleX) {
        Enumeration myVector = observers();
        while (myVector.hasMoreElements())
        {
            BrivazaBPObserver msgObserver = (BrivazaBPObserver) myVector.nextElement();
            // Each observer receives the same int, with no conversion.
            msgObserver.msgAngle(angleX);
        }
	}

	@Override
	public void notifyObserverZoreIng() {
        Enumeration myVector = observers();
        while (myVector.hasMoreElements())
        {
            BrivazaBPObserver msgObserver = (BrivazaBPObserver) myVector.nextElement();
            msgObserver.msgZeroIng();
        }
		
	}

	@Override
	public void notifyObserverZoreOver() {
        Enumeration myVector = observers();
        while (myVector.hasMoreElements())
        {
            BrivazaBPObserver msgObserver = (BrivazaBPObserver) myVector.nextElement();
            msgObserver.msgZeroOver();
        }
		
	}

	@Override
	public void notifyObserverPressure(int pressure) {
        Enumeration myVector = observers();
        while (myVector.hasMoreElements())
        {
            BrivazaBPObserver msgObserver = (BrivazaBPObserver) myVector.nextElement();
            msgObserver.msgPressure(pressure);
        }
	}

	@Override
	public void notifyObserverMeasure(int max, int[] bmMap, boolean isPulse) {
        Enumeration myVector = observers();
        while (myVector.hasMoreElements())
        {
            BrivazaBPObserver msgObserver = (BrivazaBPObserver) myVector.nextElement();
            // Every observer gets the same bmMap array reference, so one that changes it changes
            // what later observers see.
            msgObserver.msgMeasure(max,bmMap,isPulse);
        }
	}

	@Override
	public void notifyObserverPowerOff() {
        Enumeration myVector = observers();
        while (myVector.hasMoreElements())
        {
            BrivazaBPObserver msgObserver = (BrivazaBPObserver) myVector.nextElement();
            // Takes no argument; listeners only learn that the event happened.
            msgObserver.msgPowerOff();
        }
	}

	@Override
	public void notifyObserverResult(int[] res) {
        Enumeration myVector = observers();
        while (myVector.hasMoreElements())
        {
            BrivazaBPObserver msgObserver = (BrivazaBPObserver) myVector.nextElement();
            // res is passed by reference to each observer in turn, with no copy made.
            msgObserver.msgResult(res);
        }
	}

}
