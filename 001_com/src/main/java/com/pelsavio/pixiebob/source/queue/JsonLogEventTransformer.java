/*
 * Converts JsonLogEvent objects to and from JSON text with a Jackson ObjectMapper. Parse and write
 * failures surface as Gson's unchecked JsonIOException wrapping the original IOException.
 */
package com.pelsavio.pixiebob.source.queue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonIOException;
import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;

import java.io.IOException;
import java.io.StringWriter;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class JsonLogEventTransformer {
    private ObjectMapper mapper;

    public JsonLogEvent fromJson(String json) throws JsonIOException {
        try {
            return mapper.readValue(json, JsonLogEvent.class);
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }

    @PostConstruct
    public void init() {
        mapper = new ObjectMapper();
    }

    /**
     * Writes through a StringWriter, so the whole JSON document is built in memory before it is
     * returned as one string.
     */
    public String toJson(JsonLogEvent ddiLog) throws JsonIOException {
        try {
            StringWriter stringWriter = new StringWriter();
            mapper.writeValue(stringWriter, ddiLog);
            return stringWriter.toString();
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }
}
