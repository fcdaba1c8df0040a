/*
 * Normalizes individual record fields, reading "i_" keys and writing "o_" keys into the same map.
 * Two methods translate a value through LogProcessorConf lookup tables and two split delimited
 * strings into lists.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor.util;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;

import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;

public class DDEIFunction {
    private final static Logger logger = Logger.getLogger(DSFunction.class);
    private static LogProcessorConf logProcessorConf = LogProcessorConf.getInstance();

    public static Map<String, Object> threatType(Map<String, Object> dataObj) {
        String data = (String) dataObj.get("i_threatType");
        // The empty default means "no mapping", so an unmatched raw value goes to the "_bk" key
        // instead of o_threatType.
        String value = logProcessorConf.lookup("DDEI_threatType", data, "");
        if (value.isEmpty()) {
            dataObj.put("o_threatType_bk", data);
        } else {
            dataObj.put("o_threatType", value);
        }

        return dataObj;
    }

    public static Map<String, Object> threatName2List(Map<String, Object> dataObj) {
        String data = (String) dataObj.get("i_threatName");
        // The split discards trailing empty parts, so "a|" gives one element and the original "a|"
        // is stored. A single value stays a String, which means o_threatName holds either a String
        // or a List.
        String[] datas = data.split("\\|");
        if (datas.length > 1) {
            dataObj.put("o_threatName", Arrays.asList(datas));
        } else {
            dataObj.put("o_threatName", data);
        }

        return dataObj;
    }

    public static Map<String, Object> duser2List(Map<String, Object> dataObj) {
        String data = (String) dataObj.get("i_duser");
        // Same as threatName2List but splits on ';', so "u1;u2" gives ["u1", "u2"] and "u1" stays
        // a plain String.
        String[] datas = data.split(";");
        if (datas.length > 1) {
            dataObj.put("o_duser", Arrays.asList(datas));
        } else {
            dataObj.put("o_duser", data);
        }

        return dataObj;
    }

    public static Map<String, Object> alert_ruleType(Map<String, Object> dataObj) {
        String data = (String) dataObj.get("i_ruleType");
        String value = logProcessorConf.lookup("DDEI_alert_ruleType", data, "");
        if (value.isEmpty()) {
            dataObj.put("o_ruleType_bk", data);
        } else {
            dataObj.put("o_ruleType", value);
        }

        return dataObj;
    }


}
