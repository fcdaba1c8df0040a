/*
 * Collects the text of a childless element, joining text chunks that StAX delivers as several
 * consecutive events into one value. Each new occurrence starts a new value, so a repeated element
 * produces a list.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

class SimpleElement extends ReportUnit{
	
	private boolean isMatched;
	/**
	 * True while the previous event at this path was text, which means the current chunk continues
	 * the same value.
	 */
	private boolean isSameEvent;

	public SimpleElement(String name, String path) {
		super(name, path);
	}
	
	public void parse(String path, XMLStreamReader xmlReader,Map<String, Object> retrievedFieldMap){
		if(isMatch(path)){
			if(XMLStreamConstants.CHARACTERS == xmlReader.getEventType()){
				isMatched = true;
				String value = xmlReader.getText();  
				Object object = retrievedFieldMap.get(getName());
				// Example: chunks a and b in one element give ab. A later element with c gives the
				// list [ab, c], because the end event between them clears isSameEvent.
				if(object == null){
					retrievedFieldMap.put(getName(), value);
				}else {
					if(List.class.isAssignableFrom(object.getClass())){
						if(!isSameEvent){
							((List<? super String>)object).add(value);
						}else{
							List<String> list = (List<String>)object;
							String oldValue = list.get(list.size()-1);
							String newValue = oldValue+value;
							list.set(list.size()-1, newValue);
						}
					}else{
						if(!isSameEvent){
							List<String> list = new ArrayList<String>();
							list.add(String.valueOf(object));
							list.add(value);
							retrievedFieldMap.put(getName(), list);
						}else {
							String oldValue = (String) object;
							String newValue = oldValue+value;
							retrievedFieldMap.put(getName(), newValue);
						}
					}
				}
				isSameEvent = true;
			}else{
				isSameEvent = false;
			}
		}else{
			isSameEvent = false;
		}
	}
	
	public boolean isMatched(boolean checkSubField){
		return isMatched;
	}
}
