/*
 * Single-method contract for receiving endpoint information updates.
 */
package com.pelsavio.pixiebob.source.queue.handler;

public interface EndpointInfoHandler {
	
	public void update(EndpointInfo endpointInfo);

}
