/*
 * Plugs the TMEF collector, parser and transformer beans into the generic
 * AbstractLogHandler<LogSource> pipeline; the class adds no processing of its own.
 */
package com.pelsavio.pixiebob.source.tmef;

import com.pelsavio.pixiebob.source.AbstractLogHandler;
import com.pelsavio.pixiebob.source.LogCollector;
import com.pelsavio.pixiebob.source.LogParser;
import com.pelsavio.pixiebob.source.LogSource;
import com.pelsavio.pixiebob.source.transformation.Transformer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("tmefLogHandler")
public class TMEFLogHandler extends AbstractLogHandler<LogSource> {

    /**
     * The qualifiers pick the TMEF-specific beans among several implementations of the same
     * interfaces.
     */
    @Qualifier("tmefTransformer")
    @Autowired
    private Transformer<LogSource> tmefTransformer;

    @Qualifier("tmefLogParser")
    @Autowired
    private LogParser<LogSource> logParser;

    @Qualifier("tmefLogCollector")
    @Autowired
    private LogCollector logCollector;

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
        return tmefTransformer;
    }

    @Override
    protected void verify(LogSource rawLog) {

    }
}
