/*
 * Posts DDI and DDDNA logs to the started receiver and follows them into Elasticsearch documents,
 * tb_ioc_data rows, endpoint documents and the error log. Storage happens after the HTTP answer,
 * so results are read through waitFor, which polls until a value shows up. Each test puts a fresh
 * UUID into log ids, rule names or IOC values, so data from earlier runs cannot match. The
 * deduplication filter bean is also called directly. Two tests write raw HTTP over a socket to
 * send a broken gzip body and a body shorter than its Content-Length.
 */
package com.pelsavio.pixiebob.source.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;
import com.pelsavio.pixiebob.logformat.json.LuwakHeader;
import com.pelsavio.pixiebob.source.RunningReceiver;
import com.pelsavio.pixiebob.source.controller.LogController;
import com.pelsavio.pixiebob.source.queue.filter.LogFilter;
import com.pelsavio.pixiebob.source.util.RequestStatusManager;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.context.embedded.EmbeddedWebApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Logs posted to /v1/log/ddi and /v1/log/dddna, followed to Elasticsearch and tb_ioc_data.
 */
public class LogIngestionJobTest {
    /**
     * Device registered before the tests; every post and every document id uses it.
     */
    private static final String GUID = "GUID-LOG-TEST";
    private static ConfigurableApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        context = RunningReceiver.start();
        RunningReceiver.registerDevice(GUID, false);
    }

    /**
     * Builds one CAV log line ending in a newline, so callers can join lines into one body. Only
     * the id, dst and cccaDestination vary; rt, src, the interested host and risk level 3 stay
     * fixed.
     */
    private static String ddiLine(String id, String dst, String destination) {
        return "{\"device_info\":{\"device_guid\":\"" + GUID + "\",\"ProductName\":\"DDI\",\"ProductVersion\":\"5.1\"},"
                + "\"log\":{\"id\":\"" + id + "\",\"logType\":\"CAV\",\"rt\":\"2026-12-17T09:30:00+0000\","
                + "\"src\":\"10.1.1.5\",\"dst\":\"" + dst + "\",\"interestedIp\":\"10.1.1.5\",\"interestedHost\":\"pc1\","
                + "\"deviceDirection\":\"1\",\"severity\":\"8\",\"cccaDetection\":\"Yes\",\"cccaDetectionSource\":\"0\","
                + "\"cccaDestinationFormat\":\"IP_DOMAIN\",\"cccaDestination\":\"" + destination + "\",\"cccaRiskLevel\":\"3\"}}\n";
    }

    /**
     * Calls value once, then every 200 ms while it gives null or FALSE, for at most 20 s. The last
     * value is returned even if still null, and the caller's assertion then fails on it.
     */
    private static <T> T waitFor(Callable<T> value) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        T result = value.call();
        while ((result == null || Boolean.FALSE.equals(result)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            result = value.call();
        }
        return result;
    }

    /**
     * Document ids join the GUID, the category and the log id with underscores, such as
     * GUID-LOG-TEST_DDI-CAV-JSONv1-en_<run>-1.
     */
    private static Map<String, Object> document(String category, String id) throws Exception {
        return waitFor(() -> RunningReceiver.document("ddi_log", "detection", GUID + "_" + category + "_" + id));
    }

    @Test
    public void ddiLogsAreNormalisedIntoElasticsearchAndTheirIocIntoTheDatabase() throws Exception {
        String run = UUID.randomUUID().toString();
        String destination = "c2-" + run + ".example.org";
        RunningReceiver.Response response = RunningReceiver.post("/v1/log/ddi", GUID, null,
                (ddiLine(run + "-1", "8.8.8.8", destination) + ddiLine(run + "-2", "10.9.9.9", "other.example.org"))
                        .getBytes(StandardCharsets.UTF_8), false);
        // Code 0 with two successes means both lines of the body were accepted.
        assertEquals(0, response.code());
        assertEquals(2, response.count("succeededCount"));

        Map<String, Object> document = document("DDI-CAV-JSONv1-en", run + "-1");
        // The deviceDirection 1 of the line is stored as outbound.
        assertEquals("outbound", document.get("deviceDirection"));
        assertEquals("usa", document.get("dstCountry"));
        // rt with its +0000 offset as epoch milliseconds: 1797499800 seconds times 1000.
        assertEquals(1797499800000L, ((Number) document.get("rtTime")).longValue());
        // The string "3" of cccaRiskLevel is stored as a number.
        assertEquals(3, document.get("cccaRiskLevel"));
        assertEquals("DDI-CAV-JSONv1-en", document.get("dddLogType"));
        assertEquals("private network", document("DDI-CAV-JSONv1-en", run + "-2").get("dstCountry"));

        JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
        // The query gives null while no row exists, so waitFor keeps polling until the IOC row for
        // this destination and device is written.
        assertEquals(Integer.valueOf(3), waitFor(() -> jdbc.query(
                "SELECT risk_level FROM tb_ioc_data WHERE data = ? AND device_guid = ?",
                rs -> rs.next() ? rs.getInt(1) : null, destination, GUID)));
        // The endpoint document keyed by interestedIp takes interestedHost as its hostname.
        assertEquals("pc1", waitFor(() -> RunningReceiver.document("ddd-endpoint", "ddd-endpoint", "10.1.1.5")).get("hostname"));
    }

    @Test
    public void gzipBodiesAreReadAndARepeatedLogIsStoredOnce() throws Exception {
        String run = UUID.randomUUID().toString();
        // %s is filled with a different log id per post, while ruleName carries run so that the
        // search below finds only this test's documents.
        String line = "{\"device_info\":{\"device_guid\":\"" + GUID + "\",\"ProductName\":\"DDDNA\",\"ProductIP\":\"10.0.0.9\"},"
                + "\"log\":{\"id\":\"%s\",\"timestamp\":\"1797500400123\",\"endpointIp\":\"10.3.3.3\",\"endpointHost\":\"ws3\","
                + "\"ruleName\":\"" + run + "\",\"attackPattern\":\"[12,4,200]\"}}\n";
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, which must happen before toByteArray reads
        // the bytes.
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write(String.format(line, run + "-1").getBytes(StandardCharsets.UTF_8));
        }
        // The last argument marks the body as gzip.
        assertEquals(1, RunningReceiver.post("/v1/log/dddna", GUID, null, gzipped.toByteArray(), true).count("succeededCount"));
        // The pattern [12,4,200] sorted ascending is 4, 12, 200, each written as two hex digits:
        // 04, 0c, c8.
        assertEquals("040cc8", document("DDDNA-DETECTION-JSONv1-en", run + "-1").get("attackPatternSortAsc"));

        // The baseline is taken before the duplicate is sent, because the counter is shared with
        // the other tests.
        long deduplicated = context.getBean(StatisticService.class).getDeduplicatedLog();
        // the same log under another id, within the de-duplication window
        RunningReceiver.post("/v1/log/dddna", GUID, null, String.format(line, run + "-2").getBytes(StandardCharsets.UTF_8), false);
        // The counter must rise by exactly one.
        assertEquals(Boolean.TRUE, waitFor(() -> context.getBean(StatisticService.class).getDeduplicatedLog() == deduplicated + 1));
        // A refresh makes every indexed document searchable, so a total of 1 shows that the second
        // log was not stored.
        context.getBean(TransportClient.class).admin().indices().prepareRefresh("ddi_log").get();
        assertEquals(1L, context.getBean(TransportClient.class).prepareSearch("ddi_log")
                .setQuery(QueryBuilders.termQuery("ruleName.keyword", run)).get().getHits().getTotalHits());
    }

    @Test
    public void linesOfNoCategoryOrNotJsonAreCountedAndGoToTheErrorLogger() throws Exception {
        String run = UUID.randomUUID().toString();
        // ProductName OTHER has no category. This line is valid JSON and counts as unsupported,
        // while the line after it is not JSON and counts as another failure.
        String unsupported = "{\"device_info\":{\"device_guid\":\"" + GUID + "\",\"ProductName\":\"OTHER\"},\"log\":{\"id\":\"" + run + "\"}}";
        RunningReceiver.Response response = RunningReceiver.post("/v1/log/ddi", GUID, null,
                (unsupported + "\nnot json " + run + "\n").getBytes(StandardCharsets.UTF_8), false);
        // The request still answers code 0 although no line succeeded.
        assertEquals(0, response.code());
        assertEquals(0, response.count("succeededCount"));
        assertEquals(1, response.count("unsupportedLogCount"));
        assertEquals(1, response.count("otherFailedCount"));

        // The error log is read from the folder given by pixiebob.data.
        File errorLog = new File(System.getProperty("pixiebob.data"), "log/error.log");
        String errors = new String(Files.readAllBytes(errorLog.toPath()), StandardCharsets.UTF_8);
        assertTrue(errors.contains(unsupported));
        assertTrue(errors.contains("not json " + run));
    }

    @Test
    public void anEndpointWithoutAHostTakesTheHostOfTheMatchingSide() throws Exception {
        // A random 10.77 address, with a third part from 0 to 249 and a fourth from 1 to 250, so
        // that no earlier endpoint document exists for it.
        String ip = "10.77." + new Random().nextInt(250) + "." + (1 + new Random().nextInt(250));
        // The line gains shost and dhost and loses interestedHost. The hostname then has to come
        // from the side whose address equals interestedIp, here src.
        String line = ddiLine(UUID.randomUUID().toString(), "10.9.9.9", "other.example.org")
                .replace("\"src\":\"10.1.1.5\"", "\"src\":\"" + ip + "\",\"shost\":\"src-host\",\"dhost\":\"dst-host\"")
                .replace("\"interestedIp\":\"10.1.1.5\",\"interestedHost\":\"pc1\"", "\"interestedIp\":\"" + ip + "\"");
        assertEquals(1, RunningReceiver.post("/v1/log/ddi", GUID, null, line.getBytes(StandardCharsets.UTF_8), false)
                .count("succeededCount"));
        assertEquals("src-host", waitFor(() -> RunningReceiver.document("ddd-endpoint", "ddd-endpoint", ip)).get("hostname"));
    }

    /**
     * Builds an event straight from a header and a payload with a random log key; the range field
     * is put, with the given time, only when one is named.
     */
    private static JsonLogEvent event(String category, String msg, String rangeField, long time) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("msg", msg);
        if (rangeField != null) {
            payload.put(rangeField, time);
        }
        return new JsonLogEvent(new LuwakHeader("1", UUID.randomUUID().toString(), "1", category, ""), payload);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deduplicationKeepsCategoriesApartAndTakesAMissingRangeFieldAsNull() throws Exception {
        // The filter is taken from the context by its bean name.
        LogFilter<JsonLogEvent> dedup = context.getBean("logDeduplicationFilter", LogFilter.class);
        String run = UUID.randomUUID().toString();
        // equal values apart from the range field, which each category leaves out of the hash
        assertNotNull(dedup.execute(event("DDI-CAV-JSONv1-en", run, "rtTime", 1000)));
        // DDI and DDDNA events with equal msg and time both pass, since the category keeps their
        // hashes apart; the repeated DDI event is dropped as null.
        assertNotNull(dedup.execute(event("DDDNA-DETECTION-JSONv1-en", run, "timestamp", 1000)));
        assertNull(dedup.execute(event("DDI-CAV-JSONv1-en", run, "rtTime", 1000)));

        // Without a range field the first event passes and its twin is dropped, so the missing
        // field hashes the same way, as null, each time.
        assertNotNull(dedup.execute(event("DDI-CAV-JSONv1-en", run + "-2", null, 0)));
        assertNull(dedup.execute(event("DDI-CAV-JSONv1-en", run + "-2", null, 0)));
    }

    /**
     * Sends a POST to /v1/log/ddi that says it holds length bytes and gives the answer's status line.
     */
    private static String statusLine(int length, byte[] body, boolean gzip) throws Exception {
        // Seconds since the epoch, the value the challenge is computed from.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // A raw socket lets the declared Content-Length differ from the bytes actually sent.
        try (Socket socket = new Socket("127.0.0.1",
                ((EmbeddedWebApplicationContext) context).getEmbeddedServletContainer().getPort())) {
            socket.setSoTimeout(20000);
            OutputStream out = socket.getOutputStream();
            out.write(("POST /v1/log/ddi HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/json\r\n"
                    + "X-Pixiebob-DeviceGUID: " + GUID + "\r\nX-Pixiebob-Timestamp: " + timestamp + "\r\n"
                    + "X-Pixiebob-Challenge: " + RunningReceiver.challenge(GUID, timestamp) + "\r\n"
                    + (gzip ? "X-Content-Encoding: gzip\r\n" : "") + "Content-Length: " + length + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.write(body);
            out.flush();
            // Only the status line of the answer is read.
            return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        }
    }

    @Test
    public void aGzipBodyThatCannotBeReadIsAnsweredAtOnce() throws Exception {
        // The body is as long as declared but is not gzip, although the header says it is, and the
        // answer must be a 500.
        byte[] body = "not a gzip body\n".getBytes(StandardCharsets.UTF_8);
        // sooner than the request's timeout
        assertTrue(statusLine(body.length, body, true).startsWith("HTTP/1.1 500 "));
    }

    @Test
    public void aRequestThatTimesOutEndsItsCountOnce() throws Exception {
        LogController controller = context.getBean(LogController.class);
        RequestStatusManager requests = context.getBean(RequestStatusManager.class);
        // The original value is kept and restored in finally, since the controller bean is shared
        // with the other tests.
        Object timeout = ReflectionTestUtils.getField(controller, "contextTimeout");
        int before = requests.getLogProcessingRequest();
        // A short timeout, set as a long, so the stalled request below ends quickly.
        ReflectionTestUtils.setField(controller, "contextTimeout", 1000L);
        try {
            // the body stops short of its length, so the request waits for the rest until it times out
            statusLine(1000, "{\"device_info\":".getBytes(StandardCharsets.UTF_8), false);
        } finally {
            ReflectionTestUtils.setField(controller, "contextTimeout", timeout);
        }
        // Gives the timed-out request a second to finish its bookkeeping. A count above the
        // baseline would mean it never ended, and a count below would mean it ended twice.
        Thread.sleep(1000);
        assertEquals(before, requests.getLogProcessingRequest());
    }
}
