/*
 * Forces a rollover check on a named logger's rolling appender even when nothing is being logged.
 * evaluate finds the appender stored under the same name as the logger and hands its manager a
 * DummyLogEvent stamped with the current time. This lets time-based triggering policies end an
 * idle interval. setLoggerName must be called first.
 */
package com.pelsavio.pixiebob.source.logger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.AbstractLogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;

public class TimeBasedLogRollover {

    private String loggerName;

    public void evaluate() {
        // Assumes the appender is registered under the logger's own name and is of this type;
        // otherwise the map lookup or the cast fails.
        RollingRandomAccessFileAppender appender = (RollingRandomAccessFileAppender) (((Logger) LogManager.getLogger(loggerName)).getAppenders().get(loggerName));
        RollingFileManager manager = appender.getManager();

        manager.checkRollover(new DummyLogEvent(loggerName));
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    /**
     * A minimal event carrying only a logger name and the current time.
     * RowAndTimeBasedTriggeringPolicy recognises it and does not count it as a row.
     */
    public static class DummyLogEvent extends AbstractLogEvent {

        private String loggerName;

        public DummyLogEvent(String loggerName) {
            this.loggerName = loggerName;
        }


        @Override
        public long getTimeMillis() {
            return System.currentTimeMillis();
        }

        @Override
        public String getLoggerName() {
            return loggerName;
        }
    }
}
