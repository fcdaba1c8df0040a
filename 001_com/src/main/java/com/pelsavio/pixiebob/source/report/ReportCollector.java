/*
 * Routes report JSON into the report persistent queue and writes failed raw input to a logger
 * chosen by category.
 */
package com.pelsavio.pixiebob.source.report;

import com.pelsavio.pixiebob.source.LogCollector;
import com.pelsavio.pixiebob.source.queue.PersistentQueue;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("reportCollector")
public class ReportCollector implements LogCollector {
	private Logger logger = LogManager.getLogger(getClass());

	@Autowired
	private StatisticService statisticService;
	
	@Qualifier("reportQueue")
	@Autowired
	private PersistentQueue queue;
	
	@Value("#{vaReportLoggerNames}")
    private Map<String, Map.Entry<String, String>> loggerNameMap;

	@Override
	public void collect(String category, String message) {
		// The category is not used; every report goes to the same queue.
		queue.put(message);
	}
	
	@Override
	public void collectError(String category, Object data) {
		// Only the entry's value is used, as a logger name, and its key is ignored. A category
		// with no entry is reported on this class's own logger instead.
		Map.Entry<String, String> loggerInfo = loggerNameMap.get(category);
		if (loggerInfo != null) {
			Logger logger = LogManager.getLogger(loggerInfo.getValue());
			logger.info(data);
		} else {
			logger.error("There is no report error logger of category: {}", category);
		}
	}

}
