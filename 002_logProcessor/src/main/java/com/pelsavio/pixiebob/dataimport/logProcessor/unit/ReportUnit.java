/*
 * Shared base of the extraction units. Each unit has a field name and a path relative to its
 * parent. The absolute path, parent path plus own path, is compared with the path given for each
 * reader event. parse writes matched values into the map passed in, and isMatched reports whether
 * anything matched.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.unit;

import java.util.Map;

import javax.xml.stream.XMLStreamReader;

public abstract class ReportUnit {

	private String name;
	private String path;
	private String absolutePath;

	/**
	 * setPath runs first because setParentPath reads path. The parent path starts empty and the
	 * factory replaces it later.
	 */
	public ReportUnit(String name, String path) {
		this.name = name;
		setPath(path);
		setParentPath("");
	}
	
	public abstract void parse(String path, XMLStreamReader xmlReader,Map<String, Object> retrievedFieldMap) ;
	
	public abstract boolean isMatched(boolean checkSubField);
	
	protected void setParentPath(String parentPath){
		this.absolutePath = String.format("%s%s", parentPath, path);
	}
	
	/**
	 * Exact string equality only; prefix matching for descendants lives in Element.
	 */
	protected boolean isMatch(String path) {
		return absolutePath.equals(path);
	}
	
	protected String getName(){
		return name;
	}
	
	protected String getAbsolutePath(){
		return absolutePath;
	}
	
	protected void setPath(String path){
		this.path = path;
	}
	
}
