/*
 * Sends a list of log events to Elasticsearch as one asynchronous bulk request, with one index
 * operation per event and the index name and document type taken from IndexManager. The call
 * returns at once, and the outcome arrives through the listener.
 */
package com.pelsavio.pixiebob.source.service;

import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.client.transport.TransportClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("logRepository")
public class LogRepository {
    private Logger logger = LogManager.getLogger(getClass());

    @Autowired
    private IndexManager indexManager;

    @Autowired
    private TransportClient transportClient;

    /**
     * Batch index log events, each under its header's log key.
     *
     * @param jsonLogEventList List of log events.
     * @param listener         Listener for handling bulk response.
     */
    public void indexBulk(List<JsonLogEvent> jsonLogEventList, ActionListener<BulkResponse> listener) {
        BulkRequestBuilder requestBuilder = transportClient.prepareBulk();

        for (JsonLogEvent jsonLogEvent : jsonLogEventList) {
            // The header's log key becomes the document id, so two events with the same key in one
            // batch write the same document and the later one replaces the earlier.
            IndexRequestBuilder indexRequestBuilder = transportClient.prepareIndex(indexManager.getCurrentIndex(),
                    indexManager.getLogType(), jsonLogEvent.getHeader().getLogKey());

            indexRequestBuilder.setSource(jsonLogEvent.getPayload());

            requestBuilder.add(indexRequestBuilder);
        }

        // Per-item failures are reported inside the BulkResponse rather than as a listener
        // failure.
        requestBuilder.execute(listener);
    }
}
