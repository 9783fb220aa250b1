/*
 * Drives the device jobs of BluetoothControlForBP against a MonitorStandIn connected through
 * BluetoothComm, with MonitorTestBase handling connection, event recording and waiting. Tests set
 * the monitor's fields (battery, status, records, errorCode, answering and others) before a call.
 * They then check the controller's return value, its public fields, the commands the monitor
 * counts through sent, and the observer events in order. The protocol layer is also exercised
 * directly: receivePacket for frame checks, Analysis for single payloads, and sendPacket with
 * doSomething for one frame outside a measurement.
 */
package brivaza.androidnin1.bluetooth.BP;

import android.bluetooth.BluetoothDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HexFormat;
import java.util.List;

import brivaza.androidnin1.model.XxteaCipher;
import stubs.MonitorStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device jobs, each through BluetoothComm and the controller it registers. */
public class DeviceJobsTest extends MonitorTestBase {

    /**
     * Passes fixed measurement arguments; true when the controller accepts the start.
     */
    boolean startMeasure() {
        return controller.startMeasure((byte) 0, false, (byte) 75, (byte) 2, (byte) 9, (byte) 1, (byte) 11, (byte) 79);
    }

    @Test
    public void connectListsOnlyIdentifiedMonitors() throws Exception {
        assertNotNull(connect("BP5 0044"));
        BluetoothDevice scale = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(scale).setName("HS3 0001");
        // A scale-named device goes through the same startConnect but must end up in neither list.
        new BluetoothComm(context, "ann@example.org").startConnect(scale);

        // Both getters fill the static listOnlineDevice rather than returning a list, so each one
        // is checked right after its call.
        BluetoothComm.getBPConnectDeviceList();
        assertEquals(List.of(monitor.device), BluetoothComm.listOnlineDevice);
        BluetoothComm.getAllConnectDeviceList();
        assertEquals(List.of(monitor.device), BluetoothComm.listOnlineDevice);
    }

    @Test
    public void failedHandshakeStaysOut() throws Exception {
        MonitorStandIn standIn = new MonitorStandIn("BP7 0045", "00:11:22:33:44:77");
        standIn.wrongKey = true;
        assertNull(connect(standIn, "ann@example.org"));
        assertTrue(BluetoothComm.mapBPDeviceConnected.isEmpty());
        // Nothing counted under -4 may reach the monitor once its handshake has failed.
        assertEquals(0, standIn.sent(-4));
    }

    @Test
    public void decryptUndoesXxteaEncryption() {
        // Made with the published XXTEA encryption, both arrays read as big-endian ints.
        byte[] encrypted = HexFormat.of().parseHex("49f2f21a9e001e009b3d4b1bc0e2c624");
        // Sixteen bytes, the 128-bit key size that XXTEA uses.
        byte[] key = "cuff key 16 byte".getBytes();
        assertEquals("blood pressure!!", new String(XxteaCipher.decrypt(encrypted, key)));
    }

    @Test
    public void infoAndBattery() throws Exception {
        connect("BP5 0044");
        // Hex of the name's bytes: BP5 0044 gives 4250352030303434, which must follow A0F1 in the
        // info string.
        String name = String.format("%X", new BigInteger(1, "BP5 0044".getBytes()));
        assertTrue(controller.getIDPSInfo().startsWith("A0F1" + name));
        monitor.battery = 64;
        assertTrue(controller.getBatteryLevel());
        assertEquals(64, controller.barreryLevelPercent);

        // A level above 100 is rejected: the call returns false and the percent drops to 0.
        monitor.battery = 101;
        assertFalse(controller.getBatteryLevel());
        assertEquals(0, controller.barreryLevelPercent);

        // A silent monitor gives false with -1, and getIDPSInfo then returns null.
        monitor.answering = false;
        assertFalse(controller.getBatteryLevel());
        assertEquals(-1, controller.barreryLevelPercent);
        assertNull(controller.getIDPSInfo());
    }

    @Test
    public void clockAndStatusFlags() throws Exception {
        connect("BP5 0044");
        // Bit 8 is the offline-measure flag and bit 2 the auto-reconnect flag, as settings shows;
        // 0b1101 sets 8 and clears 2, matching offLinedata true and backtoConnect false.
        monitor.status = 0b1101;
        assertTrue(controller.FunctionInfo(1));
        Calendar now = Calendar.getInstance();
        // FunctionInfo(1) also sets the monitor's clock, with a two-digit year (now minus 2000)
        // and a 1-based month.
        assertEquals(now.get(Calendar.YEAR) - 2000, monitor.clock[0]);
        assertEquals(now.get(Calendar.MONTH) + 1, monitor.clock[1]);
        assertTrue(controller.offLinedata);
        assertTrue(controller.isoffLinedata);
        assertFalse(controller.backtoConnect);
        assertTrue(controller.isbacktoConnect);

        assertTrue(controller.FunctionInfo(2));
        assertFalse(controller.offLinedata || controller.isoffLinedata || controller.isbacktoConnect);
    }

    @Test
    public void settings() throws Exception {
        connect("BP5 0044");
        assertTrue(controller.OfflineMeasureSetting(true));
        assertEquals(8, monitor.status & 8);
        // Already on: the monitor answers with the setting instead of an ack.
        assertFalse(controller.OfflineMeasureSetting(true));
        // Mode 1 returns true while offline measuring is on; mode 2 turns it off, clearing bit 8.
        assertTrue(controller.isOffLineData(1));
        controller.isOffLineData(2);
        assertEquals(0, monitor.status & 8);

        // The call returns false here, yet the monitor's auto-reconnect bit is set afterwards.
        assertFalse(controller.BluetoothAutoReconnectSetting(true));
        assertEquals(2, monitor.status & 2);

        int sent = monitor.commands.size();
        // Mode 3 returns false without sending any command.
        assertFalse(controller.isOffLineData(3));
        assertEquals(sent, monitor.commands.size());
    }

    @Test
    public void storedReadings() throws Exception {
        connect("BP5 0044");
        // 2024-03-05 07:08 120/80 pulse 70; 2025-12-31 23:59 135/85 pulse 66 with the AHR flag.
        monitor.records = new byte[] { 24, 3, 5, 7, 8, 40, 80, 70, (byte) (25 | 0x80), 12, 31, 23, 59, 50, 85, 66 };
        // Sixteen bytes are two eight-byte readings.
        assertEquals(2, controller.getOffLineDataNum());
        JSONArray rows = new JSONObject(controller.getOffLineData()).getJSONArray("bplinedata");
        assertEquals(2, rows.length());
        assertEquals(0, rows.getJSONObject(0).getInt("AHR"));
        JSONObject second = rows.getJSONObject(1);
        assertEquals(135, second.getInt("sys"));
        assertEquals(85, second.getInt("dia"));
        assertEquals(66, second.getInt("pulse"));
        // 0x80 on the first byte of a reading comes back as AHR 128, and the year is read without
        // that bit.
        assertEquals(128, second.getInt("AHR"));
        // The stored time has only minutes, so it is read as the last second of that minute, in
        // local time.
        long date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2025-12-31 23:59:59").getTime() / 1000;
        assertEquals(date, second.getLong("offlineDate"));

        assertFalse(controller.IsUploadOfflineData());
        assertFalse(controller.TransRequire());
        // Commands 64 and 65 are each counted twice over the reads above.
        assertEquals(2, monitor.sent(64));
        assertEquals(2, monitor.sent(65));

        // Twelve bytes leave a partial second reading; getOffLineData then returns null rather
        // than just the first reading.
        monitor.records = Arrays.copyOf(monitor.records, 12);
        assertNull(controller.getOffLineData());
    }

    @Test
    public void liveMeasurementReachesObservers() throws Exception {
        connect("BP7 0046");
        monitor.errorCode = 3;
        assertTrue(startMeasure());
        await("error 3");
        assertEquals("Pneumatic system blocked or cuff is too tight during inflation", controller.errorMsg);
        assertFalse(controller.measuring);
        // These three events arrive in this fixed order before any wave event.
        assertEquals(List.of("zeroing", "zero over", "pressure 20"), events.subList(0, 3));
        assertNotNull(event("wave 140 true"));
        assertNotNull(event("wave 120 false"));
        assertNotNull(event("angle 1"));
        controller.angleIsOk();
        // angleIsOk answers with command 58, sent once.
        assertEquals(1, monitor.sent(58));

        monitor.errorCode = -1;
        // The monitor asks to stop instead of reporting an error; the controller sets
        // interruptRequire and stops measuring.
        monitor.stopRequest = true;
        assertTrue(startMeasure());
        waitUntil(() -> !controller.measuring);
        assertTrue(controller.interruptRequire);
        assertEquals("device require stop the measure.", controller.errorMsg);

        // doSomething takes one frame the same way when the controller is not measuring.
        events.clear();
        // A frame sent straight through the protocol that ends with the same values startMeasure
        // passes; doSomething reads one frame per call, with up to three tries.
        controller.commBlueTooth.sendPacket(new byte[] { -95, 49, 0, 0, 75, 2, 9, 1, 11, 79 });
        for (int i = 0; i < 3 && events.isEmpty(); i++) {
            controller.doSomething();
        }
        assertEquals(List.of("zeroing"), events);
    }

    @Test
    public void frameAndAnalysisRules() throws Exception {
        connect("BP5 0044");
        BpProtocol protocol = controller.commBlueTooth;
        // The last byte is the sum of the packet id and the payload bytes: 7 - 96 + 32.
        byte[] frame = { (byte) 0xa0, 4, 0, 7, -96, 32, (byte) (7 - 96 + 32) };
        protocol.receivePacket(frame, 7);
        assertArrayEquals(new byte[] { -96, 32 }, protocol.payload);
        assertEquals(7, protocol.msgPacketID);
        // Each following call breaks one rule (a length of 8, a checksum off by one, a 0xb0
        // header), and each one leaves payload null.
        protocol.receivePacket(frame, 8);
        assertNull(protocol.payload);
        frame[6]++;
        protocol.receivePacket(frame, 7);
        assertNull(protocol.payload);
        frame[6]--;
        frame[0] = (byte) 0xb0;
        protocol.receivePacket(frame, 7);
        assertNull(protocol.payload);

        // Seven payloads give five events, so two of them add none; for code 11, errorMsg holds
        // the catch-all text.
        controller.Analysis(new byte[] { -96, 58, 5, 0 });
        controller.Analysis(new byte[] { -96, 58, 40, 0 });
        controller.Analysis(new byte[] { -96, 58, 20, 100 });
        controller.Analysis(new byte[] { -96, 58, 20, 90 });
        controller.Analysis(new byte[] { -96, 62, 8, 0 });
        controller.Analysis(new byte[] { -96, 60, 8 });
        controller.Analysis(new byte[] { -96, 56, 11 });
        assertEquals(List.of("angle 2", "angle 3", "angle 0", "pressure 150", "error 11"), events);
        assertEquals("Unknown Error", controller.errorMsg);
    }

    @Test
    public void interruptEndsMeasuring() throws Exception {
        connect("BP5 0044");
        assertTrue(startMeasure());
        await("zeroing");
        // InterruptMeasure returns at once with measuring false, and no result arrives within 300
        // ms.
        assertTrue(controller.InterruptMeasure());
        assertFalse(controller.measuring);
        Thread.sleep(300);
        assertNull(event("result"));
    }

    @Test
    public void stopDisconnects() throws Exception {
        connect("BP5 0044");
        // stop ends with a power-off event and removes the device from mapBPDeviceConnected.
        controller.stop();
        await("power off");
        assertFalse(BluetoothComm.mapBPDeviceConnected.containsKey(monitor.device));
    }
}
