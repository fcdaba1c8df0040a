/*
 * Base for functions that take a context map and return a map of results. The lists of required
 * inputs, optional inputs and outputs are kept for callers to check against the context.
 * Subclasses supply exec, either by reflection or by a compiled script.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.unit;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

public abstract class FunctionUnit {

	private List<String> reqInPara;

	private List<String> optInPara;

	private List<String> outPara;

	/**
	 * Package-private so subclasses here can start without parameter lists; the lists then stay
	 * null until set.
	 */
	FunctionUnit() {
	}

	public FunctionUnit(List<String> reqInPara, List<String> optInPara, List<String> outPara) {
		this.reqInPara = reqInPara;
		this.optInPara = optInPara;
		this.outPara = outPara;
	}

	/**
	 * Invocation failures from reflection or scripting surface as the checked exceptions declared
	 * here.
	 */
	public abstract Map<String, Object> exec(Map<String, Object> context) throws ScriptException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException;

	public List<String> getReqInPara() {
		return reqInPara;
	}

	public void setReqInPara(List<String> reqInPara) {
		this.reqInPara = reqInPara;
	}

	public List<String> getOptInPara() {
		return optInPara;
	}

	public void setOptInPara(List<String> optInPara) {
		this.optInPara = optInPara;
	}

	public List<String> getOutPara() {
		return outPara;
	}

	public void setOutPara(List<String> outPara) {
		this.outPara = outPara;
	}

}
