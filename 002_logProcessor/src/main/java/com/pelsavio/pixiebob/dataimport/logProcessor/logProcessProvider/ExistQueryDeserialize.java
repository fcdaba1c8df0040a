/*
 * Builds an ExistQuery from a JSON value whose text is the field name, so "user" yields a query on
 * the key user.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class ExistQueryDeserialize extends JsonDeserializer<ExistQuery> {
	@Override
	public ExistQuery deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		JsonNode node = jp.readValueAsTree();
		// Jackson returns null here for a non-text node, giving an ExistQuery with a null field.
		String field = node.getTextValue();
		
		return new ExistQuery(field);
	}
}
