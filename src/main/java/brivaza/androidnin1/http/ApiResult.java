package brivaza.androidnin1.http;

import java.util.ArrayList;

/**
 * 描述: 授权说明
 */
public final class ApiResult {
	private final String title;
	private final String message;
	private final ArrayList fields;

	ApiResult(String title, String message, ArrayList fields) {
		this.title = title;
		this.message = message;
		this.fields = fields;
	}

	public final String getTitle() {
		return this.title;
	}

	public final String getMessage() {
		return this.message;
	}

	/**
	 * ApiField items, in the order the web API lists them.
	 */
	public final ArrayList getFields() {
		return this.fields;
	}
}
