/*
 * Opens an RFCOMM connection to a Bluetooth device chosen by its name and registers the device
 * once it identifies itself. startConnect stores the target, and startBTConnect skips names
 * already in mapBPDeviceConnected. connectDevice then picks a branch from IdentifyDeviceType; only
 * the BP5 and BP7 branches connect, each handing its socket to GetBP5Control or GetBP7Control.
 * Those methods start a BpReaderThread, wrap it in a BluetoothControlForBP and, if IdentifyDevice
 * succeeds, put the device and controller in the static map. The map, the online-device fields and
 * both sockets are static, so every instance shares them.
 */
package brivaza.androidnin1.bluetooth.BP;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BluetoothComm {
    /**
     * The standard Serial Port Profile UUID, used for both the BP5 and the BP7 socket.
     */
    private UUID serviceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BpReaderThread bp5Connection, bp7Connection;
    private BluetoothControlForBP bp5Control, bp7Control;
    /**
     * Keys are connected BluetoothDevice objects and values are their BluetoothControlForBP;
     * entries are added only after a successful IdentifyDevice.
     */
    public static HashMap mapBPDeviceConnected = new HashMap();

    public static ArrayList listOnlineDevice = new ArrayList();

    public static BluetoothDevice testDevice;


    private String clientId;
    private Context context;
    private BluetoothDevice targetDevice;

    public static BluetoothDevice onlineBP5Device = null;
    public static BluetoothDevice onlineBP7Device = null;
    public static String onlineBPDeviceType;

    private static BluetoothSocket bp5Socket = null, bp7Socket = null;

    public BluetoothComm(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
    }

    public void startConnect(BluetoothDevice device) {
        this.targetDevice = device;
        startBTConnect();
    }

    public void startBTConnect() {
        // Names containing HS3 or HS5 also pass this filter, but connectDevice returns false for
        // them without opening a socket.
        if ((this.targetDevice.getName().contains("BP5"))
                || (this.targetDevice.getName().contains("BP7"))
                || (this.targetDevice.getName().contains("HS3"))
                || (this.targetDevice.getName().contains("HS5"))) {

            boolean containDeviceFlag = false;
            BluetoothDevice device = this.targetDevice;

            // Duplicates are matched by device name, not by device identity, so a device that
            // shares its name with a connected one is skipped.
            for (Object item : mapBPDeviceConnected.entrySet()) {
                Map.Entry entry = (Map.Entry) item;
                if (((BluetoothDevice) entry.getKey()).getName().equals(device.getName())) {
                    containDeviceFlag = true;
                    break;
                }
            }
            if (!containDeviceFlag) {
                connectDevice(this.targetDevice);
            }
        }
    }

    private boolean connectDevice(BluetoothDevice target) {

        // The outer catch turns any other exception from the type lookup or the Get*Control calls
        // into false.
        try {
            switch (IdentifyDeviceType(target)) {
                case 0:
                    try {
                        bp5Socket = target.createRfcommSocketToServiceRecord(serviceUuid);
                        bp5Socket.connect();
                    } catch (ConcurrentModificationException e) {
                        return false;
                    } catch (IOException e) {
                        return false;
                    }

                    if (bp5Socket == null) {
                        return false;
                    }
                    return GetBP5Control(target, bp5Socket);
                case 1:
                    try {
                        bp7Socket = target.createRfcommSocketToServiceRecord(serviceUuid);
                        bp7Socket.connect();
                    } catch (ConcurrentModificationException e) {
                        return false;
                    } catch (IOException e) {
                        return false;
                    }
                    if (bp7Socket == null) {
                        return false;
                    }
                    return GetBP7Control(target, bp7Socket);
                case 2:
                    // Types 2 and 3, and the -1 returned for an unrecognised name, all fall
                    // through to the final return false.
                    break;
                case 3:
                    break;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    public int IdentifyDeviceType(BluetoothDevice device) {
        String name = device.getName();

        // The checks run in this order, so a name containing both BP5 and BP7 yields 0; a name
        // such as BP7-01 yields 1.
        if (name.contains("BP5")) {
            return 0;
        }

        if (name.contains("BP7")) {
            return 1;
        }

        if (name.contains("HS3")) {
            return 2;
        }

        if (name.contains("HS5")) {
            return 3;
        }

        return -1;
    }

    public boolean GetBP5Control(BluetoothDevice device, BluetoothSocket socket) {
        // The static bp5Socket is overwritten before the null check, so a null argument also
        // clears it.
        bp5Socket = socket;
        if (socket == null) {
            return false;
        }

        try {
            bp5Connection = new BpReaderThread(device, bp5Socket);
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }

        // The reader thread starts before the controller is built, so it is already running when
        // IdentifyDevice talks to the device.
        bp5Connection.start();

        bp5Control = new BluetoothControlForBP(clientId, context, bp5Connection);

        if (bp5Control.IdentifyDevice()) {
            // The online device is read back from the socket. If identification fails, nothing is
            // recorded and false is returned.
            BluetoothComm.onlineBP5Device = BluetoothComm.bp5Socket.getRemoteDevice();
            BluetoothComm.onlineBPDeviceType = "BP5";
            mapBPDeviceConnected.put(device, bp5Control);
            return true;
        }
        return false;
    }

    public boolean GetBP7Control(BluetoothDevice device, BluetoothSocket socket) {
        bp7Socket = socket;
        if (socket == null) {
            return false;
        }

        try {
            bp7Connection = new BpReaderThread(device, bp7Socket);
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }

        bp7Connection.start();

        bp7Control = new BluetoothControlForBP(clientId, context, bp7Connection);

        // Same sequence as GetBP5Control, using the BP7 socket, the BP7 fields and the type string
        // BP7.
        if (bp7Control.IdentifyDevice()) {
            BluetoothComm.onlineBP7Device = BluetoothComm.bp7Socket.getRemoteDevice();
            BluetoothComm.onlineBPDeviceType = "BP7";
            mapBPDeviceConnected.put(device, bp7Control);
            return true;
        }
        return false;
    }

    /**
     * Rebuilds listOnlineDevice from the keys of mapBPDeviceConnected, so the list holds exactly
     * the registered devices, in the map's iteration order.
     */
    public static void getBPConnectDeviceList() {
        listOnlineDevice.clear();
        for (Object item : mapBPDeviceConnected.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            listOnlineDevice.add(((BluetoothDevice) entry.getKey()));
        }
    }

    /**
     * Produces the same list as getBPConnectDeviceList, since both read only mapBPDeviceConnected.
     */
    public static void getAllConnectDeviceList() {
        listOnlineDevice.clear();
        for (Object item : mapBPDeviceConnected.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            listOnlineDevice.add(((BluetoothDevice) entry.getKey()));
        }
    }

}
