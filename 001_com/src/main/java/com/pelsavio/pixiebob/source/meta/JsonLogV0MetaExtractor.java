/*
 * Reads the same metadata from a flattened JSON log held as a string map, looking each value up
 * under a device_info__ key. A missing key yields null, while the version is always the empty
 * string.
 */
package com.pelsavio.pixiebob.source.meta;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component("jsonLogV0MetaExtractor")
public class JsonLogV0MetaExtractor implements LogMetaExtractor<Map<String, String>>{

    @Override
    public String getDeviceGUID(Map<String, String> event) {
        return event.get("device_info__device_guid");
    }

    @Override
    public String getIp(Map<String, String> event) {
        // Version 0 logs carry the device address under ProductIP.
        return event.get("device_info__ProductIP");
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
        return StringUtils.EMPTY;
    }
}
