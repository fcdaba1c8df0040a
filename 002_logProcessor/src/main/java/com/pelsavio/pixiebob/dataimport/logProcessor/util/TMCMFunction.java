/*
 * Transforms one parsed log record, held in a shared String-to-Object map, one field at a time.
 * Methods read any inputs from keys prefixed "i_", write results under keys prefixed "o_", and
 * return the same mutated map so calls can be chained. Many translate a raw code through a named
 * table of the LogProcessorConf singleton. Others stamp fixed event ids and labels, rebuild
 * timestamps with an explicit UTC offset, or expand JSON-array strings into lists. Several methods
 * write the same output keys, so the order in which a caller invokes them decides which value
 * survives.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.util;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static field functions; the only shared state is the logger and the
 * configuration singleton, both fixed when the class loads, so each call depends only on the map
 * it is given and the lookup tables.
 */
public class TMCMFunction {

    private static final Logger logger = Logger.getLogger(TMCMFunction.class);
    /**
     * Fetched once at class initialisation; every table lookup in this class goes through this
     * instance.
     */
    private static LogProcessorConf logProcessorConf = LogProcessorConf.getInstance();

    /**
     * Combines i_dateTime with the minute offset in i_minOffset (a positive value means behind UTC)
     * and writes the result to o_dateTime, or the raw value to o_dateTime_bk if it can't be parsed.
     */
    public static Map<String, Object> dateTimeWithoutTimeZone(Map<String, Object> internalMap) {
        // A missing i_dateTime gives null, which string concatenation below turns into the text
        // "null"; that fails to parse and ends in the o_dateTime_bk branch.
        String dateTime = (String) internalMap.get("i_dateTime");
        // Only a missing key falls back to "0". A present but non-numeric value makes
        // Integer.parseInt throw outside the try block below, so that NumberFormatException
        // reaches the caller.
        String timeZoneAdjustment = internalMap.containsKey("i_minOffset") ? (String) internalMap.get("i_minOffset") : "0";

        // This formatter has no withOffsetParsed, so the parsed instant is converted to the JVM
        // default zone. The text written to o_dateTime therefore carries the default zone's offset
        // rather than the one built here; appendOffset is the variant that keeps it.
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ");
        //timeOffset time zone offset in minutes
        NumberFormat formatter = new DecimalFormat("00");
        int minuteOffset = Integer.parseInt(timeZoneAdjustment);
        String timeZone;
        // The offset is flipped into a "+HHmm"/"-HHmm" suffix. For 480 the suffix is "-" + "08" +
        // "00" = "-0800". For -90, -90/60 = -1 and -90%60 = -30, whose absolute values give
        // "+0130". Zero gives "+0000".
        if(minuteOffset > 0)
            timeZone = "-"+ formatter.format(minuteOffset / 60) + formatter.format(minuteOffset % 60);
        else
            timeZone = "+"+ formatter.format(Math.abs(minuteOffset / 60)) + formatter.format(Math.abs(minuteOffset % 60));

        try {
            //+HHmm or +HH:mm
            DateTime dateTimeValue = dateTimeFormatter.parseDateTime(dateTime + timeZone);
            internalMap.put("o_dateTime", dateTimeValue.toString("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.US));
        } catch (IllegalArgumentException ex) {
            logger.warn("can't convert datatime : " + dateTime);
            // On failure only the _bk key is written; o_dateTime stays absent, which is how
            // bmGroup detects a failed conversion.
            internalMap.put("o_dateTime_bk", dateTime);
        }
        return internalMap;
    }
    /**
     * The lookup is called with "" as its last argument. An empty result stores the raw i_pname
     * under o_pname_bk instead of o_pname, so exactly one of the two keys is written per call. The
     * lookup methods below all follow this pattern with their own table and keys.
     */
    public static Map<String, Object> pname(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_pname");
        String value = logProcessorConf.lookup("TMCM_pname", key, "");
        if (value.isEmpty())
            internalMap.put("o_pname_bk", key);
        else
            internalMap.put("o_pname", value);
        return internalMap;
    }

    public static Map<String, Object> app(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_app");
        String value = logProcessorConf.lookup("TMCM_app", key, "");
        if (value.isEmpty())
            internalMap.put("o_app_bk", key);
        else
            internalMap.put("o_app", value);
        return internalMap;
    }

    public static Map<String, Object> severity(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_severity");
        String value = logProcessorConf.lookup("TMCM_severity", key, "");
        if (value.isEmpty())
            internalMap.put("o_severity_bk", key);
        else
            internalMap.put("o_severity", value);
        return internalMap;
    }

    /**
     * Reads the same i_severity input and writes the same o_severity/o_severity_bk keys as
     * severity, only through a different table. If both run on one map, the later call's result is
     * the one that remains.
     */
    public static Map<String, Object> severityLevel(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_severity");
        String value = logProcessorConf.lookup("TMCM_severityLevel", key, "");
        if (value.isEmpty())
            internalMap.put("o_severity_bk", key);
        else
            internalMap.put("o_severity", value);
        return internalMap;
    }

    public static Map<String, Object> pComp(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_pComp");
        String value = logProcessorConf.lookup("TMCM_pComp", key, "");
        if (value.isEmpty())
            internalMap.put("o_pComp_bk", key);
        else
            internalMap.put("o_pComp", value);
        return internalMap;
    }

    public static Map<String, Object> act(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_act");
        String value = logProcessorConf.lookup("TMCM_act", key, "");
        if (value.isEmpty())
            internalMap.put("o_act_bk", key);
        else
            internalMap.put("o_act", value);
        return internalMap;
    }

    /**
     * Shares the i_act input and o_act/o_act_bk outputs with act, differing only in the table
     * consulted.
     */
    public static Map<String, Object> webSecurityViolationAct(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_act");
        String value = logProcessorConf.lookup("TMCM_webSecurityViolationAct", key, "");
        if (value.isEmpty())
            internalMap.put("o_act_bk", key);
        else
            internalMap.put("o_act", value);
        return internalMap;
    }

    public static Map<String, Object> actResult(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_actResult");
        String value = logProcessorConf.lookup("TMCM_actResult", key, "");
        if (value.isEmpty())
            internalMap.put("o_actResult_bk", key);
        else
            internalMap.put("o_actResult", value);
        return internalMap;
    }

    /**
     * Shares i_actResult and the o_actResult/o_actResult_bk keys with actResult; fillActResult and
     * scanGroup also write o_actResult.
     */
    public static Map<String, Object> firewallActResult(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_actResult");
        String value = logProcessorConf.lookup("TMCM_firewallActResult", key, "");
        if (value.isEmpty())
            internalMap.put("o_actResult_bk", key);
        else
            internalMap.put("o_actResult", value);
        return internalMap;
    }

    /**
     * "KeyNotFound" marks an absent input key, so the tests below can tell absent from present.
     */
    public static Map<String, Object> fillActResult(Map<String, Object> internalMap) {
        String firstAction = "KeyNotFound";
        String secondAction = "KeyNotFound";
        if(internalMap.containsKey("i_firstActResult")) {
            firstAction = (String) internalMap.get("i_firstActResult");
        }
        if(internalMap.containsKey("i_secondActResult")) {
            secondAction = (String) internalMap.get("i_secondActResult");
        }

        // The second result wins unless it is "N/A" or absent. For first "A" and second "N/A",
        // o_actResult becomes "A". For first "A" and second "B", it becomes "B". With neither key
        // present nothing is written.
        if (secondAction.equals("N/A") || secondAction.equals("KeyNotFound") || secondAction.equals(null)) {
            if ((!firstAction.equals("KeyNotFound") && !firstAction.equals(null))){
                internalMap.put("o_actResult", firstAction);
            }
        } else {
            internalMap.put("o_actResult", secondAction);
        }
        return internalMap;
    }
    public static Map<String, Object> malType(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_malType");
        String value = logProcessorConf.lookup("TMCM_malType", key, "");
        if (value.isEmpty())
            internalMap.put("o_malType_bk", key);
        else
            internalMap.put("o_malType", value);
        return internalMap;
    }

    public static Map<String, Object> malSubType(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_malSubType");
        String value = logProcessorConf.lookup("TMCM_malSubType", key, "");
        if (value.isEmpty())
            internalMap.put("o_malSubType_bk", key);
        else
            internalMap.put("o_malSubType", value);
        return internalMap;
    }

    public static Map<String, Object> scanType(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_scanType");
        String value = logProcessorConf.lookup("TMCM_scanType", key, "");
        if (value.isEmpty())
            internalMap.put("o_scanType_bk", key);
        else
            internalMap.put("o_scanType", value);
        return internalMap;
    }

    public static Map<String, Object> engType(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_engType");
        String value = logProcessorConf.lookup("TMCM_engType", key, "");
        if (value.isEmpty())
            internalMap.put("o_engType_bk", key);
        else
            internalMap.put("o_engType", value);
        return internalMap;
    }

    public static Map<String, Object> ruleName(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_ruleName");
        String value = logProcessorConf.lookup("TMCM_ruleName", key, "");
        if (value.isEmpty())
            internalMap.put("o_ruleName_bk", key);
        else
            internalMap.put("o_ruleName", value);
        return internalMap;
    }

    public static Map<String, Object> msgAct(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_msgAct");
        String value = logProcessorConf.lookup("TMCM_msgAct", key, "");
        if (value.isEmpty())
            internalMap.put("o_msgAct_bk", key);
        else
            internalMap.put("o_msgAct", value);
        return internalMap;
    }

    public static Map<String, Object> filterType(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_filterType");
        String value = logProcessorConf.lookup("TMCM_filterType", key, "");
        if (value.isEmpty())
            internalMap.put("o_filterType_bk", key);
        else
            internalMap.put("o_filterType", value);
        return internalMap;
    }

    public static Map<String, Object> blockingReason(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_blockingReason");
        String value = logProcessorConf.lookup("TMCM_blockingReason", key, "");
        if (value.isEmpty())
            internalMap.put("o_blockingReason_bk", key);
        else
            internalMap.put("o_blockingReason", value);
        return internalMap;
    }

    /**
     * Each event method writes a fixed o_eventId/o_eventName pair and overwrites any pair already
     * in the map, so the last event method applied decides the record's event.
     */
    public static Map<String, Object> malwareEvent(Map<String, Object> internalMap) {
        internalMap.put("o_eventId", "100100");
        internalMap.put("o_eventName", "MALWARE_DETECTION");
        return internalMap;
    }

    public static Map<String, Object> securityRiskEvent(Map<String, Object> internalMap) {
        internalMap.put("o_eventId", "100119");
        internalMap.put("o_eventName", "SECURITY_RISK_DETECTION");
        return internalMap;
    }

    public static Map<String, Object> webThreatEvent(Map<String, Object> internalMap) {
        internalMap.put("o_eventId", "100101");
        internalMap.put("o_eventName", "WEB_THREAT_DETECTION");
        return internalMap;
    }

    public static Map<String, Object> networkEvent(Map<String, Object> internalMap) {
        internalMap.put("o_eventId", "100123");
        internalMap.put("o_eventName", "NETWORK_DETECTION");
        return internalMap;
    }

    public static Map<String, Object> firewallEvent(Map<String, Object> internalMap) {
        internalMap.put("o_eventId", "100113");
        internalMap.put("o_eventName", "FIREWALL_POLICY_VIOLATION");
        return internalMap;
    }

    public static Map<String, Object> webPolicyViolationEvent(Map<String, Object> internalMap) {
        internalMap.put("o_eventId", "100128");
        internalMap.put("o_eventName", "WEB_POLICY_VIOLATION");
        return internalMap;
    }

    public static Map<String, Object> emailEvent(Map<String, Object> internalMap) {
        internalMap.put("o_eventId", "100130");
        internalMap.put("o_eventName", "EMAIL_DETECTION");
        return internalMap;
    }
    public static Map<String, Object> behavioralViolationEvent(Map<String, Object> internalMap) {
        internalMap.put("o_eventId", "100114");
        internalMap.put("o_eventName", "BEHAVIORAL_VIOLATION");
        return internalMap;
    }

    public static Map<String, Object> dataProtectionEvent(Map<String, Object> internalMap) {
        internalMap.put("o_eventId", "100122");
        internalMap.put("o_eventName", "DLP_VIOLATION");
        return internalMap;
    }

    /**
     * Stores the very object found under i_value; a missing key stores null under o_value.
     */
    public static Map<String, Object> copy(Map<String, Object> internalMap) {
        internalMap.put("o_value", internalMap.get("i_value"));
        return internalMap;
    }

    public static Map<String, Object> getApp(Map<String, Object> internalMap) {
        String url = (String)internalMap.get("i_url");
        // StringUtils.indexOf returns -1 for a null url, so a missing i_url writes nothing.
        int idx = StringUtils.indexOf(url, "://");
        if(idx != -1 && idx<6) {
            String appName = url.substring(0, idx);
            internalMap.put("o_app", appName.toUpperCase());
        }
        return internalMap;
    }
    public static Map<String, Object> GUID(Map<String, Object> internalMap) {
        String GUID = (String)internalMap.get("i_GUID");
        // o_GUID is written unless the value consists of exactly 36 whitespace characters. A
        // missing i_GUID gives null and the matches call throws NullPointerException.
        if(!GUID.matches("^\\s{36}$")) {
            internalMap.put("o_GUID", GUID);
        }
        return internalMap;
    }
    public static Map<String, Object> patType(Map<String, Object> internalMap) {
        String key = (String)internalMap.get("i_patType");
        String value = logProcessorConf.lookup("TMCM_patType", key, "");
        if (value.isEmpty())
            internalMap.put("o_patType_bk", key);
        else
            internalMap.put("o_patType", value);
        return internalMap;
    }

    public static Map<String, Object> status(Map<String, Object> internalMap) {
        String key = (String)internalMap.get("i_status");
        String value = logProcessorConf.lookup("TMCM_status", key, "");
        if (value.isEmpty())
            internalMap.put("o_status_bk", key);
        else
            internalMap.put("o_status", value);
        return internalMap;
    }

    public static Map<String, Object> productEvent(Map<String, Object> internalMap) {
        internalMap.put("o_eventId", "300100");
        internalMap.put("o_eventName", "PRODUCT_INFO");
        return internalMap;
    }

    public static Map<String, Object> direction(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_direction");
        String value = logProcessorConf.lookup("TMCM_direction", key, "");
        if (value.isEmpty())
            internalMap.put("o_direction_bk", key);
        else
            internalMap.put("o_direction", value);
        return internalMap;
    }

    public static Map<String, Object> eventType(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_ruleName");
        String value = logProcessorConf.lookup("TMCM_eventType", key, "");
        if (value.isEmpty())
            internalMap.put("o_ruleName_bk", key);
        else
            internalMap.put("o_ruleName", value);
        return internalMap;
    }

    public static Map<String, Object> credibilityLevel(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_rating");
        String value = logProcessorConf.lookup("TMCM_credibilityLevel", key, "");
        if (value.isEmpty())
            internalMap.put("o_rating_bk", key);
        else
            internalMap.put("o_rating", value);
        return internalMap;
    }

    public static Map<String, Object> detectionType(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_detectionType");
        String value = logProcessorConf.lookup("TMCM_detectionType", key, "");
        if (value.isEmpty())
            internalMap.put("o_detectionType_bk", key);
        else
            internalMap.put("o_detectionType", value);
        return internalMap;
    }

    /**
     * The two lists stay index-aligned: position n of o_fileName belongs to position n of
     * o_actResult. An empty array still stores two empty lists.
     */
    public static Map<String, Object> scanGroup(Map<String, Object> internalMap) {
        List<String> fileNameList = new ArrayList();
        List<String> actResultList = new ArrayList();
        String scanGroup = (String)internalMap.get("i_scanGroup");
        // i_scanGroup must hold JSON array text of objects; a missing or malformed value makes the
        // JSONArray constructor throw.
        JSONArray jArray = new JSONArray(scanGroup);
        for(int i=0; i< jArray.length(); i++){
            JSONObject json = jArray.getJSONObject(i);
            String actResult = (((!json.isNull("2226")) ? json.getString("2226") : null));
            String fileName = (((!json.isNull("1066")) ? json.getString("1066") : null));
            // An entry is kept only when both its action result and file name are non-empty, so
            // neither list can get an entry without a partner.
            if(actResult != null && !actResult.isEmpty()  && fileName != null && !fileName.isEmpty()) {
                // With "" as the fallback, an action code that maps to nothing is stored as an
                // empty string in o_actResult rather than as the raw code.
                String value = logProcessorConf.lookup("TMCM_actResult", actResult, "");
                actResultList.add(value);
                fileNameList.add(fileName);
            }
        }
        internalMap.put("o_actResult", actResultList);
        internalMap.put("o_fileName", fileNameList);
        return internalMap;
    }

    public static Map<String, Object> urlCat(Map<String, Object> internalMap) {
        List<String> urlCatList = new ArrayList();
        String urlCat = (String)internalMap.get("i_urlCat");
        JSONArray jArray = new JSONArray(urlCat);
        for(int i=0; i< jArray.length(); i++){
            JSONObject json = jArray.getJSONObject(i);
            // Every non-empty value of every key in each object is collected, whatever the key is
            // called.
            for(String key : json.keySet()) {
                String value = (((!json.isNull(key)) ? json.getString(key) : null));
                if(value != null && !value.isEmpty()) {
                    // The raw category value doubles as the fallback, so codes missing from the
                    // wrsCategoryName table pass through unchanged.
                    String cat = logProcessorConf.lookup("wrsCategoryName", value, value);
                    urlCatList.add(cat);
                }
            }
        }
        internalMap.put("o_urlCat", urlCatList);
        return internalMap;
    }
    public static Map<String, Object> getFirstObjectInDenyList(Map<String, Object> internalMap) {
        String denyList = (String)internalMap.get("i_denyList");
        JSONArray jArray = new JSONArray(denyList);
        // Only element 0 is examined and later entries are ignored; an empty array writes nothing.
        if(jArray.length() >0) {
            JSONObject json = jArray.getJSONObject(0);
            for(String key : json.keySet()) {
                String value = (((!json.isNull(key)) ? json.getString(key) : null));
                if(value != null && !value.isEmpty()) {
                    // Each recognised key fills its own output key. Null or empty values are
                    // skipped, so an output key can stay absent even when its input key exists.
                    if(key.equals("2489")) {
                        internalMap.put("o_denyListType", value);
                    }
                    else if(key.equals("2490")) {
                        internalMap.put("o_data", value);
                    }
                    else if(key.equals("2225")) {
                    }
                }
            }
        }
        return internalMap;
    }


    public static Map<String, Object> ip2List(Map<String, Object> internalMap) {
        String ip = (String)internalMap.get("i_ip");
        // Splits on either ";" or ",", then strips square brackets from each piece. "[a];b,c"
        // gives ["a", "b", "c"]. Whitespace is kept, so "a, b" gives "a" and " b". An empty string
        // gives a one-element list holding "", and a missing i_ip throws NullPointerException.
        String[] ipArray = ip.split(";|,");
        List<String> ipList = new ArrayList();
        for(int i=0; i<ipArray.length; i++) {
            ipList.add(ipArray[i].replace("[","").replace("]",""));
        }
        internalMap.put("o_ip", ipList);
        return internalMap;
    }

    public static Map<String, Object> appendTimezone(Map<String, Object> internalMap) {
        String dateTime = (String) internalMap.get("i_dateTime");
        // The zone text is appended to the time unchanged, so it must already be in a form the ZZ
        // pattern parses. A missing i_timeZone appends "null", which fails to parse and ends in
        // o_dateTime_bk.
        String timeZone = (String) internalMap.get("i_timeZone");
        // withOffsetParsed keeps the appended offset in the result, so o_dateTime is printed with
        // that offset rather than in the JVM default zone.
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ").withLocale(Locale.US).withOffsetParsed();
        try {
            DateTime dateTimeValue = dateTimeFormatter.parseDateTime(dateTime + timeZone);
            internalMap.put("o_dateTime", dateTimeValue.toString("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.US));
        } catch (IllegalArgumentException ex) {
            logger.warn("can't convert datatime : " + dateTime);
            internalMap.put("o_dateTime_bk", dateTime);
        }
        return internalMap;
    }

    /**
     * Builds the same offset suffix as dateTimeWithoutTimeZone. Because this formatter keeps the
     * parsed offset, an i_minOffset of 480 produces o_dateTime text ending in "-08:00", as ZZ
     * prints it with a colon.
     */
    public static Map<String, Object> appendOffset(Map<String, Object> internalMap) {
        String dateTime = (String) internalMap.get("i_dateTime");
        String timeZoneAdjustment = internalMap.containsKey("i_minOffset") ? (String) internalMap.get("i_minOffset") : "0";

        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ").withLocale(Locale.US).withOffsetParsed();
        NumberFormat formatter = new DecimalFormat("00");
        int minuteOffset = Integer.parseInt(timeZoneAdjustment);
        String timeZone;
        if(minuteOffset > 0)
            timeZone = "-"+ formatter.format(minuteOffset / 60) + formatter.format(minuteOffset % 60);
        else
            timeZone = "+"+ formatter.format(Math.abs(minuteOffset / 60)) + formatter.format(Math.abs(minuteOffset % 60));

        try {
            DateTime dateTimeValue = dateTimeFormatter.parseDateTime(dateTime + timeZone);
            internalMap.put("o_dateTime", dateTimeValue.toString("yyyy-MM-dd'T'HH:mm:ssZZ", Locale.US));
        } catch (IllegalArgumentException ex) {
            logger.warn("can't convert datatime : " + dateTime);
            internalMap.put("o_dateTime_bk", dateTime);
        }
        return internalMap;
    }

    /**
     * Each eventSubName method stores a fixed label under o_eventSubName, so whichever one runs
     * last sets it.
     */
    public static Map<String, Object> eventSubName_cmPattern(Map<String, Object> internalMap) {
        internalMap.put("o_eventSubName", "CM Pattern");
        return internalMap;
    }

    public static Map<String, Object> eventSubName_cmEngine(Map<String, Object> internalMap) {
        internalMap.put("o_eventSubName", "CM Engine");
        return internalMap;
    }

    public static Map<String, Object> eventSubName_cmStatus(Map<String, Object> internalMap) {
        internalMap.put("o_eventSubName", "CM Status");
        return internalMap;
    }

    public static Map<String, Object> eventSubName_entityPattern(Map<String, Object> internalMap) {
        internalMap.put("o_eventSubName", "Entity Pattern");
        return internalMap;
    }

    public static Map<String, Object> eventSubName_entityEngine(Map<String, Object> internalMap) {
        internalMap.put("o_eventSubName", "Entity Engine");
        return internalMap;
    }

    public static Map<String, Object> eventSubName_entityStatus(Map<String, Object> internalMap) {
        internalMap.put("o_eventSubName", "Entity Status");
        return internalMap;
    }

    public static Map<String, Object> eventSubName_virus(Map<String, Object> internalMap) {
        internalMap.put("o_eventSubName", "Virus");
        return internalMap;
    }

    public static Map<String, Object> eventSubName_webSecurity(Map<String, Object> internalMap) {
        internalMap.put("o_eventSubName", "Web Security");
        return internalMap;
    }

    public static Map<String, Object> eventSubName_personalFirewall(Map<String, Object> internalMap) {
        internalMap.put("o_eventSubName", "Personal Firewall");
        return internalMap;
    }

    public static Map<String, Object> eventSubName_security(Map<String, Object> internalMap) {
        internalMap.put("o_eventSubName", "Security");
        return internalMap;
    }

    public static Map<String, Object> eventSubName_webSecurityViolation(Map<String, Object> internalMap) {
        internalMap.put("o_eventSubName", "Web Security Violation");
        return internalMap;
    }

    public static Map<String, Object> eventSubName_desktopSpyware(Map<String, Object> internalMap) {
        internalMap.put("o_eventSubName", "Desktop Spyware");
        return internalMap;
    }

    public static Map<String, Object> eventSubName_networkPackage(Map<String, Object> internalMap) {
        internalMap.put("o_eventSubName", "Network Package");
        return internalMap;
    }

    public static Map<String, Object> eventSubName_mailReputationViolation(Map<String, Object> internalMap) {
        internalMap.put("o_eventSubName", "Mail Reputation Violation");
        return internalMap;
    }

    public static Map<String, Object> eventSubName_behaviorMonitoring(Map<String, Object> internalMap) {
        internalMap.put("o_eventSubName", "Behavior Monitoring");
        return internalMap;
    }

    public static Map<String, Object> eventSubName_dataProtection(Map<String, Object> internalMap) {
        internalMap.put("o_eventSubName", "Data Protection");
        return internalMap;
    }

    public static Map<String, Object> bmGroup(Map<String, Object> internalMap) {
        List<String> bmGroupList = new ArrayList();
        String bmGroup = (String)internalMap.get("i_bmGroup");
        // One offset string applies to every entry in the group and is echoed back as o_minOffset,
        // defaulting to "0" when absent.
        String timezoneAdjustment = internalMap.containsKey("i_minOffset") ? (String) internalMap.get("i_minOffset") : "0";
        JSONArray jArray = new JSONArray(bmGroup);
        // rt holds the raw time text of the latest entry seen so far, and rtDateTime is its parsed
        // instant used for comparison; both stay null for an empty array, and o_rt is then stored
        // as null.
        String rt = null;
        DateTime rtDateTime = null;
        for(int i=0; i< jArray.length(); i++){
            JSONObject json = jArray.getJSONObject(i);
            String dateTime =  (((!json.isNull("2190")) ? json.getString("2190") : null));
            String act =  (((!json.isNull("3026")) ? json.getString("3026") : null));
            String behaviorType =  (((!json.isNull("2063")) ? json.getString("2063") : null));
            String severity =  (((!json.isNull("2225")) ? json.getString("2225") : null));
            String ruleId =  (((!json.isNull("3027")) ? json.getString("3027") : null));
            String behaviorCategory =  (((!json.isNull("3032")) ? json.getString("3032") : null));
            String processFilePath =  (((!json.isNull("3028")) ? json.getString("3028") : null));
            String aegisOperation =  (((!json.isNull("3030")) ? json.getString("3030") : null));
            String objectFilePath =  (((!json.isNull("3031")) ? json.getString("3031") : null));

            // A scratch map lets dateTimeWithoutTimeZone run without its o_dateTime or
            // o_dateTime_bk keys leaking into the caller's record.
            Map<String, Object> tmpMap = new HashMap<String, Object>();
            tmpMap.put("i_dateTime", dateTime);
            tmpMap.put("i_minOffset", timezoneAdjustment);

            String rt_timezone_dateTime;
            dateTimeWithoutTimeZone(tmpMap);
            // The presence of o_dateTime is the success signal from dateTimeWithoutTimeZone; on
            // failure it writes only o_dateTime_bk.
            if(tmpMap.containsKey("o_dateTime")) {
                rt_timezone_dateTime = (String)tmpMap.get("o_dateTime");
                DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ").withLocale(Locale.US).withOffsetParsed();
                try {
                    // keep the latest entry's raw time as o_rt
                    DateTime dateTimeValue = dateTimeFormatter.parseDateTime(rt_timezone_dateTime);
                    // isAfter compares instants, so the JVM default zone that
                    // dateTimeWithoutTimeZone printed in does not affect which entry counts as
                    // latest. Ties keep the earlier entry.
                    if(rtDateTime == null || dateTimeValue.isAfter(rtDateTime)) {
                        rtDateTime = dateTimeValue;
                        rt = dateTime;
                    }
                } catch (IllegalArgumentException ex) {
                    logger.warn("can't convert datatime : " + rt_timezone_dateTime);
                }
            }
            else {
                // The marker text goes into the summary string. Its raw time becomes o_rt only
                // while no entry has been chosen yet, and any later parsable entry replaces it
                // because rtDateTime is still null.
                rt_timezone_dateTime = "FormatDateTimeFailed - "+ dateTime;
                if(rt == null) {
                    rt = dateTime;
                }
            }

            // These lookups fall back to the raw value, except the rule name, which falls back to
            // the fixed text "Malware Behavior Blocking" when the rule id has no mapping.
            String o_act = logProcessorConf.lookup("TMCM_behaviorMonitoringAct", act, act);
            String o_behaviorType = logProcessorConf.lookup("TMCM_behaviorMonitoringEventType", behaviorType, behaviorType);
            String o_severity = logProcessorConf.lookup("TMCM_behaviorMonitoringLevel", severity, severity);
            String o_ruleName = logProcessorConf.lookup("TMCM_behaviorMonitoringPolicy", ruleId, "Malware Behavior Blocking");
            String o_behaviorCategory = logProcessorConf.lookup("TMCM_behaviorMonitoringBehaviorCategory", behaviorCategory, behaviorCategory);
            String o_aegisOperation = logProcessorConf.lookup("TMCM_behaviorMonitoringAegisOperation", aegisOperation, aegisOperation);

            // Builds one "label:value, label:value" line per entry, for example
            // "logGenLocalDatetime:..., act:..., behaviorType:...". Absent fields print as "null"
            // through %s. The rule id, process path and object path are copied untranslated.
            String riskBMGroup = String.format("%s:%s", "logGenLocalDatetime", rt_timezone_dateTime) +
                    String.format(", %s:%s", "act", o_act) +
                    String.format(", %s:%s", "behaviorType", o_behaviorType) +
                    String.format(", %s:%s", "riskConfidenceLevel", o_severity) +
                    String.format(", %s:%s", "ruleId", ruleId) +
                    String.format(", %s:%s", "ruleName", o_ruleName) +
                    String.format(", %s:%s", "behaviorCategory", o_behaviorCategory) +
                    String.format(", %s:%s", "processFilePath", processFilePath) +
                    String.format(", %s:%s", "aegisOperation", o_aegisOperation) +
                    String.format(", %s:%s", "objectFilePath", objectFilePath);
            bmGroupList.add(riskBMGroup);
        }
        internalMap.put("o_rt", rt);
        internalMap.put("o_bmGroup", bmGroupList);
        internalMap.put("o_minOffset", timezoneAdjustment);
        return internalMap;
    }

    public static Map<String, Object> fileType(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_fileType");
        // Uses the data-protection file-type table even though the method and its keys carry the
        // plain fileType name.
        String value = logProcessorConf.lookup("TMCM_dataProtectionFileType", key, "");
        if (value.isEmpty())
            internalMap.put("o_fileType_bk", key);
        else
            internalMap.put("o_fileType", value);
        return internalMap;
    }

    public static Map<String, Object> policyTemplate(Map<String, Object> internalMap) {
        List<String> policyTemplateList = new ArrayList();
        String policyTemplate = (String)internalMap.get("i_policyTemplate");
        // A missing or malformed i_policyTemplate makes the JSONArray constructor throw. Each
        // element becomes "policyName:X, template:Y", with absent fields printed as "null".
        JSONArray jArray = new JSONArray(policyTemplate);
        for(int i=0; i< jArray.length(); i++){
            JSONObject json = jArray.getJSONObject(i);
            String policyName =  (((!json.isNull("2099")) ? json.getString("2099") : null));
            String template =  (((!json.isNull("2322")) ? json.getString("2322") : null));

            String dataProtectionPolicy = String.format("%s:%s", "policyName", policyName) +
                    String.format(", %s:%s", "template", template);

            policyTemplateList.add(dataProtectionPolicy);
        }
        internalMap.put("o_policyTemplate", policyTemplateList);
        return internalMap;
    }

    public static Map<String, Object> channel(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_channel");
        String value = logProcessorConf.lookup("TMCM_channel", key, "");
        if (value.isEmpty())
            internalMap.put("o_channel_bk", key);
        else
            internalMap.put("o_channel", value);
        return internalMap;
    }

    public static Map<String, Object> dataProtectionActionGroup(Map<String, Object> internalMap) {
        List<String> dataProtectionActionGroupList = new ArrayList();
        // Unlike act, this method treats i_act as JSON array text and stores a list under o_act,
        // so its output type differs from act's single string.
        String act = (String)internalMap.get("i_act");
        JSONArray jArray = new JSONArray(act);
        for(int i=0; i< jArray.length(); i++){
            JSONObject json = jArray.getJSONObject(i);
            String srcActcode =  (((!json.isNull("1062")) ? json.getString("1062") : null));
            // The raw action code is its own fallback, so unmapped codes appear unchanged in the
            // list, one entry per array element.
            String value = logProcessorConf.lookup("TMCM_dataProtectionAct", srcActcode, srcActcode);
            dataProtectionActionGroupList.add(value);
        }
        internalMap.put("o_act", dataProtectionActionGroupList);
        return internalMap;
    }

    public static Map<String, Object> matchedContent(Map<String, Object> internalMap) {
        List<String> matchedContentList = new ArrayList();
        String matchedContent = (String)internalMap.get("i_matchedContent");
        // Each element becomes "matchedContentEx:X, matchedInfo:Y", and absent fields print as
        // "null". An empty array stores an empty list.
        JSONArray jArray = new JSONArray(matchedContent);
        for(int i=0; i< jArray.length(); i++){
            JSONObject json = jArray.getJSONObject(i);
            String matchedContentEx =  (((!json.isNull("2394")) ? json.getString("2394") : null));
            String matchedInfo =  (((!json.isNull("2395")) ? json.getString("2395") : null));

            String content = String.format("%s:%s", "matchedContentEx", matchedContentEx) +
                    String.format(", %s:%s", "matchedInfo", matchedInfo);
            matchedContentList.add(content);
        }
        internalMap.put("o_matchedContent", matchedContentList);
        return internalMap;
    }

    public static Map<String, Object> online(Map<String, Object> internalMap) {
        String key = (String) internalMap.get("i_online");
        String value = logProcessorConf.lookup("TMCM_online", key, "");
        if (value.isEmpty())
            internalMap.put("o_online_bk", key);
        else
            internalMap.put("o_online", value);
        return internalMap;
    }

    public static Map<String, Object> mcpLogVersion(Map<String, Object> internalMap) {
        // Defaults are "1" for the major part and "0" for the minor part when their keys are
        // absent. The major part is never checked.
        String logVersion = internalMap.containsKey("i_logVersion") ? (String)internalMap.get("i_logVersion"): "1";
        String logMinorVersion = internalMap.containsKey("i_logMinorVersion") ? (String)internalMap.get("i_logMinorVersion") : "0";
        try
        {
           // fall back to "0" when the minor version is not numeric
           Integer.parseInt(logMinorVersion);
        }
        catch( NumberFormatException e )
        {
           logMinorVersion = "0";
        }

        internalMap.put("o_logVersion", String.format("%s.%s", logVersion, logMinorVersion));

        return internalMap;
    }

    public static Map<String, Object> endpointValue(Map<String, Object> internalMap) {
        String expValue = internalMap.containsKey("i_input1") ? (String)internalMap.get("i_input1") : "";
        String origValue_behaviorMonitoring = internalMap.containsKey("i_input2") ? (String)internalMap.get("i_input2") : "";
        // i_input1 is preferred, and i_input2 is used only when the first is empty and the second
        // is not. "" and "b" give "b", "a" and "b" give "a", and two absent keys give "".
        if(expValue.isEmpty() && !origValue_behaviorMonitoring.isEmpty()) {
            internalMap.put("o_output", origValue_behaviorMonitoring);
        } else {
            internalMap.put("o_output", expValue);
        }

        return internalMap;
    }
}
