/*
 * Turns one JSON string into a JsonLogEvent using Gson's default field mapping.
 */
package com.pelsavio.pixiebob.logformat.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonReader {
    public JsonLogEvent parseLog(String s) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(s, JsonLogEvent.class);
    }
}
