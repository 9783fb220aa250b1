/*
 * Reads a connected Bluetooth socket on its own thread and exposes each read through public fields
 * and an observer hub. run blocks on reads into one reused 256-byte buffer, stores the count in
 * the volatile bytesRead and passes the buffer to MsgSubject observers. BpProtocol writes through
 * writeBytes and polls those same fields for a reply. When a read throws, the loop ends, the
 * device is dropped from BluetoothComm's connected map for the BP5 and BP7 types, and observers
 * get an error notice.
 */
package brivaza.androidnin1.bluetooth.BP;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import brivaza.androidnin1.bluetooth.BPObserver.MsgSubject;

public final class BpReaderThread extends Thread
{
    private BluetoothDevice device;
    public BluetoothSocket socket = null;
    private InputStream inStream = null;
    private OutputStream outStream = null;
    private boolean connected = true;

    /**
     * Volatile so a thread polling it sees each new count; BpProtocol resets it to 0 before
     * sending.
     */
    public volatile int bytesRead = 0;
    /**
     * Each read overwrites this one array in place, so observers and pollers all see the same
     * bytes and must copy any they keep.
     */
    public byte[] buffer = new byte[256];
    public MsgSubject msgSubject;

    public BpReaderThread(BluetoothDevice device,BluetoothSocket sock) throws IOException
    {
        this.device = device;
        socket = sock;
        inStream = socket.getInputStream();
        outStream = socket.getOutputStream();
        msgSubject = new MsgSubject();
    }

    @Override
    public final void run()
    {
        while (connected)
        {
            try
            {
                bytesRead = inStream.read(buffer);
                msgSubject.notifyObserverMsg(buffer);
            }
            catch (IOException e)
            {
                // Clearing the flag ends run after this pass, so the thread stops for good on the
                // first read failure.
                connected = false;
                if(BluetoothComm.onlineBPDeviceType == "BP5"){
                    BluetoothComm.mapBPDeviceConnected.remove(device);
                }
                if(BluetoothComm.onlineBPDeviceType == "BP7"){
                    BluetoothComm.mapBPDeviceConnected.remove(device);
                }
                msgSubject.notifyObserverErr();
            }
        }
    }

    public final void writeBytes(byte[] aBytes)
    {
        try
        {
            outStream.write(aBytes, 0, aBytes.length);
            outStream.flush();
        } catch (IOException e)
        {
            // Write failures are only printed, so callers such as BpProtocol.sendPacket cannot
            // tell a frame was not sent and just time out waiting.
            e.printStackTrace();
        }
    }

    public final void closeSocket()
    {
        try {
				// Closing the socket aborts a read blocked in run, which then takes the
				// IOException path; errors from close are dropped.
				socket.close();
			} catch (IOException e) {
			}
    }
}
