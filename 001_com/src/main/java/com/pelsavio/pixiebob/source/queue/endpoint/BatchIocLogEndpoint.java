/*
 * Records how many IOC log events came in as one batch by passing the list size to the statistics
 * service, then logs that count at debug level; the events are not passed on anywhere.
 */
package com.pelsavio.pixiebob.source.queue.endpoint;

import com.pelsavio.pixiebob.logformat.json.JsonIocLogEvent;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("batchIocLogEndpoint")
public class BatchIocLogEndpoint implements LogEndpoint<List<JsonIocLogEvent>> {
	private Logger logger = LogManager.getLogger(this.getClass());
	@Autowired
	private StatisticService statisticService;

	@Override
	public void handleLog(List<JsonIocLogEvent> log) {
		// An empty list adds zero to the count, and a null list throws NullPointerException here.
		statisticService.addBatchProcessedLog(log.size());
		logger.debug("All JsonIocLogEvents are processed. Total count: {}",
				log.size());
	}
}
