/*
 * Log4j rollover strategy that moves the finished log file into a configured directory under a
 * random UUID prefix, so that names from successive rollovers do not collide. The plugin factory
 * takes the target directory ("location") and a name suffix ("format"). Each rollover builds a
 * synchronous rename of the manager's current file to location/<uuid>_<format> and then lets
 * logging continue in a new file with the original name.
 */
package com.pelsavio.pixiebob.source.logger;

import java.io.File;
import java.util.UUID;

import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverDescription;
import org.apache.logging.log4j.core.appender.rolling.RolloverDescriptionImpl;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.action.FileRenameAction;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

@Plugin(name = "UUIDRolloverStrategy", category = "Core", printObject = true)
public class UUIDRolloverStrategy implements RolloverStrategy {

    private final File location;
    private final String logFormat;

    public UUIDRolloverStrategy(String location, String logFormat) {
        // A null "location" attribute makes the File constructor throw, so the directory must be
        // configured.
        this.location = new File(location);
        this.logFormat = logFormat;
    }

    @PluginFactory
    public static UUIDRolloverStrategy createStrategy(
            @PluginAttribute("location") final String location,
            @PluginAttribute("format") final String logFormat,
            @PluginConfiguration final Configuration config) {
        return new UUIDRolloverStrategy(location, logFormat);
    }


    @Override
    public RolloverDescription rollover(RollingFileManager manager) throws SecurityException {
        String source = manager.getFileName();

        String uuid = UUID.randomUUID().toString();

        // For example, format "app.log" gives a target such as <location>/<random-uuid>_app.log,
        // resolved against the working directory when location is relative.
        File target = new File(location, uuid + "_" + logFormat);
        // The false flag tells Log4j's FileRenameAction not to rename an empty file.
        FileRenameAction action = new FileRenameAction(new File(source), target, false);

        // The active file name stays the same, append is false so the new file starts empty, and
        // the rename runs synchronously with no asynchronous action.
        return new RolloverDescriptionImpl(source, false, action, null);
    }
}
