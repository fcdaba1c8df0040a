/*
 * Turns a one-entry JSON object such as {"host": "web"} into a PrefixQuery. The entry's key
 * becomes the field and its text becomes the prefix.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class PrefixQueryDeserialize extends JsonDeserializer<PrefixQuery> {

	@Override
	public PrefixQuery deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {

		JsonNode root = jp.readValueAsTree();
		// Only the first field name is used and any further entries are ignored. An empty object
		// has no first name, so next() throws.
		String key = root.getFieldNames().next();

		String value = root.get(key).asText();

		return new PrefixQuery(key, value);
	}

}
