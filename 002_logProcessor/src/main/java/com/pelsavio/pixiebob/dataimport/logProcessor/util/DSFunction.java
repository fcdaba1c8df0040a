/*
 * Per-field transforms for records that arrive as maps: each reads an "i_" key and writes "o_"
 * keys into the same map. Lookup methods translate through LogProcessorConf tables and put
 * unmatched raw values under a "_bk" key. Other methods parse URLs, file paths, rule names, dates,
 * JSON entities and decimal character lists, while the event methods stamp fixed identifiers.
 * Map.put overwrites, so the order the methods run in decides which o_severity or o_ruleName
 * survives.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.util;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DSFunction {
    private final static Logger logger = Logger.getLogger(DSFunction.class);
    private static LogProcessorConf logProcessorConf = LogProcessorConf.getInstance();

    public static Map<String, Object> deviceDirection(Map<String, Object> dataObj) {
        String data = (String) dataObj.get("i_deviceDirection");
        // An empty result from the lookup means no mapping; the raw value is then kept under
        // o_deviceDirection_bk.
        String value = logProcessorConf.lookup("deviceDirection_DS", data, "");
        if (value.isEmpty()) {
            dataObj.put("o_deviceDirection_bk", data);
        } else {
            dataObj.put("o_deviceDirection", value);
        }

        return dataObj;
    }

    public static Map<String, Object> severity(Map<String, Object> dataObj) {
        String data = (String) dataObj.get("i_severity");
        String value = logProcessorConf.lookup("severity_DS", data, "");
        if (value.isEmpty()) {
            dataObj.put("o_severity_bk", data);
        } else {
            dataObj.put("o_severity", value);
        }
        return dataObj;
    }

    public static Map<String, Object> severity_extract(Map<String, Object> dataObj) {
        String data = (String) dataObj.get("i_severity");
        String value;
        // Only values that end in a parenthesised number are looked up. For "High (3)" the text
        // before "(" is trimmed to "High" and looked up, and anything else goes straight to
        // o_severity_bk.
        if (data.matches(".+[(][0-9]{1,}[)]$")) {
            String severityName = data.substring(0, data.indexOf("(")).trim();
            value = logProcessorConf.lookup("severity_DS", severityName, "");
            if (value.isEmpty()) {
                dataObj.put("o_severity_bk", data);
            } else {
                dataObj.put("o_severity", value);
            }
        } else {
            dataObj.put("o_severity_bk", data);
        }
        return dataObj;
    }

    public static Map<String, Object> urlDomain(Map<String, Object> dataObj) {
        String data = (String) dataObj.get("i_url");

        int protocolPos = StringUtils.indexOf(data, "://");
        // The first "://" must start within the first six characters. So a URL with no scheme
        // yields no o_urlDomain.
        if (protocolPos != -1 && protocolPos < 6) {
            data = data.substring(protocolPos + 3);

            int pathPos = StringUtils.indexOf(data, "/");
            String domain;
            if (pathPos != -1) {
                domain = data.substring(0, pathPos);
            } else {
                domain = data;
            }

            if (domain != null && !domain.trim().isEmpty()) {
                int portPos = StringUtils.indexOf(domain, ":");
                if (portPos != -1) {
                    domain = domain.substring(0, portPos);
                    if (!domain.isEmpty()) dataObj.put("o_urlDomain", domain);
                } else {
                    dataObj.put("o_urlDomain", domain);
                }
            }
        }

        return dataObj;
    }

    public static Map<String, Object> filePathNameSplit(Map<String, Object> dataObj) {
        String data = ((String) dataObj.get("i_filePathName")).trim();
        // Blank values and the literal "Multiple" (in any case) yield no file name or path.
        if (data.isEmpty() || data.equalsIgnoreCase("Multiple")) return dataObj;

        String detectionType = "";

        // The field "i_filePathName" is not always a file path, e.g.
        // "detectionType": "Predefined",
        // "filePathName": "Mozilla Firefox/41",
        // so only split it when "detectionType" is empty or "File".
        if (dataObj.containsKey("i_detectionType")) {
            detectionType = (String) dataObj.get("i_detectionType");
        }
        if (!detectionType.isEmpty() && !detectionType.equalsIgnoreCase("File")) return dataObj;

        // File splits on the running platform's separator: "/var/log/a.txt" gives name "a.txt" and
        // parent "/var/log", while a backslash path on a Unix-style platform has no parent and
        // goes to the fallback.
        File f = new File(data);
        String fileName = f.getName();
        String filePath = f.getParent();

        // No parent found by File (e.g. a Windows path with backslashes),
        // so fall back to splitting on backslashes.
        if (fileName == null || filePath == null) {
            // For "C:\dir\a.exe" this gives ["C:", "dir", "a.exe"], so the name is "a.exe" and the
            // path is "C:\dir". A single segment leaves an empty path.
            String[] delimitedPath = data.split("\\\\");
            String expectedFileName = delimitedPath[delimitedPath.length - 1];
            String expectedFilePath =
                    StringUtils.join(ArrayUtils.remove(
                            delimitedPath, delimitedPath.length - 1), '\\');

            if (expectedFileName != null && expectedFilePath != null) {
                fileName = expectedFileName;
                filePath = expectedFilePath;
            } else {
                return dataObj;
            }
        }

        dataObj.put("o_fileName", fileName);
        dataObj.put("o_filePath", filePath);

        return dataObj;
    }

    /**
     * "ruleName": "2014102801-Ubuntu - Restart syslog-ng Service"
     * => "ruleId": 2014102801
     * "ruleName": "Ubuntu - Restart syslog-ng Service"
     */
    public static Map<String, Object> ruleNameIdSplit(Map<String, Object> dataObj) {
        String data = (String) dataObj.get("i_ruleName");
        // The regex guarantees only digits and whitespace come before the first hyphen, so
        // trimming that prefix leaves a clean integer.
        if (data.matches("^[0-9]{1,}[\\s]*[-].+")) {
            int pos = data.indexOf("-");
            try {
                dataObj.put("o_ruleId", Integer.parseInt(data.substring(0, pos).trim()));
                dataObj.put("o_ruleName", data.substring(pos + 1, data.length()).trim());
            } catch (java.lang.NumberFormatException e) {
                dataObj.put("o_ruleName", data);
            }
        } else {
            dataObj.put("o_ruleName", data);
        }

        return dataObj;
    }

    public static Map<String, Object> remarks(Map<String, Object> dataObj) {
        String data = ((String) dataObj.get("i_remarks")).trim();
        // The placeholder is matched after trimming and without regard to case, and becomes an
        // empty string.
        if (data.equalsIgnoreCase("No description is available.")) {
            dataObj.put("o_remarks", "");
        } else {
            dataObj.put("o_remarks", data);
        }

        return dataObj;
    }

    public static Map<String, Object> remove_na(Map<String, Object> dataObj) {
        String data = ((String) dataObj.get("i_value")).trim();
        if (data.equalsIgnoreCase("N/A")) {
            dataObj.put("o_value", "");
        } else {
            dataObj.put("o_value", data);
        }

        return dataObj;
    }

    public static Map<String, Object> saEvent(Map<String, Object> dataObj) {
        // The event methods only stamp fixed identifiers and names, overwriting any values already
        // present.
        dataObj.put("o_eventId", "200103");
        dataObj.put("o_eventName", "SYSTEM_ACTIVITY");
        return dataObj;
    }

    public static Map<String, Object> wrsEvent(Map<String, Object> dataObj) {
        dataObj.put("o_eventId", "100101");
        dataObj.put("o_eventName", "WEB_THREAT_DETECTION");
        dataObj.put("o_ruleName", "DeepSecurity detected a malicious URL.");
        return dataObj;
    }

    public static Map<String, Object> amEvent(Map<String, Object> dataObj) {
        dataObj.put("o_eventId", "100100");
        dataObj.put("o_eventName", "MALWARE_DETECTION");
        // A fixed severity of "4" replaces any o_severity an earlier lookup wrote; the same holds
        // in fwEvent and dpiEvent.
        dataObj.put("o_severity", "4");
        return dataObj;
    }

    public static Map<String, Object> liEvent(Map<String, Object> dataObj) {
        dataObj.put("o_eventId", "100116");
        dataObj.put("o_eventName", "LOG_INSPECTION_EVENT");
        return dataObj;
    }

    public static Map<String, Object> imEvent(Map<String, Object> dataObj) {
        dataObj.put("o_eventId", "100117");
        dataObj.put("o_eventName", "INTEGRITY_MONITORING_EVENT");
        return dataObj;
    }

    public static Map<String, Object> fwEvent(Map<String, Object> dataObj) {
        dataObj.put("o_eventId", "100113");
        dataObj.put("o_eventName", "FIREWALL_POLICY_VOLATION");
        dataObj.put("o_severity", "4");
        return dataObj;
    }

    public static Map<String, Object> dpiEvent(Map<String, Object> dataObj) {
        dataObj.put("o_eventId", "100115");
        dataObj.put("o_eventName", "DEEP_PACKET_INSPECTION_EVENT");
        dataObj.put("o_severity", "4");
        return dataObj;
    }

    public static Map<String, Object> dateTimeValidate(Map<String, Object> dataObj) {
        String dateTime = (String) dataObj.get("i_dateTime");
        DateTimeFormatter valFormatter = DateTimeFormat.forPattern(
                "yyyy-MM-dd'T'HH:mm:ssZZ").withLocale(Locale.US).withOffsetParsed();

        // If dateTime matched the format of epoch time in milliseconds, e.g. Date(1387800015935)
        // convert it to ISO time format without millis in UTC
        Pattern p = Pattern.compile(".*Date\\(([0-9]{1,})\\).*");
        // find() lets the Date(...) marker sit anywhere in the string. "/Date(1387800015935)/"
        // becomes "2013-12-23T12:00:15Z", and its milliseconds are dropped.
        Matcher m = p.matcher(dateTime);
        try {
            if (m.find()) {
                dateTime = ISODateTimeFormat.dateTimeNoMillis()
                        .withLocale(Locale.US)
                        .withZoneUTC()
                        .print(Long.parseLong(m.group(1)));
            } else {
                // Only validates the format; throws if it does not match
                valFormatter.parseDateTime(dateTime);
            }

            // A value that passes validation is stored unchanged rather than reformatted, so its
            // original offset is kept.
            dataObj.put("o_dateTime", dateTime);
        } catch (Exception e) {
            // Parse failures, including digit runs too long for a long, keep the value under
            // o_dateTime_bk.
            dataObj.put("o_dateTime_bk", dateTime);
        }

        return dataObj;
    }

    public static Map<String, Object> trim(Map<String, Object> dataObj) {
        dataObj.put("o_value", ((String) dataObj.get("i_value")).trim());
        return dataObj;
    }

    public static Map<String, Object> extractFileHash(Map<String, Object> dataObj) {
        String data = (String) dataObj.get("i_entity");

        try {
            JSONObject json = new JSONObject(data);
            JSONArray objArr = json.getJSONArray("attributes");

            for (int i = 0; i < objArr.length(); i++) {
                JSONObject attribute = objArr.getJSONObject(i);
                // The first attribute named exactly "sha1" wins and ends the search. An entry
                // lacking "name" or "value" raises JSONException, which ends the search and leaves
                // o_fileHash unset.
                if (attribute.getString("name").equals("sha1")) {
                    dataObj.put("o_fileHash", attribute.getString("value"));
                    return dataObj;
                }
            }
        } catch (JSONException e) {
            logger.error("fail to extract fileHash " + e.getMessage());
        }

        return dataObj;
    }

    public static Map<String, Object> decimal2Text(Map<String, Object> dataObj) {
        String data = (String) dataObj.get("i_data");
        StringBuilder textContent = new StringBuilder("");

        try {
            // Brackets are stripped and the rest is split on commas, so "[72,105,10]" gives "Hi."
            // because 10 is a control character. A space after a comma makes parseInt fail on that
            // entry.
            String[] charArray = data.replace("[", "").replace("]", "").split(",");
            for (String asciiStr : charArray) {
                int ascii = Integer.parseInt(asciiStr);
                if (ascii < 0 // Special case: not an ASCII code
                        // or an ISO control character
                        || Character.isISOControl((char) ascii)) {
                    textContent.append(".");
                } else {
                    textContent.append((char) ascii);
                }
            }
        } catch (Exception e) {
            // On failure the loop stops early, and the characters decoded so far are still stored
            // below.
            logger.error("fail to convert msg from decimal to text " + e.getMessage());
        }

        // o_data is always written, even as an empty string when nothing could be decoded.
        dataObj.put("o_data", textContent.toString());
        return dataObj;
    }
}
