/*
 * Spring service that plugs a second pipeline into AbstractLogHandler. It reuses the
 * "jsonTransformer", but parses with "objectLogParser" and hands results to "jsonLogCollector",
 * which writes to "_JSON" loggers instead of the per-category persistent queues used by
 * JsonLogHandler. verify adds no checks.
 */
package com.pelsavio.pixiebob.source.json;

import com.pelsavio.pixiebob.source.AbstractLogHandler;
import com.pelsavio.pixiebob.source.LogCollector;
import com.pelsavio.pixiebob.source.LogParser;
import com.pelsavio.pixiebob.source.LogSource;
import com.pelsavio.pixiebob.source.transformation.Transformer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("objectLogHandler")
public class ObjectLogHandler extends AbstractLogHandler<LogSource> {

    @Qualifier("objectLogParser")
    @Autowired
    private LogParser<LogSource> logParser;

    @Qualifier("jsonLogCollector")
    @Autowired
    private LogCollector logCollector;

    @Qualifier("jsonTransformer")
    @Autowired
    private Transformer<LogSource> jsonTransformer;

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
        return jsonTransformer;
    }

    /**
     * No extra validation of parsed sources is performed for this handler.
     */
    @Override
    protected void verify(LogSource logSource) {

    }
}
