/*
 * Static field-mapping helpers for forensic-kit records. Each method takes a context map of
 * "i_"-prefixed inputs, writes "o_"-prefixed outputs into the same map, and returns it, so calls
 * can be chained on one map. The date helpers turn several timestamp layouts into
 * "yyyy-MM-dd'T'HH:mm:ssZZ". When a value cannot be converted, they keep the raw text under
 * o_dateTime_bk. The target zone comes from i_tzOffset in minutes, and a valid i_tzId overrides
 * it. The only shared state is a static regex-to-formatter table, which is filled when the class
 * loads and only read afterwards.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.util;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TMFKFunction {
    /**
     * Log output from this class appears under the DefaultFunction logger name.
     */
    private static final Logger logger = Logger.getLogger(DefaultFunction.class);

    /**
     * Each regex key decides whether its formatter is tried on a tmpeDateTime input, so a value in
     * the wrong layout is skipped instead of making the parse throw.
     */
    private static final Map<String, DateTimeFormatter> tmpeDatePatterns = new HashMap<String, DateTimeFormatter>();

    static {
        // Accepts timestamps with a fractional part after the seconds, such as "2019-05-06
        // 07:08:09.123456", and hands them to the six-digit fraction formatter.
        tmpeDatePatterns.put("^([0-9]{4})-([1-9]{1}|1[0-2]{1}|0[1-9]{1})-([0-9]{1,2}) ([0-9]+):([0-9]+):([0-9]+).[0-9]+$",
                DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSSSS"));
        // Accepts plain second-precision timestamps such as "2019-05-06 07:08:09".
        tmpeDatePatterns.put("^([0-9]{4})-([1-9]{1}|1[0-2]{1}|0[1-9]{1})-([0-9]{1,2}) ([0-9]+):([0-9]+):([0-9]+)$",
                DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static LogProcessorConf logProcessorConf = LogProcessorConf.getInstance();

    public static Map<String, Object> pname(Map<String, Object> context) {
        context.put("o_pname", "Trend Micro Forensic Kit");
        return context;
    }

    /**
     * Each of these event methods writes a fixed o_eventId and o_eventName pair and reads nothing
     * from the context.
     */
    public static Map<String, Object> executedEvent(Map<String, Object> context) {
        context.put("o_eventId", "200101");
        context.put("o_eventName", "FILE_ACCESS");
        return context;
    }

    public static Map<String, Object> autorunEvent(Map<String, Object> context) {
        context.put("o_eventId", "200115");
        context.put("o_eventName", "AUTORUN_CHANGE_ACTIVITY");
        return context;
    }

    public static Map<String, Object> processBascInfoEvent(Map<String, Object> context) {
        context.put("o_eventId", "200107");
        context.put("o_eventName", "PROCESS_ACTIVITY");
        return context;
    }

    public static Map<String, Object> processNetworkEvent(Map<String, Object> context) {
        context.put("o_eventId", "200108");
        context.put("o_eventName", "NETWORK_ACTIVITY");
        return context;
    }

    public static Map<String, Object> processDllEvent(Map<String, Object> context) {
        context.put("o_eventId", "200110");
        context.put("o_eventName", "DLL_LOAD_ACTIVITY");
        return context;
    }

    public static Map<String, Object> sysInfoEvent(Map<String, Object> context) {
        context.put("o_eventId", "300101");
        context.put("o_eventName", "HOST_INFO");
        return context;
    }

    public static Map<String, Object> tmpeEvent(Map<String, Object> context) {
        context.put("o_eventId", "200106");
        context.put("o_eventName", "FILE_TYPE_ACCESS");
        return context;
    }

    public static Map<String, Object> endpointGUID(Map<String, Object> context) {
        // Missing keys read as "", so o_endpointGUID is p1 when p1 is non-empty, and otherwise p2,
        // which may itself be "".
        String p1 = context.containsKey("i_endpointGUID_p1") ? (String) context.get("i_endpointGUID_p1") : "";
        String p2 = context.containsKey("i_endpointGUID_p2") ? (String) context.get("i_endpointGUID_p2") : "";
        if (!p1.isEmpty()) {
            context.put("o_endpointGUID", p1);
        } else {
            context.put("o_endpointGUID", p2);
        }
        return context;
    }

    public static Map<String, Object> appCompactCacheRtSrc(Map<String, Object> context) {
        // updateTime wins over modifiedTime, and o_dateTime_src records which one was taken; when
        // both are empty, neither output key is written.
        String updateTime = context.containsKey("i_updateTime") ? (String) context.get("i_updateTime") : "";
        String modifiedTime = context.containsKey("i_modifiedTime") ? (String) context.get("i_modifiedTime") : "";
        if (!updateTime.isEmpty()) {
            context.put("o_dateTime", updateTime);
            context.put("o_dateTime_src", "updateTime");
        } else if (!modifiedTime.isEmpty()) {
            context.put("o_dateTime", modifiedTime);
            context.put("o_dateTime_src", "modifiedTime");
        }
        return context;
    }

    public static Map<String, Object> appCompactCacheDateTime(Map<String, Object> context) {
        String dateTime = (String) context.get("i_dateTime");
        String tzid = context.containsKey("i_tzId") ? (String) context.get("i_tzId") : "";
        String tzOffset = context.containsKey("i_tzOffset") ? (String) context.get("i_tzOffset") : "0";
        try {
            // i_tzOffset counts minutes. A non-numeric value throws NumberFormatException, which
            // is an IllegalArgumentException, so the outer catch stores the raw time in
            // o_dateTime_bk; an offset outside Joda's range ends the same way.
            int tzOffsetMillis = Integer.parseInt(tzOffset) * 60 * 1000;
            DateTimeZone tz = DateTimeZone.forOffsetMillis(tzOffsetMillis);
            // A valid i_tzId replaces the offset zone. A missing id reads as "" and, like an
            // unknown id, is only logged, so the offset zone stays in place.
            try {
                tz = DateTimeZone.forID(tzid);
            } catch (IllegalArgumentException e) {
                logger.warn("invalid tzid: " + tzid);
            }
            // The input is read as UTC wall-clock time and then shifted into tz.
            DateTimeFormatter fmt = DateTimeFormat
                    .forPattern("yyyy-MM-dd HH:mm:ss").withLocale(Locale.US).withOffsetParsed()
                    .withZone(DateTimeZone.forID("UTC"));
            // For example, "2020-01-02 03:04:05" with offset "60" and no id gives
            // "2020-01-02T04:04:05+01:00".
            context.put("o_dateTime", fmt.parseDateTime(dateTime).withZone(tz)
                    .toString("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.US));
        } catch (IllegalArgumentException e) {
            logger.warn("can't convert datatime : " + dateTime);
            context.put("o_dateTime_bk", dateTime);
        }
        return context;
    }

    public static Map<String, Object> isExecFlag(Map<String, Object> context) {
        String i_value = (String) context.get("i_value");
        // Only the exact, case-sensitive "True" and "False" are mapped; any other value leaves
        // o_value unset.
        if (i_value.equals("True")) {
            context.put("o_value", "Yes");
        } else if (i_value.equals("False")) {
            context.put("o_value", "No");
        }
        return context;
    }

    public static Map<String, Object> removePrefixQuestionMark(Map<String, Object> context) {
        String i_value = (String) context.get("i_value");
        // Every occurrence is removed, not only a leading one. The double-backslash form goes
        // first because removing "\??\" first would turn "\\??\C:\x" into "\C:\x".
        i_value = i_value.replace("\\\\??\\", "").replace("\\??\\", "");
        context.put("o_value", i_value);
        return context;
    }

    public static Map<String, Object> replaceSYSVOL(Map<String, Object> context) {
        String filePath = (String) context.get("i_filePath");
        String sysDrive = (String) context.get("i_sysDrive");
        // Only a leading SYSVOL is swapped for i_sysDrive, so "SYSVOL\Windows" with "C:" becomes
        // "C:\Windows"; other paths pass through unchanged.
        if (filePath.startsWith("SYSVOL")) {
            filePath = filePath.replaceFirst("SYSVOL", sysDrive);
        }
        context.put("o_filePath", filePath);
        return context;
    }

    public static Map<String, Object> autorunDateTime(Map<String, Object> context) {
        String dateTime = (String) context.get("i_dateTime");
        String tzid = context.containsKey("i_tzId") ? (String) context.get("i_tzId") : "";
        String tzOffset = context.containsKey("i_tzOffset") ? (String) context.get("i_tzOffset") : "0";
        try {
            int tzOffsetMillis = Integer.parseInt(tzOffset) * 60 * 1000;
            DateTimeZone tz = DateTimeZone.forOffsetMillis(tzOffsetMillis);
            try {
                tz = DateTimeZone.forID(tzid);
            } catch (IllegalArgumentException e) {
                logger.warn("invalid tzid: " + tzid);
            }
            // Unlike appCompactCacheDateTime, the input is read as wall-clock time already in tz,
            // so the clock is kept and only the offset is attached: "20200102-030405" with offset
            // "60" gives "2020-01-02T03:04:05+01:00".
            DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyyMMdd-HHmmss").withLocale(Locale.US)
                    .withOffsetParsed().withZone(tz);
            context.put("o_dateTime",
                    fmt.parseDateTime(dateTime).toString("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.US));
        } catch (IllegalArgumentException e) {
            logger.warn("can't convert datatime : " + dateTime);
            context.put("o_dateTime_bk", dateTime);
        }
        return context;
    }

    public static Map<String, Object> rtCheck(Map<String, Object> context) {
        String sysDateTime = context.containsKey("i_dateTime_sys") ? (String) context.get("i_dateTime_sys") : "";
        String dateTime = context.containsKey("i_dateTime") ? (String) context.get("i_dateTime") : "";
        // i_dateTime is preferred over i_dateTime_sys; when both are empty, only a warning is
        // logged and o_dateTime stays unset.
        if (!dateTime.isEmpty()) {
            context.put("o_dateTime", dateTime);
        } else if (!sysDateTime.isEmpty()) {
            context.put("o_dateTime", sysDateTime);
        }else {
            logger.warn("both i_dateTime and i_dateTime_sys are empty");
        }
        return context;
    }

    public static Map<String, Object> signedCheck(Map<String, Object> context) {
        String certificate = (String) context.get("i_value");
        // Only certificate text containing "(Verified)" sets o_signed; a "No" value is never
        // written.
        if(certificate.contains("(Verified)")) {
            context.put("o_signed", "Yes");
        }
        return context;
    }

    public static Map<String, Object> checkDatetime(Map<String, Object> context) {
        String dateTime = (String) context.get("i_dateTime");
        DateTimeFormatter fmt = DateTimeFormat
                .forPattern("yyyy-MM-dd'T'HH:mm:ssZZ").withLocale(Locale.US).withOffsetParsed();
        try {
            // The parse only validates. On success the original string is passed through
            // unchanged, keeping its own offset.
            fmt.parseDateTime(dateTime);
            context.put("o_dateTime", dateTime);
        } catch (IllegalArgumentException e) {
            logger.warn("can't convert datetime : " + dateTime);
            context.put("o_dateTime_bk", dateTime);
        }
        return context;
    }

    public static Map<String, Object> tmpeCompliedTime(Map<String, Object> context) {
        String dateTime = (String) context.get("i_dateTime");
        try {

            // Parses text such as "Tue Mar 03 10:00:00 2015" as UTC; the US locale is needed for
            // the English day and month names, and the output carries the UTC offset.
            String dateTimeStr = DateTimeFormat.forPattern("E MMM dd HH:mm:ss yyyy").withLocale(Locale.US).withOffsetParsed()
                    .withZone(DateTimeZone.forID("UTC")).parseDateTime(dateTime).toString("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.US);
            context.put("o_dateTime", dateTimeStr);
        } catch (IllegalArgumentException e) {
            logger.warn("can't convert datetime : " + dateTime);
            context.put("o_dateTime_bk", dateTime);
        }
        return context;
    }

    public static Map<String, Object> tmpeDateTime(Map<String, Object> context) {
        String dateTime = (String) context.get("i_dateTime");
        String tzid = context.containsKey("i_tzId") ? (String) context.get("i_tzId") : "";
        String tzOffset = context.containsKey("i_tzOffset") ? (String) context.get("i_tzOffset") : "0";
        // A bad offset, or a value that no pattern parses, writes o_dateTime_bk instead.
        try {
            int tzOffsetMillis = Integer.parseInt(tzOffset) * 60 * 1000;
            DateTimeZone tz = DateTimeZone.forOffsetMillis(tzOffsetMillis);
            try {
                tz = DateTimeZone.forID(tzid);
            } catch (IllegalArgumentException e) {
                logger.warn("invalid tzid: " + tzid);
            }
            // Each pattern whose regex matches the whole input is tried in HashMap iteration
            // order; a parse failure inside a matched pattern is only logged.
            for (Map.Entry<String, DateTimeFormatter> entry : tmpeDatePatterns.entrySet()) {
                if (dateTime.matches(entry.getKey())) {
                    try {
                        DateTime dt = entry.getValue().withLocale(Locale.US).withOffsetParsed()
                                .withZone(DateTimeZone.forID("UTC")).parseDateTime(dateTime);
                        // As in appCompactCacheDateTime, the value is parsed as UTC and then
                        // shifted into tz before formatting.
                        if (dt != null)
                            context.put("o_dateTime", dt.withZone(tz).toString("yyyy-MM-dd'T'HH:mm:ssZZ",
                                    Locale.US));
                    } catch (IllegalArgumentException e) {
                        logger.error("Exception when parsing date: " + dateTime);
                    }
                }
            }
            // This check looks for any o_dateTime in the context, so a value already present
            // before the call also stops o_dateTime_bk from being written.
            if (!context.containsKey("o_dateTime"))
                context.put("o_dateTime_bk", dateTime);
        } catch (IllegalArgumentException e) {
            logger.warn("can't convert datatime : " + dateTime);
            context.put("o_dateTime_bk", dateTime);
        }
        return context;
    }

    // remove directory and '\0' of the file name.
    public static Map<String, Object> handleFileNames(Map<String, Object> context) {
        String fileName = (String) context.get("i_fileName");
        String filePath = context.containsKey("i_filePath") ? (String) context.get("i_filePath") : "";
        // tail is filePath from its first backslash onward, so "C:\Windows\a.exe" gives
        // "\Windows\a.exe"; a path without a backslash is used whole.
        int i = StringUtils.indexOf(filePath, "\\");
        String tail = "";
        if (i == -1) {
            tail = filePath;
        } else {
            tail = filePath.substring(i);
        }
        // i_fileName holds NUL-separated names, and String.split drops trailing empty pieces.
        String[] fileNames = fileName.split("\0");
        List<String> list = new ArrayList<String>();
        for (String name : fileNames) {
            String tmpStr = name.replace("/", "\\");
            // A name equal to tail, ignoring case, is dropped; the comparison happens after slash
            // conversion but before trimming. With the path above, "/windows/a.exe\0b.exe" leaves
            // only "b.exe".
            if (!tail.equalsIgnoreCase(tmpStr)) {
                list.add(tmpStr.trim());
            }
        }
        // The output type depends on the count: "" for none, a String for one, a List for several,
        // so readers of o_fileName must handle all three.
        if (list.size() == 0) {
            context.put("o_fileName", "");
        } else if (list.size() == 1) {
            context.put("o_fileName", list.get(0));
        } else {
            context.put("o_fileName", list);
        }
        return context;
    }

    public static Map<String, Object> toList(Map<String, Object> context) {
        String ipAddress = (String) context.get("i_value");
        // An input made only of NULs splits to zero pieces and writes nothing, while "" splits to
        // one empty piece and writes "".
        String[] ipAddressList = ipAddress.split("\0");
        if (ipAddressList.length == 1) {
            context.put("o_value", ipAddressList[0]);
        } else if (ipAddressList.length > 1) {
            context.put("o_value", Arrays.asList(ipAddressList));
        }
        return context;
    }

    public static Map<String, Object> isActive(Map<String, Object> context) {
        String i_value = (String) context.get("i_isActive");
        // "Active" in any case yields Yes; every other value, including "", yields No.
        if (i_value.equalsIgnoreCase("Active")) {
            context.put("o_isActive", "Yes");
        } else {
            context.put("o_isActive", "No");
        }
        return context;
    }
}
