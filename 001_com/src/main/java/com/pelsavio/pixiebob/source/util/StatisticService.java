/*
 * Collects runtime counters for incoming logs, VA reports, vaso events, per-forward pipelines,
 * named categories and request sizes, and turns them into nested, insertion-ordered maps for
 * display. Producer threads bump atomic counters through the add and count methods, and most add
 * methods drop the update while statistics are disabled. Throughput comes from Speedometer
 * instances fed with the change in a counter since its last sample. A sample is appended only when
 * at least one second has passed, either through meter() or as a side effect of building the
 * statistic maps. init() must run before any throughput or request-size method, because it creates
 * the speedometers and buckets, and initForwardMatrix() must run for a forward ID before that
 * forward's counts are kept.
 */
package com.pelsavio.pixiebob.source.util;

import com.pelsavio.pixiebob.source.LuwakLog;
import com.pelsavio.pixiebob.source.forward.ForwardQueueHandler;
import com.pelsavio.pixiebob.source.service.LoggerManager;
import com.pelsavio.pixiebob.source.service.MessageQueueService;
import com.pelsavio.pixiebob.source.throttle.Speedometer;
import com.pelsavio.pixiebob.source.tools.LogTool;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.math.LongRange;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Statistic service
 */
@Service("statisticService")
public class StatisticService {

    /**
     * Guards the historical-high queue sizes, so concurrent getQueueStatistic calls each compare
     * against and store the latest maximum.
     */
    private final Object historicalHighQueueSizeMutex = new Object();
    /**
     * Guards meterTimeLog and the three log snapshot counts, which both meterLog and
     * getStatisticLog read and advance; without it two samplers could append the same delta twice.
     */
    private final Object logMeterMutex = new Object();
    /**
     * Same role as logMeterMutex, for the report snapshot fields used by meterReport and
     * getStatisticReport.
     */
    private final Object reportMeterMutex = new Object();
    /**
     * Guards the vaso snapshot fields; getStatisticVaso is the only method that advances them.
     */
    private final Object vasoMeterMutex = new Object();
    private Logger logger = LogManager.getLogger(this.getClass());
    /**
     * Only the keys are read, in init, where each becomes a statistic category.
     */
    @Value("#{logTools}")
    private Map<String, LogTool> logTools;
    @Value("${log.logger.incoming}")
    private String loggerName;
    /**
     * Used once, in init, to pass this service to the triggering policy returned for "JSON".
     */
    @Autowired
    private LoggerManager loggerManager;
    /**
     * Source of the current log, batch log, report, IOC and vaso queue lengths read by
     * getQueueStatistic.
     */
    @Autowired
    private MessageQueueService queueService;
    /**
     * Supplies per-forward queue lengths keyed by forward ID.
     */
    @Autowired
    private ForwardQueueHandler forwardQueueHandler;
    /**
     * Category name to counters; entries are created only in init, so count and countError
     * silently skip names that were not keys of logTools.
     */
    private Map<String, Statistic> statisticMap = new ConcurrentHashMap<String, Statistic>();
    /**
     * Held whenever the per-forward maps are filled, cleared or sampled together, so a reader
     * never sees a forward ID present in one map and missing from another.
     */
    private Object forwardMutex = new Object();
    /**
     * Running totals since the last reset; the add methods change them only while enabled is true.
     * deduplicatedLog is the one counter in this group that reset leaves untouched.
     */
    private AtomicLong receivedLog = new AtomicLong();
    private AtomicLong processedLog = new AtomicLong();
    private AtomicLong batchProcessedLog = new AtomicLong();
    private AtomicLong deduplicatedLog = new AtomicLong();
    private AtomicLong failedLog = new AtomicLong();
    private AtomicLong failedProcessedLog = new AtomicLong();
    private AtomicLong failedBatchProcessedLog = new AtomicLong();
    private AtomicLong receivedReport = new AtomicLong();
    private AtomicLong processedReport = new AtomicLong();
    private AtomicLong failedReport = new AtomicLong();
    private AtomicLong failedProcessedReport = new AtomicLong();
    private AtomicLong receivedVaso = new AtomicLong();
    private AtomicLong processedVaso = new AtomicLong();
    private AtomicLong failedVaso = new AtomicLong();
    private AtomicLong failedProcessedVaso = new AtomicLong();
    /**
     * Per-forward counters keyed by forward ID. An entry exists only between initForwardMatrix and
     * destroyForwardMatrix for that ID, and adds for any other ID are discarded. Skip-list maps
     * keep the IDs in ascending order for the report.
     */
    private Map<Long, AtomicLong> receivedForward = new ConcurrentSkipListMap<Long, AtomicLong>();
    private Map<Long, AtomicLong> processedForward = new ConcurrentSkipListMap<Long, AtomicLong>();
    private Map<Long, AtomicLong> droppedForward = new ConcurrentSkipListMap<Long, AtomicLong>();
    private Map<Long, AtomicLong> ignoredForward = new ConcurrentSkipListMap<Long, AtomicLong>();
    private Map<Long, AtomicLong> failedForward = new ConcurrentSkipListMap<Long, AtomicLong>();
    /**
     * Gate for the add methods; count, countError and addRequestLogCount do not check it.
     */
    @Value("${log.statistic.enabled}")
    private boolean enabled;
    /**
     * All statistics are from this date
     */
    private Date since;
    /**
     * Counter values captured at the last log sample; the next sample appends the counter minus
     * this snapshot. Example: receivedLog at 1,500 against a snapshot of 1,200 appends 300.
     */
    private long receivedLogCount;
    private long processedLogCount;
    private long batchProcessedLogCount;
    /**
     * Wall-clock millis of the last log sample. It starts at zero, so the first sample after
     * startup is taken at once.
     */
    private long meterTimeLog;
    /**
     * Report counterparts of the log snapshot fields, advanced by meterReport and
     * getStatisticReport.
     */
    private long receivedReportCount;
    private long processedReportCount;
    private long meterTimeReport;
    /**
     * Vaso counterparts of the log snapshot fields, advanced only by getStatisticVaso.
     */
    private long receivedVasoCount;
    private long processedVasoCount;
    private long meterTimeVaso;
    //forward ID --> last processed
    private Map<Long, Long> lastProcessedForwardCount = new ConcurrentSkipListMap<Long, Long>();
    /**
     * One sample time shared by all forwards, so sampling restarts the one-second wait for every
     * forward at once.
     */
    private long meterTimeForward;
    /**
     * Window size and minimum sample period for each Speedometer built in init. The report receive
     * and process speedometers reuse the log receive and process settings, since no
     * report-specific keys are read.
     */
    @Value("${log.statistic.throughput.receive.timeWindow.size}")
    private int receiveSpeedometerTimeWindow;
    @Value("${log.statistic.throughput.receive.minSamplePeriodMs}")
    private int receiveSpeedometerMinSamplePeriodMs;
    @Value("${log.statistic.throughput.process.timeWindow.size}")
    private int processSpeedometerTimeWindow;
    @Value("${log.statistic.throughput.process.minSamplePeriodMs}")
    private int processSpeedometerMinSamplePeriodMs;
    @Value("${log.statistic.throughput.batchProcess.timeWindow.size}")
    private int batchProcessSpeedometerTimeWindow;
    @Value("${log.statistic.throughput.batchProcess.minSamplePeriodMs}")
    private int batchProcessSpeedometerMinSamplePeriodMs;
    @Value("${log.statistic.throughput.vaso.receive.timeWindow.size}")
    private int receiveVasoSpeedometerTimeWindow;
    @Value("${log.statistic.throughput.vaso.receive.minSamplePeriodMs}")
    private int receiveVasoSpeedometerMinSamplePeriodMs;
    @Value("${log.statistic.throughput.vaso.process.timeWindow.size}")
    private int processVasoSpeedometerTimeWindow;
    @Value("${log.statistic.throughput.vaso.process.minSamplePeriodMs}")
    private int processVasoSpeedometerMinSamplePeriodMs;
    /**
     * Bucket boundaries for request sizes, taken from largest to smallest: init turns {100, 10}
     * into [100, Long.MAX_VALUE], [10, 99] and [0, 9]. The values must be in descending order for
     * the buckets to be disjoint.
     */
    @Value("${log.statistic.request.size.division}")
    private int[] requestSizeDivisions;
    /**
     * Created in init; the throughput getters read them directly, so those getters need init to
     * have run first.
     */
    private Speedometer receiveLogSpeedometer;
    private Speedometer processLogSpeedometer;
    private Speedometer batchProcessLogSpeedometer;
    private Speedometer receiveReportSpeedometer;
    private Speedometer processReportSpeedometer;
    private Speedometer receiveVasoSpeedometer;
    private Speedometer processVasoSpeedometer;
    //forward ID --> Speedometer
    private Map<Long, Speedometer> forwardSpeedometer = new ConcurrentSkipListMap<Long, Speedometer>();
    //historical high queue size
    private long historicalHighLogQueueSize;
    /**
     * Largest queue lengths seen at any getQueueStatistic call. Growth between calls is not
     * observed, and reset does not clear them.
     */
    private long historicalHighBatchLogQueueSize;
    private long historicalHighReportQueueSize;
    private long historicalHighIocQueueSize;
    private long historicalHighVasoQueueSize;
    //forward ID --> size
    private Map<Long, Long> historicalHighForwardQueueSize = new ConcurrentSkipListMap<Long, Long>();
    //number of requests per range of log count per request
    private Map<LongRange, AtomicLong> requestSizeStatLog;
    /**
     * Report and vaso counterparts of the log buckets. All three maps are built from the same
     * divisions in init and keep insertion order, with the highest range first.
     */
    private Map<LongRange, AtomicLong> requestSizeStatReport;
    private Map<LongRange, AtomicLong> requestSizeStatVaso;

    /**
     * Add count of batch processed logs
     *
     * @param count
     */
    public void addBatchProcessedLog(int count) {
        // A disabled service drops the count instead of buffering it, so re-enabling does not
        // recover missed events.
        if (enabled) {
            batchProcessedLog.addAndGet(count);
        }
    }

    /**
     * This total carries across reset, unlike the other log counters.
     */
    public void addDeduplicatedLog(int count) {
        if (enabled) {
            deduplicatedLog.addAndGet(count);
        }
    }

    /**
     * Add count of dropped log event for forward
     *
     * @param forwardId
     * @param count
     */
    public void addDroppedForward(long forwardId, int count) {
        // A forward ID that has no entry from initForwardMatrix, or whose entry was already
        // destroyed, is skipped without error.
        if (enabled) {
            AtomicLong al = droppedForward.get(forwardId);
            if (al != null) {
                al.addAndGet(count);
            }
        }
    }

    /**
     * Add count of failed batch processed logs
     *
     * @param count
     */
    public void addFailedBatchProcessedLog(int count) {
        // Adds a whole batch's failures at once; the no-argument overload adds one.
        if (enabled) {
            failedBatchProcessedLog.addAndGet(count);
        }
    }

    /**
     * Add count of failed batch processed logs
     */
    public void addFailedBatchProcessedLog() {
        if (enabled) {
            failedBatchProcessedLog.incrementAndGet();
        }
    }

    /**
     * Add count of failed log event for forward
     *
     * @param forwardId
     * @param count
     */
    public void addFailedForward(long forwardId, int count) {
        if (enabled) {
            AtomicLong al = failedForward.get(forwardId);
            if (al != null) {
                al.addAndGet(count);
            }
        }
    }

    /**
     * Add count of failed log
     */
    public void addFailedLog() {
        if (enabled) {
            failedLog.incrementAndGet();
        }
    }

    /**
     * Add count of failed processed log
     *
     * @param count
     */
    public void addFailedProcessedLog(int count) {
        if (enabled) {
            failedProcessedLog.addAndGet(count);
        }
    }

    /**
     * Add count of failed processed log
     */
    public void addFailedProcessedLog() {
        if (enabled) {
            failedProcessedLog.incrementAndGet();
        }
    }

    /**
     * Add count of failed processed report
     */
    public void addFailedProcessedReport() {
        if (enabled) {
            failedProcessedReport.incrementAndGet();
        }
    }

    /**
     * Add count of failed processed vaso
     */
    public void addFailedProcessedVaso() {
        if (enabled) {
            failedProcessedVaso.incrementAndGet();
        }
    }

    /**
     * Add count of failed report
     */
    public void addFailedReport() {
        if (enabled) {
            failedReport.incrementAndGet();
        }
    }

    /**
     * Add count of failed vaso
     */
    public void addFailedVaso() {
        if (enabled) {
            failedVaso.incrementAndGet();
        }
    }

    /**
     * Add count of ignored log event for forward
     *
     * @param forwardId
     * @param count
     */
    public void addIgnoredForward(long forwardId, int count) {
        if (enabled) {
            AtomicLong al = ignoredForward.get(forwardId);
            if (al != null) {
                al.addAndGet(count);
            }
        }
    }

    public void addLogRotation(String type, Date lastUpdate, int size, boolean isManual) {
    }

    /**
     * Add count of processed log event for forward
     *
     * @param forwardId
     * @param count
     */
    public void addProcessedForward(long forwardId, int count) {
        // The increment becomes throughput only when meterForward or getStatisticForward next
        // samples, at least one second after the previous forward sample.
        if (enabled) {
            AtomicLong al = processedForward.get(forwardId);
            if (al != null) {
                al.addAndGet(count);
            }
        }
    }

    /**
     * Add processed log count
     */
    public void addProcessedLog() {
        if (enabled) {
            processedLog.incrementAndGet();
        }
    }

    /**
     * Add processed report count
     */
    public void addProcessedReport() {
        if (enabled) {
            processedReport.incrementAndGet();
        }
    }

    /**
     * Add processed vaso count
     *
     * @param count
     */
    public void addProcessedVaso(int count) {
        // Adds count in one call, whereas received vaso events are counted one call per event.
        if (enabled) {
            processedVaso.addAndGet(count);
        }
    }

    /**
     * Add count of received log event for forward
     *
     * @param forwardId
     * @param count
     */
    public void addReceivedForward(long forwardId, int count) {
        // Only the processed counter feeds forward throughput; the received count is reported but
        // never sampled.
        if (enabled) {
            AtomicLong al = receivedForward.get(forwardId);
            if (al != null) {
                al.addAndGet(count);
            }
        }
    }

    /**
     * Add received log count
     */
    public void addReceivedLog() {
        if (enabled) {
            receivedLog.incrementAndGet();
        }
    }

    /**
     * Add received report count
     */
    public void addReceivedReport() {
        if (enabled) {
            receivedReport.incrementAndGet();
        }
    }

    /**
     * Add received vaso count
     */
    public void addReceivedVaso() {
        if (enabled) {
            receivedVaso.incrementAndGet();
        }
    }

    /**
     * Add number of events (or logs) occurrences
     * Increase the number of requests that have the specified number of log events
     *
     * @param logType
     * @param size
     */
    public void addRequestLogCount(LuwakLog logType, long size) {
        // Log types other than VASO, VA_REPORT and JSON leave destinationMap null and are not
        // recorded. Before init the bucket maps are still null, so every call is skipped.
        Map<LongRange, AtomicLong> destinationMap = null;
        switch (logType) {
            case VASO:
                destinationMap = requestSizeStatVaso;
                break;
            case VA_REPORT:
                destinationMap = requestSizeStatReport;
                break;
            case JSON:
                destinationMap = requestSizeStatLog;
                break;
        }
        if (destinationMap != null) {
            // Scans the buckets in insertion order and stops at the first range that holds size;
            // with descending divisions at most one range matches. Example with divisions {100,
            // 10}: size 42 misses [100, MAX] and lands in [10, 99]. A size that matches no range,
            // such as a negative one, is not counted.
            for (Entry<LongRange, AtomicLong> entry : destinationMap.entrySet()) {
                if (entry.getKey().containsLong(size)) {
                    entry.getValue().incrementAndGet();
                    break;
                }
            }
        }
    }

    /**
     * Count one occurrence for a statistic category
     *
     * @param category
     */
    public void count(String category) {
        Statistic s = statisticMap.get(category);
        if (s != null) {
            s.count();
        }
    }

    public void countError(String category) {
        // ConcurrentHashMap.get throws NullPointerException on a null key, so a null category is
        // skipped before the lookup.
        if (category != null) {
            Statistic s = statisticMap.get(category);
            if (s != null) {
                s.countError();
            }
        }
    }

    /**
     * Destroy forward statistic matrix
     *
     * @param id forward ID
     */
    public void destroyForwardMatrix(long id) {
        // Removing the ID from all eight maps under forwardMutex keeps them in step. meterForward
        // relies on every processed ID also having a last-processed count and a speedometer.
        synchronized (forwardMutex) {
            receivedForward.remove(id);
            processedForward.remove(id);
            droppedForward.remove(id);
            ignoredForward.remove(id);
            failedForward.remove(id);
            lastProcessedForwardCount.remove(id);
            forwardSpeedometer.remove(id);
            historicalHighForwardQueueSize.remove(id);
        }
    }

    /**
     * Reports the current speeds without appending a sample. With decimal true each value is a
     * string with grouping and no fraction digits, so 1234.6 becomes "1,235"; with false it is the
     * raw double.
     */
    public Map<String, UnitValue> getAllLogThroughput(boolean decimal) {
        DecimalFormat df = getDecimalFormat();
        double receiveLogThroughput = getThroughput();
        double processLogThroughput = getProcessThroughput();
        double batchProcessLogThroughput = getBatchProcessThroughput();
        UnitValue receiveLogThroughputValue = new UnitValue(formatDouble(decimal, df, receiveLogThroughput), "logs/sec");
        UnitValue processLogThroughputValue = new UnitValue(formatDouble(decimal, df, processLogThroughput), "logs/sec");
        UnitValue batchProcessLogThroughputValue = new UnitValue(formatDouble(decimal, df, batchProcessLogThroughput), "logs/sec");
        // ListOrderedMap keeps insertion order, so the labels come out in the order they were put.
        Map<String, UnitValue> result = new ListOrderedMap();
        result.put("receive throughput", receiveLogThroughputValue);
        result.put("process throughput", processLogThroughputValue);
        result.put("batch process throughput", batchProcessLogThroughputValue);
        return result;
    }

    public Map<String, UnitValue> getAllReportThroughput(boolean decimal) {
        DecimalFormat df = getDecimalFormat();
        double throughputReport = getThroughputReport();
        double processReportThroughput = getProcessReportThroughput();
        UnitValue throughputReportValue = new UnitValue(formatDouble(decimal, df, throughputReport), "logs/sec");
        UnitValue processReportThroughputValue = new UnitValue(formatDouble(decimal, df, processReportThroughput), "logs/sec");
        Map<String, UnitValue> result = new ListOrderedMap();
        result.put("receive throughput", throughputReportValue);
        result.put("process throughput", processReportThroughputValue);
        return result;
    }

    /**
     * Building this map samples log, report, forward and vaso throughput as a side effect, for
     * each one that has gone a second since its last sample. The since/to pair covers the counters
     * that reset clears, but per-forward, deduplicated and bucket counts run from startup.
     */
    public Map getAllStatistic(boolean decimal) {
        DecimalFormat df = new DecimalFormat("#,##0");
        Map result = new ListOrderedMap();
        result.put("enabled", enabled);
        result.put("log", getStatisticLog(decimal));
        result.put("report", getStatisticReport(decimal));
        result.put("forward", getStatisticForward(decimal));
        result.put("vaso", getStatisticVaso(decimal));
        result.put("log count per request", getStatisticRequest(decimal));
        Date now = new Date();
        // since is set in init and again on each reset.
        result.put("since", DateFormatUtils.format(since, "yyyy-MM-dd HH:mm:ss.SSS Z"));
        result.put("to", DateFormatUtils.format(now, "yyyy-MM-dd HH:mm:ss.SSS Z"));
        // TreeMap orders the categories by name, because the concurrent source map has no stable
        // order.
        Map category = new TreeMap();
        for (Entry<String, Statistic> entry : statisticMap.entrySet()) {
            Map categoryCounts = new ListOrderedMap();
            String key = entry.getKey();
            categoryCounts.put("count", formatLong(decimal, df, entry.getValue().getCount()));
            categoryCounts.put("errorCount", formatLong(decimal, df, entry.getValue().getErrorCount()));
            category.put(key, categoryCounts);
        }
        result.put("category", category);
        return result;
    }

    /**
     * Only reads the speeds; vaso speed changes only after getStatisticVaso appends a sample.
     */
    public Map<String, UnitValue> getAllVasoThroughput(boolean decimal) {
        DecimalFormat df = getDecimalFormat();
        double receiveVasoThroughput = getVasoThroughput();
        double processVasoThroughput = getProcessVasoThroughput();
        UnitValue receiveVasoThroughputValue = new UnitValue(formatDouble(decimal, df, receiveVasoThroughput), "logs/sec");
        UnitValue processVasoThroughputValue = new UnitValue(formatDouble(decimal, df, processVasoThroughput), "logs/sec");
        Map<String, UnitValue> result = new ListOrderedMap();
        result.put("receive vaso throughput", receiveVasoThroughputValue);
        result.put("process vaso throughput", processVasoThroughputValue);
        return result;
    }

    public double getBatchProcessThroughput() {
        return batchProcessLogSpeedometer.getSpeed();
    }

    /**
     * Get count of batch processed logs
     *
     * @return
     */
    public long getBatchProcessedLogs() {
        return batchProcessedLog.longValue();
    }

    public long getDeduplicatedLog() {
        return deduplicatedLog.longValue();
    }

    /**
     * An unknown forward ID gives 0 logs/sec rather than an error.
     */
    public UnitValue getForwardThroughput(boolean decimal, Long forwardId) {
        DecimalFormat df = getDecimalFormat();
        double throughputForward = getThroughputForward(forwardId);
        return new UnitValue(formatDouble(decimal, df, throughputForward), "logs/sec");
    }

    /**
     * Returns a copy in ascending ID order, so meterForward can iterate it while the live map is
     * being rewritten.
     */
    public Map<Long, Long> getLastProcessedForwardCount() {
        Map<Long, Long> result = new ListOrderedMap();
        for (Entry<Long, Long> entry : lastProcessedForwardCount.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    public double getProcessReportThroughput() {
        return processReportSpeedometer.getSpeed();
    }

    public double getProcessThroughput() {
        return processLogSpeedometer.getSpeed();
    }

    /**
     * Get vaso process throughput
     *
     * @return
     */
    public double getProcessVasoThroughput() {
        return processVasoSpeedometer.getSpeed();
    }

    /**
     * Copies each AtomicLong's current value, so later adds do not change the returned map.
     */
    public Map<Long, Long> getProcessedForward() {
        Map<Long, Long> result = new ListOrderedMap();
        for (Entry<Long, AtomicLong> entry : processedForward.entrySet()) {
            AtomicLong value = entry.getValue();
            result.put(entry.getKey(), value.get());
        }
        return result;
    }

    /**
     * Get count of processed logs
     *
     * @return
     */
    public long getProcessedLogs() {
        return processedLog.longValue();
    }

    /**
     * Get number of VA reports processed
     *
     * @return
     */
    public long getProcessedReports() {
        return processedReport.longValue();
    }

    @SuppressWarnings("unchecked")
    public Map getQueueStatistic(boolean decimal) {
        DecimalFormat df = new DecimalFormat("#,##0");
        Map result = new ListOrderedMap();
        // Queue lengths are read before taking the mutex, so the lock covers only the max updates.
        // Example: a log queue of 40 against a stored high of 25 raises the high to 40, and a
        // later reading of 10 leaves it at 40.
        long logQueueCount = queueService.getLogQueueCount();
        long batchLogQueueCount = queueService.getBatchLogQueueCount();
        long reportQueueCount = queueService.getVaReportQueueCount();
        long iocQueueCount = queueService.getIocQueueCount();
        long vasoQueueCount = queueService.getVasoQueueCount();
        Map<Long, Long> allForwardQueueCount = forwardQueueHandler.getQueueCount();
        synchronized (historicalHighQueueSizeMutex) {
            //update logQueueSize
            historicalHighLogQueueSize = Math.max(logQueueCount, historicalHighLogQueueSize);
            historicalHighBatchLogQueueSize = Math.max(batchLogQueueCount, historicalHighBatchLogQueueSize);
            historicalHighReportQueueSize = Math.max(reportQueueCount, historicalHighReportQueueSize);
            historicalHighIocQueueSize = Math.max(iocQueueCount, historicalHighIocQueueSize);
            historicalHighVasoQueueSize = Math.max(vasoQueueCount, historicalHighVasoQueueSize);
            // update forwardQueueSize
            for (Entry<Long, Long> entry : allForwardQueueCount.entrySet()) {
                Long forwardId = entry.getKey();
                Long queueCount = entry.getValue();
                // A forward with no stored high starts from 0.
                Long historicalQueueCount = getHistoricalHighForwardQueueSize(forwardId);
                Long highestQueueCount = Math.max(queueCount, historicalQueueCount);
                historicalHighForwardQueueSize.put(forwardId, highestQueueCount);
            }
        }

        result.put("log queue", formatLong(decimal, df, logQueueCount));
        result.put("batch log queue", formatLong(decimal, df, batchLogQueueCount));
        result.put("report queue", formatLong(decimal, df, reportQueueCount));
        result.put("ioc queue", formatLong(decimal, df, iocQueueCount));
        // The handler's map goes in as returned, without formatting, whatever decimal says.
        result.put("forward queue", allForwardQueueCount);
        result.put("vaso queue", formatLong(decimal, df, vasoQueueCount));
        Map historicalHigh = new ListOrderedMap();
        historicalHigh.put("log queue", formatLong(decimal, df, historicalHighLogQueueSize));
        historicalHigh.put("batch log queue", formatLong(decimal, df, historicalHighBatchLogQueueSize));
        historicalHigh.put("report queue", formatLong(decimal, df, historicalHighReportQueueSize));
        // The live skip-list map goes in, so later updates show through the returned result.
        historicalHigh.put("forward queue", historicalHighForwardQueueSize);
        historicalHigh.put("ioc queue", historicalHighIocQueueSize);
        historicalHigh.put("vaso queue", formatLong(decimal, df, historicalHighVasoQueueSize));
        result.put("historical high", historicalHigh);
        return result;
    }

    public long getReceivedLogs() {
        return receivedLog.longValue();
    }

    public long getReceivedReports() {
        return receivedReport.longValue();
    }

    public double getThroughput() {
        return receiveLogSpeedometer.getSpeed();
    }

    public double getThroughputForward(Long forwardId) {
        Speedometer s = forwardSpeedometer.get(forwardId);
        double result = 0;
        if (s != null) {
            result = s.getSpeed();
        }
        return result;
    }

    public double getThroughputReport() {
        return receiveReportSpeedometer.getSpeed();
    }

    /**
     * Get vaso receive throughput
     *
     * @return
     */
    public double getVasoThroughput() {
        return receiveVasoSpeedometer.getSpeed();
    }

    /**
     * Initialize this service
     */
    @PostConstruct
    public void init() {
        //register category
        for (String category : logTools.keySet()) {
            // Each logTools key gets a fresh Statistic with both counts at zero.
            statisticMap.put(category, new Statistic());
        }
        //set since date
        since = new Date();
        //register statistic service to rolling policy
        loggerManager.getTriggeringPolicy("JSON").setStatisticService(this);
        receiveLogSpeedometer = new Speedometer(receiveSpeedometerTimeWindow, receiveSpeedometerMinSamplePeriodMs);
        receiveReportSpeedometer = new Speedometer(receiveSpeedometerTimeWindow, receiveSpeedometerMinSamplePeriodMs);
        processLogSpeedometer = new Speedometer(processSpeedometerTimeWindow, processSpeedometerMinSamplePeriodMs);
        processReportSpeedometer = new Speedometer(processSpeedometerTimeWindow, processSpeedometerMinSamplePeriodMs);
        batchProcessLogSpeedometer = new Speedometer(batchProcessSpeedometerTimeWindow, batchProcessSpeedometerMinSamplePeriodMs);
        receiveVasoSpeedometer = new Speedometer(receiveVasoSpeedometerTimeWindow, receiveVasoSpeedometerMinSamplePeriodMs);
        processVasoSpeedometer = new Speedometer(processVasoSpeedometerTimeWindow, processVasoSpeedometerMinSamplePeriodMs);
        //init requestSizeStat
        requestSizeStatLog = new LinkedHashMap(requestSizeDivisions.length);
        requestSizeStatReport = new LinkedHashMap(requestSizeDivisions.length);
        requestSizeStatVaso = new LinkedHashMap(requestSizeDivisions.length);
        for (int i = 0; i < requestSizeDivisions.length; i++) {
            // The first division opens the top bucket up to Long.MAX_VALUE; each later one runs up
            // to one below the previous division.
            if (i == 0) {
                requestSizeStatLog.put(new LongRange(requestSizeDivisions[i], Long.MAX_VALUE), new AtomicLong());
                requestSizeStatReport.put(new LongRange(requestSizeDivisions[i], Long.MAX_VALUE), new AtomicLong());
                requestSizeStatVaso.put(new LongRange(requestSizeDivisions[i], Long.MAX_VALUE), new AtomicLong());
            } else {
                requestSizeStatLog.put(new LongRange(requestSizeDivisions[i], requestSizeDivisions[i - 1] - 1), new AtomicLong());
                requestSizeStatReport.put(new LongRange(requestSizeDivisions[i], requestSizeDivisions[i - 1] - 1), new AtomicLong());
                requestSizeStatVaso.put(new LongRange(requestSizeDivisions[i], requestSizeDivisions[i - 1] - 1), new AtomicLong());
            }
        }
        // Reading the last element needs at least one division; an empty array throws
        // ArrayIndexOutOfBoundsException here. When the smallest division is above zero, a final
        // [0, division - 1] bucket catches smaller requests. When it is 0, the loop already built
        // a bucket starting at 0.
        int lastRequestSizeDiv = requestSizeDivisions[requestSizeDivisions.length - 1];
        if (lastRequestSizeDiv != 0) {
            requestSizeStatLog.put(new LongRange(0, lastRequestSizeDiv - 1), new AtomicLong());
            requestSizeStatReport.put(new LongRange(0, lastRequestSizeDiv - 1), new AtomicLong());
            requestSizeStatVaso.put(new LongRange(0, lastRequestSizeDiv - 1), new AtomicLong());
        }
    }

    /**
     * Initialize forward statistic matrix
     *
     * @param id                forward ID
     * @param timeWindow
     * @param minSamplePeriodMs
     */
    public void initForwardMatrix(long id, int timeWindow, int minSamplePeriodMs) {
        // put replaces any existing entries, so initializing an ID twice restarts its counters,
        // throughput history and high-water mark at zero.
        synchronized (forwardMutex) {
            receivedForward.put(id, new AtomicLong());
            processedForward.put(id, new AtomicLong());
            droppedForward.put(id, new AtomicLong());
            ignoredForward.put(id, new AtomicLong());
            failedForward.put(id, new AtomicLong());
            lastProcessedForwardCount.put(id, 0L);
            forwardSpeedometer.put(id, new Speedometer(timeWindow, minSamplePeriodMs));
            historicalHighForwardQueueSize.put(id, 0L);
        }
    }

    /**
     * Samples log, report and forward throughput; vaso throughput is sampled only when
     * getStatisticVaso runs.
     */
    public void meter() {
        meterLog();
        meterReport();
        meterForward();
    }

    /**
     * Only the counters listed here, their meter snapshots and the category statistics are
     * cleared. Deduplicated counts, per-forward counters, request-size buckets and historical
     * highs keep their values.
     */
    public void reset() {
        since = new Date();
        receivedLog.set(0);
        processedLog.set(0);
        batchProcessedLog.set(0);
        failedLog.set(0);
        failedProcessedLog.set(0);
        failedBatchProcessedLog.set(0);
        receivedReport.set(0);
        processedReport.set(0);
        failedReport.set(0);
        failedProcessedReport.set(0);
        receivedVaso.set(0);
        processedVaso.set(0);
        failedVaso.set(0);
        failedProcessedVaso.set(0);
        // Zeroing each snapshot along with its counter keeps the next delta from going negative: a
        // snapshot of 500 left against a counter restarted at 0 would append -500. Sample times
        // are kept, so the next sample still waits for a full second.
        receivedLogCount = processedLogCount = batchProcessedLogCount = 0;
        receivedReportCount = processedReportCount = 0;
        receivedVasoCount = processedVasoCount = 0;
        for (Statistic s : statisticMap.values()) {
            s.reset();
        }
    }

    public void setEnabled(boolean enabled) {
        // Takes effect for the next add call; counts already taken stay.
        this.enabled = enabled;
    }

    /**
     * Returns a formatted String when decimal is true and the boxed Double otherwise, so map
     * values change type with the flag.
     */
    private Object formatDouble(boolean decimal, NumberFormat df, double d) {
        return decimal ? df.format(d) : d;
    }

    private Object formatLong(boolean decimal, NumberFormat df, long l) {
        return decimal ? df.format(l) : l;
    }

    /**
     * Each call builds its own instance; DecimalFormat is not thread-safe to share.
     */
    private DecimalFormat getDecimalFormat() {
        return new DecimalFormat("#,##0");
    }

    private long getDroppedForward(Long id) {
        // An absent ID reads as 0 here and in the sibling forward getters, whereas
        // getLastProcessedForward returns null.
        long result = 0;
        AtomicLong al = droppedForward.get(id);
        if (al != null) {
            result = al.get();
        }
        return result;
    }

    private long getFailedForward(Long id) {
        long result = 0;
        AtomicLong al = failedForward.get(id);
        if (al != null) {
            result = al.get();
        }
        return result;
    }

    /**
     * Get the historical high forward queue size since startup
     *
     * @param forwardId
     * @return
     */
    private long getHistoricalHighForwardQueueSize(Long forwardId) {
        // Returns 0 for a forward with no stored high, which lets getQueueStatistic take the max
        // for a new ID.
        long result = 0l;
        Long size = historicalHighForwardQueueSize.get(forwardId);
        if (size != null) {
            result = size;
        }
        return result;
    }

    private long getIgnoredForward(Long id) {
        long result = 0;
        AtomicLong al = ignoredForward.get(id);
        if (al != null) {
            result = al.get();
        }
        return result;
    }

    /**
     * Returns null for an unknown ID; getStatisticForward checks for that before computing a
     * delta.
     */
    private Long getLastProcessedForward(Long forwardId) {
        return lastProcessedForwardCount.get(forwardId);
    }

    private long getProcessedForward(Long id) {
        long result = 0;
        AtomicLong al = processedForward.get(id);
        if (al != null) {
            result = al.get();
        }
        return result;
    }

    private long getReceivedForward(Long id) {
        long result = 0;
        AtomicLong al = receivedForward.get(id);
        if (al != null) {
            result = al.get();
        }
        return result;
    }

    private Map<String, Object> getRequestLogCountStat(Map<LongRange, AtomicLong> requestSizeStat, boolean decimal, DecimalFormat df) {
        Map<String, Object> stat = new ListOrderedMap();
        for (Entry<LongRange, AtomicLong> entry : requestSizeStat.entrySet()) {
            // Labels read upper~lower: [10, 99] becomes "99~10", and the open-ended top bucket
            // [100, Long.MAX_VALUE] becomes "~100".
            Long left = entry.getKey().getMinimumLong();
            Object right = entry.getKey().getMaximumLong();
            if (entry.getKey().getMaximumLong() == Long.MAX_VALUE) {
                right = "";
            }
            String rangeString = String.format("%s~%s", right, left);
            Long count = entry.getValue().longValue();
            stat.put(rangeString, formatLong(decimal, df, count));
        }
        return stat;
    }

    private List<Map<String, Object>> getStatisticForward(boolean decimal) {
        // Builds one row per forward. When at least a second has passed since the last forward
        // sample, it first appends each forward's processed delta and then reads that forward's
        // throughput.
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        DecimalFormat df = new DecimalFormat("#,##0");
        synchronized (forwardMutex) {
            // receivedForward's keys define which forwards are listed. Every per-forward map holds
            // the same IDs, because all are filled and cleared together under forwardMutex.
            // The one-second check against the shared sample time is made once, before the loop,
            // so either every forward gets a sample or none does.
            long now = System.currentTimeMillis();
            // Whole seconds elapsed. Under 1000 ms the integer division also gives 0, so the zero
            // check only shortcuts equal times. Example: 1,500 ms gives 1 and a sample, while 999
            // ms gives 0 and none.
            long interval = now - meterTimeForward == 0 ? 0 : (now - meterTimeForward) / 1000;
            for (Long id : receivedForward.keySet()) {
                Map m = new ListOrderedMap();
                long received = getReceivedForward(id);
                long processed = getProcessedForward(id);
                long dropped = getDroppedForward(id);
                long ignored = getIgnoredForward(id);
                long failedCount = getFailedForward(id);
                Long lastProcessed = getLastProcessedForward(id);
                // A null last count means the ID has no snapshot, and the forward is then listed
                // without sampling.
                if (interval != 0 && lastProcessed != null) {
                    long deltaCount = processed - lastProcessed;
                    Speedometer speedometer = forwardSpeedometer.get(id);
                    speedometer.append(deltaCount);
                    // Each forward writes the same now, so the shared time ends as a single update
                    // would leave it.
                    meterTimeForward = now;
                    lastProcessedForwardCount.put(id, processed);
                }
                // Read after the append, so the row shows the speed that includes this sample.
                UnitValue throughput = getForwardThroughput(decimal, id);
                m.put("ID", String.valueOf(id));
                m.put("received", formatLong(decimal, df, received));
                m.put("processed", formatLong(decimal, df, processed));
                m.put("dropped", formatLong(decimal, df, dropped));
                m.put("ignored", formatLong(decimal, df, ignored));
                m.put("failed count", formatLong(decimal, df, failedCount));
                m.put("throughput", throughput);
                result.add(m);
            }
        }
        return result;
    }

    private Map<String, Object> getStatisticLog(boolean decimal) {
        DecimalFormat df = new DecimalFormat("#,##0");
        Map<String, Object> m = new ListOrderedMap();
        // Counters are read before the lock and reused both for display and for the sample, so the
        // printed counts match the delta appended.
        long received = receivedLog.longValue();
        long processed = processedLog.longValue();
        long batchProcessed = batchProcessedLog.longValue();
        m.put("receivedLog", formatLong(decimal, df, received));
        m.put("processedLog", formatLong(decimal, df, processed));
        m.put("batchProcessedLog", formatLong(decimal, df, batchProcessed));
        m.put("deduplicatedLog", formatLong(decimal, df, deduplicatedLog.longValue()));
        m.put("failedLog", formatLong(decimal, df, failedLog.longValue()));
        m.put("failedProcessedLog", formatLong(decimal, df, failedProcessedLog.longValue()));
        m.put("failedBatchProcessedLog", formatLong(decimal, df, failedBatchProcessedLog.longValue()));
        // Same sampling as meterLog, under the same mutex: whichever of the two runs first after a
        // second has passed advances the snapshot, and the other then sees an interval of 0 and
        // skips.
        synchronized (logMeterMutex) {
            long now = System.currentTimeMillis();
            long interval = now - meterTimeLog == 0 ? 0 : (now - meterTimeLog) / 1000;
            if (interval != 0) {
                long receivedDelta = received - receivedLogCount;
                long processedDelta = processed - processedLogCount;
                long batchProcessedDelta = batchProcessed - batchProcessedLogCount;
                receiveLogSpeedometer.append(receivedDelta);
                processLogSpeedometer.append(processedDelta);
                batchProcessLogSpeedometer.append(batchProcessedDelta);
                meterTimeLog = now;
                receivedLogCount = received;
                processedLogCount = processed;
                batchProcessedLogCount = batchProcessed;
            }
        }
        Map throughput = getAllLogThroughput(decimal);
        m.put("throughput", throughput);
        return m;
    }

    private Map<String, Object> getStatisticReport(boolean decimal) {
        DecimalFormat df = new DecimalFormat("#,##0");
        Map<String, Object> m = new ListOrderedMap();
        // Mirrors getStatisticLog for reports: read the counters, sample under reportMeterMutex
        // once a second has passed, then read the speeds.
        long received = receivedReport.longValue();
        long processed = processedReport.longValue();
        m.put("receivedReport", formatLong(decimal, df, received));
        m.put("processedReport", formatLong(decimal, df, processed));
        m.put("failedReport", formatLong(decimal, df, failedReport.longValue()));
        m.put("failedProcessedReport", formatLong(decimal, df, failedProcessedReport.longValue()));
        synchronized (reportMeterMutex) {
            long now = System.currentTimeMillis();
            long interval = now - meterTimeReport == 0 ? 0 : (now - meterTimeReport) / 1000;
            if (interval != 0) {
                long receivedDelta = received - receivedReportCount;
                long processedDelta = processed - processedReportCount;
                receiveReportSpeedometer.append(receivedDelta);
                processReportSpeedometer.append(processedDelta);
                meterTimeReport = now;
                receivedReportCount = received;
                processedReportCount = processed;
            }
        }
        Map throughput = getAllReportThroughput(decimal);
        m.put("throughput", throughput);
        return m;
    }

    private Map<String, Object> getStatisticRequest(boolean decimal) {
        // Bucket counts are never cleared, not even by reset.
        DecimalFormat df = new DecimalFormat("#,##0");
        Map<String, Object> m = new ListOrderedMap();
        m.put("log", getRequestLogCountStat(requestSizeStatLog, decimal, df));
        m.put("report", getRequestLogCountStat(requestSizeStatReport, decimal, df));
        m.put("vaso", getRequestLogCountStat(requestSizeStatVaso, decimal, df));
        return m;
    }

    private Map<String, Object> getStatisticVaso(boolean decimal) {
        DecimalFormat df = new DecimalFormat("#,##0");
        Map<String, Object> m = new ListOrderedMap();
        // The only path that feeds the vaso speedometers, so vaso throughput changes only when
        // this map is built.
        long received = receivedVaso.longValue();
        long processed = processedVaso.longValue();
        m.put("receivedVaso", formatLong(decimal, df, received));
        m.put("processedVaso", formatLong(decimal, df, processed));
        m.put("failedVaso", formatLong(decimal, df, failedVaso.longValue()));
        m.put("failedProcessedVaso", formatLong(decimal, df, failedProcessedVaso.longValue()));
        synchronized (vasoMeterMutex) {
            long now = System.currentTimeMillis();
            long interval = now - meterTimeVaso == 0 ? 0 : (now - meterTimeVaso) / 1000;
            if (interval != 0) {
                long receivedDelta = received - receivedVasoCount;
                long processedDelta = processed - processedVasoCount;
                receiveVasoSpeedometer.append(receivedDelta);
                processVasoSpeedometer.append(processedDelta);
                meterTimeVaso = now;
                receivedVasoCount = received;
                processedVasoCount = processed;
            }
        }
        Map throughput = getAllVasoThroughput(decimal);
        m.put("throughput", throughput);
        return m;
    }

    private void meterForward() {
        // Works on copies of the processed and last-processed maps taken under forwardMutex.
        // initForwardMatrix and destroyForwardMatrix change every map under the same lock, so each
        // processed ID has a last count and a speedometer.
        synchronized (forwardMutex) {
            long now = System.currentTimeMillis();
            // This local shadows the processedForward field and holds plain values, not the
            // atomics.
            Map<Long, Long> processedForward = getProcessedForward();
            Map<Long, Long> lastProcessedForwardCountMap = getLastProcessedForwardCount();
            long interval = now - meterTimeForward == 0 ? 0 : (now - meterTimeForward) / 1000;
            // Returning before the loop leaves every snapshot and the shared sample time
            // unchanged.
            if (interval == 0) {
                return;
            }
            for (Entry<Long, Long> entry : processedForward.entrySet()) {
                Long forwardId = entry.getKey();
                Long processed = entry.getValue();
                Long lastProcessed = lastProcessedForwardCountMap.get(forwardId);
                long deltaCount = processed - lastProcessed;
                Speedometer speedometer = forwardSpeedometer.get(forwardId);
                speedometer.append(deltaCount);
                meterTimeForward = now;
                lastProcessedForwardCount.put(forwardId, processed);
            }
        }
    }

    /**
     * Calculate log throughput
     */
    private void meterLog() {
        // Reads the counters inside the lock, so the snapshot it stores is the value it measured.
        // Example: 1,200 at the last sample and 1,500 now, two seconds later, appends 300;
        // Speedometer turns the appended deltas into a speed.
        synchronized (logMeterMutex) {
            long now = System.currentTimeMillis();
            long received = getReceivedLogs();
            long processed = getProcessedLogs();
            long batchProcessed = getBatchProcessedLogs();
            long interval = now - meterTimeLog == 0 ? 0 : (now - meterTimeLog) / 1000;
            if (interval != 0) {
                long receiveDeltaCount = received - receivedLogCount;
                long processDeltaCount = processed - processedLogCount;
                long batchProcessDeltaCount = batchProcessed - batchProcessedLogCount;
                receiveLogSpeedometer.append(receiveDeltaCount);
                processLogSpeedometer.append(processDeltaCount);
                batchProcessLogSpeedometer.append(batchProcessDeltaCount);
                meterTimeLog = now;
                receivedLogCount = received;
                processedLogCount = processed;
                batchProcessedLogCount = batchProcessed;
            }
        }
    }

    /**
     * Calculate report throughput
     */
    private void meterReport() {
        // Report counterpart of meterLog, sharing reportMeterMutex with getStatisticReport.
        synchronized (reportMeterMutex) {
            long now = System.currentTimeMillis();
            long reportReceived = getReceivedReports();
            long reportProcessed = getProcessedReports();
            long reportInterval = now - meterTimeReport == 0 ? 0 : (now - meterTimeReport) / 1000;
            if (reportInterval != 0) {
                long receiveReportDeltaCount = reportReceived - receivedReportCount;
                long processReportDeltaCount = reportProcessed - processedReportCount;
                receiveReportSpeedometer.append(receiveReportDeltaCount);
                processReportSpeedometer.append(processReportDeltaCount);
                meterTimeReport = now;
                receivedReportCount = reportReceived;
                processedReportCount = reportProcessed;
            }
        }
    }

    /**
     * Per-category count and error count, held as atomics so producer threads can increment
     * without locking. count() and countError() are private, yet the enclosing service calls them,
     * which Java allows for nested classes; other code can only read or reset the counts.
     */
    public static class Statistic {

        private AtomicLong count = new AtomicLong();
        private AtomicLong errorCount = new AtomicLong();

        public long getCount() {
            return count.longValue();
        }

        public long getErrorCount() {
            return errorCount.longValue();
        }

        public void reset() {
            count.set(0);
            errorCount.set(0);
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this).append("count", count).
                    append("errorCount", errorCount).
                    toString();
        }

        private void count() {
            count.incrementAndGet();
        }

        private void countError() {
            errorCount.incrementAndGet();
        }
    }

    /**
     * Unite the value with an unit
     */
    private static class UnitValue {

        /**
         * Either a grouped String or a raw Double, depending on the decimal flag passed to
         * formatDouble.
         */
        private Object value;
        private String unit;

        public UnitValue(Object value, String unit) {
            this.value = value;
            this.unit = unit;
        }
    }
}
