/*
 * Holds one log type definition read from JSON. It covers product, log type, format and L10N
 * identity, the field schema, transform, tagging and output type names, required fields, and
 * de-duplication and forward settings, plus a match query. Two deserializers shape the data on
 * load: the schema is re-ordered by sorted key, and the match entry becomes a BoolQuery or null.
 * equals compares definitions by the identity fields and overlapping product versions rather than
 * by every field.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

public class Log {
	@JsonProperty("Product Name")
	private String productName;
	/**
	 * Several versions may be listed; equals treats them as alternatives.
	 */
	@JsonProperty("Product Version")
	private List<String> productVersion;
	@JsonProperty("Log Type")
	private String logType;
	@JsonProperty("Log Format")
	private String logFormat;
	@JsonProperty("L10N")
	private String l10n;
	/**
	 * Iteration order is ascending key order, set by LinkedHashMapDeserialize.
	 */
	@JsonProperty("Schema")
	@JsonDeserialize(using=LinkedHashMapDeserialize.class)
	private LinkedHashMap<String, String> schema;	
	/**
	 * Lists of names, kept in their JSON order.
	 */
	@JsonProperty("Pre-Transform Type")
	private List<String> preTransformType;
	@JsonProperty("Post-Transform Type")
	private List<String> postTransformType;
	@JsonProperty("Tagging Type")
	private String taggingType;
	@JsonProperty("Output Type")
	private String outputType;
	/**
	 * Null when the JSON match object has no bool entry; see MatchDeserilize.
	 */
	@JsonProperty("Match")
	@JsonDeserialize(using=MatchDeserilize.class)
	private Query match;
	@JsonProperty("Required Input Field")
	private List<String> requiredInputField;
	@JsonProperty("Required Output Field")
	private List<String> requiredOutputputField;
	@JsonProperty("Single Tagging")
	private List<String> singleTaggingType;	
	/**
	 * Values are left as plain JSON-mapped objects, so their shape is whatever the JSON holds.
	 */
	@JsonProperty("De-duplication")
	private HashMap<String, Object> deduplication;
	@JsonProperty("Forward")
	private HashMap<String, String> forward;
	
	public Query getMatch() {
		return match;
	}

	public void setMatch(Query match) {
		this.match = match;
	}

	public String getProductName() {
		return productName;
	}
	
	public void setProductName(String productName) {
		this.productName = productName;
	}
	
	public List<String> getProductVersion() {
		return productVersion;
	}
	
	public void setProductVersion(List<String> productVersion) {
		this.productVersion = productVersion;
	}
	
	public String getLogType() {
		return logType;
	}
	
	public void setLogType(String logType) {
		this.logType = logType;
	}
	
	public String getLogFormat() {
		return logFormat;
	}
	
	public void setLogFormat(String logFormat) {
		this.logFormat = logFormat;
	}
	
	public String getL10n() {
		return l10n;
	}
	
	public void setL10n(String l10n) {
		this.l10n = l10n;
	}
	
	public LinkedHashMap<String, String> getSchema() {
		return schema;
	}
	
	public void setSchema(LinkedHashMap<String, String> schema) {
		this.schema = schema;
	}
	
	public List<String> getPreTransformType() {
		return preTransformType;
	}

	public void setPreTransformType(List<String> preTransformType) {
		this.preTransformType = preTransformType;
	}

	public List<String> getPostTransformType() {
		return postTransformType;
	}

	public void setPostTransformType(List<String> postTransformType) {
		this.postTransformType = postTransformType;
	}

	public String getTaggingType() {
		return taggingType;
	}

	public void setTaggingType(String taggingType) {
		this.taggingType = taggingType;
	}

	public String getOutputType() {
		return outputType;
	}

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	public List<String> getRequiredInputField() {
		return requiredInputField;
	}

	public void setRequiredInputField(List<String> requiredInputField) {
		this.requiredInputField = requiredInputField;
	}

	public List<String> getRequiredOutputputField() {
		return requiredOutputputField;
	}

	public void setRequiredOutputputField(List<String> requiredOutputputField) {
		this.requiredOutputputField = requiredOutputputField;
	}

	public List<String> getSingleTaggingType() {
		return singleTaggingType;
	}

	public void setSingleTaggingType(List<String> singleTaggingType) {
		this.singleTaggingType = singleTaggingType;
	}


	public HashMap<String, Object> getDeduplication() {
		return deduplication;
	}
	
	public void setDeduplication(HashMap<String, Object> deduplication) {
		this.deduplication = deduplication;
	}

	@Override
	public boolean equals(Object obj) {
		// Stays false unless a shared version is found below.
		boolean isEqual = false;
		
		// Product name, log type, format and L10N have to match exactly, with null equal to null,
		// and both version lists have to be non-null.
		if (obj != null && obj instanceof Log) {
			Log log = (Log) obj;
			if (Objects.equals(log.getProductName(), this.productName) &&
				Objects.equals(log.getLogType(), this.logType)  &&
				Objects.equals(log.getLogFormat(), this.logFormat)  &&
				Objects.equals(log.getL10n(), this.l10n) &&
				log.getProductVersion() != null && this.productVersion != null) {
				// One shared version is enough: ["1.0","2.0"] against ["2.0"] is equal. A
				// definition with a null version list equals no Log.
				for (String ver : log.getProductVersion()) {
					if (this.productVersion.contains(ver)) {
						isEqual = true;
					}
				}
			}
		}
		
		return isEqual;
	}

	public HashMap<String, String> getForward() {
		return forward;
	}

	public void setForward(HashMap<String, String> forward) {
		this.forward = forward;
	}
}
