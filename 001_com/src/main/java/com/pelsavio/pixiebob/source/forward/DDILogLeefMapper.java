/*
 * Turns a JSON log event into a LEEF wrapper, using the forward type configured under the key LEEF
 * for the event's category. A static category-to-forward-type table is built once from
 * LogProcessorConf and shared by all instances. During transform, header keys are handed to
 * setHeader, and the map that transform returns becomes the extension.
 */
package com.pelsavio.pixiebob.source.forward;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;
import com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider.ForwardType;
import com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider.Log;
import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

public class DDILogLeefMapper implements SyslogMapper<JsonLogEvent> {

    private static Map<String, ForwardType> forwardTypeMap;

    /**
     * Fills the table on construction; the null check makes any later init call a no-op.
     */
    public DDILogLeefMapper() {
        init();
    }

    @PostConstruct
    public void init() {
        if (forwardTypeMap == null) {
            forwardTypeMap = new HashMap<>();
            LogProcessorConf conf = LogProcessorConf.getInstance();
            for (Map.Entry<String, Log> en : conf.getLogs().entrySet()) {
                String category = en.getKey();
                Log log = en.getValue();
                // No forward map or no LEEF entry means no table entry, and mapping then returns
                // null for that category.
                Map<String, String> mapping = log.getForward();
                if (mapping != null) {
                    String forwardTypeName = mapping.get("LEEF");
                    if (forwardTypeName != null) {
                        ForwardType forwardType = conf.getForwardType(forwardTypeName);
                        forwardTypeMap.put(category, forwardType);
                    }
                }
            }
        }
    }

    @Override
    public LeefWrapper mapping(JsonLogEvent de) {
        String category = de.getHeader().getCategory();
        ForwardType ft = forwardTypeMap.get(category);
        if (ft != null) {
            LeefWrapper leefWrapper = new LeefWrapper();
            Map<String, Object> map = ft.transform(de.getPayload(), (k, v) -> setHeader(k, v, leefWrapper));
            leefWrapper.setExtension(map);
            return leefWrapper;
        }
        return null;
    }

    private void setHeader(String k, Object v, LeefWrapper leefWrapper) {
        // Case-insensitive key match onto five header fields; any other key, such as Severity or
        // EventID, is ignored here.
        if ("LeefVersion".equalsIgnoreCase(k))
            leefWrapper.setLeefVersion(String.valueOf(v));
        else if ("Vendor".equalsIgnoreCase(k))
            leefWrapper.setVendor(String.valueOf(v));
        else if ("ProductName".equalsIgnoreCase(k))
            leefWrapper.setProductName(String.valueOf(v));
        else if ("ProductVersion".equalsIgnoreCase(k))
            leefWrapper.setProductVersion(String.valueOf(v));
        else if ("EventName".equalsIgnoreCase(k))
            leefWrapper.setEventName(String.valueOf(v));
    }
}
