/*
 * Jackson-bound configuration tree of name, path and children, turned into ReportUnit objects.
 * Each node's kind is chosen from its path and from whether it has children. Elements build their
 * children with their own absolute path as the parent.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.unit;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class ReportUnitFactory {
	@JsonProperty("name")
	private String name;
	@JsonProperty("path")
	private String path;
	@JsonProperty("child")
	private List<ReportUnitFactory> children;
	
	public ReportUnit getInstance(){
		return getInstance("");
	}
	
	/**
	 * Checks run in order. A path containing /@ becomes an Attribute and one containing /text()
	 * becomes a Text, even if children are listed. A childless node becomes a SimpleElement, and
	 * any other node an Element. A null path throws.
	 */
	private ReportUnit getInstance(String parentPath){
		ReportUnit unit = null;
		if(getPath().indexOf(Attribute.SYMBOL) != -1){
			unit = new Attribute(getName(), getPath());
			unit.setParentPath(parentPath);
		}else if(getPath().indexOf(Text.SYMBOL) != -1){
			unit = new Text(getName(), getPath());
			unit.setParentPath(parentPath);
		}else if (children == null){
			unit = new SimpleElement(getName(), getPath());
			unit.setParentPath(parentPath);
		}else {
			Element element = new Element(getName(), getPath());
			element.setParentPath(parentPath);
			for(ReportUnitFactory factory : children){
				// Example: parent path /log and child path /entry give the child the absolute path
				// /log/entry.
				element.addChild(factory.getInstance(element.getAbsolutePath()));
			}
			unit  = element;
		}
		return unit;
	}
	
	String getName() {
		return name;
	}
	void setName(String name) {
		this.name = name;
	}
	String getPath() {
		return path;
	}
	void setPath(String path) {
		this.path = path;
	}
	List<ReportUnitFactory> getChildren() {
		return children;
	}
	void setChildren(List<ReportUnitFactory> children) {
		this.children = children;
	}
}
