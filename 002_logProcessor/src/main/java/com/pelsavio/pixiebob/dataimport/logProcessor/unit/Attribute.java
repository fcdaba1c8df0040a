/*
 * Collects one XML attribute's values while StAX events stream past. The configured path is split
 * at /@ into an element path and an attribute name. When a start-element event arrives at that
 * element path, the named attribute's value is stored under the unit's name.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

class Attribute extends ReportUnit {

	protected static final String SYMBOL = "/@";
	private String attributeName;
	private boolean isMatched;

	/**
	 * Its setPath override runs from the ReportUnit constructor, before this class's field
	 * initializers. Giving attributeName an initializer would therefore overwrite the name set
	 * there.
	 */
	public Attribute(String name, String path) {
		super(name, path);
	}

	@Override
	public void parse(String path, XMLStreamReader xmlReader,
			Map<String, Object> retrievedFieldMap) {
		if (XMLStreamConstants.START_ELEMENT == xmlReader.getEventType()
				&& isMatch(path)) {
			for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
				if (getAttributeName().equals(
						xmlReader.getAttributeLocalName(i))) {
					isMatched = true;
					String value = xmlReader.getAttributeValue(i);
					Object object = retrievedFieldMap.get(getName());
					// First value: stored as a plain String. Second value: the entry becomes a
					// list of both. Later values are appended to that list.
					if (object == null) {
						retrievedFieldMap.put(getName(), value);
					} else {
						if (List.class.isAssignableFrom(object.getClass())) {
							((List<? super String>) object).add(value);
						} else {
							List<String> list = new ArrayList<String>();
							list.add(String.valueOf(object));
							list.add(value);
							retrievedFieldMap.put(getName(), list);
						}
					}
				}
			}
		}
	}

	@Override
	public void setPath(String path) {
		String[] pathArray = path.split(SYMBOL);
		super.setPath(pathArray[0]);
		attributeName = pathArray[1];
	}

	private String getAttributeName() {
		return attributeName;
	}

	@Override
	public boolean isMatched(boolean checkSubField) {
		return isMatched;
	}

}
