/*
 * Static mapping helpers for records. Each reads "i_" keys from a context map, writes "o_" keys
 * into it, and returns the same map. Most translate a raw code through a "TMIC_"-prefixed table in
 * the shared LogProcessorConf singleton, and keep the raw value under a "_bk" key when no
 * translation comes back. The rest set fixed event ids, attach an offset to a local timestamp,
 * take the scheme from a URL, or drop blank GUIDs.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.util;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TMICFunction {
    private static final Logger logger = Logger.getLogger(TMICFunction.class);

    private static LogProcessorConf logProcessorConf = LogProcessorConf.getInstance();

    public static Map<String, Object> dateTimeWithoutTimeZone(Map<String, Object> context) {
        String dateTime = (String) context.get("i_dateTime");
        // i_timeZone counts minutes and defaults to "0".
        String tzoffset = context.containsKey("i_timeZone") ? (String) context.get("i_timeZone") : "0";
        String offsetText = "";
        DateTimeFormatter fmt = DateTimeFormat
                .forPattern("yyyy-MM-dd HH:mm:ss ZZ").withLocale(Locale.US).withOffsetParsed();
        DecimalFormat dm = new DecimalFormat("00");
        // The sign is inverted, so positive minutes give a "-" offset. "480" becomes "-0800", and
        // "-330" splits into -5 and -30, whose absolute values give "+0530". These parseInt calls
        // sit outside the try, so a non-numeric i_timeZone throws out of the method instead of
        // reaching o_dateTime_bk.
        if (Integer.parseInt(tzoffset) > 0) {
            offsetText = "-" + dm.format(Integer.parseInt(tzoffset) / 60) + dm.format(Integer.parseInt(tzoffset) % 60);
        } else {
            offsetText = "+" + dm.format(Math.abs(Integer.parseInt(tzoffset) / 60))
                    + dm.format(Math.abs(Integer.parseInt(tzoffset) % 60));
        }
        try {
            // The built offset is appended to the local time and kept by withOffsetParsed, so the
            // clock is not shifted: "2020-01-02 03:04:05" with "480" gives
            // "2020-01-02T03:04:05-08:00".
            DateTime dateObj = fmt.parseDateTime(dateTime + " " + offsetText);
            context.put("o_dateTime",
                    dateObj.toString("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.US));
        } catch (IllegalArgumentException e) {
            logger.warn("can't convert datatime : " + dateTime);
            context.put("o_dateTime_bk", dateTime);
        }
        return context;
    }

    public static Map<String, Object> pname(Map<String, Object> context) {
        String value = (String) context.get("i_pname");
        // The lookup is keyed by the raw value with "" as the default, and an empty result counts
        // as unmapped, so exactly one of o_pname and o_pname_bk is written. Every lookup method
        // below, through blockingReason, repeats this with its own table and key names.
        String v = logProcessorConf.lookup("TMIC_pname", value, "");
        if (v.isEmpty()) {
            context.put("o_pname_bk", value);
        } else {
            context.put("o_pname", v);
        }
        return context;
    }

    public static Map<String, Object> app(Map<String, Object> context) {
        String value = (String) context.get("i_app");
        String v = logProcessorConf.lookup("TMIC_app", value, "");
        if (v.isEmpty()) {
            context.put("o_app_bk", value);
        } else {
            context.put("o_app", v);
        }
        return context;
    }

    public static Map<String, Object> severity(Map<String, Object> context) {
        String value = (String) context.get("i_severity");
        String v = logProcessorConf.lookup("TMIC_severity", value, "");
        if (v.isEmpty()) {
            context.put("o_severity_bk", value);
        } else {
            context.put("o_severity", v);
        }
        return context;
    }

    public static Map<String, Object> pComp(Map<String, Object> context) {
        String value = (String) context.get("i_pComp");
        String v = logProcessorConf.lookup("TMIC_pComp", value, "");
        if (v.isEmpty()) {
            context.put("o_pComp_bk", value);
        } else {
            context.put("o_pComp", v);
        }
        return context;
    }

    public static Map<String, Object> act(Map<String, Object> context) {
        String value = (String) context.get("i_act");
        String v = logProcessorConf.lookup("TMIC_act", value, "");
        if (v.isEmpty()) {
            context.put("o_act_bk", value);
        } else {
            context.put("o_act", v);
        }
        return context;
    }


    public static Map<String, Object> actResult(Map<String, Object> context) {
        String value = (String) context.get("i_actResult");
        String v = logProcessorConf.lookup("TMIC_actResult", value, "");
        if (v.isEmpty()) {
            context.put("o_actResult_bk", value);
        } else {
            context.put("o_actResult", v);
        }
        return context;
    }

    public static Map<String, Object> malType(Map<String, Object> context) {
        String value = (String) context.get("i_malType");
        String v = logProcessorConf.lookup("TMIC_malType", value, "");
        if (v.isEmpty()) {
            context.put("o_malType_bk", value);
        } else {
            context.put("o_malType", v);
        }
        return context;
    }

    public static Map<String, Object> malSubType(Map<String, Object> context) {
        String value = (String) context.get("i_malSubType");
        String v = logProcessorConf.lookup("TMIC_malSubType", value, "");
        if (v.isEmpty()) {
            context.put("o_malSubType_bk", value);
        } else {
            context.put("o_malSubType", v);
        }
        return context;
    }

    public static Map<String, Object> scanType(Map<String, Object> context) {
        String value = (String) context.get("i_scanType");
        String v = logProcessorConf.lookup("TMIC_scanType", value, "");
        if (v.isEmpty()) {
            context.put("o_scanType_bk", value);
        } else {
            context.put("o_scanType", v);
        }
        return context;
    }

    public static Map<String, Object> engType(Map<String, Object> context) {
        String value = (String) context.get("i_engType");
        String v = logProcessorConf.lookup("TMIC_engType", value, "");
        if (v.isEmpty()) {
            context.put("o_engType_bk", value);
        } else {
            context.put("o_engType", v);
        }
        return context;
    }

    public static Map<String, Object> ruleName(Map<String, Object> context) {
        String value = (String) context.get("i_ruleName");
        String v = logProcessorConf.lookup("TMIC_ruleName", value, "");
        if (v.isEmpty()) {
            context.put("o_ruleName_bk", value);
        } else {
            context.put("o_ruleName", v);
        }
        return context;
    }

    public static Map<String, Object> msgAct(Map<String, Object> context) {
        String value = (String) context.get("i_msgAct");
        String v = logProcessorConf.lookup("TMIC_msgAct", value, "");
        if (v.isEmpty()) {
            context.put("o_msgAct_bk", value);
        } else {
            context.put("o_msgAct", v);
        }
        return context;
    }

    public static Map<String, Object> filterType(Map<String, Object> context) {
        String value = (String) context.get("i_filterType");
        String v = logProcessorConf.lookup("TMIC_filterType", value, "");
        if (v.isEmpty()) {
            context.put("o_filterType_bk", value);
        } else {
            context.put("o_filterType", v);
        }
        return context;
    }

    public static Map<String, Object> blockingReason(Map<String, Object> context) {
        String value = (String) context.get("i_blockingReason");
        String v = logProcessorConf.lookup("TMIC_blockingReason", value, "");
        if (v.isEmpty()) {
            context.put("o_blockingReason_bk", value);
        } else {
            context.put("o_blockingReason", v);
        }
        return context;
    }

    public static Map<String, Object> malwareEvent(Map<String, Object> context) {
        // These four event methods write a fixed o_eventId and o_eventName pair and read nothing
        // from the context.
        context.put("o_eventId", "100100");
        context.put("o_eventName", "MALWARE_DETECTION");
        return context;
    }

    public static Map<String, Object> firewallEvent(Map<String, Object> context) {
        context.put("o_eventId", "100113");
        context.put("o_eventName", "FIREWALL_POLICY_VOLATION");
        return context;
    }

    public static Map<String, Object> emailEvent(Map<String, Object> context) {
        context.put("o_eventId", "100130");
        context.put("o_eventName", "EMAIL_DETECTION");
        return context;
    }

    public static Map<String, Object> webThreatEvent(Map<String, Object> context) {
        context.put("o_eventId", "100101");
        context.put("o_eventName", "WEB_THREAT_DETECTION");
        return context;
    }

    public static Map<String, Object> copy(Map<String, Object> context) {
        // The value is copied as it is, including null when i_value is absent.
        context.put("o_value", context.get("i_value"));
        return context;
    }

    public static Map<String, Object> getApp(Map<String, Object> context) {
        String url = (String) context.get("i_url");
        // The first "://" must start within the first six characters, or nothing is written.
        int i = StringUtils.indexOf(url, "://");

        if (i != -1 && i < 6) {
            context.put("o_app", url.substring(0, i));
        }
        return context;
    }

    public static Map<String, Object> GUID(Map<String, Object> context) {
        String guid = (String) context.get("i_GUID");
        // Exactly 36 whitespace characters count as blank and leave o_GUID unset; any other value,
        // including "", is copied.
        if (!guid.matches("^\\s{36}$")) {
            context.put("o_GUID", guid);
        }
        return context;
    }

}
