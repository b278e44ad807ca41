/*
 * Wraps a JSONObject and reads typed values with fallbacks: each opt method returns its fallback
 * (or null for objects) when the key is missing or holds JSON null, and otherwise uses the strict
 * get call. A value that is present but of the wrong type still throws JSONException. Equality and
 * hash code are delegated to the wrapped object.
 */
package com.renvanix.control;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonReader {
	private final JSONObject json;

	public JsonReader(JSONObject json) {
		this.json = json;
	}

	public String optString(String key, String fallback) throws JSONException {
		// JSONObject.isNull is true both for an absent key and for an explicit null, so the two
		// cases are treated the same.
		if (json.isNull(key)) {
			return fallback;
		}
		// getString also converts numbers and booleans to text, so only missing or null values
		// fall back.
		return json.getString(key);
	}

	public long optLong(String key, long fallback) throws JSONException {
		if (json.isNull(key)) {
			return fallback;
		}
		// getLong accepts numeric strings as well, for example "42" gives 42.
		return json.getLong(key);
	}

	public int optInt(String key, int fallback) throws JSONException {
		if (json.isNull(key)) {
			return fallback;
		}
		return json.getInt(key);
	}

	public boolean optBoolean(String key, boolean fallback) throws JSONException {
		if (json.isNull(key)) {
			return fallback;
		}
		return json.getBoolean(key);
	}

	public JSONObject optObject(String key) throws JSONException {
		if (json.isNull(key)) {
			return null;
		}
		// A present value that is not an object throws rather than returning null.
		JSONObject object = json.getJSONObject(key);
		return object;
	}

	@Override
	public String toString() {
		return json.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o == null || !(o instanceof JsonReader)) {
			return false;
		}
		return json.equals(((JsonReader) o).json);
	}

	@Override
	public int hashCode() {
		return json.hashCode();
	}
}
