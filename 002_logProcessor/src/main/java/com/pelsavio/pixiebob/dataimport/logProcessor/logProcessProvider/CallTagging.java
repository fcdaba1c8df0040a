/*
 * Holds one tagging call entry read from JSON: the tagging name plus the input and output argument
 * mappings, each a string-to-string map, exposed through plain getters and setters.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public class CallTagging {
	@JsonProperty("Tagging")
	private String tagging;
	/**
	 * JSON keys here contain spaces and have to match exactly, as in "Input Argument Mapping".
	 */
	@JsonProperty("Input Argument Mapping")
	private Map<String, String> inArgMap;
	@JsonProperty("Output Argument Mapping")
	private Map<String, String> outArgMap;
	
	public String getTagging() {
		return tagging;
	}
	
	public void setTagging(String tagging) {
		this.tagging = tagging;
	}
	
	public Map<String, String> getInArgMap() {
		return inArgMap;
	}
	
	public void setInArgMap(Map<String, String> inArgMap) {
		this.inArgMap = inArgMap;
	}
	
	public Map<String, String> getOutArgMap() {
		return outArgMap;
	}
	
	public void setOutArgMap(Map<String, String> outArgMap) {
		this.outArgMap = outArgMap;
	}
}
