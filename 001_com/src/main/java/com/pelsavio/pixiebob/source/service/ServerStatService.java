/*
 * Builds an ordered status snapshot of the server from several services. It covers log level,
 * deduplication, vaso TTL, statistics, queue sizes, Elasticsearch and database health, the default
 * time zone and the throttle state. getStat returns it as nested maps, either with humanized
 * number strings or with raw numbers. logStat writes the raw form as one JSON line to a logger
 * named by configuration. init must run first to create that logger.
 */
package com.pelsavio.pixiebob.source.service;

import com.google.gson.GsonBuilder;
import com.pelsavio.pixiebob.source.queue.filter.LogDeduplicationFilter;
import com.pelsavio.pixiebob.source.throttle.ThrottleService;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.UnavailableShardsException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("serverStatService")
public class ServerStatService {

    /**
     * Pairs a value with its unit for JSON output. The fields are read only by Gson through
     * reflection.
     */
    private static class UnitValue {
        @SuppressWarnings("unused")
        private Object value;
        @SuppressWarnings("unused")
        private String unit;

        public UnitValue(Object value, String unit) {
            this.value = value;
            this.unit = unit;
        }
    }

    @Qualifier("statisticService")
    @Autowired
    private StatisticService statisticService;
    @Autowired
    private LoggerManager loggerManager;
    @Autowired
    private ThrottleService throttleService;
    @Autowired
    private ElasticSearchStatusManager elasticSearchStatusManager;
    @Autowired
    private DatabaseStatusManager databaseStatusManager;
    @Autowired
    private LogDeduplicationFilter logDeduplicationFilter;
    @Autowired
    private VasoTTLManager vasoTTLManager;
    @Value("${log.logger.stat}")
    private String statLoggerName;
    private Logger statLogger;
    private Logger logger = LogManager.getLogger(getClass());

    /**
     * Uses ListOrderedMap so that keys keep their insertion order in the JSON output.
     */
    public Map<String, Object> getStat(boolean humanized) {
        Map<String, Object> stat = new ListOrderedMap();
        stat.put("log level", loggerManager.getLogLevel());
        stat.put("deduplicate enabled", logDeduplicationFilter.isEnabled());
        int timeToLive = vasoTTLManager.getVasoTTL();
        Map<String, Object> vasoTTL = new ListOrderedMap();
        // A TTL of 0 or less reports "enabled" as false and omits "value".
        if (timeToLive > 0) {
            vasoTTL.put("enabled", true);
            vasoTTL.put("value", timeToLive);
        } else {
            vasoTTL.put("enabled", false);
        }
        stat.put("vaso TTL", vasoTTL);
        stat.put("statistic", statisticService.getAllStatistic(humanized));
        stat.put("queue size", statisticService.getQueueStatistic(humanized));
        stat.put("ES", getESStatus());
        stat.put("Database", getDBStatus());
        stat.put("Time Zone", TimeZone.getDefault().getID());

        Map<String, Object> throttleStat = new ListOrderedMap();
        // "#,##0" groups thousands and drops fractions, so 1234567 prints as "1,234,567" and a
        // ratio of 12.7 prints as "13".
        NumberFormat format = getDecimalFormat();
        throttleStat.put("enabled", throttleService.isEnabled());
        throttleStat.put("max queue size",
                formatLong(humanized, format, throttleService.getMaxQueueSize()));
        throttleStat.put("warning ratio", new UnitValue(
                formatDouble(humanized, format, throttleService.getWarningRatioPercentage()), "%"));
        throttleStat.put("current queue size",
                formatLong(humanized, format, throttleService.getIndicator()));
        throttleStat.put("current level", throttleService.getCurrentLevel());
        Date date = throttleService.getLastThrottlingTime();
        throttleStat.put("last throttling time",
                date == null ? "N/A" : DateFormatUtils.format(date, "yyyy-MM-dd HH:mm:ss Z"));
        throttleStat.put("network limit", new UnitValue(
                formatLong(humanized, format, throttleService.getNetworkLimit()), "bytes/sec"));
        throttleStat.put("current network", new UnitValue(
                formatLong(humanized, format, throttleService.getCurrentNetwork()), "bytes/sec"));
        Map<String, Object> throttlingFactors = new ListOrderedMap();
        // "0.##" keeps at most two decimals, so 0.456 prints as "0.46" and 1.0 prints as "1".
        format = new DecimalFormat("0.##");
        throttlingFactors.put("network",
                formatDouble(humanized, format, throttleService.getThrottlingFactorNetwork()));
        throttleStat.put("throttling factors", throttlingFactors);
        stat.put("throttle", throttleStat);
        return stat;
    }

    @PostConstruct
    public void init() {
        // Runs after injection, once statLoggerName is set; logStat depends on statLogger being
        // created here.
        statLogger = LogManager.getLogger(statLoggerName);
    }

    /**
     * Uses raw numbers, so the JSON holds numbers rather than formatted strings.
     */
    public void logStat() {
        Map<String, Object> stat = getStat(false);
        statLogger.info(toJson(stat));
    }

    private Object formatDouble(boolean humanized, NumberFormat format, double value) {
        return humanized ? format.format(value) : value;
    }

    private Object formatLong(boolean humanized, NumberFormat format, long value) {
        return humanized ? format.format(value) : value;
    }

    private Map<String, Object> getDBStatus() {
        Map<String, Object> result = new ListOrderedMap();
        result.put("healthy", databaseStatusManager.isHealthy());
        Throwable t = databaseStatusManager.getCurrentError();
        String msg = null;
        if (t != null) {
            // Keeps at most the first 256 characters of the message; StringUtils.substring returns
            // null for a null message.
            msg = StringUtils.substring(t.getMessage(), 0, 256);
        }
        result.put("error", msg);
        return result;
    }

    private DecimalFormat getDecimalFormat() {
        return new DecimalFormat("#,##0");
    }

    private Map<String, Object> getESStatus() {
        Map<String, Object> result = new ListOrderedMap();
        result.put("healthy", elasticSearchStatusManager.isHealthy());
        Throwable t = elasticSearchStatusManager.getCurrentError();
        String msg = null;
        // UnavailableShardsException is reported with fixed text instead of its message.
        if (t instanceof UnavailableShardsException) {
            msg = "UnavailableShardsException occurred";
        } else if (t != null) {
            msg = StringUtils.substring(t.getMessage(), 0, 256);
        }
        result.put("error", msg);
        return result;
    }

    private String toJson(Object object) {
        // Without serializeSpecialFloatingPointValues, Gson throws on NaN or Infinity values such
        // as an undefined ratio.
        return new GsonBuilder().serializeSpecialFloatingPointValues().create().toJson(object);
    }

}
