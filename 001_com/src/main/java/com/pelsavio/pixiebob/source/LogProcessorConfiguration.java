/*
 * Spring bean that, right after injection, loads the log processor configuration from the folder
 * in log.hdfs.folder.logProcessor.conf into the LogProcessorConf singleton. A load failure is
 * logged and rethrown as a LuwakException naming that folder, so bean creation fails. Dependent
 * beans declare this bean so they start after loading.
 */
package com.pelsavio.pixiebob.source;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;
import com.pelsavio.pixiebob.source.exception.LuwakException;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("logProcessorConfiguration")
public class LogProcessorConfiguration {
    private Logger logger = LogManager.getLogger();
    
    @Value("${log.hdfs.folder.logProcessor.conf}")
    private String logProcessorConfigFdr;
    
    @PostConstruct
    public void init() throws Exception{
        try {
            LogProcessorConf.getInstance().loadConfig(logProcessorConfigFdr,true);
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            throw new LuwakException(String.format("Unable to load log processor config[%s]", logProcessorConfigFdr),e);
        }
    }
}
