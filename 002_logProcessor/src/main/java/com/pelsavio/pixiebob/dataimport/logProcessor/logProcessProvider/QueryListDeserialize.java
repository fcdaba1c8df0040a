/*
 * Reads a JSON list of filter definitions into Query objects. Each element is an object keyed by
 * its filter kind, and the wrapped body is handed to a fresh ObjectMapper bound to the matching
 * class. For the term and prefix kinds, that class's own deserializer then takes over.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.ObjectMapper;

public class QueryListDeserialize extends JsonDeserializer<List<Query>> {

	@Override
	public List<Query> deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();

		JsonNode root = jp.readValueAsTree();
		Iterator<JsonNode> queryIter = root.getElements();
		
		List<Query> queryList = new ArrayList<Query>();

		// Example: [{"term":{"status":"200"}},{"prefix":{"host":"web"}}] yields a TermQuery on
		// status and a PrefixQuery on host, in input order.
		while (queryIter.hasNext()) {
			JsonNode queryNode = queryIter.next();
			Query queryObj = null;
			// Keys are checked in the order term, bool, prefix, exist, so an element carrying
			// several of them is read only as the first one found.
			if (queryNode.has("term")) {
				queryObj = mapper.readValue(queryNode.get("term"), TermQuery.class);
			} else if (queryNode.has("bool")) {
				queryObj = mapper.readValue(queryNode.get("bool"), BoolQuery.class);
			} else if (queryNode.has("prefix")) {
				queryObj = mapper.readValue(queryNode.get("prefix"), PrefixQuery.class);
			} else if (queryNode.has("exist")) {
				queryObj = mapper.readValue(queryNode.get("exist"), ExistQuery.class);
			}

			// An element with none of the known keys leaves queryObj null and is skipped silently,
			// so the list can be shorter than the input.
			if (queryObj != null) {
				queryList.add(queryObj);
			}
		}

		return queryList;
	}

}
