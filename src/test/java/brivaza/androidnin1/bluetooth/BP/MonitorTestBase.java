/*
 * Base class for the BP controller tests. connect runs BluetoothComm.startConnect as an app would,
 * takes the registered controller from the static mapBPDeviceConnected and attaches the test as
 * its observer. Every observer callback appends a short text line to events, which tests read
 * through event and await, while waitUntil idles the main looper so that the library's posted
 * messages run. The map is cleared before each test and the controller is stopped after it,
 * because the map is static and outlives a test.
 */
package brivaza.androidnin1.bluetooth.BP;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import brivaza.androidnin1.bluetooth.BPObserver.BrivazaBPObserver;
import stubs.MonitorStandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Connects a monitor stand-in as an app does, and records what the controller's observers get. */
@RunWith(RobolectricTestRunner.class)
public abstract class MonitorTestBase implements BrivazaBPObserver {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because callbacks may add while a test reads; event iterates under the list's
     * own lock, as Collections.synchronizedList requires.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    MonitorStandIn monitor;
    BluetoothControlForBP controller;

    @Before
    public void forgetConnections() {
        // The map is static, so connect would otherwise find a controller left over from an
        // earlier test.
        BluetoothComm.mapBPDeviceConnected.clear();
    }

    @After
    public void disconnect() {
        // Null when the test never connected or the handshake failed.
        if (controller != null) {
            controller.stop();
        }
    }

    /** Connects the monitor; the controller BluetoothComm registered for it, or null. */
    BluetoothControlForBP connect(MonitorStandIn standIn, String user) {
        monitor = standIn;
        new BluetoothComm(context, user).startConnect(standIn.device);
        controller = (BluetoothControlForBP) BluetoothComm.mapBPDeviceConnected.get(standIn.device);
        // No controller is registered when the handshake fails, and then there is nothing to
        // observe.
        if (controller != null) {
            controller.controlSubject.attach(this);
        }
        return controller;
    }

    BluetoothControlForBP connect(String name) throws Exception {
        // A fixed address, whose digits become bpMechineDeviceID 001122334455 in WebJobsTest.
        return connect(new MonitorStandIn(name, "00:11:22:33:44:55"), "ann@example.org");
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // A deadline of 20 s of wall time, checked after each idle of the main looper.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        // The failure message lists every event seen so far.
        fail("timed out; events: " + events);
    }

    /** Waits for the first event that starts with this text. */
    String await(String prefix) throws InterruptedException {
        // event is searched twice: once while waiting, and once more to get the text to return.
        waitUntil(() -> event(prefix) != null);
        return event(prefix);
    }

    String event(String prefix) {
        synchronized (events) {
            for (String event : events) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
        }
        return null;
    }

    public void msgInden() {
        events.add("inden");
    }

    public void msgBattery(int s) {
        events.add("battery " + s);
    }

    public void msgUserStatus(int status) {
        events.add("user " + status);
    }

    public void msgError(int error) {
        events.add("error " + error);
    }

    public void msgAngle(int angle) {
        events.add("angle " + angle);
    }

    public void msgZeroIng() {
        events.add("zeroing");
    }

    public void msgZeroOver() {
        events.add("zero over");
    }

    public void msgPressure(int pressure) {
        events.add("pressure " + pressure);
    }

    public void msgMeasure(int pressure, int[] wave, boolean heartbeat) {
        events.add("wave " + pressure + " " + heartbeat + " " + Arrays.toString(wave));
    }

    public void msgResult(int[] result) {
        events.add("result " + Arrays.toString(result));
    }

    public void msgPowerOff() {
        events.add("power off");
    }
}
