/*
 * Reads a JSON object of string values and returns it as a LinkedHashMap whose iteration order is
 * the keys sorted ascending.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class LinkedHashMapDeserialize extends JsonDeserializer<LinkedHashMap<String, String>> {
	@Override
	public LinkedHashMap<String, String> deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JsonProcessingException {
		ObjectMapper objectMapper = new ObjectMapper();		
		// Key order from the JSON is lost in this HashMap, which is why the keys are sorted below.
		HashMap<String, String> unSortedTypeSchema =  objectMapper.readValue(jp, new TypeReference<HashMap<String, String>>() {});

		LinkedHashMap<String, String> SortedSchema = new LinkedHashMap<String, String>();
		List<String> SortedKey = new ArrayList<String>(unSortedTypeSchema.keySet());
		// Natural String order compares character codes, so keys b, a, Z come out as Z, a, b;
		// uppercase sorts before lowercase.
		Collections.sort(SortedKey);
		
		for (String key : SortedKey) {
			SortedSchema.put(key, unSortedTypeSchema.get(key));
		}
		
		return SortedSchema;
	}
}
