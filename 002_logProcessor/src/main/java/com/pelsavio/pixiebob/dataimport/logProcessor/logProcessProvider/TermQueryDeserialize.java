/*
 * Turns a one-entry JSON object such as {"status": "200"} into a TermQuery, with the key as the
 * field and its text as the expected value.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class TermQueryDeserialize extends JsonDeserializer<TermQuery> {

	@Override
	public TermQuery deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

		JsonNode root = jp.readValueAsTree();
		// Only the first entry is read. An empty object makes next() throw.
		String key = root.getFieldNames().next();

		String value = root.get(key).asText();

		return new TermQuery(key, value);
	}

}
