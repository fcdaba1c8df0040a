package com.pelsavio.pixiebob.logformat.json;

import java.util.Map;

/**
 * A suspicious object (VASO) event: header plus a payload of string values, read and written with
 * Jackson.
 */
public class JsonVasoLogEvent {
    private LuwakHeader header;
    private Map<String, String> payload;

    /**
     * Jackson uses this constructor and fills the fields itself.
     */
    public JsonVasoLogEvent() {
    }

    public JsonVasoLogEvent(LuwakHeader header, Map<String, String> payload) {
        this.header = header;
        this.payload = payload;
    }

    public LuwakHeader getHeader() {
        return header;
    }

    /**
     * The map itself, not a copy.
     */
    public Map<String, String> getPayload() {
        return payload;
    }
}
