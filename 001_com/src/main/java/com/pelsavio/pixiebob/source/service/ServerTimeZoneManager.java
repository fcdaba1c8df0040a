/*
 * Keeps the JVM default time zone in line with the "timezone" system setting. The setting is read
 * at startup and again whenever reload is called, for example through ReloadManager under the name
 * "serverTimeZone". The last value applied is remembered, so an unchanged setting leaves the JVM
 * default alone.
 */
package com.pelsavio.pixiebob.source.service;

import com.pelsavio.pixiebob.source.Reloadable;

import java.util.TimeZone;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("timeZoneManager")
public class ServerTimeZoneManager implements Reloadable {

    private static final String SERVICE_NAME = "serverTimeZone";
    @Autowired
    private SystemSettingManager systemSettingManager;
    private String currentTimeZone;
    private Logger logger = LogManager.getLogger(getClass());

    public String getCurrentTimeZone() {
        return currentTimeZone;
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    @PostConstruct
    public Object reload() {
        return reloadTimezone();
    }

    public String reloadTimezone() {
        logger.debug("reload timezone");
        // Reads past the settings cache, so a changed value is seen on every reload.
        String timezone = systemSettingManager.getServerTimezone();
        if (!StringUtils.equals(currentTimeZone, timezone)) {
            logger.debug("change timezone {} -> {}", currentTimeZone, timezone);
            try {
                // TimeZone.getTimeZone gives GMT for an unknown ID, and currentTimeZone still
                // records the given string. If the call throws, the previous zone is kept.
                TimeZone.setDefault(TimeZone.getTimeZone(timezone));
                currentTimeZone = timezone;
            } catch (Exception ex) {
                logger.error(ex, ex);
            }
        }
        return currentTimeZone;
    }
}
