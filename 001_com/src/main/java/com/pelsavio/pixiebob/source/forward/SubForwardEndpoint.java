/*
 * Final stage of SubForwardConsumer's chain: it receives each batch after SubForwardFilter has
 * forwarded it, and only writes a debug line.
 */
package com.pelsavio.pixiebob.source.forward;

import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;
import com.pelsavio.pixiebob.source.queue.endpoint.LogEndpoint;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SubForwardEndpoint implements LogEndpoint<List<JsonLogEvent>> {
	private long ID;
	private Logger logger = LogManager.getLogger(getClass());
	private StatisticService statisticService;
	
	/**
	 * Stores the forward server ID passed in by SubForwardConsumer.
	 */
	public SubForwardEndpoint(long ID) {
		this.ID = ID;
	}

	@Override
	public void handleLog(List<JsonLogEvent> logs) {
		logger.debug("Syslog forward done.");
	}

	public void setStatisticService(StatisticService statisticService) {
		this.statisticService = statisticService;	
	}

}
