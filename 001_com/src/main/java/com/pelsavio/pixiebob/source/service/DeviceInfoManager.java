/*
 * Answers whether a device GUID is registered. It caches the DAO lookup result per GUID for five
 * minutes, so repeated checks avoid the database.
 */
package com.pelsavio.pixiebob.source.service;

import com.pelsavio.pixiebob.source.dao.DeviceInfoDAO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("deviceInfoManager")
public class DeviceInfoManager {

    // Request threads share both maps; the value is put before its time, so a live key has a value.
    private Map<String, Long> timeToAliveMap = new ConcurrentHashMap<>();

    private Map<String, Object> cache = new ConcurrentHashMap<>();

    @Autowired
    private DeviceInfoDAO deviceInfoDao;


    public boolean isRegistered(String guid) {
        // The key is the method name and the GUID joined by an underscore; for example, GUID abc
        // gives isRegistered_abc.
        String key = getCacheKey("isRegistered", guid);

        // Callers that find the key expired at the same time may each query the DAO, and the last
        // put wins.
        if (isExpired(key)) {
            updateCache(key, deviceInfoDao.getDeviceInfoByGUID(guid).size());
        }

        return (int) cache.get(key) > 0;
    }


    private void updateCache(String key, Object value) {

        // 300000 ms is five minutes.
        updateCache(key, 300000, value);
    }

    private void updateCache(String key, int timeToLive, Object value) {
        cache.put(key, value);
        timeToAliveMap.put(key, System.currentTimeMillis() + timeToLive);
    }

    private boolean isExpired(String key) {
        // A key with no recorded expiry, such as one never cached, counts as expired.
        boolean expired = true;
        Long expiryTime = timeToAliveMap.get(key);
        if (expiryTime != null) {
            expired = expiryTime <= System.currentTimeMillis();
        }

        return expired;
    }


    private String getCacheKey(String method, Object... args) {
        String parameterSplit = StringUtils.join(args);
        return String.format("%s_%s", method, parameterSplit);
    }

}
