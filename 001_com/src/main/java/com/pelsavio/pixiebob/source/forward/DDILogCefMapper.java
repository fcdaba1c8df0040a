/*
 * Turns a JSON log event into a CEF wrapper, using the forward type that the log processor
 * configuration names under the key CEF for the event's category. The category-to-forward-type
 * table is static, filled once from LogProcessorConf and then shared by every instance. During
 * transform, header keys are routed through setHeader onto the wrapper, and the map that transform
 * returns becomes the extension.
 */
package com.pelsavio.pixiebob.source.forward;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;
import com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider.ForwardType;
import com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider.Log;
import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

public class DDILogCefMapper implements SyslogMapper<JsonLogEvent> {

    private static Map<String, ForwardType> forwardTypeMap;

    public DDILogCefMapper() {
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
                Map<String, String> mapping = log.getForward();
                // Categories with no forward map, or no CEF entry in it, get no table entry, so
                // mapping returns null for their events.
                if (mapping != null) {
                    String forwardTypeName = mapping.get("CEF");
                    if (forwardTypeName != null) {
                        ForwardType forwardType = conf.getForwardType(forwardTypeName);
                        forwardTypeMap.put(category, forwardType);
                    }
                }
            }
        }
    }

    @Override
    public CefWrapper mapping(JsonLogEvent de) {
        String category = de.getHeader().getCategory();
        ForwardType ft = forwardTypeMap.get(category);
        if (ft != null) {
            CefWrapper cefWrapper = new CefWrapper();
            Map<String, Object> map = ft.transform(de.getPayload(), (k, v) -> setHeader(k, v, cefWrapper));
            cefWrapper.setExtension(map);
            return cefWrapper;
        }
        return null;
    }

    private void setHeader(String k, Object v, CefWrapper cefWrapper) {
        // Keys match case-insensitively and unknown keys are ignored; Severity must parse as an
        // int, so a value such as "high" throws NumberFormatException.
        if ("CefVersion".equalsIgnoreCase(k))
            cefWrapper.setCefVersion(String.valueOf(v));
        else if ("Vendor".equalsIgnoreCase(k))
            cefWrapper.setVendor(String.valueOf(v));
        else if ("ProductName".equalsIgnoreCase(k))
            cefWrapper.setProductName(String.valueOf(v));
        else if ("ProductVersion".equalsIgnoreCase(k))
            cefWrapper.setProductVersion(String.valueOf(v));
        else if ("EventID".equalsIgnoreCase(k))
            cefWrapper.setEventID(String.valueOf(v));
        else if ("EventName".equalsIgnoreCase(k))
            cefWrapper.setEventName(String.valueOf(v));
        else if ("Severity".equalsIgnoreCase(k))
            cefWrapper.setSeverity(Integer.parseInt(String.valueOf(v)));
    }
}
