/*
 * Log4j triggering policy that rolls a file once it exceeds a byte size or once a time interval
 * has passed. The plugin factory parses the "size" attribute, such as "10MB", into bytes and the
 * "interval" attribute, such as "30s", into milliseconds. Missing or unparsable values fall back
 * to 10 MB and one minute. After initialize stores the manager and sets the first deadline, each
 * isTriggeringEvent call checks the manager's current file size before the deadline. Either
 * condition restarts the interval from the current time.
 */
package com.pelsavio.pixiebob.source.logger;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.status.StatusLogger;

@Plugin(name = "SizeAndTimeBasedTriggeringPolicy", category = "Core", printObject = true)
public class SizeAndTimeBasedTriggeringPolicy implements TriggeringPolicy {

    protected static final Logger LOGGER = StatusLogger.getLogger();

    /**
     * Binary units: K is 1024 bytes, M is 1024 * 1024 = 1048576 and G is 1073741824.
     */
    private static final long KB = 1024;
    private static final long MB = KB * KB;
    private static final long GB = MB * KB;
    private static final long SECOND = 1000;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long MAX_FILE_SIZE = 10 * MB;
    private static final long DEFAULT_INTERVAL = 1 * MINUTE;

    /**
     * The optional trailing "B" lets "10M" and "10MB" parse alike, and case is ignored, so "10mb"
     * works too.
     */
    private static final Pattern VALUE_PATTERN = Pattern.compile("([0-9]+([\\.,][0-9]+)?)\\s*(|K|M|G)B?",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern VALUE_PATTERN_INTERVAL = Pattern.compile("([0-9]+([\\.,][0-9]+)?)\\s*(|s|m|h)?",
            Pattern.CASE_INSENSITIVE);

    /**
     * Both limits are final, so changing them requires rebuilding the policy through createPolicy.
     */
    private final long interval;
    private final long maxFileSize;
    private long nextRollover;
    private RollingFileManager manager;

    protected SizeAndTimeBasedTriggeringPolicy(final long maxFileSize, final long interval) {
        this.maxFileSize = maxFileSize;
        this.interval = interval;
    }

    @PluginFactory
    public static SizeAndTimeBasedTriggeringPolicy createPolicy(
            @PluginAttribute("size") final String size, @PluginAttribute("interval") final String interval) {
        // Only a missing "size" takes the 10 MB default directly; a malformed value reaches the
        // same default through valueOf.
        final long maxSize = size == null ? MAX_FILE_SIZE : valueOf(size);
        final long intervalMillis = interval == null ? DEFAULT_INTERVAL : valueOfInterval(interval);

        try{
            return new SizeAndTimeBasedTriggeringPolicy(maxSize, intervalMillis);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Converts "30s" to 30000 ms, "2m" to 120000 ms, "1h" to 3600000 ms and a bare "5" to 5000 ms
     * (seconds). Any failure logs an error and returns one minute.
     */
    private static long valueOfInterval(final String options) {
        final Matcher matcher = VALUE_PATTERN_INTERVAL.matcher(options);
        if (matcher.matches()) {
            long intervalNum;

            try {
                // The default locale decides which separator is read as decimal, and longValue
                // truncates the fraction before scaling.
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
     * Turns a size text into bytes, for example "10MB" gives 10 * 1048576 = 10485760. A bare
     * number is taken as bytes and returned unscaled. Text that does not match the pattern logs an
     * error and yields the 10 MB default.
     */
    private static long valueOf(final String options) {
        final Matcher matcher = VALUE_PATTERN.matcher(options);
        if (matcher.matches()) {
            long value;
            try {
                value = NumberFormat.getNumberInstance(Locale.getDefault()).parse(matcher.group(1)).longValue();
                final String units = matcher.group(3);
                // No unit means the number is already in bytes, so it returns before any
                // multiplication.
                if (units.isEmpty()) {
                    return value;
                }
                if (units.equalsIgnoreCase("K")) {
                    value *= KB;
                } else if (units.equalsIgnoreCase("M")) {
                    value *= MB;
                } else if (units.equalsIgnoreCase("G")) {
                    value *= GB;
                } else {
                    LOGGER.error("Units not recognized: " + options);
                    value = MAX_FILE_SIZE;
                }
            } catch (final ParseException ex) {
                LOGGER.error("Unable to parse numeric part: " + options, ex);
                value = MAX_FILE_SIZE;
            }
            return value;
        }
        LOGGER.error("Unable to parse bytes: " + options);
        return MAX_FILE_SIZE;
    }


    /**
     * Must run before isTriggeringEvent, which reads the file size through this manager.
     */
    @Override
    public void initialize(RollingFileManager manager) {
        this.manager = manager;
        nextRollover = getNextTime();
    }

    @Override
    public boolean isTriggeringEvent(LogEvent event) {
        // The comparison is strict, so a 10 MB limit triggers only once the file holds 10485761
        // bytes or more. Size is checked first, so it wins when both conditions hold.
        final boolean byFileSize = manager.getFileSize() > maxFileSize;
        final long timeMillis = event.getTimeMillis();
        if (byFileSize) {
            // Only the size path refreshes the pattern processor's time before returning.
            manager.getPatternProcessor().updateTime();
            nextRollover = getNextTime();
            return true;

        } else if (timeMillis > nextRollover) {
            nextRollover = getNextTime();
            return true;

        } else {
            return false;
        }
    }

    /**
     * Uses the system clock, so a rollover pushes the next deadline a full interval past the
     * moment it was decided.
     */
    private long getNextTime() {
        return System.currentTimeMillis() + interval;
    }


    @Override
    public String toString() {
        return String.format("SizeAndTimeBasedTriggeringPolicy(size=%d, interval=%d, nextRollover=%s)",
                maxFileSize, interval, new Date(nextRollover));
    }
}
