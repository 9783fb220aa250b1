/*
 * Hub contract that hands raw socket reads and read errors to BrivazaMsgObserver listeners.
 */
package brivaza.androidnin1.bluetooth.BPObserver;

public interface BrivazaMsgSubject {
    void attach(BrivazaMsgObserver msgObserver);
    void detach(BrivazaMsgObserver msgObserver);
    void notifyObserverMsg(byte[] buffer);
    void notifyObserverErr();
}
