/*
 * Drives one incoming message through parsing, key generation, transformation and collection, and
 * turns the outcome into a Result. Subclasses supply the parser, transformer and collector. The
 * per-category LogTool map is injected from the logTools bean, and counts go to the shared
 * StatisticService. Any failure sends the raw message to the collector's error path and returns
 * the Result tied to the error type.
 */
package com.pelsavio.pixiebob.source;

import com.pelsavio.pixiebob.source.exception.PixiebobException;
import com.pelsavio.pixiebob.source.tools.LogTool;
import com.pelsavio.pixiebob.source.transformation.Transformer;
import com.pelsavio.pixiebob.source.util.Footprint;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public abstract class AbstractLogHandler<T extends DataSource> implements LogHandler {
    protected abstract LogParser<T> getLogParser();

    protected abstract LogCollector getLogCollector();

    /**
     * getClass() returns the runtime subclass, so messages are logged under the concrete handler's
     * name.
     */
    private Logger logger = LogManager.getLogger(getClass());

    protected abstract Transformer<T> getTransformer();
    
    @Autowired
    protected StatisticService statisticService;

    protected abstract void verify(T logSource);
    
    @Value("#{logTools}")
    private Map<String, LogTool> logTools;
    
    protected void collectError(String category, Object log) {
        getLogCollector().collectError(category, log);
    }
    
    protected void statReceive() {
        statisticService.addReceivedLog();
    }

    protected void statFailed() {
        statisticService.addFailedLog();
    }
    
    @Footprint(debugOnly = true)
    public Result handle(Object msg) {
        statReceive();
        
        // Stays null if parsing fails, so the error path then reports a null category.
        String category = null;
        Result result;
        LogCollector logCollector = getLogCollector();
        
        try {
            LogParser<T> parser = getLogParser();
            T logSource = parser.parse(msg);

            if (logger.isDebugEnabled()) {
                logger.debug("logSource = {}", logSource);
            }

            category = logSource.getCategory();
            LogTool logTool = logTools.get(category);
            // A category with no registered LogTool cannot get a key, so it fails here as
            // UNDEFINE_KEY_GENERATOR rather than later with a NullPointerException.
            if(logTool == null){
            	throw new PixiebobException(PixiebobException.ErrorType.UNDEFINE_KEY_GENERATOR, category);
            }

            //Gen Key string
            String logKey = logTool.getKeyGenerator().generate(logSource);

            String product_version = logSource.getVersion();

            //Gen Log String
            Transformer<T> transformer = getTransformer();
            String log = transformer.transform(null, logKey, product_version, null, logSource);

            //Collect
            logCollector.collect(category, log);
            
            result = new Result(1,1,0,0,0);
        
        } catch (PixiebobException e) {
            collectError(category, msg);
            result = e.getErrorType().getResult();
            logger.error(e);
            statFailed();
        } catch (Exception | Error e) {
            collectError(category, msg);
            logger.error(e.getMessage(), e);
            result = PixiebobException.ErrorType.OTHER_ERROR.getResult();
            statFailed();
        }

        return result;
    }
    
}
