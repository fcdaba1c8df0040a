/*
 * Describes how one output value is derived from a log header map. It reads one or several raw
 * header values, optionally passes them through a named ForwardUnit from the LogProcessorConf
 * singleton, then falls back to a default. putValueInMap writes the result under objectName and
 * recurses into nested Sub cells, which write into the same target map.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;
import com.pelsavio.pixiebob.dataimport.logProcessor.unit.ForwardUnit;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ForwardCell {
	@JsonProperty("Raw Name")
	private String rawName;
	@JsonProperty("Object Name")
	private String objectName;
	@JsonProperty("Function") 
	private String function;
	@JsonProperty("Default Value") 
	private Object defaultValue;	
	@JsonProperty("Sub")
	private List<ForwardCell> forwardCells;
	
	public String getRawName() {
		return rawName;
	}

	public void setRawName(String rawName) {
		this.rawName = rawName;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getFunction() {
		return function;
	}
	
	public void setFunction(String function) {
		this.function = function;
	}
	
	public Object getDefaultValue() {
		return defaultValue;
	}
	
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	public List<ForwardCell> getForwardCells() {
		return forwardCells;
	}
	
	public void setForwardCells(List<ForwardCell> forwardCells) {
		this.forwardCells = forwardCells;
	}	
	
	public Object getValue(Map<String, Object> logHeader) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException{		
		Object rawValue = null;
		if (rawName != null && (!rawName.isEmpty())) {
			// A comma list gives an array in the same order. For example, "src, dst" looks up src
			// and dst after trimming, and missing keys leave null slots.
			if (rawName.contains(",")) {
				String[] rawNameArray = rawName.split(",");
				Object[] rawValueArray = new Object[rawNameArray.length];
				for (int i=0; i<rawNameArray.length; i++) {
					rawValueArray[i] = logHeader.get(rawNameArray[i].trim());
				}
				rawValue = rawValueArray;
			}
			else {
				rawValue = logHeader.get(rawName);				
			}
		}
		
		// execute function		
		if (function != null && (!function.isEmpty())) {
			ForwardUnit forwardUnit = LogProcessorConf.getInstance().getForwardUnit(function);
			// An unknown function name leaves the value unchanged.
			if (forwardUnit != null) {
				rawValue = forwardUnit.transform(rawValue);
			}
		}
		
		// set defaultValue
		if (rawValue == null && defaultValue != null) {
			rawValue = defaultValue;
		}
		
		return rawValue;
	}
	
	public void putValueInMap(Map<String, Object> logHeader, Map<String, Object> valueMap) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException{
		Object value = getValue(logHeader);
		// Null and empty-string values write nothing, and the nested cells are then skipped too.
		if (value == null || ((value instanceof String) && ((String) value).isEmpty())) {
			return;
		}
		
		if (forwardCells != null) {
			for (ForwardCell forwardCell:forwardCells) {
				forwardCell.putValueInMap(logHeader, valueMap);
			}
		}
		
		// Nested cells write first, so if one shares this objectName its value is overwritten
		// here.
		valueMap.put(objectName, value);
	}
}
