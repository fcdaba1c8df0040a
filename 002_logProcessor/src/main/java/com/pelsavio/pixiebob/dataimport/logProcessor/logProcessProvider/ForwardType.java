/*
 * Applies a forward mapping to a log header map. Header cells are evaluated and handed one by one
 * to the caller's callback. Extension cells write into a fresh insertion-ordered map, which is
 * returned.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.annotate.JsonProperty;

public class ForwardType {
	private Logger logger = LogManager.getLogger(getClass());
	
	@JsonProperty("header")
	private Map<String, ForwardCell> headerMap;
	@JsonProperty("extension")
	private List<ForwardCell> extensionList;
	
	public Map<String, ForwardCell> getHeaderMap() {
		return headerMap;
	}

	public void setHeaderMap(Map<String, ForwardCell> headerMap) {
		this.headerMap = headerMap;
	}

	public List<ForwardCell> getExtensionMap() {
		return extensionList;
	}

	public void setExtensionMap(List<ForwardCell> extensionList) {
		this.extensionList = extensionList;
	}
	
	public Map<String, Object> transform(Map<String, Object> logHeader, ForwardTransformCallback forwardTransformCallback){
		// LinkedHashMap keeps keys in the order the extension cells first put them.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		
		// Set header
		if (headerMap != null) {
			for(Map.Entry<String, ForwardCell> entry:headerMap.entrySet()) {
				try {
					// The value may be null here, since ForwardCell.getValue passes null through
					// when there is no value or default.
					forwardTransformCallback.setHeader(entry.getKey(), entry.getValue().getValue(logHeader));
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					logger.error("Execute forward transform failed.", e);
				}				
			}
		}
		
		// Set extension
		if (extensionList != null) {
			for(ForwardCell forwardCell:extensionList) {
				try {
					forwardCell.putValueInMap(logHeader, map);
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					logger.error("Execute forward transform failed.", e);
				}
			}
		}
		
		return map;
	}
}
