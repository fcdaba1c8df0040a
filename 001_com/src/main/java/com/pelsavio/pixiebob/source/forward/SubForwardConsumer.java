/*
 * Batch consumer for a single forward server. Its filter chain holds just one SubForwardFilter,
 * and its endpoint is a SubForwardEndpoint for the server ID. Its control methods pass straight to
 * that filter, which passes them on to its SyslogForwarder.
 */
package com.pelsavio.pixiebob.source.forward;

import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;
import com.pelsavio.pixiebob.source.domain.SyslogForwardServer;
import com.pelsavio.pixiebob.source.domain.SyslogForwardTask;
import com.pelsavio.pixiebob.source.queue.consumer.BasicBatchLogConsumer;
import com.pelsavio.pixiebob.source.queue.filter.LogFilter;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SubForwardConsumer extends BasicBatchLogConsumer {
	private Logger logger = LogManager.getLogger(getClass());
	private SubForwardFilter filter;
	private StatisticService statisticService;
	private SubForwardEndpoint endpoint;
	
	/**
	 * The filter, and with it the forwarder's first mapper, is built here from the server and
	 * task. The timeouts stay fixed for the consumer's lifetime, since update passes only the
	 * server and task.
	 */
	public SubForwardConsumer(SyslogForwardServer syslogForwardServer, SyslogForwardTask syslogForwardTask, int connectTimeoutInMilliSeconds, int soTimeoutInMilliSeconds){
		List<LogFilter<List<JsonLogEvent>>> filters = new ArrayList<>();
		this.filter = new SubForwardFilter(syslogForwardServer, syslogForwardTask, connectTimeoutInMilliSeconds, soTimeoutInMilliSeconds);
		filters.add(filter);
		this.setFilters(filters);
		
		this.endpoint = new SubForwardEndpoint(syslogForwardServer.getID());
		this.setLogEndpoint(endpoint);
	}

	/**
	 * Call after construction; the filter and the endpoint get the statistics service only from
	 * here.
	 */
	public void setStatisticService(StatisticService statisticService) {
		this.statisticService = statisticService;
		this.filter.setStatisticService(statisticService);
		this.endpoint.setStatisticService(statisticService);
	}

	public int drop(int count) {
		return this.filter.drop(count);
	}

	public void resume() {
		this.filter.resume();
	}

	public void pause() {
		this.filter.pause();
	}

	public void stop() {
		this.filter.stop();
	}

	public void update(SyslogForwardServer syslogForwardServer, SyslogForwardTask syslogForwardTask) throws Exception {
		this.filter.update(syslogForwardServer, syslogForwardTask);
	}
}
