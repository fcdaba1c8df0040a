/*
 * Builds one LEEF line. It starts with "LEEF:", then joins version, vendor, product name, product
 * version and event name with "|", and adds a sixth "|" field of tab-separated key=value extension
 * pairs. Header fields escape backslash, pipe, equals, CR and LF. Extension keys and values escape
 * the same characters except the pipe. Values are filled in through the setters and read only by
 * formatMessage.
 */
package com.pelsavio.pixiebob.source.forward;

import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

public class LeefWrapper implements SyslogWrapper {
	private String leefVersion;
	private String vendor;
	private String productName;
	private String productVersion;
	private String eventName;
	private Map<String, Object> extension;

	@Override
	public String formatMessage() {
		String escapedVersion = escapeHeader(leefVersion);
		String escapedVendor = escapeHeader(vendor);
		String escapedProductName = escapeHeader(productName);
		String escapedProductVersion = escapeHeader(productVersion);
		String escapedEventName = escapeHeader(eventName);
		return String.format("LEEF:%s|%s|%s|%s|%s|%s", escapedVersion, escapedVendor, escapedProductName,
				escapedProductVersion, escapedEventName, serialize(extension));
	}

	/**
	 * Skips entries whose value is null and returns an empty string for a null or empty map; pair
	 * order follows the map's iteration order. Example: {k="a=b", m=1} gives k=a\=b, a tab, then
	 * m=1.
	 */
	private Object serialize(Map<String, Object> customExtensions) {
		StringBuilder sb = new StringBuilder();

		if (customExtensions != null) {
			for (Entry<String, Object> entry : customExtensions.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				if (value == null)
					continue;

				String escapedKey = escapeExtension(key);
				String escapedValue = escapeExtension(String.valueOf(value));

				if (sb.length() > 0)
					sb.append("\t");
				sb.append(String.format("%s=%s", escapedKey, escapedValue));
			}
		}

		return sb.toString();
	}

	/**
	 * replaceEach works in a single pass, so the backslashes it inserts are not escaped again: a\=
	 * becomes a\\\=.
	 */
	private String escapeExtension(String str) {
		return StringUtils.replaceEach(str, new String[] {"\\", "=", "\n", "\r"},
				new String[] {"\\\\", "\\=", "\\n", "\\r"});
	}

	private String escapeHeader(String str) {
		return StringUtils.replaceEach(str, new String[] {"\\", "|", "=", "\n", "\r"},
				new String[] {"\\\\", "\\|", "\\=", "\\n", "\\r"});
	}

	public String getLeefVersion() {
		return leefVersion;
	}

	public void setLeefVersion(String leefVersion) {
		this.leefVersion = leefVersion;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public Map<String, Object> getExtension() {
		return extension;
	}

	public void setExtension(Map<String, Object> extension) {
		this.extension = extension;
	}

}
