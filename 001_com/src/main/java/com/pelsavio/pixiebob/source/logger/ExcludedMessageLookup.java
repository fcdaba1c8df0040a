/*
 * Classifies a log event for the "exmsg" lookup key: events whose formatted message starts with
 * one of the fixed prefixes give "Excluded", and all others give "Normal", so configuration can
 * route them differently.
 */
package com.pelsavio.pixiebob.source.logger;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.lookup.AbstractLookup;

@Plugin(name = "exmsg", category = "Lookup")
public class ExcludedMessageLookup extends AbstractLookup {

    private String[] prefixes = new String[] {
            "com.pelsavio.luwak.source.exception.LuwakException: Unable to find any company by GUID",
            "can not found support log",
            "com.pelsavio.luwak.source.exception.LuwakException: Unsupported logs"
    };

    @Override
    public String lookup(LogEvent event, String key) {
        // A lookup resolved with no event, such as while the configuration is built, falls back to
        // "Normal".
        if (event == null) {
            return "Normal";
        }

        String msg = event.getMessage().getFormattedMessage();

        // Only a prefix match counts, so a listed text appearing later in the message still gives
        // "Normal".
        if (StringUtils.startsWithAny(msg, prefixes)) {
            return "Excluded";
        }

        return "Normal";
    }
}
