/*
 * Drops JSON log events that repeat a recent event of the same category, and counts each one it
 * drops. reloadSetting runs at startup and again through reload. It reads the on/off setting, then
 * either builds one LogCache per configured log category or clears them all. execute looks up the
 * cache by the event header's category and passes the event through when there is none. A LogCache
 * fingerprints the payload values, skipping excluded fields, and compares the event with stored
 * metadata under a per-fingerprint lock. If the entry has not expired and every configured numeric
 * field is within its tolerance, execute returns null.
 */
package com.pelsavio.pixiebob.source.queue.filter;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;
import com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider.Log;
import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;
import com.pelsavio.pixiebob.source.Reloadable;
import com.pelsavio.pixiebob.source.service.SystemSettingManager;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.map.LRUMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component("logDeduplicationFilter")
@DependsOn("logProcessorConfiguration")
public class LogDeduplicationFilter implements LogFilter<JsonLogEvent>, Reloadable {
    private static final String SERVICE_NAME = "logDedup";
    private Logger logger = LogManager.getLogger(this.getClass());

    /**
     * Maps category to LogCache. reloadSetting replaces it as a whole and never edits it in place.
     * It is empty while dedup is off, so execute then passes every event through.
     */
    private Map<String, LogCache> logCacheMap = new HashMap<>();

    @Autowired
    private StatisticService statisticService;

    @Autowired
    private SystemSettingManager systemSettingManager;

    /**
     * Raw text parsed in initCache. A value of zero or less, or one that fails to parse, leaves
     * the size at 0, which gives the library's default LRUMap capacity.
     */
    @Value("${log.dedup.cache.size}")
    private String cacheSize;

    /**
     * Guards loaded, enabled and the swap of logCacheMap during a reload.
     */
    private final Object mutex = new Object();
    private boolean loaded;
    private boolean enabled;

    /**
     * The cache is built or dropped only on the first successful load or when the setting flips,
     * so a reload with an unchanged setting keeps existing entries. Any exception sets loaded to
     * false and returns false, so the next call treats the state as unloaded and applies the
     * setting again.
     */
    @PostConstruct
    public boolean reloadSetting() {
        synchronized (mutex) {
            try {
                logger.debug("reload settings of log deduplication");
                boolean isEnabled = systemSettingManager.isEnableLogDeDup();
                logger.debug("loaded = {}, isEnabled = {}, enabled = {}", loaded, isEnabled, enabled);
                if (!loaded || isEnabled != enabled) {
                    if (isEnabled) {
                        logger.debug("initiate cache");
                        initCache();
                    } else {
                        logger.debug("reset cache");
                        // Disabling drops both the per-category rules and the entries in the
                        // shared static maps.
                        logCacheMap = new HashMap<>();
                        LogCache.resetCache();
                    }
                }
                enabled = isEnabled;
                loaded = true;
            } catch (Exception ex) {
                logger.error(ex, ex);
                loaded = false;
            }
        }
        return loaded;
    }

    private void initCache() {
        // Builds only from an empty map. Disabling installs an empty map, so the next enable
        // rebuilds from the current configuration.
        if (logCacheMap.size() == 0) {
            Map cacheMap = new HashMap<>();
            int size = 0;
            try {
                size = Integer.parseInt(cacheSize);
            } catch (Exception ex) {
                logger.error("Load cache size failed. Used unlimited cache. Cache Size: ", cacheSize, ex);
            }
            // Replaces the static maps, so all earlier fingerprints are lost.
            LogCache.initCache(size);
            Iterator<Map.Entry<String, Log>> iterator = LogProcessorConf.getInstance().getLogs().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Log> entry = iterator.next();
                // The configured log key becomes the category that execute looks up.
                cacheMap.put(entry.getKey(), new LogCache(entry.getValue()));
            }
            logCacheMap = cacheMap;
        }
    }

    /**
     * Returns null for a duplicate. A category with no cache, or a cache without a dedup rule,
     * returns the event unchanged.
     */
    @Override
    public JsonLogEvent execute(JsonLogEvent value) {
        String category = value.getHeader().getCategory();
        LogCache cache = logCacheMap.get(category);
        if (cache != null) {
            value = cache.update(value);
        }
        if (value == null) {
            statisticService.addDeduplicatedLog(1);
        }
        return value;
    }

    /**
     * Reflects the last setting that was applied without an exception.
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * getData pulls one comparable value out of an event, and isHit compares a stored value with
     * an incoming one.
     */
    interface Condition<T> {
        T getData(JsonLogEvent event);
        boolean isHit(T data1, T data2);
    }

    /**
     * Per-category rules over two static LRU maps, category and hash to metadata and to lock. All
     * categories share one capacity.
     */
    private static class LogCache {
        private static final String EXCLUDED = "excluded";
        private static final String RANGE = "range";
        private static final String TIME_TO_LIVE = "Time to live in seconds";

        private static Map<String, LogMetadata> map;
        private static Map<String, Object> mutexMap;
        private Logger logger = LogManager.getLogger(this.getClass());

        private HashGenerator hashGenerator;
        private RangeGenerator rangeGenerator;
        private int timeToLive;

        /**
         * Rule keys are the TTL in seconds (0 when absent), the excluded field list and the range
         * list. Without a rule both generators stay null and update passes every event through.
         */
        public LogCache(Log log) {
            Map rule = log.getDeduplication();
            if (rule != null) {
                this.setTimeToLive(rule.get(TIME_TO_LIVE) != null ? (int)rule.get(TIME_TO_LIVE) : 0);
                hashGenerator = new HashGenerator((List) rule.get(EXCLUDED));
                rangeGenerator = new RangeGenerator((List) rule.get(RANGE));
            }
        }

        /**
         * Both maps get the same capacity and evict the least recently used entries. A size of 0
         * or less uses the library's default capacity.
         */
        public static void initCache (int size) {
            if (size > 0) {
                map = Collections.synchronizedMap(new LRUMap(size));
                mutexMap = Collections.synchronizedMap(new LRUMap(size));
            } else {
                map = Collections.synchronizedMap(new LRUMap());
                mutexMap = Collections.synchronizedMap(new LRUMap());
            }
        }

        public static void resetCache() {
            if (map != null) {
                map.clear();
                mutexMap.clear();
            }
        }

        private void setTimeToLive(int timeToLive) {
            this.timeToLive = timeToLive;
            logger.info("Set log de-dup TTL in seconds: {}", this.timeToLive);
        }

        public JsonLogEvent update(JsonLogEvent input) {
            if (hashGenerator != null) {
                JsonLogEvent result = input;
                // The category leads the key, so equal values of two categories stay apart.
                String hash = input.getHeader().getCategory() + ":" + hashGenerator.generateHash(input);
                // putIfAbsent returns any lock already stored, so every thread with the same hash
                // synchronizes on one object. The new object is used only when no lock was stored.
                Object newLock = new Object();
                Object lock = mutexMap.putIfAbsent(hash, newLock);
                if (lock == null) {
                    lock = newLock;
                }
                synchronized (lock) {
                    // Read inside the lock so that two equal events arriving together cannot both
                    // see no entry and both pass.
                    LogMetadata logMetadata = map.get(hash);
                    List rangeData = rangeGenerator.generateRange(input);
                    logger.debug("Incoming Log Time: {}", rangeData);
                    if (logMetadata != null) {
                        // A hit does not refresh the expiry, so the duplicate window runs from the
                        // last time this hash was stored or updated.
                        if (!logMetadata.isExpire()) {
                            if (logMetadata.isHit(rangeData)) {
                                result = null;
                                logger.debug("Log Duplicated. Hash: {}", hash);
                            } else {
                                logger.debug("Fuzzy fields do not match. Hash: {}", hash);
                                // The payload matches but a numeric field is outside tolerance, so
                                // the event passes. The stored values may move forward and the
                                // expiry is reset.
                                logMetadata.update(rangeData);
                            }
                        } else {
                            logger.debug("Log Expired. Hash: {}", hash);
                            // An expired entry is replaced, so the event passes and starts a new
                            // window.
                            logMetadata = new LogMetadata(this.timeToLive, this.rangeGenerator);
                            logMetadata.update(rangeData);
                            map.put(hash, logMetadata);
                            // The lock is stored again beside the fresh metadata so both maps hold
                            // this hash.
                            mutexMap.put(hash, lock);
                        }
                    } else {
                        logger.debug("New log. Hash: {}", hash);
                        logMetadata = new LogMetadata(this.timeToLive, this.rangeGenerator);
                        logMetadata.update(rangeData);
                        map.put(hash, logMetadata);
                        mutexMap.put(hash, lock);
                    }
                }
                return result;
            }
            return input;
        }

        private class RangeGenerator {
            private List<Range> rangeList = new ArrayList<>();

            public RangeGenerator(List<Map<String, Object>> rangeList) {
                addRangeList(rangeList);
            }

            /**
             * Produces one value per configured range, in configuration order, with null where the
             * field is missing. isHit relies on these positions lining up with rangeList.
             */
            public List<Long> generateRange(JsonLogEvent event) {
                List result = new ArrayList<>();
                Iterator<Range> iterator = rangeList.iterator();
                while (iterator.hasNext()) {
                    Range range = iterator.next();
                    result.add(range.getData(event));
                }
                return result;
            }

            /**
             * Every range must hit, and the loop stops at the first miss. With no ranges
             * configured it returns true, so a matching hash alone marks a duplicate.
             */
            public boolean isHit(List<Long> data1, List<Long> data2) {
                boolean isHit = true;
                if (rangeList != null) {
                    for (int i = 0; i < rangeList.size(); i++) {
                        isHit = rangeList.get(i).isHit(data1.get(i), data2.get(i));
                        if (!isHit) {
                            break;
                        }
                    }
                }
                return isHit;
            }

            private void addRangeList(List<Map<String, Object>> rangeList) {
                if (rangeList != null) {
                    Iterator<Map<String, Object>> iterator = rangeList.iterator();

                    while (iterator.hasNext()) {
                        Range range = new Range(iterator.next());
                        this.rangeList.add(range);
                    }
                }
            }

            private class Range implements Condition<Long> {
                private Logger logger = LogManager.getLogger(this.getClass());
                private static final String FIELD = "field";
                private static final String RANGE = "range";
                private String field;
                private long range;

                /**
                 * field names the payload key. The tolerance is read as an int.
                 */
                public Range(Map<String, Object> config) {
                    field = (String) config.get(FIELD);
                    range = (int) config.get(RANGE);
                }

                public Long getData(JsonLogEvent event) {
                    // A missing field gives null. A non-numeric value throws NumberFormatException
                    // out of execute.
                    Object value = event.getPayload().get(field);
                    return value == null ? null : Long.parseLong(String.valueOf(value));
                }

                /**
                 * Two nulls count as a hit, and one null against a value is a miss. Otherwise the
                 * incoming value must lie within range of the stored one, ends included: stored
                 * 100 with range 5 accepts 95 to 105 and rejects 106.
                 */
                public boolean isHit(Long data1, Long data2) {
                    boolean isHit = true;
                    logger.debug("Hashed Log Time: {}, Incoming Log Time: {}", data1, data2);
                    if (data1 == data2) {
                        isHit = true;
                    } else if (data1 == null || data2 == null) {
                        isHit = false;
                    } else {
                        isHit = data1 - range <= data2 && data2 <= data1 + range;
                    }
                    return isHit;
                }
            }
        }

        /**
         * Holds the stored numeric values and the expiry time for one hash.
         */
        private class LogMetadata {
            private int timeToLive;
            /**
             * Absolute expiry in epoch milliseconds.
             */
            private long maxTimeToLive;
            private RangeGenerator rangeGenerator;
            private List<Long> rangeData;

            public LogMetadata(int timeToLive, RangeGenerator rangeGenerator) {
                this.timeToLive = timeToLive;
                this.rangeGenerator = rangeGenerator;
                updateExpireTime();
            }

            /**
             * Replaces the stored values only when no position moves backward: every non-null old
             * value needs a non-null new value at least as large. Stored [100] with new [90] keeps
             * [100], while new [110] replaces it. The expiry is reset either way. The first call
             * always stores, since rangeData starts null.
             */
            public void update(List<Long> newData) {
                boolean isUpdate = true;
                if (this.rangeData != null) {
                    for (int i = 0; i < this.rangeData.size(); i++) {
                        Long oldData = rangeData.get(i);
                        Long newDataItem = newData.get(i);
                        if (oldData != null && (newDataItem == null || newDataItem < oldData)) {
                            isUpdate = false;
                            break;
                        }
                    }
                }
                if (isUpdate) {
                    this.rangeData = newData;
                }
                logger.debug("fuzzy data: {}", this.rangeData);
                updateExpireTime();
            }

            public boolean isHit(List<Long> timeData) {
                boolean isHit = true;
                if (rangeGenerator != null) {
                    isHit = rangeGenerator.isHit(this.rangeData, timeData);
                }
                return isHit;
            }

            /**
             * Strictly after the deadline, so with a TTL of 0 an entry expires once the current
             * millisecond has passed.
             */
            public boolean isExpire() {
                long now = System.currentTimeMillis();
                return now > maxTimeToLive;
            }

            private void updateExpireTime() {
                maxTimeToLive = System.currentTimeMillis() + timeToLive * 1000;
                logger.debug("Time to live: {}", maxTimeToLive);
            }
        }

        private class HashGenerator {
            private Logger logger = LogManager.getLogger(this.getClass());
            /**
             * Payload keys that are left out of the fingerprint.
             */
            private Set<String> exceptionSet = new HashSet();

            public HashGenerator(List<String> exceptionList) {
                if (exceptionList != null) {
                    exceptionSet.addAll(exceptionList);
                }
            }

            /**
             * Computes MD5 over the UTF-8 text of each kept payload value, in the payload's
             * iteration order, and hex-encodes it. Only values are hashed, not keys. A fixed
             * marker stands in for null and a fixed separator follows every value, so values
             * "ab","c" and "a","bc" give different digests.
             */
            public String generateHash(JsonLogEvent event) {
                byte[] separator = new byte[2];
                separator[0] = 27;
                separator[1] = 25;
                byte[] nullValue = new byte[2];
                nullValue[0] = 27;
                nullValue[1] = 0;
                MessageDigest md5 = DigestUtils.getMd5Digest();
                byte[] valueByte = null;

                Set<Map.Entry<String, Object>> entrySet = event.getPayload().entrySet();
                for (Map.Entry<String, Object> element : entrySet) {
                    String key = element.getKey();
                    if (!exceptionSet.contains(key)) {
                        Object value = element.getValue();
                        valueByte = null;
                        if (value == null) {
                            md5.update(nullValue);
                        } else {
                            try {
                                valueByte = String.valueOf(value).getBytes("UTF-8");
                                md5.update(valueByte);
                            } catch (UnsupportedEncodingException e) {
                            }
                        }
                        md5.update(separator);
                    }
                }

                String fingerprint = Hex.encodeHexString(md5.digest());
                logger.debug("Raw Log: {}, Hash: {}", event.getPayload(), fingerprint);
                return fingerprint;
            }
        }
    }

    /**
     * Reload hook that returns the Boolean result of reloadSetting.
     */
    @Override
    public Object reload() {
        return reloadSetting();
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }
}
