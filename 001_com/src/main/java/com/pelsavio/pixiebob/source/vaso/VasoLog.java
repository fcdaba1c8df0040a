/*
 * Holds one log record that Gson reads from JSON: a "device_info" map of strings and a
 * "suspicious_object" map of raw JSON values. flatten merges both into one string map, and the
 * parser looks fields up in that map by their prefixed names.
 */
package com.pelsavio.pixiebob.source.vaso;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

public class VasoLog {
	@SerializedName(value = "device_info")
	private Map<String, String> header;
	@SerializedName(value = "suspicious_object")
	private Map<String, JsonElement> payload;

	/**
	 * Header keys get the prefix "device_info__" and payload keys get "so_", so a key that appears
	 * in both maps stays distinct. A null map is skipped, and a record with neither map yields an
	 * empty result.
	 */
	public Map<String, String> flatten() {
		Map<String, String> result = new HashMap<String, String>();
		if (header != null) {
			for (Map.Entry<String, String> e : header.entrySet()) {
				String key = "device_info__" + e.getKey();
				result.put(key, e.getValue());
			}
		}

		Gson gson = new GsonBuilder().serializeNulls().create();
		if (payload != null) {
			for (Map.Entry<String, JsonElement> e : payload.entrySet()) {
				JsonElement val = e.getValue();
				String key = "so_" + e.getKey();
				// A JSON null stays a null value and a primitive is stored without quotes, so 3
				// becomes "3" and "abc" becomes abc. Arrays and objects are written back as JSON
				// text, keeping their nulls because of serializeNulls.
				if (val.isJsonNull()) {
					result.put(key, null);
				} else if (val.isJsonPrimitive()) {
					result.put(key, val.getAsString());
				} else {
					result.put(key, gson.toJson(val));
				}
			}
		}

		return result;
	}

	public Map<String, String> getHeader() {
		return header;
	}

	public void setHeader(Map<String, String> header) {
		this.header = header;
	}

	public Map<String, JsonElement> getPayload() {
		return payload;
	}

	public void setPayload(Map<String, JsonElement> payload) {
		this.payload = payload;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append("header", header).append("payload", payload).toString();
	}
}
