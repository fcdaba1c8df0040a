/*
 * Contract for fetching message maps per stream ID and threshold, with a mapper.
 */
package com.pelsavio.pixiebob.source.forward;

import java.util.List;
import java.util.Map;

public interface MessageRetriever {
	public List<Map<String, Object>> getMessage(long streamID, int threshold);
	
	public SyslogMapper getMapper();
}
