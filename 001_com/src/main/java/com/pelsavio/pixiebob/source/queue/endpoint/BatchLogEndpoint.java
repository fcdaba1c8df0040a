/*
 * Records how many JSON log events came in as one batch by passing the list size to the statistics
 * service, then logs the count at debug level; the events themselves go no further.
 */
package com.pelsavio.pixiebob.source.queue.endpoint;

import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("batchLogEndpoint")
public class BatchLogEndpoint implements LogEndpoint<List<JsonLogEvent>> {
	private Logger logger = LogManager.getLogger(this.getClass());
	@Autowired
	private StatisticService statisticService;

	@Override
	public void handleLog(List<JsonLogEvent> log) {
		// The IOC batch endpoint calls this same statistics method, so its batches feed the same
		// counter method.
		statisticService.addBatchProcessedLog(log.size());
		logger.debug("All JsonLogEvents are processed. Total count: {}",
				log.size());
	}
}
