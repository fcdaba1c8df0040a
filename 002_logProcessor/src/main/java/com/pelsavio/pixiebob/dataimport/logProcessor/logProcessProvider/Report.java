/*
 * Report definition bound from JSON whose property names contain spaces: the fields to retrieve,
 * pre-transform types, an optional Match filter, the output type and the required input fields.
 * Properties the class does not declare are ignored instead of failing the read.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Report {

	@JsonProperty("Retrieve Field")
	private List<String> retrieveField;

	@JsonProperty("Pre-Transform Type")
	private List<String> preTransform;

	@JsonProperty("Match")
	private Match match;

	@JsonProperty("Output Type")
	private String outputType;

	@JsonProperty("Required Input Field")
	private List<String> requiredInputField;

	public List<String> getRetrieveField() {
		return retrieveField;
	}

	public void setRetrieveField(List<String> retrieveField) {
		this.retrieveField = retrieveField;
	}

	public List<String> getPreTransform() {
		return preTransform;
	}

	public void setPreTransform(List<String> preTransform) {
		this.preTransform = preTransform;
	}

	/**
	 * Delegates to the configured Match. With no Match in the JSON, every message passes.
	 */
	public boolean isMatch(String msg) {

		if (match != null) {
			return match.isMatch(msg);
		}

		return true;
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
}
