package brivaza.androidnin1.http;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 描述: 获取授权说明与条款
 */
public final class ApiClient {
	private final Context context;

	public ApiClient(Context context) {
		this.context = context;
	}

	/**
	 * What the client asks the user to authorize. Throws when the request or its reply fails.
	 */
	public final ApiResult fetchResult(String clientId, String clientSecret) throws Exception {
		Map params = new HashMap();
		params.put("clientId", clientId);
		params.put("clientSecret", clientSecret);
		JSONObject reply = post(this.context, "/authorization", params);
		JSONArray list = reply.getJSONArray("fields");
		ArrayList fields = new ArrayList();
		for (int i = 0; i < list.length(); i++) {
			JSONObject field = list.getJSONObject(i);
			fields.add(new ApiField(field.getString("name"), field.getString("value")));
		}
		return new ApiResult(reply.getString("title"), reply.getString("message"), fields);
	}

	/**
	 * The current terms text, which the user accepts with OK.
	 */
	public final String fetchText() throws Exception {
		return post(this.context, "/terms", null).getString("text");
	}

	/**
	 * Posts the form to the web API and reads its JSON reply.
	 */
	static JSONObject post(Context context, String path, Map params) throws Exception {
		return new JSONObject(new HttpPoster().postForm(ApiConfig.host(context) + path, params, "UTF-8"));
	}
}
