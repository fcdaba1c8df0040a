/*
 * FunctionUnit backed by a reflected static Java method that takes the context map and returns a
 * result map.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.unit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class JavaFunction extends FunctionUnit {


	private static final Logger logger = Logger.getLogger(JavaFunction.class);

	private Method method;

	
	public JavaFunction() {
	}

	public JavaFunction(Method method, List<String> reqInPara, List<String> optInPara, List<String> outPara)
			throws IllegalArgumentException {
		super(reqInPara, optInPara, outPara);
		this.method = method;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> exec(Map<String, Object> context) throws IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		// A null receiver only works for a static method; for an instance method, invoke throws
		// NullPointerException. The result is cast unchecked, so a non-Map return fails at the
		// caller.
		return (Map<String, Object>) method.invoke(null, context);
	}

}
