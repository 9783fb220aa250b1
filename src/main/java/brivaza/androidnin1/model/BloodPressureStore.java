/*
 * Reads the locally stored blood-pressure rows of the account saved in shared preferences and
 * turns each row into a BloodPressureRecord. The constructor captures the email, access token and
 * server host once, so loadRecords filters by the email present at construction time. Each
 * loadRecords call opens its own DatabaseHelper over the stored Context and queries
 * TB_BPMeasureResult by the bpun column. On either return path it then closes the cursor, the
 * helper's db handle and the helper.
 */
package brivaza.androidnin1.model;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import brivaza.androidnin1.http.ApiConfig;

/**
 * 描述: 血压存储
 */
public final class BloodPressureStore {

	String email;
	String accessToken;
	String host;
	public Context context;
	public final Timer timer = new Timer();
    public TimerTask timerTask;
	/**
	 * Reads saved values from the private "brivaza.sdk.author" preferences. Missing entries become
	 * empty strings.
	 */
	public BloodPressureStore(Context context) {
		this.email = context.getSharedPreferences("brivaza.sdk.author", 0)
				.getString("email", "");

		this.accessToken = context.getSharedPreferences("brivaza.sdk.author", 0)
				.getString("accessToken", "");
		context.getSharedPreferences("brivaza.sdk.author", 0)
				.getString("refreshToken", "");
		// Resolved once here; this class never refreshes host.
		this.host = ApiConfig.host(context);
		this.context = context;
	}

	// 读取当前用户的全部血压记录，无记录时返回null
	ArrayList<BloodPressureRecord> loadRecords() {
		// The filter below embeds the email as a SQL literal; for example, a'b is written as
		// 'a''b', which SQLite reads back as a'b.
		DatabaseHelper helper = new DatabaseHelper(this.context);
		// 转义单引号，避免用户名中的引号破坏查询条件
		Cursor cursor = helper.query("TB_BPMeasureResult", null,
				"bpun='" + String.valueOf(this.email).replace("'", "''") + "'");
		// Positions on the first row. The loop then reads getCount rows, advancing with moveToNext
		// after each, so every matching row is read once.
		cursor.moveToFirst();
		// With no matching rows the method returns null, not an empty list, so callers must check
		// for null.
		if (cursor.getCount() > 0) {
			ArrayList<BloodPressureRecord> list = new ArrayList<>();
			for (int i = 0; i < cursor.getCount(); i++) {
				BloodPressureRecord record = new BloodPressureRecord();
				// Column indices are looked up by name on each row, so the column order in the
				// table does not matter.
				record.setBpl(cursor.getInt(cursor.getColumnIndex("bpBPL")));
				record.setChangeType(cursor.getInt(cursor.getColumnIndex("bpChangeType")));
				record.setHp(cursor.getInt(cursor.getColumnIndex("bpHP")));
				record.setHr(cursor.getInt(cursor.getColumnIndex("bpHR")));
				record.setArrhythmic(cursor.getInt(cursor.getColumnIndex("bpIsArr")));
				record.setLastChangeTime(cursor.getLong(cursor.getColumnIndex("bpLastChangeTime")));
				record.setLat(cursor.getFloat(cursor.getColumnIndex("bpLat")));
				record.setLon(cursor.getFloat(cursor.getColumnIndex("bpLon")));
				record.setLp(cursor.getInt(cursor.getColumnIndex("bpLP")));
				record.setMeasureTime(cursor.getLong(cursor.getColumnIndex("bpMeasureTime")));
				record.setMeasureType(cursor.getInt(cursor.getColumnIndex("bpMeasureType")));
				record.setMachineDeviceId(cursor.getString(cursor.getColumnIndex("bpMechineDeviceID")));
				record.setMachineType(cursor.getString(cursor.getColumnIndex("bpMechineType")));
				record.setNote(cursor.getString(cursor.getColumnIndex("bpNote")));
				record.setPhoneCreateTime(cursor.getLong(cursor.getColumnIndex("bpPhoneCreateTime")));
				record.setPhoneDataId(cursor.getString(cursor.getColumnIndex("bpPhoneDataID")));
				record.setTimeZone(cursor.getFloat(cursor.getColumnIndex("bpTimeZone")));
				record.setWl(cursor.getString(cursor.getColumnIndex("bpWL")));
				// bpun is the filter column, so this equals the store's email.
				record.setUserName(cursor.getString(cursor.getColumnIndex("bpun")));
				record.setNoteTimestamp(cursor.getLong(cursor.getColumnIndex("bpNoteTS")));
				record.setMood(cursor.getInt(cursor.getColumnIndex("bpMood")));
				record.setActivity(cursor.getInt(cursor.getColumnIndex("bpActivity")));
				record.setTemp(cursor.getString(cursor.getColumnIndex("temp")));
				record.setWeather(cursor.getString(cursor.getColumnIndex("weather")));
				record.setHumidity(cursor.getString(cursor.getColumnIndex("humidity")));
				record.setVisibility(cursor.getString(cursor.getColumnIndex("visibility")));
				record.setUsedUserId(cursor.getInt(cursor.getColumnIndex("UsedUserid")));
				list.add(record);
				cursor.moveToNext();
			}
			cursor.close();
			// Cleanup runs in this order: the cursor, then the helper's db handle if it is still
			// open (cleared to null), then the helper. The empty path below repeats it.
			if (helper.db != null && helper.db.isOpen()) {
				helper.db.close();
				helper.db = null;
			}
			helper.close();
			return list;
		}
		cursor.close();
		if (helper.db != null && helper.db.isOpen()) {
			helper.db.close();
			helper.db = null;
		}
		helper.close();
		return null;
	}

}
