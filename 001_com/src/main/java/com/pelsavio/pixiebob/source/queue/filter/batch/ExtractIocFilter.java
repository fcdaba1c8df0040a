/*
 * Scans a batch of log events for indicators and queues each match on the iocBatchQueue persistent
 * queue as a JSON IOC event; the batch itself is returned unchanged. Each event goes through two
 * independent checks. The C&C check covers the two listed categories and takes the destination as
 * an IP, domain or URL. The URL check covers the TMUFE category and takes the request field. Both
 * checks use sets that init derives from severityToRiskLevel, so init must run before execute.
 */
package com.pelsavio.pixiebob.source.queue.filter.batch;

import com.pelsavio.pixiebob.logformat.json.JsonIocLogEvent;
import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;
import com.pelsavio.pixiebob.source.dao.IocDAO.IocData.DataType;
import com.pelsavio.pixiebob.source.dao.IocDAO.IocData.IocSource;
import com.pelsavio.pixiebob.source.queue.IocLogEventTransformer;
import com.pelsavio.pixiebob.source.queue.PersistentQueue;
import com.pelsavio.pixiebob.source.queue.filter.LogFilter;
import com.pelsavio.pixiebob.source.service.RuleManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Extract ioc(URL/IP/domain) from the log.
 */
@Component("extractIocFilter")
public class ExtractIocFilter implements LogFilter<List<JsonLogEvent>> {
    private static final String CCCA_DETECTION = "Yes";
    private static final String CATEGORY_TMUFE = "DDI-TMUFE-JSONv1-en";
    private static final String CATEGORY_CAV = "DDI-CAV-JSONv1-en";
    /**
     * Only events in these two categories reach the C&C check; the URL check accepts only the
     * TMUFE category.
     */
    private static final Set<String> CATEGORIES = new HashSet<>(Arrays.asList(CATEGORY_CAV, CATEGORY_TMUFE));
	private static final String CCCA_DESTINATION_FORMAT_IP_DOMAIN = "IP_DOMAIN";
	private static final String CCCA_DESTINATION_FORMAT_URL = "URL";
	private static final Set<String> CCCA_DESTINATION_FORMATS = new HashSet<>(Arrays.asList(CCCA_DESTINATION_FORMAT_IP_DOMAIN, CCCA_DESTINATION_FORMAT_URL));
	/**
	 * Compared with Integer.equals, so the payload value must be an Integer 0; a Long or String 0
	 * does not match.
	 */
	private static final Integer CCCA_DETECTION_SOURCE_GLOBAL = 0;
	private static final Integer SCORE = 49;
	
	/**
	 * Keys are severities and values are risk levels; init turns them into the two lookup sets
	 * below.
	 */
	@Value("#{severityToRiskLevel}")
    private Map<Integer, Integer> severityToRiskLevel;
	
	//risk level which need to persist to iOC table
	private Set<Integer> riskLevels;
	
	//high severity in TMUFE
	private Set<Integer> severities;
	
	@Autowired
	@Qualifier("iocBatchQueue")
	private PersistentQueue persistentQueue;
	
	@Autowired
	private IocLogEventTransformer iocLogEventTransformer;
	
	@Autowired
	private RuleManager ruleManager;

	private Logger logger = LogManager.getLogger(getClass());

	@Override
	public List<JsonLogEvent> execute(List<JsonLogEvent> rawInput) {
		for(JsonLogEvent logEvent : rawInput) {
			String category = logEvent.getHeader().getCategory();
			
			Map<String,Object> payload = logEvent.getPayload();
			logger.debug("payload = {}", payload);
			
			cnc: if(CATEGORIES.contains(category)) {
				String cccaDestinationFormat = (String)payload.get("cccaDestinationFormat");
				// All four conditions must hold. riskLevels.contains needs the payload value to be
				// an Integer equal to one of the map's values, so a risk level stored as a String
				// is never accepted.
				if(CCCA_DETECTION.equals(payload.get("cccaDetection")) && CCCA_DETECTION_SOURCE_GLOBAL.equals(payload.get("cccaDetectionSourceNum")) && CCCA_DESTINATION_FORMATS.contains(cccaDestinationFormat) && riskLevels.contains(payload.get("cccaRiskLevel"))) {
					Map<String, Object> iocPayload = new HashMap<>();
				
					String iocValue = (String)payload.get("cccaDestination");
					DataType dataType;
					switch(cccaDestinationFormat) {
						case CCCA_DESTINATION_FORMAT_IP_DOMAIN:
							// IP validation is tried first, so a value that passes both validators
							// is stored as an IP.
							if(ruleManager.validateIP(iocValue)) {
								dataType = DataType.IP;
							} else if(ruleManager.validateDomain(iocValue)) {
								dataType = DataType.DOMAIN;
								// Only domains are lower-cased; IPs and URLs keep their original
								// case.
								iocValue = StringUtils.lowerCase(iocValue);
							} else {
								logger.warn("Unmatched ccca destination and format: {} => {}", iocValue, cccaDestinationFormat);
								// Only this event's C&C entry is skipped; the URL check below still
								// runs.
								break cnc;
							}
							
							break;
							
						case CCCA_DESTINATION_FORMAT_URL:
							dataType = DataType.URL;
							break;
							
						default:
							continue;
					}
					
					iocPayload.put("cccaDestination", iocValue);
					iocPayload.put("cccaDestinationType", dataType.getValue());
					iocPayload.put("cccaRiskLevel", payload.get("cccaRiskLevel"));
					iocPayload.put("rt", payload.get("rt"));
					iocPayload.put("dddTimestamp", payload.get("dddTimestamp"));
					// The source value tells PersistIocFilter which field set to read back from
					// this payload.
					iocPayload.put("source", IocSource.CNC.getValue());
					iocPayload.put("deviceGUID", payload.get("deviceGUID"));
					logger.debug("iocPayload (C&C) = {}", iocPayload);
					
					// Each match is queued at once as its own event with the original header; one
					// event can queue both a C&C entry and a URL entry.
					persistentQueue.put(iocLogEventTransformer.toJson(new JsonIocLogEvent(logEvent.getHeader(), iocPayload)));
				}
			} 
			
			// score must equal the Integer 49, and severity must be an Integer key of
			// severityToRiskLevel; a blank or missing request skips the event. The request is
			// copied as is, with no validation or lower-casing.
			if(CATEGORY_TMUFE.equals(category) && SCORE.equals(payload.get("score")) && severities.contains(payload.get("severity")) && StringUtils.isNotBlank((String)payload.get("request"))) {
				Map<String, Object> iocPayload = new HashMap<>();
				
				iocPayload.put("request", payload.get("request"));
				iocPayload.put("severity", payload.get("severity"));
				iocPayload.put("rt", payload.get("rt"));
				iocPayload.put("dddTimestamp", payload.get("dddTimestamp"));
				iocPayload.put("source", IocSource.URL.getValue());
				iocPayload.put("deviceGUID", payload.get("deviceGUID"));
				logger.debug("iocPayload (URL from WRS) = {}", iocPayload);
				
				persistentQueue.put(iocLogEventTransformer.toJson(new JsonIocLogEvent(logEvent.getHeader(), iocPayload)));
			}
		}
		
		// Events are never removed or changed here.
		return rawInput;
	}
	
	@PostConstruct
	public void init() {
		// Copying the values into a HashSet drops duplicates: the map {1=2, 3=2} gives riskLevels
		// {2}. severities is the map's live key set, not a copy.
		riskLevels = new HashSet<>(severityToRiskLevel.values());
		severities = severityToRiskLevel.keySet();
	}
}
