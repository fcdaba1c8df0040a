/*
 * Stores the text of the element addressed by a path ending in /text(), after removing that
 * suffix.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.unit;

import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

class Text extends ReportUnit{
	
	protected static final String SYMBOL = "/text()";
	private boolean isMatched;

	/**
	 * The suffix is removed here and again in setPath. Example: /entry/msg/text() becomes
	 * /entry/msg.
	 */
	public Text(String name, String path) {
		super(name, path.replace(SYMBOL, ""));
	}

	@Override
	public void parse(String path, XMLStreamReader xmlReader,Map<String, Object> retrievedFieldMap){
		if(isMatch(path)){
			if(XMLStreamConstants.CHARACTERS == xmlReader.getEventType()){
				isMatched = true;
				String value = xmlReader.getText();    
				// Unlike SimpleElement, chunks are not joined. Each text event replaces the stored
				// value.
				retrievedFieldMap.put(getName(), value);
			}
		}
	}
	
	@Override
	public void setPath(String path) {
		// Pattern.quote is needed because the parentheses in /text() are regex syntax.
		super.setPath(path.split(Pattern.quote(SYMBOL))[0]);
	}
	
	public boolean isMatched(boolean checkSubField){
		return isMatched;
	}
}
