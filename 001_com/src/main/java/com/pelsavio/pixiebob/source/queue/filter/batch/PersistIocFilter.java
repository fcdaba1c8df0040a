/*
 * Turns queued IOC events back into IocData rows and upserts them through IocDAO. The payload's
 * source value chooses between the C&C field set and the URL field set, matching the payloads
 * ExtractIocFilter builds. URL rows get their risk level from severityToRiskLevel. A database
 * resource failure counts a failure and is rethrown as RollbackException. Any other batch failure
 * falls back to one-row upserts, where each row that still fails is logged and skipped. The input
 * list is returned unchanged.
 */
package com.pelsavio.pixiebob.source.queue.filter.batch;

import com.pelsavio.pixiebob.logformat.json.JsonIocLogEvent;
import com.pelsavio.pixiebob.source.dao.IocDAO;
import com.pelsavio.pixiebob.source.dao.IocDAO.IocData;
import com.pelsavio.pixiebob.source.dao.IocDAO.IocData.DataType;
import com.pelsavio.pixiebob.source.dao.IocDAO.IocData.IocSource;
import com.pelsavio.pixiebob.source.exception.RollbackException;
import com.pelsavio.pixiebob.source.queue.filter.LogFilter;
import com.pelsavio.pixiebob.source.service.DatabaseStatusManager;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.stereotype.Component;

/**
 * Store ioc(URL/IP/domain) to database.
 */
@Component("persistIocFilter")
public class PersistIocFilter implements LogFilter<List<JsonIocLogEvent>> {
    /**
     * Map data from severity to risk level.
     */
    @Value("#{severityToRiskLevel}")
    private Map<Integer, Integer> severityToRiskLevel;

    /**
     * DAO object of IOC.
     */
    @Autowired
    private IocDAO iocDAO;

    /**
     * Manage the failed information of database.
     */
    @Autowired
    private DatabaseStatusManager statusManager;

    /**
     * Use log4j record the log.
     */
    private Logger logger = LogManager.getLogger(getClass());

    @Override
    public List<JsonIocLogEvent> execute(List<JsonIocLogEvent> rawInput) {
        List<IocData> iocDataList = new ArrayList<>(rawInput.size());

        for(JsonIocLogEvent iocEvent : rawInput) {
            Map<String,Object> payload = iocEvent.getPayload();
            // An event whose source is neither CNC nor URL, including one with no source, adds no
            // row.
            Integer source = (Integer)payload.get("source");

            if (IocSource.CNC.getValue().equals(source)) {
                String cccaDestination = (String)payload.get("cccaDestination");
                // The stored type code is turned back into a DataType; the casts expect the
                // Integer and String values that ExtractIocFilter puts in.
                DataType cccaDestinationType = DataType.valueOf((Integer)payload.get("cccaDestinationType"));
                Integer cccaRiskLevel = (Integer)payload.get("cccaRiskLevel");
                Timestamp rt = toTimestamp((String)payload.get("rt"));
                Timestamp dddTimestamp = toTimestamp((String)payload.get("dddTimestamp"));
                String deviceGUID = (String)payload.get("deviceGUID");

                iocDataList.add(new IocData(IocSource.CNC, cccaDestination, cccaDestinationType, cccaRiskLevel, rt, dddTimestamp, deviceGUID));
            } else if(IocSource.URL.getValue().equals(source)) {
                String request = (String) payload.get("request");
                Integer severity = (Integer)payload.get("severity");
                Timestamp rt = toTimestamp((String)payload.get("rt"));
                Timestamp dddTimestamp = toTimestamp((String)payload.get("dddTimestamp"));
                // A severity that is not in the map gives a null risk level rather than an error.
                Integer riskLevel = severityToRiskLevel.get(severity);
                String deviceGUID = (String)payload.get("deviceGUID");
                iocDataList.add(new IocData(IocSource.URL, request, DataType.URL, riskLevel, rt, dddTimestamp, deviceGUID));
            }
            try {
                int[][] result = iocDAO.upsertIocData(iocDataList);
                logger.debug("result = {}", () -> ArrayUtils.toString(result));
            } catch(DataAccessResourceFailureException ex) {
                logger.error(ex, ex);
                logger.error("{} was caught", ex);
                statusManager.addFailureCount(ex);
                throw new RollbackException(ex.getMessage(), ex);
            } catch(Exception ex) {
                logger.error("Unable to execute batch insert, use single insert instead: {}", ex);
                // One list is reused: the first row is added, and each later row replaces index 0,
                // so every call sees exactly one row.
                List<IocData> iocData = new ArrayList<>(1);

                for(IocData data : iocDataList) {
                    try {
                        if(iocData.isEmpty()) {
                            iocData.add(data);
                        } else {
                            iocData.set(0, data);
                        }

                        int[][] result = iocDAO.upsertIocData(iocData);
                        logger.debug("result = {}", () -> ArrayUtils.toString(result));
                    } catch (Exception e) {
                        // Row failures here are logged and skipped, resource failures included, so
                        // they cause no rollback on this path.
                        logger.error(e, e);
                    }
                }
            }
        }

        return rawInput;
    }

    /**
     * Parse string of time format to database date type.
     *
     * @param value The time string.
     * @return The parsed timestamp, or null if the string can't be parsed.
     */
    private Timestamp toTimestamp(String value) {
        // Stays null when parsing fails, so an unparsable time is stored as a null Timestamp
        // instead of failing the row.
        Timestamp timestamp = null;

        try {
            // The whole string must match this single pattern, with a literal T between date and
            // time and a zone offset at the end; otherwise DateUtils throws ParseException.
            timestamp = new Timestamp(DateUtils.parseDate(value, "yyyy-MM-dd'T'HH:mm:ssZZZ").getTime());
        } catch (ParseException e) {
            logger.error(e, e);
        }

        return timestamp;
    }
}
