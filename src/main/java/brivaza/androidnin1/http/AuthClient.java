package brivaza.androidnin1.http;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 描述: 用户登录
 */
public final class AuthClient {

	/**
	 * Logs the user (the app key) in for the client. Returns the web API's code: 1 accepted, 5
	 * client refused, 33 not yet accepted by the user, 8 when the request fails.
	 */
	public int login(Context context, String sc, String clientId, String clientSecret, String appKey) {
		Map params = new HashMap();
		params.put("sc", sc);
		params.put("clientId", clientId);
		params.put("clientSecret", clientSecret);
		params.put("username", appKey);
		return post(context, "/login", params, appKey);
	}

	/**
	 * Posts to the web API and saves the user and the tokens of its reply in "brivaza.sdk.author",
	 * where BloodPressureStore reads them. Returns the reply's result, or 8 when the request fails.
	 */
	static int post(Context context, String path, Map params, String user) {
		try {
			JSONObject reply = ApiClient.post(context, path, params);
			context.getSharedPreferences("brivaza.sdk.author", 0).edit()
					.putString("email", user)
					.putString("accessToken", reply.optString("accessToken"))
					.putString("refreshToken", reply.optString("refreshToken"))
					.commit();
			return reply.getInt("result");
		} catch (Exception e) {
			return 8;
		}
	}
}
