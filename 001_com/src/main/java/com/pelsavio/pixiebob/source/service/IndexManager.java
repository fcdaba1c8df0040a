package com.pelsavio.pixiebob.source.service;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Both values are fixed from properties at startup, so the "current" index never changes at
 * runtime.
 */
@Component("indexManager")
public class IndexManager {

    /**
     * Current index for document storing.
     */
    @Value("${es.index.log.name}")
    private String indexName;

    /**
     * Type of document that is stored into ES.
     */
    @Value("${es.docType.ddi.log.detection}")
    private String logType;

    public String getCurrentIndex() {
        return indexName;
    }

    public String getLogType() {
        return logType;
    }
}
