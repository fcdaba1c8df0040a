/*
 * Pairs a LuwakHeader with an untyped payload map, the shape Gson fills from one JSON log line.
 */
package com.pelsavio.pixiebob.logformat.json;

import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

public class JsonLogEvent {
    private LuwakHeader header;
    private Map payload;

    /**
     * Leaves header and payload null until Gson or a caller fills them.
     */
    public JsonLogEvent() {
    }

    public JsonLogEvent(LuwakHeader header, Map payload) {
        this.header = header;
        this.payload = payload;
    }

    public LuwakHeader getHeader() {
        return header;
    }

    public Map getPayload() {
        return payload;
    }

    /**
     * Writes straight into the payload map, so payload must be non-null before this is called.
     */
    public void put(String key, Object value) {
        payload.put(key, value);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("header", header).append("payload", payload)
            .toString();
    }
}
