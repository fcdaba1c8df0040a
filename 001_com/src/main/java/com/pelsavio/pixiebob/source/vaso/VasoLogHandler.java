/*
 * A Spring service that plugs the vaso parser, the persistent-queue collector and the vaso
 * transformer into the flow shared by AbstractLogHandler. It counts received and failed vaso logs
 * in the statistics service.
 */
package com.pelsavio.pixiebob.source.vaso;

import com.pelsavio.pixiebob.source.AbstractLogHandler;
import com.pelsavio.pixiebob.source.LogCollector;
import com.pelsavio.pixiebob.source.LogParser;
import com.pelsavio.pixiebob.source.LogSource;
import com.pelsavio.pixiebob.source.transformation.Transformer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("vasoLogHandler")
public class VasoLogHandler extends AbstractLogHandler<LogSource> {

	@Autowired
	@Qualifier(value = "vasoLogParser")
	private LogParser<LogSource> logParser;

	@Autowired
	@Qualifier(value = "persistentQueueLogCollector")
	private LogCollector logCollector;

	@Autowired
	@Qualifier(value = "vasoTransformer")
	private Transformer<LogSource> vasoTransformer;

	@Override
	protected LogCollector getLogCollector() {
		return logCollector;
	}

	@Override
	protected LogParser<LogSource> getLogParser() {
		return logParser;
	}

	@Override
	protected Transformer<LogSource> getTransformer() {
		return vasoTransformer;
	}

	/**
	 * Field checks for this source happen in VasoLogParser.toLogSource, so this hook adds none.
	 */
	@Override
	protected void verify(LogSource log) {
		// do nothing
	}

	@Override
	protected void statFailed() {
		this.statisticService.addFailedVaso();
	}

	@Override
	protected void statReceive() {
		this.statisticService.addReceivedVaso();
	}

	@Override
	protected void collectError(String deviceGuid, Object content) {
		super.collectError("vaso", content);
	}
}
