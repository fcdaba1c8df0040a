/*
 * Consumes queue messages that describe a generated report. The message is parsed with Jackson
 * into a report source and passed through the base filters and endpoint, and then doFinally
 * decides what to keep. When the status is not Success, the temp report file is read up to a size
 * limit and sent with the status and queue message to the report collector. A FailedToInsertIntoES
 * status is only logged. The temp file is then deleted when the status allows it. If parsing
 * fails, the raw message is collected, unless the failure is a rollback.
 */
package com.pelsavio.pixiebob.source.queue.consumer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonIOException;
import com.pelsavio.pixiebob.source.LogCollector;
import com.pelsavio.pixiebob.source.exception.RollbackException;
import com.pelsavio.pixiebob.source.report.JsonReportSource;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("reportConsumer")
public class ReportConsumer extends BaseLogConsumer<JsonReportSource> {

	private Logger logger = LogManager.getLogger(ReportConsumer.class);

	@Autowired
	private StatisticService statisticService;

	@Autowired
	@Qualifier("reportCollector")
	private LogCollector collector;

	private ObjectMapper mapper;

	@Value("${report.maxDumpedSizeInMB}")
	private long maxDumpedReportSizeInMB;

	@PostConstruct
	public void init() {
		this.mapper = new ObjectMapper();
	}

	@Override
	public JsonReportSource transform(String message) {
		try {
			return mapper.readValue(message, JsonReportSource.class);
		} catch (IOException e) {
			// Wraps the checked IOException in an unchecked one. The base consume then catches it
			// as a general failure, logs it and calls doFinally with a null source.
			throw new JsonIOException(e);
		}
	}

	@Override
	protected void doFinally(String message, JsonReportSource source, Throwable throwable) {
		// Branches on the source rather than the throwable, so when a source was parsed, its
		// status alone decides what is reported.
		if (source != null) {
			// Converts the limit from megabytes to bytes, e.g. a limit of 5 gives 5 * 1024 * 1024
			// = 5,242,880.
			long maxDumpedSize = maxDumpedReportSizeInMB * 1024 * 1024;
			String reportPath = source.getReportPath();
			File file = null;
			if (reportPath != null) {
				file = new File(reportPath);
			}

			JsonReportSource.JsonReportStatus status = source.getStatus();
			// A null status also counts as not successful and takes this branch.
			if (!JsonReportSource.JsonReportStatus.Success.equals(status)) {
				String reportContent = null;
				if (file != null && file.isFile()) {
					long length = file.length();
					if (length <= maxDumpedSize) {
						try (BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file))) {
							reportContent = IOUtils.toString(bufferedInputStream);
						} catch (Throwable t) {
							logger.error("Read temp report failed.", t);
						}
					} else {
						reportContent = String.format("(Report exceeds max dumped size: %s)", length);
					}
				} else {
					reportContent = "(Report does not exist.)";
				}

				String errorMessage = status == null ? null : status.getMessage();
				if (!JsonReportSource.JsonReportStatus.FailedToInsertIntoES.equals(status)) {
					collector.collectError(null, String.format("[Status]: %s -> %s, [Queue msg]: %s\n[Report]: %s",
							status, errorMessage, message, reportContent));
					statisticService.addFailedProcessedReport();
				} else {
					logger.error("Process report failed. Retry later... Message: {}", throwable.getMessage());
				}
			}

			try {
				// Runs whatever the outcome above. A null status deletes the file, and otherwise
				// isDeleteTempReport decides.
				if (file != null && (status == null || status.isDeleteTempReport())) {
					file.delete();
				}
			} catch (Exception e) {
				logger.error("Delete temp report failed.", e);
			}
		} else if (throwable != null) {
			// The source is null here because parsing failed, so there is no status and the
			// decision rests on the failure type.
			if (throwable instanceof RollbackException) {
				logger.error("Process report failed. Retry later... Message: {}", throwable.getMessage());
			} else {
				collector.collectError(null, message);
				statisticService.addFailedProcessedReport();
			}
		}
	}
}
