package brivaza.androidnin1.http;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 描述: 上报用户授权
 */
public final class ApiReporter {

	/**
	 * Reports that the user accepted the terms text for the client. Returns the same codes as
	 * AuthClient.login; 6 when the text is not the current terms.
	 */
	public static int report(Context context, String clientId, String clientSecret, String user,
			String sc, String text) {
		Map params = new HashMap();
		params.put("sc", sc);
		params.put("clientId", clientId);
		params.put("clientSecret", clientSecret);
		params.put("username", user);
		params.put("text", text);
		return AuthClient.post(context, "/report", params, user);
	}
}
