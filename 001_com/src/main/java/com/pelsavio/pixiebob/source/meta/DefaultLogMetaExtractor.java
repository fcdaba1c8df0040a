/*
 * Reads device and product metadata from a TMEF event: the device GUID and IP come from extension
 * keys, the product name and version come from the event's device fields, and the version is
 * always an empty string.
 */
package com.pelsavio.pixiebob.source.meta;

import com.pelsavio.pixiebob.logformat.tmef.TMEFEvent;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component("defaultLogMetaExtractor")
public class DefaultLogMetaExtractor implements LogMetaExtractor<TMEFEvent> {

    @Override
    public String getDeviceGUID(TMEFEvent event) {
        return event.getExtension().getValueByKey("deviceGUID");
    }

    @Override
    public String getIp(TMEFEvent event) {
        return event.getExtension().getValueByKey("dvc");
    }

    @Override
    public String getProductName(TMEFEvent event) {
        return event.getDeviceProduct();
    }

    @Override
    public String getProductVersion(TMEFEvent event) {
        return event.getDeviceVersion();
    }

    @Override
    public String getVersion(TMEFEvent event) {
        // TMEF events yield no version here, so callers get an empty string rather than null.
        return StringUtils.EMPTY;
    }
}
