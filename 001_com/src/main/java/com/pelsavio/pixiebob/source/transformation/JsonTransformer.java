package com.pelsavio.pixiebob.source.transformation;

import com.google.gson.JsonIOException;
import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;
import com.pelsavio.pixiebob.logformat.json.LuwakHeader;
import com.pelsavio.pixiebob.source.LogSource;
import com.pelsavio.pixiebob.source.queue.JsonLogEventTransformer;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**JsonTransformer is a LogSource to Json format transformer.  
 * 
 *
 */

@Component("jsonTransformer")
public class JsonTransformer implements Transformer<LogSource> {

	@Autowired
	private JsonLogEventTransformer logEventTransformer;
	
	/** toJson method is for serializing a JSON log event to a Json string.
	 * 
	 * @param logEvent
	 * @return String the transformed Json log event.
	 * @throws JsonIOException
	 */
	public String toJson(JsonLogEvent logEvent) throws JsonIOException {
		return logEventTransformer.toJson(logEvent);
	}
	
	/** The transform method is to transform the LogSource to Json format. 
	 * It will return the transformed Json log object.
	 * 
	 * @param customerId
	 * @param logKey
	 * @param version
	 * @param skinnyTags
	 * @param source
	 */
	@Override
	public String transform(Long customerId, String logKey, String version, String skinnyTags, LogSource source) {
		String tag = source.getTags();
		
		// Skinny tags come first and source tags after, joined by one comma only when both are
		// non-blank. For example, skinnyTags "a,b" and tags "c" give "a,b,c", and two blank inputs
		// give an empty string.
		StringBuilder tabTags = new StringBuilder();
		
		if (StringUtils.isNoneBlank(skinnyTags)) {
			tabTags.append(skinnyTags);
		}
		
		if (StringUtils.isNotBlank(tag)) {
			if (tabTags.length() != 0) {
				tabTags.append(",");
			}
			tabTags.append(tag);
		}
		String category = source.getCategory();

		// A null customerId becomes the text "null" through String.valueOf, not an empty field.
		JsonLogEvent logEvent = new JsonLogEvent(new LuwakHeader(String.valueOf(customerId), logKey, version, category, tabTags.toString()), source.getExtension());
		String jsonStr;
		try {
			jsonStr = toJson(logEvent);
		} catch (JsonIOException e) {
			// A serialization failure reaches callers as a RuntimeException whose cause is the
			// JsonIOException.
			throw new RuntimeException(e);
		}
		return jsonStr;
	}
}
