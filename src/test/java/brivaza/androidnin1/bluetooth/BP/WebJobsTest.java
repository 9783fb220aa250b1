/*
 * Tests the controller's log-in, authorization dialog, measurement and upload against a fresh
 * WebApiStandIn per test, which holds client app-1. start posts a dialog for a user who has not
 * yet accepted the terms, and pressing OK or cancelling it decides the user status event. A
 * logged-in user's measurement result is saved in the database and uploaded.
 */
package brivaza.androidnin1.bluetooth.BP;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import brivaza.androidnin1.http.ApiReporter;
import brivaza.androidnin1.model.DatabaseHelper;
import stubs.WebApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log-in, authorization and the result's upload, against the web API stand-in. */
public class WebJobsTest extends MonitorTestBase {
    static final String USER = "ann@example.org";
    WebApiStandIn api;

    @Before
    public void startApi() throws Exception {
        api = new WebApiStandIn(0);
        api.addClient("app-1", "s3cret", "Cuff Diary");
        // Any non-empty Host is used as it is, so library requests go to this API.
        context.getSharedPreferences("brivaza.sdk.author", 0).edit().putString("Host", api.host()).commit();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    Dialog awaitDialog() throws InterruptedException {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newUserAuthorizesThenMeasures() throws Exception {
        connect("BP5 0044");
        // Over 1 KB of three-byte characters, then '%' and '+': the reply must read back whole.
        api.terms = "您的血压读数只属于您。".repeat(40) + " 100% + free";
        controller.start(context, "app-1", "s3cret");
        AlertDialog dialog = (AlertDialog) awaitDialog();
        // The client name registered in startApi appears in the dialog message.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Cuff Diary"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Status 1 is the accepted code from AuthClient.login; a measurement then starts with a
        // single command 49.
        await("user 1");
        assertEquals(List.of("user 1"), events);
        assertEquals(1, monitor.sent(49));
        assertTrue(controller.measuring);
    }

    @Test
    public void refusedCancelledAndFailedLoginsReachObservers() throws Exception {
        connect("BP5 0044");
        // A wrong secret gives login code 5, a refused client.
        controller.start(context, "app-1", "wrong");
        await("user 5");
        controller.start(context, "app-1", "s3cret");
        // Cancelling the dialog reports status 7.
        awaitDialog().cancel();
        await("user 7");
        // The cancelled start must finish before the API stops, so that only the third start meets
        // the stopped API and reports 8, a failed request.
        waitUntil(() -> !controller.busy);
        api.stop();
        controller.start(context, "app-1", "s3cret");
        await("user 8");
        assertEquals(List.of("user 5", "user 7", "user 8"), events);
        // None of the three outcomes starts a measurement.
        assertEquals(0, monitor.sent(49));
    }

    @Test
    public void resultIsSavedAndUploaded() throws Exception {
        // Reporting the current terms first marks the user as having accepted, so start logs in
        // without showing a dialog.
        assertEquals(1, ApiReporter.report(context, "app-1", "s3cret", USER, "OpenApiBP", api.terms));
        connect("BP7 0046");
        monitor.systolic = 131;
        monitor.diastolic = 84;
        monitor.pulse = 67;
        controller.start(context, "app-1", "s3cret");
        await("user 1");
        // The first result value is systolic minus diastolic: 131 - 84 = 47.
        assertEquals("result [47, 84, 67, 99]", await("result"));
        waitUntil(() -> !api.rows(USER).isEmpty());

        DatabaseHelper helper = new DatabaseHelper(context);
        Cursor row = helper.query("TB_BPMeasureResult", null, null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(131, row.getInt(row.getColumnIndex("bpHP")));
        assertEquals(84, row.getInt(row.getColumnIndex("bpLP")));
        assertEquals(67, row.getInt(row.getColumnIndex("bpHR")));
        assertEquals(USER, row.getString(row.getColumnIndex("bpun")));
        // The monitor's address 00:11:22:33:44:55 without its colons.
        assertEquals("001122334455", row.getString(row.getColumnIndex("bpMechineDeviceID")));
        JSONObject uploaded = api.rows(USER).get(0);
        // The uploaded JSON row carries the same generated id as the saved row.
        assertEquals(row.getString(row.getColumnIndex("bpPhoneDataID")), uploaded.getString("bpPhoneDataID"));
        assertEquals(131, uploaded.getInt("bpHP"));
        row.close();
        // query leaves its database open in helper.db.
        helper.db.close();
        assertFalse(controller.measuring);
    }
}
