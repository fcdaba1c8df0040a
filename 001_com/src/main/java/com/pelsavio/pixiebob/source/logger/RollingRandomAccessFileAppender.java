package com.pelsavio.pixiebob.source.logger;

import java.io.Serializable;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractOutputStreamAppender;
import org.apache.logging.log4j.core.appender.rolling.RollingRandomAccessFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.status.StatusLogger;

/**
 * A buffered rolling file appender whose manager stays reachable through getManager(), so the
 * application can force a rollover check (TimeBasedLogRollover) or reach the triggering policy
 * (LoggerManager). The policy is asked before every event is written.
 *
 * <pre>
 * &lt;RollingRandomAccessFileAppender name="..." fileName="..." filePattern="..."&gt;
 *     &lt;RowAndTimeBasedTriggeringPolicy row="..." interval="..."/&gt;
 *     &lt;UUIDRolloverStrategy location="..." format="..."/&gt;
 * &lt;/RollingRandomAccessFileAppender&gt;
 * </pre>
 */
@Plugin(name = "RollingRandomAccessFileAppender", category = "Core", elementType = "appender", printObject = true)
public class RollingRandomAccessFileAppender extends AbstractOutputStreamAppender<RollingRandomAccessFileManager> {

    protected static final Logger LOGGER = StatusLogger.getLogger();

    private RollingRandomAccessFileAppender(String name, Layout<? extends Serializable> layout, Filter filter,
            boolean ignoreExceptions, boolean immediateFlush, RollingRandomAccessFileManager manager) {
        super(name, layout, filter, ignoreExceptions, immediateFlush, manager);
    }

    /**
     * fileName, filePattern, a triggering policy and a rollover strategy are required; without one
     * of them the appender is not created. append and immediateFlush default to true, bufferSize
     * to 256 KiB and the layout to "%m%n".
     */
    @PluginFactory
    public static RollingRandomAccessFileAppender createAppender(
            @PluginAttribute("name") final String name,
            @PluginAttribute("fileName") final String fileName,
            @PluginAttribute("filePattern") final String filePattern,
            @PluginAttribute(value = "append", defaultBoolean = true) final boolean append,
            @PluginAttribute(value = "immediateFlush", defaultBoolean = true) final boolean immediateFlush,
            @PluginAttribute(value = "bufferSize", defaultInt = RollingRandomAccessFileManager.DEFAULT_BUFFER_SIZE) final int bufferSize,
            @PluginAttribute(value = "ignoreExceptions", defaultBoolean = true) final boolean ignoreExceptions,
            @PluginElement("Policy") final TriggeringPolicy policy,
            @PluginElement("Strategy") final RolloverStrategy strategy,
            @PluginElement("Layout") Layout<? extends Serializable> layout,
            @PluginElement("Filter") final Filter filter) {
        if (name == null || fileName == null || filePattern == null || policy == null || strategy == null) {
            LOGGER.error("RollingRandomAccessFileAppender {} needs name, fileName, filePattern, a triggering policy and a rollover strategy",
                    name);
            return null;
        }
        if (layout == null) {
            layout = PatternLayout.createDefaultLayout();
        }

        RollingRandomAccessFileManager manager = RollingRandomAccessFileManager.getRollingRandomAccessFileManager(
                fileName, filePattern, append, immediateFlush, bufferSize, policy, strategy, null, layout);
        if (manager == null) {
            return null;
        }
        // Hands the manager to the triggering policy, which needs it to roll over.
        manager.initialize();

        return new RollingRandomAccessFileAppender(name, layout, filter, ignoreExceptions, immediateFlush, manager);
    }

    @Override
    public void append(LogEvent event) {
        RollingRandomAccessFileManager manager = getManager();
        // The rollover, if due, happens before the event is written, so the event opens the new
        // file.
        manager.checkRollover(event);
        manager.setEndOfBatch(event.isEndOfBatch());
        super.append(event);
    }
}
