/*
 * Assembles one CEF line from values given through the setters; formatMessage escapes each header
 * field and the extension values separately, so call the setters first. An unset severity is
 * written as 0.
 */
package com.pelsavio.pixiebob.source.forward;

import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

/**
 * Renders one event as
 * "CEF:version|vendor|product|productVersion|eventID|eventName|severity|extensions".
 */
public class CefWrapper implements SyslogWrapper {
	private String cefVersion;
	private String vendor;
	private String productName;
	private String productVersion;
	private String eventID;
	private String eventName;
	private int severity;
	private Map<String, Object> extension;

	@Override
	public String formatMessage() {
		// A null header field comes back null from StringUtils.replaceEach, and %s then writes it
		// as "null".
		return String.format("CEF:%s|%s|%s|%s|%s|%s|%d|%s", escapeHeader(cefVersion), escapeHeader(vendor),
				escapeHeader(productName), escapeHeader(productVersion), escapeHeader(eventID),
				escapeHeader(eventName), severity, serialize(extension));
	}

	/**
	 * A null map gives an empty string. Null values are skipped, keys are written as given and
	 * pairs are joined by spaces. For example {a=1, b=null, c="x=y"} becomes "a=1 c=x\=y".
	 */
	private String serialize(Map<String, Object> customExtensions) {
		StringBuilder sb = new StringBuilder();

		if (customExtensions != null) {
			// Pairs come out in the map's own iteration order.
			for (Entry<String, Object> entry : customExtensions.entrySet()) {
				Object value = entry.getValue();
				if (value == null)
					continue;

				// The space goes only between pairs, so there is no leading or trailing space.
				if (sb.length() > 0)
					sb.append(" ");
				// Only values are escaped. A key with "=" or a space is written unchanged.
				sb.append(entry.getKey()).append("=").append(escapeExtension(String.valueOf(value)));
			}
		}

		return sb.toString();
	}

	private String escapeExtension(String str) {
		// replaceEach does all replacements in one pass and does not rescan its output. So "a\b=c"
		// becomes "a\\b\=c", and a newline becomes backslash followed by n.
		return StringUtils.replaceEach(str, new String[] {"\\", "=", "\n", "\r"},
				new String[] {"\\\\", "\\=", "\\n", "\\r"});
	}

	/**
	 * Only "\" and "|" are escaped in header fields; "=" needs no escape there.
	 */
	private String escapeHeader(String str) {
		// For example "a|b\c" becomes "a\|b\\c".
		return StringUtils.replaceEach(str, new String[] {"\\", "|"}, new String[] {"\\\\", "\\|"});
	}

	public void setCefVersion(String cefVersion) {
		this.cefVersion = cefVersion;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public void setEventID(String eventID) {
		this.eventID = eventID;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}

	public void setExtension(Map<String, Object> extension) {
		this.extension = extension;
	}
}
