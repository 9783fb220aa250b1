/*
 * Listener for the raw bytes of a socket read, or for a failed read.
 */
package brivaza.androidnin1.bluetooth.BPObserver;

public interface BrivazaMsgObserver {
    void msgErr();
    void msgByte(byte[] buffer);
}
