/*
 * Node of the extraction tree for a repeatable element that has child units. Each start-element
 * event at its own path opens a new field map, appends it to a list stored in the parent's map,
 * and sends the event to every child. Events at descendant paths are forwarded to the children
 * with the current map. The end-element event closes the map.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

class Element extends ReportUnit {

	private List<ReportUnit> children = new ArrayList<ReportUnit>();
	/**
	 * One list instance per unit. It is put into any parent map that lacks this name, so every
	 * occurrence seen by this unit is added to the same list.
	 */
	private List<Map<String, Object>> retrievedFieldMapList = new ArrayList<Map<String, Object>>();
	/**
	 * Map for the occurrence currently open. Children write into it, and it is null after an end
	 * event.
	 */
	private Map<String, Object> selfRetrievedFieldMap;
	private boolean isMatched;

	public Element(String name, String path) {
		super(name, path);
	}
	
	public void parse(String path, XMLStreamReader xmlReader,Map<String, Object> retrievedFieldMap) {
		if(isMatch(path)){
			isMatched = true;
			if(XMLStreamConstants.START_ELEMENT == xmlReader.getEventType() ){
				if(retrievedFieldMap.get(getName()) == null ){
					retrievedFieldMap.put(getName(), retrievedFieldMapList);
				}
				selfRetrievedFieldMap = new HashMap<String, Object>();
				retrievedFieldMapList.add(selfRetrievedFieldMap);
				parse(path, xmlReader);
			}else if(XMLStreamConstants.END_ELEMENT == xmlReader.getEventType()){
				selfRetrievedFieldMap = null;
			}else{
				parse(path, xmlReader);
			}
		} else if (isStartWith(path)) {
			isMatched = true;
			parse(path, xmlReader);
		}
	}
	
	protected void addChild(ReportUnit child){
		children.add(child);
	}
	
	private void parse(String path, XMLStreamReader xmlReader){
		for (ReportUnit child : children) {
			child.parse(path, xmlReader,selfRetrievedFieldMap);
		}
	}
	
	private boolean isStartWith(String path) {
		return path != null && path.startsWith(getAbsolutePath());
	}
	
	/**
	 * With checkSubField, the result is true only if this unit and every child report a match. The
	 * loop stops at the first false.
	 */
	public boolean isMatched(boolean checkSubField){
		boolean matched = isMatched;
		if(checkSubField){
			for(ReportUnit child : children){
				if(matched){
					matched = matched && child.isMatched(checkSubField);
				} else {
					break;
				}
			}
		}
		
		return matched;
	}
}
