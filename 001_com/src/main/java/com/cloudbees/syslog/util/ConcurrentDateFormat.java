package com.cloudbees.syslog.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import javax.annotation.Nonnull;

/**
 * Thread safe and fast {@link SimpleDateFormat} implementation.
 * Grab {@link SimpleDateFormat} instance from the pool or create a new one if the pool is empty.
 */
public class ConcurrentDateFormat {

    private final BlockingQueue<SimpleDateFormat> dateFormats;
    private TimeZone timeZone;
    private final String pattern;
    private final Locale locale;

    public ConcurrentDateFormat(String pattern, Locale locale, TimeZone timeZone, int poolSize) {
        // The pool keeps at most poolSize instances. When it is full, the offer in format drops
        // the returned instance, so extra instances created under contention are discarded.
        this.dateFormats = new LinkedBlockingDeque<SimpleDateFormat>(poolSize);
        this.pattern = pattern;
        this.locale = locale;
        this.timeZone = timeZone;
    }

    @Nonnull
    public String format(@Nonnull Date date) {
        SimpleDateFormat dateFormat = dateFormats.poll();
        if (dateFormat == null) {
            // pool is empty, create a new instance
            dateFormat = new SimpleDateFormat(pattern, locale);
            dateFormat.setTimeZone(timeZone);
        }
        try {
            // An instance can come back to the pool after setTimeZone has cleared it, still
            // holding the old zone. The zone is therefore checked on every use.
            if (!dateFormat.getTimeZone().equals(timeZone)) {
                dateFormat.setTimeZone(timeZone);
                // there is no way to go over dateFormats and modify the underlying timezone
            }
            return dateFormat.format(date);
        } finally {
            dateFormats.offer(dateFormat);
        }
    }

    public void setTimeZone(TimeZone timeZone) {
        if (!this.timeZone.equals(timeZone)) {
            this.timeZone = timeZone;
            // Only idle instances are dropped here; instances that are in use are corrected when
            // they are next used.
            dateFormats.clear();
        }
    }

    @Override
    public String toString() {
        return "ConcurrentDateFormat[pattern=" + pattern + "]";
    }
}
