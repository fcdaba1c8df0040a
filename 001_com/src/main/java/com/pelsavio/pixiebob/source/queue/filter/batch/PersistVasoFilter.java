/*
 * Upserts a batch of vaso log events through VasoDAO, refusing to write while the system status
 * manager reports the database disk as full. The whole batch is tried in one call first. On a
 * resource failure, the failure is counted and RollbackException is thrown; any other error falls
 * back to one event per call. When nothing is thrown, the input list is returned unchanged.
 */
package com.pelsavio.pixiebob.source.queue.filter.batch;

import com.pelsavio.pixiebob.logformat.json.JsonVasoLogEvent;
import com.pelsavio.pixiebob.source.dao.VasoDAO;
import com.pelsavio.pixiebob.source.exception.RollbackException;
import com.pelsavio.pixiebob.source.queue.filter.LogFilter;
import com.pelsavio.pixiebob.source.service.DatabaseStatusManager;
import com.pelsavio.pixiebob.source.service.SystemStatusManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.stereotype.Component;

/**
 * Store vaso data to database.
 */
@Component("persistVasoFilter")
public class PersistVasoFilter implements LogFilter<List<JsonVasoLogEvent>> {
    /**
     * The DAO object of vaso data.
     */
    @Autowired
    private VasoDAO vasoDAO;

    /**
     * Manage the failed information of database.
     */
    @Autowired
    private DatabaseStatusManager statusManager;

    /**
     * The system status manager.
     */
    @Autowired
    private SystemStatusManager systemStatusManager;

    /**
     * Use log4j record the log.
     */
    private Logger logger = LogManager.getLogger(getClass());

    @Override
    public List<JsonVasoLogEvent> execute(List<JsonVasoLogEvent> rawInput) {
        // Checked before any write, so a full disk rejects the whole batch without touching the
        // database and without counting a database failure.
        if (systemStatusManager.isDbDiskFull()) {
            throw new RollbackException("The database disk size is over limit.");
        }

        try {
            int[][] result = vasoDAO.upsertVasoData(rawInput);
            logger.debug("result = {}", ArrayUtils.toString(result));
        } catch(DataAccessResourceFailureException ex) {
            logger.error(ex, ex);
            logger.error("{} was caught", ex);
            statusManager.addFailureCount(ex);
            // The caller receives RollbackException instead of the batch.
            throw new RollbackException(ex.getMessage(), ex);
        } catch (Exception ex) {
            logger.error("Unable to execute batch insert, use single insert instead: {}", ex);

            // One one-element list is reused for every event: set(0, ...) replaces the previous
            // event, so each upsert carries exactly one.
            List<JsonVasoLogEvent> vasoEvent = new ArrayList<>(1);

            for(JsonVasoLogEvent data : rawInput) {
                try {
                    if(vasoEvent.isEmpty()) {
                        vasoEvent.add(data);
                    } else {
                        vasoEvent.set(0, data);
                    }

                    int[][] result = vasoDAO.upsertVasoData(vasoEvent);
                    logger.debug("result = {}", ArrayUtils.toString(result));
                } catch (Exception e) {
                    // A failing event is logged and skipped, and later events are still tried.
                    logger.error(e, e);
                }
            }
        }

        return rawInput;
    }
}
