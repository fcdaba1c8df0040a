/*
 * Forwards each batch through one SyslogForwarder built from a server, its task, a mapper chosen
 * by format, and the timeouts. Pause, resume, stop and drop go straight to the forwarder, and
 * update swaps settings only while the forwarder's threads are paused.
 */
package com.pelsavio.pixiebob.source.forward;

import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;
import com.pelsavio.pixiebob.source.domain.SyslogForwardServer;
import com.pelsavio.pixiebob.source.domain.SyslogForwardTask;
import com.pelsavio.pixiebob.source.queue.filter.LogFilter;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class SubForwardFilter implements LogFilter<List<JsonLogEvent>> {
	private Logger logger = LogManager.getLogger(getClass());
	private StatisticService statisticService;
	private SyslogForwarder forwarder;
	
	public SubForwardFilter(SyslogForwardServer syslogForwardServer, SyslogForwardTask syslogForwardTask, int connectTimeoutInMilliSeconds, int soTimeoutInMilliSeconds) {
		SyslogMapper<JsonLogEvent> mapper = this.getMapper(syslogForwardServer);		
		forwarder = new SyslogForwarder(mapper, connectTimeoutInMilliSeconds, soTimeoutInMilliSeconds, syslogForwardServer, syslogForwardTask);

	}

	public void setStatisticService(StatisticService statisticService) {
		this.statisticService=  statisticService;
		this.forwarder.setStatisticService(statisticService);
		
	}

	@Override
	public List<JsonLogEvent> execute(List<JsonLogEvent> param) {
		forwarder.forward(param);
		return param;
	}

	public int drop(int count) {
		return forwarder.drop(count);
	}

	public void resume() {
		forwarder.resume();		
	}

	public void pause() {
		forwarder.pause();
		
	}

	public void stop() {
		forwarder.stop();		
	}

	/**
	 * Does nothing when the forwarder reports the mapper, server and task as identical. Otherwise
	 * it pauses, polls once a second until the paused count equals the executing count, swaps the
	 * mapper and then the server and task, and resumes. The check runs before each sleep, so the
	 * timeout fires on the first check past 10 s, about 11 s in, and the forwarder stays paused
	 * with its old settings.
	 */
	public void update(SyslogForwardServer syslogForwardServer, SyslogForwardTask syslogForwardTask) throws Exception {
		SyslogMapper<JsonLogEvent> mapper = this.getMapper(syslogForwardServer);
		if(!forwarder.isIdentical(mapper, syslogForwardServer, syslogForwardTask)){
			forwarder.pause();
						
			//wait for all forwarder thread paused
			long timeStart = System.currentTimeMillis(); 
			while(forwarder.getExecutionCount() != forwarder.getPauseCount()){
				if(System.currentTimeMillis() - timeStart > 10000){
					throw new RuntimeException(String.format("Update syslog forward settings timeout. Executetion Count: %s, Pause count: %s", forwarder.getExecutionCount(),forwarder.getPauseCount() ));
				}
				
				Thread.sleep(1000);
			}
			
			forwarder.setMapper(mapper);
			forwarder.setServer(syslogForwardServer, syslogForwardTask);
			forwarder.resume();
		}		
	}
	
	/**
	 * Format 1 selects LEEF; 0 and every other value select CEF.
	 */
	private SyslogMapper<JsonLogEvent> getMapper(SyslogForwardServer syslogForwardServer) {
		SyslogMapper<JsonLogEvent> result = null;
		switch(syslogForwardServer.getFormat()){
		case 0:
			result = new DDILogCefMapper();
			break;
		case 1:
			result= new DDILogLeefMapper();
			break;
		default:
			result = new DDILogCefMapper();
		}
		return result;
	}
	

}
