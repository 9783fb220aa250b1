package brivaza.androidnin1.http;

import android.content.Context;

/**
 * 描述: 服务器地址
 */
public final class ApiConfig {
	/**
	 * The web API's address, used while the "Host" entry of the "brivaza.sdk.author" preferences
	 * is empty or missing.
	 */
	public static final String DEFAULT_HOST = "https://api.brivaza.example";

	/**
	 * The stored "Host". Only an empty or missing host falls back to the default; any other
	 * stored text is used as it is.
	 */
	public static String host(Context context) {
		String host = context.getSharedPreferences("brivaza.sdk.author", 0)
				.getString("Host", "");
		return "".equals(host) ? DEFAULT_HOST : host;
	}
}
