/*
 * Checks that BloodPressureStore.loadRecords returns only rows whose user matches the email stored
 * in the brivaza.sdk.author preferences, and null before any row is saved.
 */
package brivaza.androidnin1.model;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BloodPressureStoreTest {
    final Context context = RuntimeEnvironment.getApplication();

    void save(String user, int systolic) {
        BloodPressureRecord record = new BloodPressureRecord();
        record.setUserName(user);
        record.setHp(systolic);
        assertTrue(new DatabaseHelper(context).insertRecord("TB_BPMeasureResult", record));
    }

    @Test
    public void loadRecordsKeepsToTheLoggedInUser() {
        // The apostrophe in the email checks that the user filter copes with a quote character.
        context.getSharedPreferences("brivaza.sdk.author", 0).edit().putString("email", "o'hara@example.org").commit();
        // With no saved rows, loadRecords returns null rather than an empty list.
        assertNull(new BloodPressureStore(context).loadRecords());

        save("o'hara@example.org", 131);
        // Another user's row has to be left out.
        save("bob@example.org", 118);
        ArrayList<BloodPressureRecord> records = new BloodPressureStore(context).loadRecords();
        assertEquals(1, records.size());
        assertEquals(131, records.get(0).hp);
        assertEquals("o'hara@example.org", records.get(0).userName);
    }
}
