/*
 * Turns a raw JSON string into a JsonLogSource. The injected Gson deserializes it into a JsonLog,
 * flatten turns that into one map, and the JsonLogSource constructor picks the category.
 * @DependsOn makes Spring create the logProcessorConfiguration bean before this parser.
 */
package com.pelsavio.pixiebob.source.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.pelsavio.pixiebob.source.AbstractLogParser;
import com.pelsavio.pixiebob.source.LogSource;
import com.pelsavio.pixiebob.source.exception.PixiebobException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component("jsonLogParser")
@DependsOn("logProcessorConfiguration")
public class JsonLogParser extends AbstractLogParser {
    @Autowired
    private Gson gson;

    private TypeAdapter<JsonLog> typeAdapter;

    /**
     * Looks up the adapter once after injection so each parse skips the Gson adapter lookup.
     */
    @PostConstruct
    public void init() {
        typeAdapter = gson.getAdapter(TypeToken.get(JsonLog.class));
    }

    @Override
    protected LogSource toLogSource(Object data) {
        // The cast happens before the try, so non-String data fails with a ClassCastException that
        // is not wrapped.
        final String originMessage = (String)data;
        try {
            final JsonLog jsonLog = typeAdapter.fromJson(originMessage);
            return new JsonLogSource(jsonLog.flatten(), originMessage, logTools);
        } catch (PixiebobException e) {
            throw e;
        } catch (Exception e) {
            throw new PixiebobException(PixiebobException.ErrorType.OTHER_ERROR, e);
        }
    }
}
