/*
 * Log4j triggering policy that rolls a file after a set number of logged rows or once a time
 * interval has passed, whichever comes first. The plugin factory turns the "row" and "interval"
 * attributes into a row limit and milliseconds. The appender's manager calls initialize once and
 * then isTriggeringEvent for every event. That call counts rows in an atomic counter and checks
 * the row limit before the deadline. Each rollover resets both the counter and the deadline, and
 * reports to an optional statistics service. TimeBasedLogRollover sends dummy events so that the
 * time check still runs when nothing is being logged.
 */
package com.pelsavio.pixiebob.source.logger;

import com.pelsavio.pixiebob.source.util.StatisticService;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.status.StatusLogger;

@Plugin(name = "RowAndTimeBasedTriggeringPolicy", category = "Core", printObject = true)
public class RowAndTimeBasedTriggeringPolicy implements TriggeringPolicy {

    protected static final Logger LOGGER = StatusLogger.getLogger();

    private static final long SECOND = 1000;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DEFAULT_MAX_ROW = 100000L;
    private static final long DEFAULT_INTERVAL = 1 * MINUTE;

    private static final Pattern VALUE_PATTERN_INTERVAL = Pattern.compile("([0-9]+([\\.,][0-9]+)?)\\s*(|s|m|h)?",
            Pattern.CASE_INSENSITIVE);

    private long interval;
    private long maxRow;
    /**
     * Wall-clock deadline in milliseconds, always set as now plus interval rather than from an
     * event's time.
     */
    private long nextRollover;
    private RollingFileManager manager;
    private AtomicLong currentRow = new AtomicLong();

    private StatisticService statisticService;


    protected RowAndTimeBasedTriggeringPolicy(long maxRow, long interval) {
        this.maxRow = maxRow;
        this.interval = interval;
    }

    @PluginFactory
    public static RowAndTimeBasedTriggeringPolicy createPolicy(
            @PluginAttribute("row") final String row, @PluginAttribute("interval") final String interval) {

        // A missing or non-numeric "row" value falls back to 100000 rows.
        final long maxRow = NumberUtils.toLong(row, DEFAULT_MAX_ROW);
        // Only a missing attribute takes the one-minute default here; a malformed value is handled
        // inside valueOfInterval.
        final long intervalMillis = interval == null ? DEFAULT_INTERVAL : valueOfInterval(interval);

        try{
            return new RowAndTimeBasedTriggeringPolicy(maxRow, intervalMillis);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Converts values such as "90s" (90 * 1000 = 90000 ms), "2m" (120000 ms) or a bare "5" (taken
     * as seconds, 5000 ms) into milliseconds, and returns the one-minute default on any parse
     * failure.
     */
    private static long valueOfInterval(final String options) {
        final Matcher matcher = VALUE_PATTERN_INTERVAL.matcher(options);
        if (matcher.matches()) {
            long intervalNum;

            try {
                // longValue drops any fraction before the unit factor is applied, so where '.' is
                // the decimal separator "1.5h" yields 1 * HOUR = 3600000 ms.
                intervalNum = NumberFormat.getNumberInstance(Locale.getDefault()).parse(matcher.group(1)).longValue();
                final String factor = matcher.group(3);

                if (!factor.isEmpty()) {
                    if (factor.equalsIgnoreCase("s")) {
                        intervalNum *= SECOND;

                    } else if (factor.equalsIgnoreCase("m")) {
                        intervalNum *= MINUTE;

                    } else if (factor.equalsIgnoreCase("h")) {
                        intervalNum *= HOUR;

                    } else {
                        LOGGER.error("Units not recognized: " + options);
                        intervalNum = DEFAULT_INTERVAL;
                    }
                } else {
                    // no unit given: seconds
                    intervalNum *= SECOND;
                }


            } catch (final ParseException error) {
                LOGGER.error("Unable to parse numeric part: " + options, error);
                intervalNum = DEFAULT_INTERVAL;
            }

            return intervalNum;

        } else {
            LOGGER.error("Unable to parse interval: " + options);
            return DEFAULT_INTERVAL;
        }
    }


    /**
     * Must run before isTriggeringEvent, which uses the manager; it starts the first interval from
     * the current time.
     */
    @Override
    public void initialize(RollingFileManager manager) {
        this.manager = manager;
        nextRollover = getNextTime();
    }

    /**
     * Events are handled in order: count the row and check the limit, then check the deadline.
     * Both rollover paths reset the counter to 0 and restart the interval from now.
     */
    @Override
    public boolean isTriggeringEvent(LogEvent event) {
        boolean triggered = false;

        // dummy events from the scheduled rollover check are not counted as rows
        if (!(event instanceof TimeBasedLogRollover.DummyLogEvent) && currentRow.incrementAndGet() >= maxRow) {
            triggered = true;
        }
        final String loggerName = event.getLoggerName();
        final long timeMillis = event.getTimeMillis();
        // Read after the increment, so on the row path it equals the count that reached the limit.
        final int rowCount = currentRow.intValue();

        if (triggered) {
            // Statistics are recorded only when a service has been set and at least one row was
            // counted; the last argument marks a row-based rollover as true.
            if (statisticService != null && rowCount > 0) {
                statisticService.addLogRotation(loggerName, new Date(timeMillis), rowCount, true);
            }
            // Only the row path refreshes the pattern processor's time here before rolling.
            manager.getPatternProcessor().updateTime();
            nextRollover = getNextTime();
            currentRow.set(0);
            return true;

        } else if (timeMillis > nextRollover) {
            if (statisticService != null && rowCount > 0) {
                // Same report as above, with false marking a time-based rollover.
                statisticService.addLogRotation(loggerName, new Date(timeMillis), rowCount, false);
            }
            nextRollover = getNextTime();
            currentRow.set(0);
            return true;
        }

        return false;
    }


    private long getNextTime() {
        return System.currentTimeMillis() + interval;
    }

    /**
     * A changed interval only takes effect when the next deadline is computed.
     */
    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * The new limit is compared against the running counter on the next counted event.
     */
    public void setMaxRow(long maxRow) {
        this.maxRow = maxRow;
    }

    public long getInterval() {
        return interval;
    }

    public long getMaxRow() {
        return maxRow;
    }

    /**
     * Optional; while it is unset, rollovers happen without any statistics being recorded.
     */
    public void setStatisticService(StatisticService statisticService) {
        this.statisticService = statisticService;
    }

    @Override
    public String toString() {
        return String.format("RowAndTimeBasedTriggeringPolicy(maxRow=%d, interval=%d, nextRollover=%s)",
                maxRow, interval, new Date(nextRollover));
    }
}
