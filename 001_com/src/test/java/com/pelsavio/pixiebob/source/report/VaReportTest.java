/*
 * Posts newline-separated JSON reports, plain or gzip-compressed, to /v1/log/va_report on a
 * started receiver for one registered device. It checks the counts in the answer, then polls the
 * report index until a document appears for each report. It also scans the process's open file
 * descriptors to confirm that nothing still points into the landing directory. The last test calls
 * the clean service directly and checks that a landed file older than the alive time is deleted
 * while a fresh one is kept.
 */
package com.pelsavio.pixiebob.source.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelsavio.pixiebob.source.RunningReceiver;
import com.pelsavio.pixiebob.source.service.ReportCleanService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.Environment;

/**
 * Reports posted to /v1/log/va_report, from the answer to their Elasticsearch documents.
 */
public class VaReportTest {
    /**
     * Used as the posting device and as the suffix of every document id looked up by document().
     */
    private static final String GUID = "GUID-REPORT-TEST";
    private static ConfigurableApplicationContext context;
    private static Environment env;

    @BeforeClass
    public static void start() throws Exception {
        context = RunningReceiver.start();
        env = context.getEnvironment();
        // The device is registered once, before any test posts as it.
        RunningReceiver.registerDevice(GUID, false);
    }

    /**
     * Builds one JSON line whose report content is a VA XML document embedded as a JSON string,
     * with its quotes escaped for both Java and JSON. The id is used as both report_id and
     * FileSHA1. The trailing newline lets several reports be concatenated into one body.
     */
    private static String report(String id, int riskLevel, String fileName) {
        return "{\"device_info\":{\"device_guid\":\"" + GUID + "\"},\"report\":{\"report_id\":\"" + id
                + "\",\"content\":\"<VAReport type=\\\"VA\\\"><Summary><RiskLevel>" + riskLevel + "</RiskLevel></Summary>"
                + "<AnalyzeReport><FileSHA1>" + id + "</FileSHA1><OrigFileName>" + fileName + "</OrigFileName>"
                + "<VirusName>TROJ_X</VirusName></AnalyzeReport></VAReport>\"}}\n";
    }

    private static RunningReceiver.Response post(String body, boolean gzip) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (gzip) {
            // try-with-resources closes the gzip stream, which writes its trailer before
            // toByteArray is called. Without the close the body would be cut short.
            try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        } else {
            bytes.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return RunningReceiver.post("/v1/log/va_report", GUID, null, bytes.toByteArray(), gzip);
    }

    /**
     * Waits for the document of a report, stored under ReportKeyGenerator's id.
     */
    private static Map<String, Object> document(String reportId) throws Exception {
        // Polls at most 300 times, 100 ms apart, so a document has about 30 seconds to appear.
        for (int i = 0; i < 300; i++) {
            Map<String, Object> document = RunningReceiver.document(env.getProperty("es.index.report.name"),
                    env.getProperty("es.docType.ddi.report.vaReport"), reportId + "_" + GUID);
            if (document != null) {
                return document;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no document for report " + reportId);
    }

    private static boolean landedFileOpen() throws IOException {
        // toRealPath resolves any symbolic links in the configured directory so it can be compared
        // with descriptor link targets. It also throws if the directory does not exist.
        Path landing = Paths.get(env.getProperty("report.landing.directory")).toRealPath();
        // Lists /proc/self/fd, where each entry is a symbolic link to what that descriptor has
        // open. This check only works on systems that provide it.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    if (Files.readSymbolicLink(fd).startsWith(landing)) {
                        return true;
                    }
                } catch (IOException closed) {
                    // closed while listed
                }
            }
        }
        return false;
    }

    @Test
    public void postedReportsAreAnsweredAndStored() throws Exception {
        // A random id keeps documents from earlier runs from satisfying the lookups.
        String id = UUID.randomUUID().toString();
        // Two reports in one uncompressed body must both be counted as input and as succeeded.
        RunningReceiver.Response plain = post(report(id + "-1", 3, "evil.exe") + report(id + "-2", 2, "doc.pdf"), false);
        assertEquals(2, plain.count("inputCount"));
        assertEquals(2, plain.count("succeededCount"));
        assertEquals(1, post(report(id + "-3", 1, "a.bin"), true).count("succeededCount"));

        Map<String, Object> first = document(id + "-1");
        assertEquals("VA", first.get("reportType"));
        // The risk level arrives as XML text but is expected back as the number 3.
        assertEquals(3, first.get("riskLevel"));
        assertEquals(id + "-1", first.get("reportId"));
        assertEquals(GUID, first.get("deviceGUID"));
        // File name and virus name are stored as lists even when there is a single AnalyzeReport.
        assertEquals(Arrays.asList("evil.exe"), first.get("origFileName"));
        assertEquals(Arrays.asList("TROJ_X"), first.get("virusName"));
        assertEquals(id + "-1", first.get("rootFileSHA1"));
        assertEquals("VA-REPORT-XMLv1-en", first.get("dddLogType"));
        for (String n : Arrays.asList("-1", "-2", "-3")) {
            // Each of the three reports, including the gzip one, must have status_code 0 in its
            // status map.
            assertEquals(0, ((Map) document(id + n).get("status")).get("status_code"));
        }
        // the landing writers are closed once the content is read
        assertFalse(landedFileOpen());
    }

    @Test
    public void reportsThatCannotBeReadAreAnsweredAsFailed() throws Exception {
        // one without device_info, then one cut off inside its content
        RunningReceiver.Response response = post("{\"report\":{\"report_id\":\"x\",\"content\":\"<VAReport/>\"}}\n"
                + "{\"device_info\":{},\"report\":{\"content\":\"<VARep", false);
        assertEquals(2, response.count("inputCount"));
        assertEquals(2, response.count("otherFailedCount"));
    }

    @Test
    public void outdatedLandedReportsAreCleaned() throws Exception {
        File landing = new File(env.getProperty("report.landing.directory"));
        // The alive time is configured in seconds and converted to milliseconds for comparison
        // with currentTimeMillis.
        long aliveMs = Long.parseLong(env.getProperty("report.landing.aliveTimeInSeconds")) * 1000L;
        // The names carry a millisecond timestamp. The old file's timestamp is the alive time plus
        // one second in the past, and the fresh file's is now.
        File old = new File(landing, "test_" + (System.currentTimeMillis() - aliveMs - 1000));
        File fresh = new File(landing, "test_" + System.currentTimeMillis());
        landing.mkdirs();
        assertTrue(old.createNewFile() && fresh.createNewFile());

        context.getBean(ReportCleanService.class).cleanOutdatedReport();
        assertFalse(old.exists());
        // delete returns true only if fresh still existed, which proves the cleaner kept it. It
        // also removes the file for later runs.
        assertTrue(fresh.delete());
    }
}
