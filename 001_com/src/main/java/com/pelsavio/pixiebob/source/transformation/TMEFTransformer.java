package com.pelsavio.pixiebob.source.transformation;

import com.pelsavio.pixiebob.source.LogSource;
import com.pelsavio.pixiebob.source.util.Footprint;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**TMEFTransformer is a LogSource to TMEF format transformer.  
 * 
 *
 */

@Component("tmefTransformer")
public class TMEFTransformer implements Transformer<LogSource> {

	/** transform method is for transformer the LogSource to TMEF format. 
	 * The transformed TMEF log line will be returned; its footprint is only logged in debug mode.
	 * 
	 */
	@Override
	@Footprint(debugOnly = true)
	public String transform(Long customerId, String logKey, String version, String skinnyTags, LogSource source) {
		String entryText = source.getRawSource();

		String tag = source.getTags();
		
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
		
		// logKey and the tags are URL-encoded so a tab, '|' or '=' in them cannot split the
		// header, while version and the raw entry go in as they are. MessageFormat formats
		// customerId by the default locale, so 1234567 gives "1,234,567" in English.
		return MessageFormat.format("LUWAK|cid={0}\tlogKey={1}\ttags={2}\tversion={3}|{4}", customerId,
				encode(logKey), encode(tabTags.toString()), version, entryText);
	}
	
	/** encode method is for URL-encoding the input with UTF-8; null becomes an empty string. 
	 * 
	 * @param str
	 * @return
	 */
	private String encode(String str) {
		if (str != null) {
			try {
				return URLEncoder.encode(str, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// The JVM always supports UTF-8, so this raw fallback is not reached.
				return str;
			}
		} else {
			return "";
		}
	}
}
