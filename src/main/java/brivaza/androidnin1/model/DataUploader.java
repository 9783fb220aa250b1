package brivaza.androidnin1.model;

import android.content.ContentValues;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import brivaza.androidnin1.http.HttpPoster;

/**
 * 描述: 上传血压数据
 */
public final class DataUploader {
	private final Context context;

	public DataUploader(Context context, String appKey) {
		this.context = context;
	}

	/**
	 * Sends all rows of the logged-in user to the web API. A failed request is dropped; the rows
	 * stay in the database and go again with the next upload.
	 */
	public void upload(String appKey) {
		BloodPressureStore store = new BloodPressureStore(this.context);
		ArrayList<BloodPressureRecord> records = store.loadRecords();
		if (records == null) {
			return;
		}
		try {
			JSONArray rows = new JSONArray();
			for (BloodPressureRecord record : records) {
				ContentValues values = DatabaseHelper.values(record);
				JSONObject row = new JSONObject();
				for (String column : values.keySet()) {
					row.put(column, values.get(column));
				}
				rows.put(row);
			}
			Map params = new HashMap();
			params.put("username", store.email);
			params.put("accessToken", store.accessToken);
			params.put("records", rows.toString());
			new HttpPoster().postForm(store.host + "/upload", params, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
