/*
 * Processes one incoming report: counts it, parses the raw data into a JsonReportSource, converts
 * that to JSON and hands it to the report collector under the report's category. Any failure,
 * including an Error, is logged and counted as a failed report, and the original raw data goes to
 * the collector's error path; the returned Result reflects the outcome.
 */
package com.pelsavio.pixiebob.source.report;

import com.pelsavio.pixiebob.source.LogCollector;
import com.pelsavio.pixiebob.source.LogHandler;
import com.pelsavio.pixiebob.source.LogParser;
import com.pelsavio.pixiebob.source.Result;
import com.pelsavio.pixiebob.source.exception.PixiebobException;
import com.pelsavio.pixiebob.source.transformation.Transformer;
import com.pelsavio.pixiebob.source.util.StatisticService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("jsonReportHandler")
public class JsonReportHandler implements LogHandler {
	protected Logger logger = LogManager.getLogger(getClass());

	@Autowired
	private StatisticService statisticService;
	
	@Qualifier("reportCollector")
	@Autowired
	private LogCollector collector;

	@Qualifier("reportTransformer")
	@Autowired
	private Transformer<JsonReportSource> transformer;

	@Qualifier("reportParser")
	@Autowired
	private LogParser<JsonReportSource> parser;

	public LogCollector getCollector() {
		return collector;
	}

	public LogParser<JsonReportSource> getParser() {
		return parser;
	}

	public Transformer<JsonReportSource> getTransformer() {
		return transformer;
	}

	@Override
	public Result handle(Object data) {
		
		statisticService.addReceivedReport();
		
		Result result = null;
		try {
			JsonReportSource jsonReportSource = getParser().parse(data);
			// The report transformer ignores the index, type, id and host arguments, so nulls are
			// passed.
			String json = getTransformer().transform(null, null, null, null, jsonReportSource);
			String category = jsonReportSource.getCategory();
			getCollector().collect(category, json);
			
			result = new Result(1, 1, 0, 0, 0);
		} catch (PixiebobException e) {
			// Known failures carry their own Result through their error type; other exceptions and
			// errors map to OTHER_ERROR.
			result = e.getErrorType().getResult();
			logger.error(e);
			statisticService.addFailedReport();
			
			// The error path is called with a null category and the unparsed input.
			getCollector().collectError(null, data);
		} catch (Exception e) {
			result = PixiebobException.ErrorType.OTHER_ERROR.getResult();
			logger.error(e, e);
			statisticService.addFailedReport();
			
			getCollector().collectError(null, data);
		} catch (Error e) {
			result = PixiebobException.ErrorType.OTHER_ERROR.getResult();
			logger.error(e, e);
			statisticService.addFailedReport();
			
			getCollector().collectError(null, data);
		}
		return result;
	}

}
