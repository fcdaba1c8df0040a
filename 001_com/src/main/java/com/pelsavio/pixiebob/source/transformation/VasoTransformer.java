/*
 * Turns a LogSource into a JSON string through an injected VasoLogEventTransformer. transform
 * merges the caller's skinnyTags with the source's own tags. It wraps customer id, log key,
 * version, category and the merged tags in a LuwakHeader, pairs that header with the source's
 * extension in a JsonVasoLogEvent, and serializes the result via toJson.
 */
package com.pelsavio.pixiebob.source.transformation;

import com.google.gson.JsonIOException;
import com.pelsavio.pixiebob.logformat.json.JsonVasoLogEvent;
import com.pelsavio.pixiebob.logformat.json.LuwakHeader;
import com.pelsavio.pixiebob.source.LogSource;
import com.pelsavio.pixiebob.source.queue.VasoLogEventTransformer;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**VasoTransformer is a LogSource to Json format transformer.  
 * 
 *
 */

@Component("vasoTransformer")
public class VasoTransformer implements Transformer<LogSource> {

	@Autowired
	private VasoLogEventTransformer vasoLogEventTransformer;
	
	public String toJson(JsonVasoLogEvent vasoLogEvent) throws JsonIOException {
		return vasoLogEventTransformer.toJson(vasoLogEvent);
	}
	
	/** transform method is for transforming the LogSource to the Json format.
	 * It will return the transformed Json object.
	 * 
	 */
	@Override
	public String transform(Long customerId, String logKeyStr, String version, String skinnyTags, LogSource source) {
		String tag = source.getTags();
		
		StringBuilder tabTags = new StringBuilder();
		
		// Caller tags come first, and the comma is added only when both parts are non-blank:
		// skinnyTags "a" with tags "b" give "a,b", and blank skinnyTags with tags "b" give just
		// "b".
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

		JsonVasoLogEvent vasoLogEvent = new JsonVasoLogEvent(new LuwakHeader(String.valueOf(customerId), logKeyStr, version, category, tabTags.toString()), source.getExtension());
		String jsonStr = null;
		try {
			jsonStr = toJson(vasoLogEvent);
		} catch (JsonIOException e) {
			throw new RuntimeException(e);
		}
		return jsonStr;
	}
}
