/*
 * Builds the rolling appender in two ways. One test builds it directly, with a row and time
 * triggering policy and a UUID rollover strategy that moves rolled files into a working folder.
 * The other builds it from an XML configuration that names a size and time policy. The direct test
 * appends rows and reads both the rolled files and the active file. The XML test only checks which
 * policy the appender's manager holds.
 */
package com.pelsavio.pixiebob.source.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.xml.XmlConfiguration;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RollingRandomAccessFileAppenderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void rollsOverThroughTheRowPolicyIntoTheUuidLocation() throws Exception {
        File working = folder.newFolder("working");
        String fileName = new File(folder.getRoot(), "incoming_JSON.log").getPath();
        // With "3" the third row starts a rollover, as the checks below show, and the one-hour
        // interval is far longer than the test runs.
        RowAndTimeBasedTriggeringPolicy policy = RowAndTimeBasedTriggeringPolicy.createPolicy("3", "1h");
        // Rolled files go to the strategy's working folder, and its format is the suffix that each
        // rolled file name is checked to end with.
        RollingRandomAccessFileAppender appender = RollingRandomAccessFileAppender.createAppender("incoming_JSON",
                fileName, fileName + ".%d{yyyyMMddHHmmss}", true, true, 1024, true, policy,
                UUIDRolloverStrategy.createStrategy(working.getPath(), "incoming_JSON.log", null),
                PatternLayout.newBuilder().withPattern("%m%n").build(), null);
        appender.start();
        try {
            // Compared by identity, so the manager must hold the very policy object passed in.
            assertTrue(((RollingFileManager) appender.getManager()).getTriggeringPolicy() == policy);

            for (int i = 0; i < 5; i++) {
                appender.append(Log4jLogEvent.newBuilder().setLoggerName("incoming_JSON")
                        .setMessage(new SimpleMessage("row " + i)).setTimeMillis(System.currentTimeMillis()).build());
            }

            // the third row triggers the rollover before it is written
            List<String> rolled = new ArrayList<>();
            // Every file in the working folder came from a rollover. Their lines are gathered and
            // sorted because listing order is not fixed.
            for (File file : working.listFiles()) {
                assertTrue(file.getName().endsWith("_incoming_JSON.log"));
                rolled.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            }
            Collections.sort(rolled);
            // Only the two rows written before the rollover reached the rolled files.
            assertEquals("[row 0, row 1]", rolled.toString());
        } finally {
            appender.stop();
        }
        // Read after stop, so the buffered rows are in the file; the active file keeps rows 2, 3
        // and 4.
        assertEquals("[row 2, row 3, row 4]", Files.readAllLines(new File(fileName).toPath(), StandardCharsets.UTF_8).toString());
    }

    @Test
    public void aConfigurationNamesTheSizeAndTimePolicy() throws Exception {
        String fileName = new File(folder.getRoot(), "sized.log").getPath();
        // The packages attribute lets Log4j find this package's plugins by their element names,
        // and the policy asks for a 1 KB size with a one-hour interval.
        String xml = "<Configuration packages=\"com.pelsavio.pixiebob.source.logger\"><Appenders>"
                + "<RollingRandomAccessFileAppender name=\"sized\" fileName=\"" + fileName + "\" filePattern=\"" + fileName + ".%i\">"
                + "<PatternLayout pattern=\"%m%n\"/><SizeAndTimeBasedTriggeringPolicy size=\"1 KB\" interval=\"1h\"/>"
                + "<UUIDRolloverStrategy location=\"" + folder.getRoot() + "\" format=\"sized.log\"/>"
                + "</RollingRandomAccessFileAppender></Appenders></Configuration>";
        // A separately named LoggerContext leaves the rest of the JVM's logging unchanged, and
        // stopping it in finally releases the appender's file.
        LoggerContext context = new LoggerContext("sized");
        context.start(new XmlConfiguration(new ConfigurationSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))));
        try {
            RollingRandomAccessFileAppender appender = context.getConfiguration().getAppender("sized");
            assertTrue(appender.getManager().getTriggeringPolicy() instanceof SizeAndTimeBasedTriggeringPolicy);
        } finally {
            context.stop();
        }
    }
}
