/*
 * Inserts a batch of Vaso log events into tb_journal_log_vaso, one row per event, taking each
 * column from the event's string payload. All rows in one call share a single last-update time,
 * and their expiration is capped using the day-based TTL from VasoTTLManager. The payload, minus
 * two fields and with the adjusted expiration, is also stored as JSON through the payload
 * transformer.
 */
package com.pelsavio.pixiebob.source.dao;

import com.pelsavio.pixiebob.logformat.json.JsonVasoLogEvent;
import com.pelsavio.pixiebob.source.queue.VasoLogEventPayloadTransformer;
import com.pelsavio.pixiebob.source.service.VasoTTLManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.math.NumberUtils;
import org.postgresql.util.PGobject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class VasoDAO {

    private static final String SQL_INSERT_VASO =
                    "INSERT INTO tb_journal_log_vaso (\n"
                    + "    action, data, port, type\n"
                    + "    , expiration, risk_level, datamd5\n"
                    + "    , detectable, violatedpolicy, rootfilesha1\n"
                    + "    , sourcefilesha1, filtercrc, sourcesampletype, extrainfo\n"
                    + "    , last_update_time, device_guid\n"
                    + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    /**
     * Expiration value that marks an entry as never expiring; such entries keep it instead of
     * getting the TTL.
     */
    private static final int TIME_NEVER_EXPIRE = Integer.MAX_VALUE;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private VasoLogEventPayloadTransformer payloadTransformer;

    @Autowired
    private VasoTTLManager vasoTTLManager;

    /**
     * Passed along with the timestamp so the driver writes last_update_time in UTC.
     */
    private Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    /**
     * 1. Insert Vaso Data to table - tb_journal_log_vaso. Insert SQL : {@link VasoDAO#SQL_INSERT_VASO}.
     * 2. Return upsertResult.
     *
     * @param jsonVasoLogEvents events to insert
     * @return upsertResult
     */
    public int[][] upsertVasoData(List<JsonVasoLogEvent> jsonVasoLogEvents){
        long ts = System.currentTimeMillis();
        final Timestamp lastUpdateTs = new Timestamp(ts);
        final int lastUpdateTsInSeconds = (int)(lastUpdateTs.getTime() / 1000);
        // TTL is configured in days
        final int vasoTTL = vasoTTLManager.getVasoTTL();
        // For example, a TTL of 30 days gives 2,592,000 seconds, while 0 or a negative TTL gives
        // -1, which disables the cap below. The product is an int, so TTLs above 24,855 days
        // overflow.
        final int ttlInSeconds = vasoTTL > 0 ? vasoTTL * 24 * 60 * 60 : -1;

        // The batch size equals the list size, so every event goes in one batch.
        int[][] upsertResult = jdbcTemplate.batchUpdate(SQL_INSERT_VASO, jsonVasoLogEvents, jsonVasoLogEvents.size(), (PreparedStatement ps, JsonVasoLogEvent jsonVasoLogEvent) -> {
            // A copy is made so that the edits for the JSON column leave the event's own payload
            // unchanged.
            final Map<String, String> payloadMap = new HashMap<>(jsonVasoLogEvent.getPayload());

            // Integer.parseInt throws NumberFormatException for a missing or non-numeric field,
            // which aborts the whole batch. so_action, so_type, so_expire_time, so_risk_level and
            // so_detectable are all required this way.
            final int actionInt = Integer.parseInt(payloadMap.get("so_action"));
            ps.setInt(1, actionInt);

            final String dataToStore = payloadMap.get("so_data_final");
            ps.setString(2, dataToStore);

            final String soPort = payloadMap.get("so_port");
            // so_port is optional and is stored as SQL NULL when absent.
            if (soPort == null) {
                ps.setNull(3, java.sql.Types.INTEGER);
            } else {
                final int portInt = Integer.parseInt(soPort);
                ps.setInt(3, portInt);
            }

            final int soType = Integer.parseInt(payloadMap.get("so_type"));
            ps.setInt(4, soType);

            final int expirationTsInSeconds = Integer.parseInt(payloadMap.get("so_expire_time"));
            final int expireTimeInSeconds;
            // A future expiration is replaced by now plus the TTL: with now at 1,000,000 s and a
            // one-day TTL of 86,400, an expiration of 2,000,000 becomes 1,086,400. Past
            // expirations, the never-expire value and a disabled TTL all keep the event's own
            // value.
            if(expirationTsInSeconds > lastUpdateTsInSeconds && ttlInSeconds > 0 && expirationTsInSeconds != TIME_NEVER_EXPIRE){
                expireTimeInSeconds = lastUpdateTsInSeconds + ttlInSeconds;
            }else{
                expireTimeInSeconds = expirationTsInSeconds;
            }
            ps.setInt(5, expireTimeInSeconds);

            final int soRiskLevel = Integer.parseInt(payloadMap.get("so_risk_level"));
            ps.setInt(6, soRiskLevel);

            final String datamd5 = payloadMap.get("so_data_md5");
            ps.setString(7, datamd5);

            final int soDetectable = Integer.parseInt(payloadMap.get("so_detectable"));
            ps.setInt(8, soDetectable);

            final String violatedpolicy = payloadMap.get("so_violated_dtas_policy");
            ps.setString(9, violatedpolicy);

            final String rootfilesha1 = payloadMap.get("so_root_file_sha1");
            ps.setString(10, rootfilesha1);

            final String sourcefilesha1 = payloadMap.get("so_source_file_sha1");
            ps.setString(11, sourcefilesha1);

            final String filtercrc = payloadMap.get("so_filter_crc");
            ps.setString(12, filtercrc);

            // A missing or non-numeric sample type becomes 0 instead of failing.
            final short sourcesampletype = NumberUtils.toShort(payloadMap.get("so_source_sample_type"), (short)0);
            ps.setShort(13, sourcesampletype);

            final PGobject jsonObject = new PGobject();
            jsonObject.setType("json");
            // The JSON keeps the expiration actually stored in column 5 and drops the two fields
            // that already have their own columns.
            payloadMap.put("so_expire_time", String.valueOf(expireTimeInSeconds));
            payloadMap.remove("so_data_final");
            payloadMap.remove("so_port");
            jsonObject.setValue(payloadTransformer.toJson(payloadMap));
            ps.setObject(14, jsonObject);

            ps.setTimestamp(15, lastUpdateTs, utcCalendar);

            // Read after the map edits; this key is not removed, so its value still comes from the
            // payload.
            ps.setString(16, payloadMap.get("device_info__device_guid"));
        });

        return upsertResult;
    }
}
