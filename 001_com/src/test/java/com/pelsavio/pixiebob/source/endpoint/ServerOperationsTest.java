/*
 * Exercises the operator paths under /server and the scheduled jobs of the running receiver, using
 * the same context as the other test classes. server fetches a path, asserts status 1 and returns
 * the reply; stat picks one named value out of a group of the content; waitFor polls a condition
 * for up to 25 s. Tests that change shared settings, such as the row limit, log level, statistics,
 * throttling or a paused trigger, undo the change in finally so that later tests in the same JVM
 * start from the defaults.
 */
package com.pelsavio.pixiebob.source.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.pelsavio.pixiebob.source.RunningReceiver;
import com.pelsavio.pixiebob.source.logger.RowAndTimeBasedTriggeringPolicy;
import com.pelsavio.pixiebob.source.service.DatabaseStatusManager;
import com.pelsavio.pixiebob.source.service.LoggerManager;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The operator endpoint /server/... and the scheduled jobs of the running receiver.
 */
public class ServerOperationsTest {
    private static final String GUID = "GUID-SERVER-TEST";
    private static ConfigurableApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        context = RunningReceiver.start();
        RunningReceiver.registerDevice(GUID, false);
    }

    /**
     * Gson reads JSON numbers as Double, which is why status is compared with 1.0.
     */
    private static Map<String, Object> server(String path) throws Exception {
        Map<String, Object> response = new Gson().fromJson(RunningReceiver.get("/server" + path), Map.class);
        assertEquals(1.0, response.get("status"));
        return response;
    }

    /**
     * The content is a map of groups, each a map of names, for example group "throttle" and name
     * "current level".
     */
    private static Object stat(String path, String group, String name) throws Exception {
        Map<String, Map<String, Map>> content = (Map) server(path).get("content");
        return content.get(group).get(name);
    }

    /**
     * Polls every 200 ms until 25000 ms have passed, then checks once more, so the result reflects
     * the state at the deadline.
     */
    private static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 25000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        return condition.call();
    }

    @Test
    public void incomingLinesRollIntoTheWorkingFolderAndTheImportJobIndexesAndRemovesThem() throws Exception {
        // The random suffix makes the logKey unique for each run, so the document found cannot be
        // left over from an earlier run.
        String key = GUID + "-" + UUID.randomUUID();
        Logger incoming = LogManager.getLogger("incoming_JSON");
        RowAndTimeBasedTriggeringPolicy policy = context.getBean(LoggerManager.class).getTriggeringPolicy("JSON");
        policy.setMaxRow(1);
        try {
            // every row now rolls the file before it is written, so the second rolls the first
            for (String id : new String[] {key, key + "-next"}) {
                incoming.info("{\"header\":{\"logKey\":\"" + id + "\",\"category\":\"DDI-CAV-JSONv1-en\"},\"payload\":{\"msg\":\"" + id + "\"}}");
            }
        } finally {
            // Puts back a limit of 10000 rows, even if logging failed, so later rows are not each
            // rolled into their own file.
            policy.setMaxRow(10000);
        }
        // Once the import job has handled the rolled file, this folder is expected to become
        // empty.
        File working = new File(context.getEnvironment().getProperty("log.folder.base"), "DDI/working");
        // The document id is expected to be the logKey of the first row, in index ddi_log with
        // type detection.
        assertTrue(waitFor(() -> RunningReceiver.document("ddi_log", "detection", key) != null));
        assertTrue(waitFor(() -> working.list().length == 0));
    }

    @Test
    public void theHealthJobBringsTheDatabaseBackToHealthy() throws Exception {
        DatabaseStatusManager database = context.getBean(DatabaseStatusManager.class);
        // db.failureCount.index=3 failures make it unhealthy; only the scheduled checkHealth restores it
        for (int i = 0; i < 3; i++) {
            database.addFailureCount(new IllegalStateException("down"));
        }
        // The three failures turn the state unhealthy at once; waitFor then gives the scheduled
        // check up to 25 s to bring it back.
        assertFalse(database.isHealthy());
        assertTrue(waitFor(database::isHealthy));
    }

    @Test
    public void logLevelNamesAreMappedStoredAndReadBack() throws Exception {
        try {
            // "warning" is expected to map to WARN, which is then read back both through
            // /log_level and from the file named by logger.level.conf; "Critical" maps to FATAL.
            assertEquals("The log level is WARN", server("/log_level/warning").get("content"));
            assertEquals("WARN", ((Map) server("/log_level").get("content")).get("logLevel"));
            assertEquals("WARN", FileUtils.readFileToString(new File(context.getEnvironment().getProperty("logger.level.conf")),
                    StandardCharsets.UTF_8));
            assertEquals("The log level is FATAL", server("/log_level/Critical").get("content"));
        } finally {
            // an unknown name gives the default level
            assertEquals("The log level is ERROR", server("/log_level/verbose").get("content"));
        }
    }

    @Test
    public void statisticsCountOnlyWhileEnabledAndResetToZero() throws Exception {
        // Unlike a bare body, this line names the registered device inside device_info.
        byte[] line = ("{\"device_info\":{\"device_guid\":\"" + GUID + "\"},\"log\":{}}\n").getBytes(StandardCharsets.UTF_8);
        // Resetting first makes the count start from zero; Gson then reads a count of one as 1.0.
        server("/stat/reset");
        try {
            // The disable reply carries the statistic group, in which enabled is expected to be
            // false.
            assertEquals(false, stat("/stat/disable?formatted=false", "statistic", "enabled"));
            RunningReceiver.post("/v1/log/ddi", GUID, null, line, false);
            assertEquals(0.0, server("/stat/count").get("content"));
        } finally {
            // Turned back on in finally so that a failed assertion cannot leave counting off for
            // other tests.
            server("/stat/enable");
        }
        RunningReceiver.post("/v1/log/ddi", GUID, null, line, false);
        assertEquals(1.0, server("/stat/count").get("content"));
        // The reset reply shows receivedLog as the string "0", not as a number.
        assertEquals("0", ((Map) stat("/stat/reset", "statistic", "log")).get("receivedLog"));
    }

    @Test
    public void throttleLevelsFollowTheBacklogAndLevelZeroRestoresTheDefaultLimit() throws Exception {
        // the scheduled evaluation would set the level from the real backlog meanwhile
        server("/throttle/evaluation/disable");
        try {
            // qos.max.queue.size 100000, warning at 80 % in 4 divisions: levels 80000, 86666, 93332, 100000
            server("/throttle/indicator/79999");
            // 79999 is just below the first threshold of 80000, so the level is 0; 86666 reaches
            // the second threshold and 100000 the fourth.
            assertEquals(0.0, stat("/stat/show?formatted=false", "throttle", "current level"));
            server("/throttle/indicator/86666");
            assertEquals(2.0, stat("/stat/show?formatted=false", "throttle", "current level"));
            server("/throttle/indicator/100000");
            assertEquals(4.0, stat("/stat/show?formatted=false", "throttle", "current level"));
        } finally {
            // Level 0 is expected to put the default network limit back, which the assertion after
            // the finally block checks as 104857600.
            server("/throttle/level/0");
            server("/throttle/evaluation/enable");
        }
        assertEquals(104857600.0, ((Map) stat("/stat/show?formatted=false", "throttle", "network limit")).get("value"));
    }

    /**
     * Reads the value of the throttle group's network limit from an unformatted status read.
     */
    private static Object networkLimit() throws Exception {
        return ((Map) stat("/stat/show?formatted=false", "throttle", "network limit")).get("value");
    }

    @Test
    public void throttleLimitsStepFromTheLimitInForceAndRetraceTheirPath() throws Exception {
        server("/throttle/evaluation/disable");
        try {
            // each level halves the default 104857600 (qos.throttling.factor.network 0.5)
            server("/throttle/indicator/86666");
            // Worked example: level 2 gives 104857600 × 0.5 × 0.5 = 26214400, level 4 gives
            // 104857600 × 0.5⁴ = 6553600, and going back to level 2 gives 26214400 again.
            assertEquals(26214400.0, networkLimit());
            server("/throttle/indicator/100000");
            assertEquals(6553600.0, networkLimit());
            server("/throttle/indicator/86666");
            assertEquals(26214400.0, networkLimit());
        } finally {
            server("/throttle/level/0");
            server("/throttle/evaluation/enable");
        }
    }

    @Test
    public void throttlingEnabledAgainUnderTheSameBacklogLowersTheLimitAgain() throws Exception {
        server("/throttle/evaluation/disable");
        try {
            server("/throttle/indicator/86666");
            // Turning throttling off while the backlog indicator stays at 86666 is expected to
            // give back the full 104857600.
            server("/throttle/disable");
            assertEquals(104857600.0, networkLimit());
            server("/throttle/enable");
            // Sending the same indicator after re-enabling is expected to lower the limit again,
            // to 26214400.
            server("/throttle/indicator/86666");
            assertEquals(26214400.0, networkLimit());
        } finally {
            // Enabled first, so that the level reset and the evaluation below start again from a
            // throttling-on state.
            server("/throttle/enable");
            server("/throttle/level/0");
            server("/throttle/evaluation/enable");
        }
    }

    @Test
    public void receiveThroughputStaysPositiveAcrossAReset() throws Exception {
        RunningReceiver.post("/v1/log/ddi", GUID, null,
                ("{\"device_info\":{\"device_guid\":\"" + GUID + "\"},\"log\":{}}\n").getBytes(StandardCharsets.UTF_8), false);
        // a status read samples the counts at most once a second
        Thread.sleep(1100);
        server("/stat/show");
        // The reset comes after one sample; the assertion expects the rate read 1.1 s later to
        // stay above zero even though the counts start again from zero.
        server("/stat/reset");
        Thread.sleep(1100);
        Map log = (Map) stat("/stat/show?formatted=false", "statistic", "log");
        assertTrue((Double) ((Map) ((Map) log.get("throughput")).get("receive throughput")).get("value") > 0);
    }

    @Test
    public void everyForwardGetsAThroughputSampleOnAStatusRead() throws Exception {
        StatisticService statistics = context.getBean(StatisticService.class);
        // Two forward ids that are picked out of the reply's forward list by ID below, where they
        // appear as strings.
        long[] ids = {9001, 9002};
        // the scheduled meter job samples forwards too; it is held so that only the status read samples
        TriggerKey meterTrigger = TriggerKey.triggerKey("statisticMeterTrigger");
        context.getBean(Scheduler.class).pauseTrigger(meterTrigger);
        try {
            for (long id : ids) {
                // as ForwardQueueHandler does for each configured forward
                statistics.initForwardMatrix(id, 10, 1000);
                // Five processed entries give each forward a count for the sample to turn into a
                // throughput.
                statistics.addProcessedForward(id, 5);
            }
            // More than one second has to pass so that the status read takes a new sample.
            Thread.sleep(1100);
            Map statistic = (Map) ((Map) server("/stat/show?formatted=false").get("content")).get("statistic");
            int sampled = 0;
            for (Map forward : (List<Map>) statistic.get("forward")) {
                // The list may also hold other forwards of the running receiver; only these two
                // are counted, and both must show a positive throughput.
                if (forward.get("ID").equals("9001") || forward.get("ID").equals("9002")) {
                    assertTrue((Double) ((Map) forward.get("throughput")).get("value") > 0);
                    sampled++;
                }
            }
            assertEquals(2, sampled);
        } finally {
            // The forwards are removed and the trigger resumed in finally, so the meter job runs
            // again for later tests.
            for (long id : ids) {
                statistics.destroyForwardMatrix(id);
            }
            context.getBean(Scheduler.class).resumeTrigger(meterTrigger);
        }
    }
}
