/*
 * Holds one name and value pair that ApiClient.fetchResult reads from the web API's authorization
 * fields.
 */
package brivaza.androidnin1.http;

/**
 * 描述: 授权项
 */
public final class ApiField {
	private final String name;
	private final String value;

	ApiField(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public final String getName() {
		return this.name;
	}

	public final String getValue() {
		return this.value;
	}
}
