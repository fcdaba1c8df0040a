/*
 * Holds one parsed TMEF event together with its raw text and the metadata derived from it. The
 * constructor flattens the event's header fields and extension entries into one map and lets
 * LogProcessor choose a category under the TMEF format constraint. It then takes that category's
 * LogMetaExtractor from logTools to fill the device GUID, product name and version, IP and version
 * once. The getters return these stored values, while getExtension and getValue read the event's
 * extension directly.
 */
package com.pelsavio.pixiebob.source.tmef;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogConstraint;
import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessor;
import com.pelsavio.pixiebob.logformat.tmef.Extension;
import com.pelsavio.pixiebob.logformat.tmef.TMEFEvent;
import com.pelsavio.pixiebob.source.LogSource;
import com.pelsavio.pixiebob.source.exception.LuwakException;
import com.pelsavio.pixiebob.source.meta.LogMetaExtractor;
import com.pelsavio.pixiebob.source.tools.LogTool;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class TMEFLogSource implements LogSource {

    /**
     * Keys under which the header fields are offered to LogProcessor alongside the extension keys.
     */
    private static final String TMEF_logVer = "logVer";
    private static final String TMEF_vendor = "vendor";
    private static final String TMEF_pname = "pname";
    private static final String TMEF_pver = "pver";
    private static final String TMEF_eventId = "eventId";
    private static final String TMEF_eventName = "eventName";
    private static final String TMEF_severity = "severity";

    private final String productName;
    private final String productVersion;
    private final String ip;
    private TMEFEvent event;
    private String category;
    private String deviceGUID;
    private String rawSource;
    private String version;

    public TMEFLogSource(TMEFEvent event, String rawSource, Map<String, LogTool> logTools) {
        this.event = event;
        this.rawSource = rawSource;
        LogProcessor logProcessor = new LogProcessor();
        LogConstraint logConstraint = new LogConstraint();
        logConstraint.setLogFormat("TMEF");
        Map<String, Object> valuesMap = new HashMap<>();
        valuesMap.put(TMEF_logVer, event.getVersion());
        valuesMap.put(TMEF_vendor, event.getDeviceVendor());
        valuesMap.put(TMEF_pname, event.getDeviceProduct());
        valuesMap.put(TMEF_pver, event.getDeviceVersion());
        valuesMap.put(TMEF_eventId, event.getEventId());
        valuesMap.put(TMEF_eventName, event.getEventName());
        valuesMap.put(TMEF_severity, event.getSeverity());
        // Extension entries are put after the header fields, so an extension key equal to one of
        // those names replaces the header value.
        for (String key : event.getExtension().keySet()) {
            valuesMap.put(key, event.getExtension().getValueByKey(key));
        }
        category = logProcessor.selectLogProcessor(valuesMap, logConstraint);
        // No matching processor means no category, and the event is rejected with only the first
        // 70 characters of the raw text in the message.
        if (category == null) {
            throw new LuwakException(String.format("Unsupported logs: %s", StringUtils.substring(rawSource, 0, 70)));
        }
        // The category must have an entry in logTools; its extractor supplies all five metadata
        // fields below.
        LogMetaExtractor logMetaExtractor = logTools.get(category).getLogMetaExtractor();
        this.deviceGUID = logMetaExtractor.getDeviceGUID(event);
        this.productName = logMetaExtractor.getProductName(event);
        this.productVersion = logMetaExtractor.getProductVersion(event);
        this.ip = logMetaExtractor.getIp(event);
        this.version = logMetaExtractor.getVersion(event);
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public String getDeviceGUID() {
        return deviceGUID;
    }

    @Override
    public Map<String, String> getExtension() {
        // Builds a new HashMap on each call, so callers can change it without touching the event's
        // extension.
        Extension eventExtension = this.event.getExtension();
        Map<String, String> sourceMap = new HashMap<>();
        for (String k : eventExtension.keySet()) {
            sourceMap.put(k, eventExtension.getValueByKey(k));
        }
        return sourceMap;
    }

    @Override
    public String getIp() {
        return ip;
    }

    @Override
    public String getProductName() {
        return productName;
    }

    @Override
    public String getProductVersion() {
        return productVersion;
    }

    @Override
    public String getRawSource() {
        return rawSource;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public Object getValue(String key) {
        // Reads the event's extension on each call, not the map built in the constructor.
        return this.event.getExtension().getValueByKey(key);
    }

    @Override
    public String getTags() {
        // No tags are carried for TMEF sources, so this is always null.
        return null;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("productName", productName)
                .append("productVersion", productVersion)
                .append("ip", ip)
                .append("event", event)
                .append("category", category)
                .append("deviceGUID", deviceGUID)
                .append("rawSource", rawSource)
                .append("version", version)
                .toString();
    }
}
