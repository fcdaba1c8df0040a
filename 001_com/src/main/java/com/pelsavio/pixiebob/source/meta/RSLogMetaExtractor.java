/*
 * Reads TMEF metadata like the default extractor, except that the device GUID comes from the
 * extension key guid.
 */
package com.pelsavio.pixiebob.source.meta;

import com.pelsavio.pixiebob.logformat.tmef.TMEFEvent;

import org.springframework.stereotype.Component;

@Component("rsLogMetaExtractor")
public class RSLogMetaExtractor extends DefaultLogMetaExtractor {
    @Override
    public String getDeviceGUID(TMEFEvent event) {
        return event.getExtension().getValueByKey("guid");
    }
}
