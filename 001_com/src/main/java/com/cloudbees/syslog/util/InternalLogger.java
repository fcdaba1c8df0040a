/*
 * Bridges java.util.logging levels onto a Log4j 2 logger. Each wrapper holds one Log4j logger
 * looked up by name, and every level-named method ends in the three-argument log, which translates
 * the level through the static table before delegating to Log4j.
 */
package com.cloudbees.syslog.util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wrapper around a {@link org.apache.logging.log4j.Logger}.
 */
public class InternalLogger {

    /**
     * Only these eight java.util.logging levels have a Log4j counterpart. Any other level, such as
     * ALL or a null level, looks up as null.
     */
    private static Map<Level, org.apache.logging.log4j.Level> log4jLevelMap = new HashMap<Level, org.apache.logging.log4j.Level>() {{
        put(Level.FINEST, org.apache.logging.log4j.Level.TRACE);
        // FINE and FINER both land on DEBUG, so the two cannot be enabled separately on the Log4j
        // side.
        put(Level.FINE, org.apache.logging.log4j.Level.DEBUG);
        put(Level.FINER, org.apache.logging.log4j.Level.DEBUG);
        put(Level.CONFIG, org.apache.logging.log4j.Level.INFO);
        put(Level.INFO, org.apache.logging.log4j.Level.INFO);
        put(Level.WARNING, org.apache.logging.log4j.Level.WARN);
        put(Level.SEVERE, org.apache.logging.log4j.Level.ERROR);
        put(Level.OFF, org.apache.logging.log4j.Level.OFF);
    }};

    /**
     * Returns a new wrapper on every call; no instances are cached here.
     */
    public static InternalLogger getLogger(@Nullable String name) {
        return new InternalLogger(name);
    }

    /**
     * A null class passes a null name on; otherwise the fully qualified class name is used.
     */
    public static InternalLogger getLogger(@Nullable Class c) {
        return getLogger(c==null?null:c.getName());
    }

    private final Logger log4jLogger;

    public InternalLogger(String name) {
        log4jLogger = LogManager.getLogger(name);
    }

    /**
     * Looks the level up in the static table first, so a level missing from it reaches Log4j as
     * null.
     */
    public boolean isLoggable(Level level) {
        return log4jLogger.isEnabled(log4jLevelMap.get(level));
    }

    public void finest(@Nullable String msg) {
        log(Level.FINEST, msg);
    }

    public void fine(@Nullable String msg) {
        log(Level.FINE, msg);
    }

    public void finer(@Nullable String msg) {
        log(Level.FINER, msg);
    }

    public void info(@Nullable String msg) {
        log(Level.INFO, msg);
    }

    /**
     * Used to bridge from java.util.logging to Log4j2
     */
    public void log(@Nullable Level level, @Nullable String msg) {
        log(level, msg, null);
    }

    public void warn(@Nullable String msg) {
        log(Level.WARNING, msg);
    }

    public void warn(@Nullable String msg, @Nullable Throwable t) {
        log(Level.WARNING, msg, t);
    }

    /**
     * Used to bridge from java.util.logging to Log4j2
     */
    public void log(@Nullable Level level, @Nullable String msg, @Nullable Throwable t) {
        // Without a throwable the two-argument Log4j call is used, so no null exception is handed
        // on; both branches translate the level the same way.
        if (t == null) {
            log4jLogger.log(log4jLevelMap.get(level), msg);
        } else {
            log4jLogger.log(log4jLevelMap.get(level), msg, t);
        }
    }
}
