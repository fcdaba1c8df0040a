/*
 * Handles log events one at a time. It logs each event, counts it as processed, converts it to
 * JSON with the transformer and puts the result on the persistent queue bean named logBatchQueue.
 */
package com.pelsavio.pixiebob.source.queue.endpoint;

import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;
import com.pelsavio.pixiebob.source.queue.JsonLogEventTransformer;
import com.pelsavio.pixiebob.source.queue.PersistentQueue;
import com.pelsavio.pixiebob.source.util.StatisticService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("streamLogHandler")
public class StreamLogHandler implements LogEndpoint<JsonLogEvent> {
	private Logger logger = LogManager.getLogger(this.getClass());
	
	@Autowired
	private JsonLogEventTransformer logEventTransformer;

	@Autowired
	private StatisticService statisticService;
	
	/**
	 * Qualifier selects the PersistentQueue bean registered as logBatchQueue.
	 */
	@Qualifier("logBatchQueue")
	@Autowired
	private PersistentQueue persistentQueue;

	@Override
	public void handleLog(JsonLogEvent event) {
		logger.debug("log = {}", event);
		// The counter is raised before conversion and enqueue, so an event whose toJson or put
		// throws has still been counted.
		statisticService.addProcessedLog();
		persistentQueue.put(logEventTransformer.toJson(event));
	}

}
