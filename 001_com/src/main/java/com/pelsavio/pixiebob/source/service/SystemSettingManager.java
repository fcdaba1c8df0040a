/*
 * Reads system settings from the DAO and caches them in a map shared by all instances, and writes
 * settings straight to the DAO. Cached reads serve a value from the map once loaded. The timezone
 * and dedup flags are always read fresh, because writes do not update the cache. init warms the
 * cache with the API key.
 */
package com.pelsavio.pixiebob.source.service;

import com.pelsavio.pixiebob.source.dao.SystemSettingDAO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("systemSettingManager")
public class SystemSettingManager {

    /**
     * Static, so every instance shares one cache.
     */
    private static final Map<String, String> systemSettingMap = new ConcurrentHashMap<>();
    @Autowired
    @Qualifier("systemSettingDAO")
    private SystemSettingDAO dao;
    private Logger logger = LogManager.getLogger(getClass());

    public void enableLogDeDup(boolean deduplicateValue) {
        setSystemSetting("log_processing.dedup.enabled", deduplicateValue ? "1" : "0");
    }

    public String getApiKey() {
        return getSystemSetting("api_key");
    }

    public String getDbMinStorageSizeInMB() {
        return getSystemSetting("psql.storage.min_size_in_mb");
    }

    public String getLogMinStorageSizeInMB() {
        return getSystemSetting("log_processing.storage.min_size_in_mb");
    }

    public String getServerTimezone() {
        return getSystemSetting("timezone", false);
    }

    public String getSystemSetting(String id) {
        return getSystemSetting(id, true);
    }

    /**
     * With cache false, the value is always read from the DAO and then stored, which refreshes the
     * cache for later cached reads.
     */
    public String getSystemSetting(String id, boolean cache) {
        String value = null;
        if (cache) {
            value = systemSettingMap.get(id);
        }
        if (value == null) {
            value = dao.findValueByKey(id);
            systemSettingMap.put(id, value);
        }
        return value;
    }

    /**
     * A failure here is only logged, so startup continues with an empty cache.
     */
    @PostConstruct
    public void init() {
        try {
            getApiKey();
        } catch (Exception ex) {
            logger.error(ex, ex);
        }
    }

    /**
     * Stored as "1" or "0" by enableLogDeDup. Any other value, including null, reads as false.
     */
    public boolean isEnableLogDeDup() {
        return "1".equalsIgnoreCase(getSystemSetting("log_processing.dedup.enabled", false));
    }

    /**
     * Writes only to the DAO. A cached read of the same id can keep returning the old value.
     */
    public void setSystemSetting(String id, String value) {
        dao.updateValueById(id, value);
    }
}
