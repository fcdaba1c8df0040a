/*
 * Turns a map payload into a JSON string with a Jackson ObjectMapper that init creates after
 * Spring builds the bean, so toJson needs init to have run.
 */
package com.pelsavio.pixiebob.source.queue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonIOException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class VasoLogEventPayloadTransformer {
	private ObjectMapper mapper;
	
	@PostConstruct
	public void init() {
		mapper = new ObjectMapper();
	}
	
	public String toJson(Map payload) throws JsonIOException {
		try {
			StringWriter writer = new StringWriter();
			mapper.writeValue(writer, payload);
			return writer.toString();
		} catch (IOException e) {
			// The checked IOException is rethrown as Gson's unchecked JsonIOException.
			throw new JsonIOException(e);
		}
	}
}
