package com.pelsavio.pixiebob.source.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**ClientResolver is a client ip resolver.  
 * 
 *
 */

public class ClientResolver {

	
	/** resolveClientIP method is for getting the client's ip and it will return the client's ip.
	 * 
	 * @param request
	 * @return
	 */
	public static String resolveClientIP(HttpServletRequest request){
		String ipFromLuwak = request.getHeader("X-Luwak-AgentIP");
		String clientIP;
		if (StringUtils.isBlank(ipFromLuwak)) {
			ipFromLuwak = request.getHeader("X-Forwarded-For");
			if (StringUtils.isBlank(ipFromLuwak)) {
				clientIP = request.getRemoteAddr();
			} else {
				// The X-Forwarded-For value is returned whole, as the header holds it.
				clientIP = ipFromLuwak;
			}
		} else {
			// With the agent header set, the result is "sender/agent". A missing sender header
			// puts the literal "null" before the slash.
			String fromIp = request.getHeader("X-Luwak-SenderIP");
			clientIP = fromIp + "/" + ipFromLuwak;
		}
		return clientIP;
	}
}
