/*
 * Applies the inherited type conversion to a log event's payload map, optionally under a doc type
 * fixed at construction.
 */
package com.pelsavio.pixiebob.source.queue.filter;

import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;

import java.util.Map;

/**
 * Convert the string data based xml into its real type.
 */
public class TypeConversionFilter extends AbstractTypeConversionFilter<JsonLogEvent> {
	private String docType;
	
	public TypeConversionFilter(String fieldMappingFilePath) {
		super(fieldMappingFilePath);
	}
	
	public TypeConversionFilter(String fieldMappingFilePath, String docType) {
			super(fieldMappingFilePath);
			this.docType = docType;
		}
	
	@Override
	protected Map extractMap(JsonLogEvent logEvent) {
		return logEvent.getPayload();
	}
	
    @Override
    protected String getDocType() {
    	// A null docType, as the one-argument constructor leaves it, defers to the inherited doc
    	// type.
    	return docType != null ? docType : super.getDocType();
    }
}
