/*
 * Receives one parsed report, raises the processed-report counter by one and logs the report ID at
 * debug level; nothing else is done with the report.
 */
package com.pelsavio.pixiebob.source.queue.endpoint;

import com.pelsavio.pixiebob.source.report.JsonReportSource;
import com.pelsavio.pixiebob.source.util.StatisticService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("reportEndpoint")
public class ReportEndpoint implements LogEndpoint<JsonReportSource> {
	private Logger logger = LogManager.getLogger(this.getClass());

	@Autowired
	private StatisticService statisticService;

	@Override
	public void handleLog(JsonReportSource event) {
		// The status on the report is not checked, so a report is counted whatever status it
		// carries.
		statisticService.addProcessedReport();
		logger.debug("[Parsed Report] {}", event.getReportID());
	}
}
