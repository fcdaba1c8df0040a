/*
 * Converts JsonIocLogEvent objects to and from JSON text with a Jackson ObjectMapper. Any Jackson
 * IOException is rethrown as Gson's unchecked JsonIOException, so callers do not have to catch
 * checked exceptions.
 */
package com.pelsavio.pixiebob.source.queue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonIOException;
import com.pelsavio.pixiebob.logformat.json.JsonIocLogEvent;

import java.io.IOException;
import java.io.StringWriter;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class IocLogEventTransformer {
    private ObjectMapper mapper;

    public JsonIocLogEvent fromJson(String json) throws JsonIOException {
        try {
            return mapper.readValue(json, JsonIocLogEvent.class);
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }

    /**
     * The mapper is created only here, so fromJson and toJson throw a NullPointerException if they
     * are called before Spring runs this init.
     */
    @PostConstruct
    public void init() {
        mapper = new ObjectMapper();
    }

    public String toJson(JsonIocLogEvent event) throws JsonIOException {
        try {
            StringWriter stringWriter = new StringWriter();
            mapper.writeValue(stringWriter, event);
            return stringWriter.toString();
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }
}
