/*
 * Turns the JSON match object into a query. Its bool entry is mapped to a BoolQuery by a fresh
 * ObjectMapper, and an object without bool yields null.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;

public class MatchDeserilize extends JsonDeserializer<Query> {
	@Override
	public Query deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
		JsonNode node = jp.readValueAsTree();
		
		if (node.has("bool")) {
			ObjectMapper objectMapper = new ObjectMapper();
			return objectMapper.readValue(node.get("bool"), BoolQuery.class);
		}
		
		return null;
	}
}
