/*
 * Message retriever whose mapper is a CEF mapper created with the instance; getMapper hands out
 * that same object each time.
 */
package com.pelsavio.pixiebob.source.forward;

import java.util.List;
import java.util.Map;

public class DDILogRetriever implements MessageRetriever {

    private DDILogCefMapper mapper = new DDILogCefMapper();

    @Override
    public List<Map<String, Object>> getMessage(long timestamp, int limit) {
        return null;
    }

    @Override
    public SyslogMapper getMapper() {
        return mapper;
    }
}
