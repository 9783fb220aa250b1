/*
 * Keeps blood-pressure records in the TB_BPMeasureResult table of the brivaza_bp.db SQLite
 * database, which is created on first open. insertRecord maps a BloodPressureRecord to columns
 * through values and closes the database after each write, while query leaves its database open in
 * db for the caller to close. DataUploader reuses values to name the JSON fields it uploads, so
 * the column names also serve as the web API's field names.
 */
package brivaza.androidnin1.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 描述: 血压数据库
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * The database that the last query opened; the caller closes it with the cursor.
	 */
	public SQLiteDatabase db;

	/**
	 * Schema version 1; onCreate runs only when brivaza_bp.db does not exist yet.
	 */
	public DatabaseHelper(Context context) {
		super(context, "brivaza_bp.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Twenty-seven columns, each filled by values below; a column added here needs a matching
		// put there.
		database.execSQL("CREATE TABLE TB_BPMeasureResult (bpPhoneDataID TEXT, bpPhoneCreateTime INTEGER,"
				+ " bpLat REAL, bpLon REAL, bpTimeZone REAL, bpBPL INTEGER, bpLP INTEGER, bpHP INTEGER,"
				+ " bpHR INTEGER, bpIsArr INTEGER, bpWL TEXT, bpMeasureType INTEGER, bpMeasureTime INTEGER,"
				+ " bpNote TEXT, bpMechineType TEXT, bpMechineDeviceID TEXT, bpun TEXT, bpNoteTS INTEGER,"
				+ " bpMood INTEGER, bpActivity INTEGER, temp TEXT, weather TEXT, humidity TEXT,"
				+ " visibility TEXT, UsedUserid INTEGER, bpChangeType INTEGER, bpLastChangeTime INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	public Cursor query(String table, String[] columns, String selection) {
		// Kept in db because the cursor depends on the open database.
		this.db = getReadableDatabase();
		return this.db.query(table, columns, selection, null, null, null, null);
	}

	/**
	 * Saves one record; true when the row was written.
	 */
	public Boolean insertRecord(String table, BloodPressureRecord record) {
		this.db = getWritableDatabase();
		// SQLiteDatabase.insert returns -1 when the row cannot be written, which becomes false
		// here.
		boolean saved = this.db.insert(table, null, values(record)) != -1;
		close();
		return saved;
	}

	/**
	 * The record's fields under the column names of TB_BPMeasureResult.
	 */
	static ContentValues values(BloodPressureRecord record) {
		// The keys are column names; DataUploader copies them into JSON unchanged, so the uploaded
		// bpHP that WebJobsTest reads comes from this column.
		ContentValues values = new ContentValues();
		values.put("bpPhoneDataID", record.phoneDataId);
		values.put("bpPhoneCreateTime", record.phoneCreateTime);
		values.put("bpLat", record.lat);
		values.put("bpLon", record.lon);
		values.put("bpTimeZone", record.timeZone);
		values.put("bpBPL", record.bpl);
		values.put("bpLP", record.lp);
		values.put("bpHP", record.hp);
		values.put("bpHR", record.hr);
		values.put("bpIsArr", record.arrhythmic);
		values.put("bpWL", record.wl);
		values.put("bpMeasureType", record.measureType);
		values.put("bpMeasureTime", record.measureTime);
		values.put("bpNote", record.note);
		values.put("bpMechineType", record.machineType);
		values.put("bpMechineDeviceID", record.machineDeviceId);
		values.put("bpun", record.userName);
		values.put("bpNoteTS", record.getNoteTimestamp());
		values.put("bpMood", record.getMood());
		values.put("bpActivity", record.getActivity());
		values.put("temp", record.getTemp());
		values.put("weather", record.getWeather());
		values.put("humidity", record.getHumidity());
		values.put("visibility", record.getVisibility());
		values.put("UsedUserid", record.getUsedUserId());
		values.put("bpChangeType", record.changeType);
		values.put("bpLastChangeTime", record.lastChangeTime);
		return values;
	}
}
