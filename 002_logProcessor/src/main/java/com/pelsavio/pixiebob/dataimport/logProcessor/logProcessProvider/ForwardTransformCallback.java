/*
 * Receives each header name and its computed value from ForwardType.transform.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider;

public interface ForwardTransformCallback {
	public void setHeader(String header, Object value);
}
