/*
 * Follows the IP-to-hostname pairing found in log events and passes changed pairings to the
 * endpointInfoEsHandler, returning each event unchanged. execute builds an EndpointInfo from the
 * payload and compares it with the entry cached for that IP. On a new IP, or a pairing that is
 * newer and different, it updates the cache and calls the handler.
 */
package com.pelsavio.pixiebob.source.queue.filter;

import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;
import com.pelsavio.pixiebob.source.queue.handler.EndpointInfo;
import com.pelsavio.pixiebob.source.queue.handler.EndpointInfoHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.map.LRUMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("endpointInfoFilter")
public class EndpointInfoFilter implements LogFilter<JsonLogEvent> {
	private Logger logger = LogManager.getLogger(this.getClass());

	@Autowired
	@Qualifier("endpointInfoEsHandler")
	private EndpointInfoHandler endpointInfoHandler;
	
	@Value("${log.ddiLogQueue.jsonLogEventConsumer.endpointInfoFilter.bufferSize}")
	private int bufferSize;

	private Map<String, EndpointInfo> endpointInfoMap = new HashMap();

	@PostConstruct
	public void init() {
		// This replaces the initial HashMap with an LRU map capped at bufferSize entries. Evicted
		// IPs are treated as new and are written again on their next event. The queue's consumer
		// threads share it, and a get reorders it, so every call is synchronized.
		endpointInfoMap = Collections.synchronizedMap(new LRUMap(bufferSize));
	}

	@Override
	public JsonLogEvent execute(JsonLogEvent logEvent) {
		EndpointInfo endpointInfo = retrieveIpHostnameInfo(logEvent);
		// When no IP could be worked out, getIp is null and the lookup uses a null key; the
		// condition below then skips the update.
		EndpointInfo existingEndpointInfo = endpointInfoMap.get(endpointInfo
				.getIp());
		// An update happens only when an IP was found and either nothing is cached for it, or the
		// new pairing is both newer and different. An older or identical pairing changes nothing.
		if (endpointInfo.getIp() != null && (existingEndpointInfo == null
				|| (endpointInfo.isNewerTo(existingEndpointInfo) && endpointInfo
						.isDifferentWith(existingEndpointInfo)))) {
			updateEndpointInfo(endpointInfo);
		}
		return logEvent;
	}

	private void updateEndpointInfo(EndpointInfo endpointInfo) {
		// The cache is written before the handler runs, so if the handler throws, the pairing is
		// still cached and is not sent again until it changes or is evicted.
		endpointInfoMap.put(endpointInfo.getIp(), endpointInfo);
		endpointInfoHandler.update(endpointInfo);
	}

	private EndpointInfo retrieveIpHostnameInfo(JsonLogEvent logEvent) {
		// ZZ expects an offset with a colon, such as +08:00, and withOffsetParsed keeps that
		// offset in the parsed result.
		DateTimeFormatter fmt = DateTimeFormat.forPattern(
				"yyyy-MM-dd'T'HH:mm:ssZZ").withLocale(Locale.US)
				.withOffsetParsed();
		EndpointInfo info = new EndpointInfo();
		// Objects.toString with a null default keeps a missing key as null rather than the string
		// "null".
		String interestedIp = Objects.toString(logEvent.getPayload().get(
				"interestedIp"), null);
		String interestedHost = Objects.toString(logEvent.getPayload().get(
				"interestedHost"), null);
		// rt is parsed on every path. A missing rt becomes the string "null", which fails to
		// parse, and IllegalArgumentException leaves execute.
		info.setDate(fmt.parseDateTime(
				String.valueOf(logEvent.getPayload().get("rt"))).toDate());

		String trimedIp = interestedIp == null ? null : interestedIp.trim();
		String trimedHost = interestedHost == null ? null : interestedHost
				.trim();
		// interestedIp and interestedHost are used directly only when both are non-blank;
		// otherwise the hostname is worked out from src/dst and shost/dhost.
		if (trimedIp == null || trimedIp.isEmpty() || trimedHost == null
				|| trimedHost.isEmpty()) {
			String src = Objects.toString(logEvent.getPayload().get("src"), null);
			String dst = Objects.toString(logEvent.getPayload().get("dst"), null);
			String shost = Objects
					.toString(logEvent.getPayload().get("shost"), null);
			String dhost = Objects
					.toString(logEvent.getPayload().get("dhost"), null);

			src = src == null ? null : src.trim();
			dst = dst == null ? null : dst.trim();
			shost = shost == null ? null : shost.trim();
			dhost = dhost == null ? null : dhost.trim();

			// This fallback still needs interestedIp, so an event without it gets no IP, and
			// execute skips it.
			if (trimedIp != null
					&& !trimedIp.isEmpty()
					&& src != null
					&& !src.isEmpty()
					&& dst != null
					&& !dst.isEmpty()
					&& shost != null
					&& !shost.isEmpty()
					&& dhost != null
					&& !dhost.isEmpty()) {
				String ip = trimedIp;
				String hostname = null;
				// If interestedIp equals src, shost is taken; otherwise, if it equals dst, dhost
				// is taken. src wins when both match.
				if(src.equals(ip)){
					hostname = shost;
				}else if(dst.equals(ip)){
					hostname = dhost;
				}
				// With no match, ip and hostname stay unset, so the event is logged here and
				// skipped by execute.
				if(hostname != null){
					info.setIp(ip);
					info.setHostname(hostname);
				}else{
					logger.error(
							"Retrieve endpoint info failed. Interested IP: {}, Source IP: {}, Destination IP: {}",
							trimedIp, src, dst);
				}
			} else {
				logger.error(
						"Retrieve endpoint info failed. Interested IP: {}, Source IP: {}, Destination IP: {}, Source Host: {}, Destination Host: {}",
						trimedIp, src, dst, shost, dhost);
			}
		} else {
			info.setIp(trimedIp.trim());
			info.setHostname(trimedHost.trim());
		}
		return info;
	}
}
