/*
 * Lets callers read and change the application's log level at runtime and keeps the chosen level
 * in a file so that it survives restarts. At startup loadLogLevel reads that file and hands its
 * text to setLevel. setLevel maps the name to a log4j Level, rewrites the file through a temp
 * file, and then pushes the level into three logger configs of the live log4j context.
 * getTriggeringPolicy reaches into a named appender to expose its custom rollover policy.
 */
package com.pelsavio.pixiebob.source.service;

import com.pelsavio.pixiebob.source.logger.RollingRandomAccessFileAppender;
import com.pelsavio.pixiebob.source.logger.RowAndTimeBasedTriggeringPolicy;
import com.pelsavio.pixiebob.source.util.Footprint;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Accepts a level name in any case, stores it in the file at logger.level.conf and applies it to
 * the com.pelsavio, syslog-forward and com.cloudbees.syslog loggers.
 */
@Service("loggerManager")
public class LoggerManager {

    /**
     * Used whenever the requested name is null or not a key of transformedLogLevels.
     */
    private static final Level DEFAULT_LEVEL = Level.ERROR;
    private Logger logger = LogManager.getLogger(getClass());

    /**
     * Keys are upper-case, so setLevel upper-cases the input before lookup. Two aliases fold onto
     * log4j names: "warning" becomes "WARNING" and maps to "WARN", and "critical" maps to "FATAL".
     * Any other name, such as "trace", finds nothing.
     */
    private Map<String, String> transformedLogLevels = new HashMap<String, String>() {

        {
            // debug level
            put("DEBUG", Level.DEBUG.toString());
            // information level
            put("INFO", Level.INFO.toString());
            // warning level
            put("WARN", Level.WARN.toString());
            put("WARNING", Level.WARN.toString());
            // error level
            put("ERROR", Level.ERROR.toString());
            // critical level
            put("CRITICAL", Level.FATAL.toString());
            put("FATAL", Level.FATAL.toString());
            // turn off level
            put("OFF", Level.OFF.toString());
        }
    };

    /**
     * Read once by loadLogLevel and overwritten by every setLevel call.
     */
    @Value("${logger.level.conf}")
    private String configFile;
    /**
     * Prefix for the logger and appender names that getTriggeringPolicy looks up.
     */
    @Value("${log.logger.incoming}")
    private String loggerName;
    @Value("${log.logger.syslogForward}")
    private String syslogForwardLoggerName;

    @Footprint(debugOnly = true)
    public String getLogLevel() {
        org.apache.logging.log4j.core.Logger logger = (org.apache.logging.log4j.core.Logger) LogManager
                .getLogger("com.pelsavio");
        // Reads the level of "com.pelsavio", one of the loggers setLevel changes.
        return logger.getLevel().toString();
    }

    /**
     * Looks up the logger and the appender that share the name "<loggerName>_<appenderName>". The
     * casts require that appender to be a RollingRandomAccessFileAppender whose manager holds a
     * RowAndTimeBasedTriggeringPolicy; otherwise a ClassCastException is thrown.
     */
    public RowAndTimeBasedTriggeringPolicy getTriggeringPolicy(String appenderName) {
        String currentAppenderName = loggerName + "_" + appenderName;
        return (RowAndTimeBasedTriggeringPolicy) ((RollingRandomAccessFileAppender) ((org.apache.logging.log4j.core.Logger) LogManager.getLogger(currentAppenderName))
                .getAppenders().get(currentAppenderName))
                        .getManager()
                                .getTriggeringPolicy();
    }

    /**
     * Runs once after injection. A missing file leaves logLevel null, so setLevel falls back to
     * ERROR and writes that back to the file. The file text is used verbatim, so any surrounding
     * whitespace makes the lookup miss and ERROR applies.
     */
    @PostConstruct
    public void loadLogLevel() throws Exception {
        String logLevel = null;
        if (configFile != null) {
            File file = new File(configFile);
            if (file.exists()) {
                logLevel = FileUtils.readFileToString(file);
                logger.info("log level in [{}] is {}", configFile, logLevel);
            }
        }
        setLevel(logLevel);
    }

    @Footprint
    public String setLevel(String level) {
        // For example, "critical" becomes "CRITICAL" and then "FATAL", while null or an unknown
        // name gives null.
        String upperCaseLevel = level == null ? null : transformedLogLevels.get(StringUtils.upperCase(level));
        // Level.toLevel returns the default when given null, so any unrecognised input ends up as
        // ERROR.
        Level lev = Level.toLevel(upperCaseLevel, DEFAULT_LEVEL);
        if (logger.isInfoEnabled()) {
            logger.info("set log level to " + lev);
        }
        String newLogLevel = lev.toString();
        // The mapped name differs from the chosen level only when the input was null or
        // unrecognised.
        if (logger.isDebugEnabled() && !StringUtils.equalsIgnoreCase(upperCaseLevel, lev.toString())) {
            logger.debug("parameter 'level' is null or invalid, use default log level [{}] instead", DEFAULT_LEVEL);
        }
        File confFile = null;
        try {
            // The value is written to a temp file and then moved into place. The old file is
            // deleted first because commons-io moveFile refuses to overwrite an existing
            // destination.
            confFile = File.createTempFile("LogReceiver_LogLevel", ".conf");
            FileUtils.write(confFile, newLogLevel, false);
            File configFileHandle = new File(configFile);
            configFileHandle.delete();
            FileUtils.moveFile(confFile, configFileHandle);
        } catch (Exception e) {
            logger.error(String.format("unable to persist log level into config file [%s]", configFile), e);
        } finally {
            // If the move did not happen, the temp file would otherwise be left behind.
            if (confFile != null && confFile.exists()) {
                FileUtils.deleteQuietly(confFile);
            }
        }
        // The change only reaches existing loggers after updateLoggers re-binds them to the
        // modified configuration. If no config exists under one of these exact names, log4j
        // returns the nearest ancestor config, and that one is changed instead.
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();
        config.getLoggerConfig("com.pelsavio").setLevel(lev);
        config.getLoggerConfig(this.syslogForwardLoggerName).setLevel(lev);
        config.getLoggerConfig("com.cloudbees.syslog").setLevel(lev);
        context.updateLoggers();
        return newLogLevel;
    }
}
