/*
 * Supplies the database liveness probe and the failure-count threshold to the shared resource
 * status logic, with the threshold taken from configuration.
 */
package com.pelsavio.pixiebob.source.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class DatabaseStatusManager extends ResourceStatusManager {

    @Value("${db.failureCount.index}")
    private int failureCountIndex;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Override
    public int getFailureCountThreshold() {
        return failureCountIndex;
    }

    @Override
    protected boolean checkAlive() {
        try {
            jdbcTemplate.execute("SELECT 1");
            return true;
        } catch (Exception exception) {
            return false;
        }
    }
}
