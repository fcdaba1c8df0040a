/*
 * Every public method takes one record map, reads an "i_" input key, writes derived "o_" keys back
 * into that same map and returns it. attackPattern turns a JSON integer list into a sorted list
 * plus two hex strings, timestampToISO formats an epoch-millisecond string, and triggerInfo parses
 * a JSON object and rewrites its epoch-second "timestamp". All JSON parsing shares one static
 * ObjectMapper, and every formatted time is rendered in UTC.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.log4j.Logger;

public class DDDNAFunction {
    private static final Logger logger =
            Logger.getLogger(DSFunction.class);
    private static final TimeZone TIME_ZONE_UTC = TimeZone.getTimeZone("UTC");


    private static ObjectMapper mapper = new ObjectMapper();

    public static Map<String, Object> attackPattern(Map<String, Object> dataObj) {
        String strAttackPattern = (String) dataObj.get("i_attackPattern");
        if (strAttackPattern != null) {
            try {
                List<Integer> range = mapper.readValue(strAttackPattern, List.class);
                // Sorting happens in place before both strings are built, so o_attackPattern also
                // holds the sorted list.
                Collections.sort(range);

                // Sorted values as hex, ascending order
                StringBuilder sbAsc = new StringBuilder();
                // Sorted values as hex, descending order
                StringBuilder sbDesc = new StringBuilder();

                int len = range.size();
                // Both strings come from one loop over the sorted list, one index climbing and one
                // falling; for example "[10, 3, 255]" sorts to [3, 10, 255] and gives "030aff"
                // ascending and "ff0a03" descending.
                for (int asc = 0, desc = len - 1; asc < len; asc++, desc--) {
                    // Each value is padded to at least two hex digits, so values above 255 add
                    // more digits with no separator between entries.
                    sbAsc.append(
                            StringUtils.leftPad(Long.toHexString(range.get(asc)), 2, '0')
                    );
                    sbDesc.append(
                            StringUtils.leftPad(Long.toHexString(range.get(desc)), 2, '0')
                    );
                }

                dataObj.put("o_attackPattern", range);
                dataObj.put("o_attackPatternSortAsc", sbAsc.toString());
                dataObj.put("o_attackPatternSortDesc", sbDesc.toString());
            } catch (IOException e) {
                logger.error(e, e);
            }
        }
        return dataObj;
    }

    private static String epoch2ISO(Number epochInSec) {
        if (epochInSec == null) return null;
        // Seconds are scaled to milliseconds, so 1422418275 gives "2015-01-28T04:11:15+0000".
        return DateFormatUtils.format(
                new Date(epochInSec.longValue() * 1000),
                "yyyy-MM-dd'T'HH:mm:ssZ",
                TIME_ZONE_UTC);
    }

    private static String format(Long timestamp, String pattern) {
        if (timestamp == null) return null;
        // The timestamp is already in milliseconds, unlike epoch2ISO.
        return DateFormatUtils.format(
                new Date(timestamp.longValue()),
                pattern,
                TIME_ZONE_UTC);
    }

    private static String rt2ISO(Long timestamp) {
        return format(timestamp, "yyyy-MM-dd'T'HH:mm:ssZ");
    }

    private static String timestamp2ISO(Long timestamp) {
        return format(timestamp, "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

    /**
     * "timestamp": "1422418275456" => "2015-01-28T04:11:15.456+0000"
     */
    public static Map<String, Object> timestampToISO(Map<String, Object> dataObj) {
        // i_dateTime must be a decimal string, or Long.parseLong throws a NumberFormatException
        // that this method does not catch.
        dataObj.put("o_dateTime",
                timestamp2ISO(Long.parseLong((String) dataObj.get("i_dateTime"))));
        return dataObj;
    }

    /**
     * Parses the triggerInfo JSON and converts its "timestamp" (epoch seconds) to ISO format.
     */
    public static Map<String, Object> triggerInfo(Map<String, Object> dataObj) {
        String strTriggerInfo = (String) dataObj.get("i_triggerInfo");
        try {
            Map<String, Object> ti = mapper.readValue(strTriggerInfo, Map.class);
            // The parsed "timestamp" must be present and numeric; its ISO string replaces the
            // number inside the parsed map before that map is stored.
            ti.put("timestamp", epoch2ISO(((Number) ti.get("timestamp")).longValue()));

            dataObj.put("o_triggerInfo", ti);
        } catch (IOException e) {
            logger.error(e, e);
        }

        return dataObj;
    }
}
