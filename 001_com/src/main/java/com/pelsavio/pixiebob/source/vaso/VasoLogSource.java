/*
 * Wraps the flattened vaso map and its raw JSON as a LogSource with the fixed category "vaso".
 * Device GUID, product name, product version, IP and version are read once in the constructor
 * through the meta extractor of the "vaso" LogTool. The getters return those stored values, while
 * getExtension and getValue read the same map the parser filled.
 */
package com.pelsavio.pixiebob.source.vaso;

import com.pelsavio.pixiebob.source.LogSource;
import com.pelsavio.pixiebob.source.meta.LogMetaExtractor;
import com.pelsavio.pixiebob.source.tools.LogTool;

import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class VasoLogSource implements LogSource {

	private Map<String, String> content;

	private String category;

	private String deviceGUID;

	private String ip;

	private String productName;

	private String productVersion;

	private String rawSource;

	private String version;

	public VasoLogSource(Map<String, String> content, String rawSource, Map<String, LogTool> logTools) {
		// The map is kept by reference, so changes made to it later show through getExtension and
		// getValue.
		this.content = content;
		this.rawSource = rawSource;
		this.category = "vaso";
		// If logTools has no "vaso" entry, get returns null and the next call throws
		// NullPointerException, so construction fails.
		LogMetaExtractor metaParser = logTools.get(this.category).getLogMetaExtractor();
		this.deviceGUID = metaParser.getDeviceGUID(content);
		this.productName = metaParser.getProductName(content);
		this.productVersion = metaParser.getProductVersion(content);
		this.ip = metaParser.getIp(content);
		this.version = metaParser.getVersion(content);

	}

	@Override
	public String getCategory() {
		return this.category;
	}

	@Override
	public String getDeviceGUID() {
		return this.deviceGUID;
	}

	@Override
	public Map<String, String> getExtension() {
		return this.content;
	}

	@Override
	public String getIp() {
		return this.ip;
	}

	@Override
	public String getProductName() {
		return this.productName;
	}

	@Override
	public String getProductVersion() {
		return this.productVersion;
	}

	@Override
	public String getRawSource() {
		return this.rawSource;
	}

	@Override
	public String getVersion() {
		return this.version;
	}

	@Override
	public Object getValue(String key) {
		return this.content.get(key);
	}

	@Override
	public String getTags() {
		// This source produces no tags, so callers always get null.
		return null;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append("content", this.content).append("category", this.category)
				.append("deviceGUID", this.deviceGUID).append("ip", this.ip).append("productName", this.productName)
				.append("productVersion", this.productVersion).append("rawSource", this.rawSource)
				.append("version", this.version).toString();
	}
}
