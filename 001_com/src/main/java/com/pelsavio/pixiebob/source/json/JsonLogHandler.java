/*
 * Spring service that plugs the JSON pieces into AbstractLogHandler: the parser "jsonLogParser",
 * the collector "persistentQueueLogCollector" (one persistent queue per category) and the
 * transformer "jsonTransformer". The qualifiers choose among several beans of the same interface,
 * so changing a name changes where parsed logs go.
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

@Service("jsonLogHandler")
public class JsonLogHandler extends AbstractLogHandler<LogSource> {
    @Qualifier("jsonLogParser")
    @Autowired
    private LogParser<LogSource> logParser;

    @Qualifier("persistentQueueLogCollector")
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
     * Empty on purpose in effect: parsed JSON sources get no additional checks here beyond what
     * parsing already enforces.
     */
    @Override
    protected void verify(LogSource logSource) {

    }
}
