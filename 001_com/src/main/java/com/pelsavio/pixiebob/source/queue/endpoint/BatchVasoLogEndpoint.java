/*
 * Takes a batch of Vaso log events, records the batch size with the statistics service and logs
 * the count at debug level, without using the events any further.
 */
package com.pelsavio.pixiebob.source.queue.endpoint;

import com.pelsavio.pixiebob.logformat.json.JsonVasoLogEvent;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("batchVasoLogEndpoint")
public class BatchVasoLogEndpoint implements LogEndpoint<List<JsonVasoLogEvent>> {
	private Logger logger = LogManager.getLogger(this.getClass());
	@Autowired
	private StatisticService statisticService;

	@Override
	public void handleLog(List<JsonVasoLogEvent> log) {
		// Unlike the other two batch endpoints, this one reports through addProcessedVaso rather
		// than addBatchProcessedLog.
		statisticService.addProcessedVaso(log.size());
		logger.debug("All JsonVasoLogEvents are processed. Total count: {}",
				log.size());
	}
}
