/*
 * Checks that a settings reload which fails after an earlier successful one still gets its retry,
 * counted by how often a stub DAO is read. The handler is built by hand, with the stub and a
 * temporary queue folder set by reflection. The first reload must have succeeded before the second
 * one starts. The scheduled retry is then run directly through the private overload instead of
 * waiting for its timer.
 */
package com.pelsavio.pixiebob.source.forward;

import static org.junit.Assert.assertEquals;

import com.pelsavio.pixiebob.source.dao.SyslogForwardServerDAO;
import com.pelsavio.pixiebob.source.domain.SyslogForwardServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.test.util.ReflectionTestUtils;

public class ForwardQueueHandlerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The timeout bounds the polling loop below, which would spin forever if the flag never turned
     * true.
     */
    @Test(timeout = 30000)
    public void aFailedReloadAfterASuccessfulOneIsRetried() throws Exception {
        // The second read of the settings fails; every other read finds no server.
        AtomicInteger reads = new AtomicInteger();
        SyslogForwardServerDAO dao = new SyslogForwardServerDAO() {
            @Override
            public List<SyslogForwardServer> findEnabledDetectionLogSettings() {
                if (reads.incrementAndGet() == 2) {
                    throw new IllegalStateException("database down");
                }
                return Collections.emptyList();
            }
        };
        ForwardQueueHandler handler = new ForwardQueueHandler();
        ReflectionTestUtils.setField(handler, "serverDao", dao);
        ReflectionTestUtils.setField(handler, "queueRootDirectory", folder.getRoot().getAbsolutePath());

        handler.reloadForwardSetting();
        // Polling the flag makes sure the second call meets the failing read only after the first
        // reload has succeeded.
        while (!(Boolean) ReflectionTestUtils.getField(handler, "isLastReloadSuccess")) {
            Thread.sleep(20);
        }
        // This call makes the second read, the one that throws.
        handler.reloadForwardSetting();

        // the retry that the failure scheduled, run now instead of 60 s later
        ReflectionTestUtils.invokeMethod(handler, "reloadForwardSetting", true);
        // Three reads: the first reload finds no server, the second throws, and the retry reads
        // the settings once more.
        assertEquals(3, reads.get());
    }
}
