/*
 * Reflectively wraps a tagging method that takes and returns a Map. The constructor creates an
 * instance of the given class, then looks up the method on it. exec calls that method on the
 * context and discards its return value.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.unit;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class SingleTaggingUnit {

	private Object instance;
	private Method method;
	private List<String> reqInPara;
	private List<String> optInPara;
	private List<String> outPara;
	
	public SingleTaggingUnit(Class<?> clazz, String taggingMethod, List<String> reqInPara, List<String> optInPara,
			List<String> outPara) throws InstantiationException, NoSuchMethodException {
		this.reqInPara = reqInPara;
		this.optInPara = optInPara;
		this.outPara = outPara;
		
		// The instance is created before the method lookup, so a class without a public no-arg
		// constructor fails before the method name is checked.
		createTaggingUnitInstance(clazz);
		prepareInvokedMethod(clazz, taggingMethod);
	}
	
	public void exec(Map<String, Object> context) throws IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		 method.invoke(instance, context);
	}
	
	private void prepareInvokedMethod(Class<?> clazz, String taggingMethod)
			throws NoSuchMethodException, SecurityException {
		// getDeclaredMethod only finds a method declared directly in clazz that takes exactly one
		// Map parameter. Inherited methods are not found.
		method = clazz.getDeclaredMethod(taggingMethod, Map.class);
		if (!Map.class.isAssignableFrom(method.getReturnType())) {
			// A method with a non-Map return type raises NoSuchMethodError, which is an Error and
			// not the checked NoSuchMethodException.
			throw new NoSuchMethodError(taggingMethod);
		}
	}
	
	private void createTaggingUnitInstance(Class<?> clazz)
			throws InstantiationException {
		try {
			// getConstructor only returns a public no-arg constructor. Any reflection failure here
			// is rethrown as InstantiationException carrying only the message.
			Constructor<?> constructor = clazz.getConstructor();
			constructor.setAccessible(true);
			instance = constructor.newInstance();
		} catch (IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException
				| SecurityException e) {
			throw new InstantiationException(e.getMessage());
		}
	}
	
	public List<String> getReqInPara() {
		return reqInPara;
	}

	public List<String> getOptInPara() {
		return optInPara;
	}

	public List<String> getOutPara() {
		return outPara;
	}
}
