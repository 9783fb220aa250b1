/*
 * The library's example: what an app does with a BP5 monitor, run on Robolectric against the
 * monitor stand-in and the web API stand-in from stubs/. Run it with: mvn -q -Pexample test
 */
package example;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import brivaza.androidnin1.bluetooth.BP.BluetoothComm;
import brivaza.androidnin1.bluetooth.BP.BluetoothControlForBP;
import brivaza.androidnin1.bluetooth.BPObserver.BrivazaBPObserver;
import brivaza.androidnin1.model.DatabaseHelper;
import stubs.MonitorStandIn;
import stubs.WebApiStandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitorExample implements BrivazaBPObserver {
    /**
     * The account that the BluetoothComm connection and the web API rows are both keyed by; the
     * waitFor conditions check api.rows for this user.
     */
    static final String USER = "ann@example.org";
    /**
     * Set by msgResult and msgPowerOff and read by the waitFor conditions; volatile so that a
     * write from whichever thread runs the callback is seen by the polling loop.
     */
    volatile boolean result, powerOff;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WebApiStandIn api = new WebApiStandIn(0);
        // Registers the client id and secret that controller.start passes later; the third value
        // is the client name that the authorization dialog shows.
        api.addClient("diary-app", "diary-secret", "Cuff Diary");
        // ApiConfig.host uses any non-empty stored Host as it is, so every library request goes to
        // this local API; it has to be stored before start runs.
        context.getSharedPreferences("brivaza.sdk.author", 0).edit().putString("Host", api.host()).commit();

        MonitorStandIn monitor = new MonitorStandIn("BP5 1234", "00:1A:7D:DA:71:13");
        monitor.battery = 76;
        // Sixteen bytes, which getOffLineData reads as two stored readings of eight bytes each.
        monitor.records = new byte[] { 26, 12, 14, 8, 30, 45, 78, 64, 26, 12, 15, 21, 5, 52, 81, 70 };

        // startConnect registers the device's controller in the static mapBPDeviceConnected; after
        // a failed handshake there is no entry, and the lookup below yields null.
        new BluetoothComm(context, USER).startConnect(monitor.device);
        BluetoothControlForBP controller =
                (BluetoothControlForBP) BluetoothComm.mapBPDeviceConnected.get(monitor.device);
        System.out.println("connected: " + monitor.device.getName());
        // Attached before start so that the status, measurement, result and power-off callbacks
        // reach this object.
        controller.controlSubject.attach(this);
        System.out.println("device information: " + controller.getIDPSInfo());
        // The return value is not used; the call fills barreryLevelPercent, which should read 76
        // here.
        controller.getBatteryLevel();
        System.out.println("battery: " + controller.barreryLevelPercent + "%");
        System.out.println("stored readings: " + controller.getOffLineData());

        controller.start(context, "diary-app", "diary-secret");
        // The dialog appears through posted main-looper work, so the looper has to be idled until
        // it is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        System.out.println("pressing OK");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Both conditions are checked because the result callback and the upload to the web API
        // are separate steps.
        waitFor(() -> result && !api.rows(USER).isEmpty());
        DatabaseHelper helper = new DatabaseHelper(context);
        Cursor row = helper.query("TB_BPMeasureResult", null, null);
        row.moveToFirst();
        System.out.println("saved row: " + DatabaseUtils.dumpCurrentRowToString(row));
        row.close();
        // query leaves its database open in helper.db, so the caller closes it along with the
        // cursor.
        helper.db.close();
        System.out.println("web API holds: " + api.rows(USER));

        controller.stop();
        // stop ends with msgPowerOff, which sets powerOff.
        waitFor(() -> powerOff);
        api.stop();
    }

    /** Lets the main looper run the library's messages until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 3000 rounds with a 10 ms sleep, so about 30 s plus idle time; unlike
        // MonitorTestBase.waitUntil, it returns without failing when the condition never holds.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * BrivazaBPObserver callbacks that this example does not print are left empty.
     */
    public void msgInden() {
    }

    public void msgBattery(int s) {
    }

    public void msgUserStatus(int status) {
        System.out.println("user status: " + status);
    }

    public void msgError(int error) {
        System.out.println("error: " + error);
    }

    public void msgAngle(int angle) {
        System.out.println("angle: " + angle);
    }

    public void msgZeroIng() {
        System.out.println("zeroing");
    }

    public void msgZeroOver() {
        System.out.println("zero over");
    }

    public void msgPressure(int pressure) {
        System.out.println("pressure: " + pressure + " mmHg");
    }

    public void msgMeasure(int pressure, int[] wave, boolean heartbeat) {
        System.out.println("pressure: " + pressure + " mmHg, wave " + Arrays.toString(wave) + (heartbeat ? ", heartbeat" : ""));
    }

    public void msgResult(int[] res) {
        System.out.println("result: " + Arrays.toString(res));
        result = true;
    }

    public void msgPowerOff() {
        System.out.println("power off");
        powerOff = true;
    }
}
