/*
 * Converts JsonVasoLogEvent objects to and from JSON strings with one Jackson ObjectMapper. That
 * mapper is created in init after Spring constructs the bean, so both fromJson and toJson need
 * init to have run first.
 */
package com.pelsavio.pixiebob.source.queue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonIOException;
import com.pelsavio.pixiebob.logformat.json.JsonVasoLogEvent;

import java.io.IOException;
import java.io.StringWriter;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class VasoLogEventTransformer {
	private ObjectMapper mapper;
	
	public JsonVasoLogEvent fromJson(String json) throws JsonIOException {
		try {
			// Parse and mapping failures arrive as IOException and are rethrown as Gson's
			// unchecked JsonIOException.
			return mapper.readValue(json, JsonVasoLogEvent.class);
		} catch (IOException e) {
			throw new JsonIOException(e);
		}
	}
	
	@PostConstruct
	public void init() {
		mapper = new ObjectMapper();
	}
	
	public String toJson(JsonVasoLogEvent event) throws JsonIOException {
		try {
			StringWriter writer = new StringWriter();
			mapper.writeValue(writer, event);
			return writer.toString();
		} catch (IOException e) {
			throw new JsonIOException(e);
		}
	}
}
