/*
 * Wraps a reflected Method and calls it with one argument. The stored Class object is passed as
 * the receiver, which Method.invoke ignores when the method is static.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.unit;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ForwardUnit {

	private Class<?> clazz;
	private Method method;
	
	public ForwardUnit(Class<?> clazz, Method method){
		this.clazz = clazz;
		this.method = method;
	}
	
	public Object transform(Object input) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException{
		return method.invoke(clazz, input);
	}
}
