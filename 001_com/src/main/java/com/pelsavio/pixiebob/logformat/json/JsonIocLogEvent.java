package com.pelsavio.pixiebob.logformat.json;

import java.util.Map;

/**
 * An IOC (C&C destination or URL) taken from a log event: the header of that event and a payload
 * whose values keep their JSON types, so numbers come back as Integer after a Jackson round trip.
 */
public class JsonIocLogEvent {
    private LuwakHeader header;
    private Map<String, Object> payload;

    /**
     * Jackson uses this constructor and fills the fields itself.
     */
    public JsonIocLogEvent() {
    }

    public JsonIocLogEvent(LuwakHeader header, Map<String, Object> payload) {
        this.header = header;
        this.payload = payload;
    }

    public LuwakHeader getHeader() {
        return header;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }
}
