/*
 * Gson binding for one incoming JSON log: the "device_info" object fills header and the "log"
 * object fills payload. flatten merges both into one flat string map, which JsonLogParser passes
 * to JsonLogSource. Because of the distinct prefixes, a header key can never overwrite a payload
 * key.
 */
package com.pelsavio.pixiebob.source.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

public class JsonLog {
    @SerializedName("device_info")
    private Map<String, String> header;

    @SerializedName("log")
    private Map<String, JsonElement> payload;

    /**
     * Flattens the header and the payload into a single map.
     *
     * @return flattened map
     */
    public Map<String, String> flatten() {
        final Map<String, String> result = new HashMap<>();

        // Header keys get a double-underscore prefix, e.g. "guid" becomes "device_info__guid"; a
        // missing section (null) simply adds nothing.
        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                result.put("device_info__" + entry.getKey(), entry.getValue());
            }
        }

        // serializeNulls keeps null members inside nested values, so {"a":null} is written back as
        // {"a":null} rather than {}.
        final Gson gson = new GsonBuilder().serializeNulls().create();

        if (payload != null) {
            for (Map.Entry<String, JsonElement> entry : payload.entrySet()) {
                final JsonElement element = entry.getValue();
                final String key = "log_" + entry.getKey();
                // Payload keys get "log_" as prefix. A JSON null keeps its key with a null value,
                // a primitive becomes its text (5 gives "5", true gives "true"), and an object or
                // array is stored as its JSON text.
                if (element.isJsonNull()) {
                    result.put(key, null);
                } else if (element.isJsonPrimitive()) {
                    result.put(key, element.getAsString());
                } else {
                    result.put(key, gson.toJson(element));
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
        return new ToStringBuilder(this)
                .append("header", header)
                .append("payload", payload)
                .toString();
    }
}
