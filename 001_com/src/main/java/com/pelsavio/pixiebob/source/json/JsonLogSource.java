/*
 * View of one flattened JSON log that works out its category and device metadata once, in the
 * constructor. LogProcessor picks the category from the content under the "JSON" format. That
 * category's LogMetaExtractor, taken from logTools, then supplies the device GUID, product name,
 * product version, IP and version. The getters only return these stored values, and getExtension
 * and getValue read the flattened map passed in.
 */
package com.pelsavio.pixiebob.source.json;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogConstraint;
import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessor;
import com.pelsavio.pixiebob.source.LogSource;
import com.pelsavio.pixiebob.source.exception.PixiebobException;
import com.pelsavio.pixiebob.source.meta.LogMetaExtractor;
import com.pelsavio.pixiebob.source.tools.LogTool;

import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class JsonLogSource implements LogSource {
    public JsonLogSource(Map<String, String> content,
                         String rawSource,
                         Map<String, LogTool> logTools) {
        this.content = content;
        this.rawSource = rawSource;

        final LogProcessor logProcessor = new LogProcessor();
        final LogConstraint logConstraint = new LogConstraint();
        logConstraint.setLogFormat("JSON");

        // Construction fails with UNSUPPORTED_LOG when no processor matches, so every existing
        // instance has a non-null category.
        category = logProcessor.selectLogProcessor(content, logConstraint);
        if (category == null) {
            throw new PixiebobException(PixiebobException.ErrorType.UNSUPPORTED_LOG, category);
        }
        // logTools must hold an entry for each category LogProcessor can return; otherwise get
        // yields null and this line throws a NullPointerException.
        LogMetaExtractor logMetaExtractor = logTools.get(category).getLogMetaExtractor();

        // All metadata is extracted eagerly here, so any extractor failure surfaces while parsing
        // rather than in a later getter call.
        this.deviceGUID = logMetaExtractor.getDeviceGUID(content);
        this.productName = logMetaExtractor.getProductName(content);
        this.productVersion = logMetaExtractor.getProductVersion(content);
        this.ip = logMetaExtractor.getIp(content);
        this.version = logMetaExtractor.getVersion(content);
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
        return content;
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

    /**
     * When built by JsonLogParser, keys are the flattened names, e.g. "log_level" or
     * "device_info__guid"; an absent key gives null.
     */
    @Override
    public Object getValue(String key) {
        return content.get(key);
    }

    @Override
    public String getTags() {
        // No tags are derived for JSON logs.
        return null;
    }

    /**
     * content is the map handed to the constructor, not a copy, and getExtension returns that same
     * map.
     */
    private Map<String, String> content;
    private String category;
    private String deviceGUID;
    private String ip;
    private String productName;
    private String productVersion;
    private String rawSource;
    private String version;

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("content", content)
                .append("category", category)
                .append("deviceGUID", deviceGUID)
                .append("ip", ip)
                .append("productName", productName)
                .append("productVersion", productVersion)
                .append("rawSource", rawSource)
                .append("version", version)
                .toString();
    }
}
