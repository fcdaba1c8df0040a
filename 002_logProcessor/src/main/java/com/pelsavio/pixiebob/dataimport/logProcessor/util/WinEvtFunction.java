/*
 * Static helpers for Windows event records, each reading "i_" keys from a context map and writing
 * "o_" keys into the same map. They normalize timestamps to second precision with an offset, cut a
 * rule name from the remarks text, and set a fixed event id. They also skip bare sign values,
 * record sender device fields only for forwarded events, and split delimited values into lists.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.util;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class WinEvtFunction {
    private static final Logger logger = Logger.getLogger(DefaultFunction.class);
    private static LogProcessorConf logProcessorConf = LogProcessorConf.getInstance();

    public static Map<String, Object> dateTimeUTC(Map<String, Object> context) {
        // Expects nine fractional-second digits and an offset. The fraction is dropped and the
        // parsed offset kept, so "2020-01-02T03:04:05.123456789+02:00" gives
        // "2020-01-02T03:04:05+02:00".
        DateTimeFormatter fmt = DateTimeFormat
                .forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSSZZ").withLocale(Locale.US).withOffsetParsed();
        String dt = (String) context.get("i_dateTime");

        try {
            context.put("o_dateTime", fmt.parseDateTime(dt).toString("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.US));
        } catch (IllegalArgumentException e) {
            logger.warn("can't convert datatime : " + dt);
            context.put("o_dateTime_bk", dt);
        }

        return context;
    }

    public static Map<String, Object> ruleName(Map<String, Object> context) {
        String s = (String) context.get("i_remarks");

        int idx = s.indexOf('\n');
        // Only the text before the first newline is kept; a newline at index 0 leaves the string
        // whole.
        if (idx > 0) {
            s = s.substring(0, idx);
        }

        // Trailing carriage returns, colons, periods and ideographic full stops are stripped in
        // any mix, so "Logon failed.:\r" becomes "Logon failed".
        while (s.endsWith("\r") || s.endsWith(":") || s.endsWith(".") || s.endsWith("。")) {
            s = s.substring(0, s.length() - 1);
        }

        context.put("o_ruleName", s);

        return context;
    }

    public static Map<String, Object> securityEvent(Map<String, Object> context) {
        context.put("o_eventId", "200103");
        context.put("o_eventName", "SYSTEM_ACTIVITY");
        return context;
    }

    public static Map<String, Object> removeSign(Map<String, Object> context) {
        String s = (String) context.get("i_value");

        // A bare "+" or "-" writes no o_value at all.
        if (s.equals("+") || s.equals("-")) {

        } else {
            context.put("o_value", s);
        }
        return context;
    }

    public static Map<String, Object> addDevice(Map<String, Object> context) {
        String senderGUID = (String) context.get("i_senderGUID");
        String endpointGUID = (String) context.get("i_endpointGUID");
        Object deviceAddress = context.get("i_senderIp");

        // Device fields are set only when the sender GUID differs from the endpoint GUID, and
        // i_senderIp is copied whatever its type.
        if (!senderGUID.equals(endpointGUID)) {
            context.put("o_dvc", deviceAddress);
            context.put("o_deviceGUID", senderGUID);
        }
        return context;
    }

    public static Map<String, Object> toList(Map<String, Object> context) {
        String ipAddress = (String) context.get("i_value");
        // Splits on either a semicolon or a comma, so "a;b,c" gives three items; spaces around
        // items are kept.
        String[] ipAddressList = ipAddress.split(";|,");
        if (ipAddressList.length == 1) {
            context.put("o_value", ipAddressList[0]);
        } else if (ipAddressList.length > 1) {
            context.put("o_value", Arrays.asList(ipAddressList));
        }
        return context;
    }

}
