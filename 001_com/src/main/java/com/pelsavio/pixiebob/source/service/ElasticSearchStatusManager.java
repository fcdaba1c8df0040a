/*
 * Supplies the Elasticsearch liveness probe and the configured failure-count threshold to the
 * shared resource status logic.
 */
package com.pelsavio.pixiebob.source.service;

import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ElasticSearchStatusManager extends ResourceStatusManager {

    @Autowired
    private TransportClient transportClient;

    @Value("${es.failureCount.index}")
    private int failureCountIndex;

    @Override
    public int getFailureCountThreshold() {
        return failureCountIndex;
    }


    @Override
    protected boolean checkAlive() {
        // Blocks until the cluster health response arrives; an exception from the request is not
        // caught here.
        ClusterHealthResponse response = transportClient.admin().cluster().prepareHealth().get();
        // Only GREEN counts as alive, so YELLOW or RED reports the cluster as down.
        return ClusterHealthStatus.GREEN == response.getStatus();
    }
}
