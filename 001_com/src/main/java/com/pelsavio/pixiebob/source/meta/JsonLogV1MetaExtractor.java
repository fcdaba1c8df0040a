/*
 * Reads metadata from a flattened JSON log map as the version 0 extractor does, but takes the IP
 * from the sender IP key and the version from the event's timestamp.
 */
package com.pelsavio.pixiebob.source.meta;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component("jsonLogV1MetaExtractor")
public class JsonLogV1MetaExtractor implements LogMetaExtractor<Map<String, String>> {
    @Override
    public String getDeviceGUID(Map<String, String> event) {
        return event.get("device_info__device_guid");
    }

    @Override
    public String getIp(Map<String, String> event) {
        return event.get("device_info__SenderIP");
    }

    @Override
    public String getProductName(Map<String, String> event) {
        return event.get("device_info__ProductName");
    }

    @Override
    public String getProductVersion(Map<String, String> event) {
        return event.get("device_info__ProductVersion");
    }

    @Override
    public String getVersion(Map<String, String> event) {
        // trimToEmpty turns a missing timestamp into an empty string and strips surrounding
        // whitespace, so this result is never null.
        return StringUtils.trimToEmpty(event.get("device_info__Timestamp"));
    }
}
