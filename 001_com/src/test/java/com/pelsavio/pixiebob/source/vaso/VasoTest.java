/*
 * Posts newline-separated suspicious-object lines to /v1/vaso on a started receiver and polls
 * tb_journal_log_vaso until the expected rows for the device appear. Each row is formatted as one
 * space-separated string and matched against a regex. It also calls VasoLogParser directly to
 * check the rule of each object type, and calls PersistVasoFilter with a batch that has one value
 * too long for its column. Each test that writes rows first deletes the rows of its device GUID,
 * so reruns start empty.
 */
package com.pelsavio.pixiebob.source.vaso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelsavio.pixiebob.logformat.json.JsonVasoLogEvent;
import com.pelsavio.pixiebob.source.RunningReceiver;
import com.pelsavio.pixiebob.source.exception.PixiebobException;
import com.pelsavio.pixiebob.source.queue.filter.batch.PersistVasoFilter;
import com.pelsavio.pixiebob.source.service.VasoTTLManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Suspicious objects posted to /v1/vaso, from the parser's rules to the rows of
 * tb_journal_log_vaso.
 */
public class VasoTest {
    private static final String GUID = "GUID-VASO-TEST";
    /**
     * An expiry one year after test start, in epoch seconds.
     */
    private static final long FUTURE = System.currentTimeMillis() / 1000 + 365 * 86400;
    private static ConfigurableApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        context = RunningReceiver.start();
        RunningReceiver.registerDevice(GUID, true);
    }

    /**
     * Action, risk level and detectable are fixed. Only type, data and expiry vary, and the expiry
     * is written as a JSON number.
     */
    private static String line(String type, String data, long expire) {
        return "{\"device_info\":{\"device_guid\":\"" + GUID + "\"},\"suspicious_object\":{\"action\":1,\"type\":\"" + type
                + "\",\"data\":\"" + data + "\",\"risk_level\":2,\"expire_time\":" + expire + ",\"detectable\":1}}";
    }

    /**
     * The rows of a device GUID as "type data [port] expiration last_update+TTL", waiting for count rows.
     */
    private static List<String> rows(String guid, int count) throws Exception {
        JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
        // The TTL is configured in days and converted to seconds, so it can be added to the epoch
        // seconds of last_update_time.
        int ttl = context.getBean(VasoTTLManager.class).getVasoTTL() * 86400;
        List<String> rows;
        for (int i = 0; (rows = jdbc.queryForList("SELECT concat_ws(' ', type, data, port, expiration, "
                + "floor(extract(epoch FROM last_update_time))::int + ?) FROM tb_journal_log_vaso WHERE device_guid = ? "
                + "ORDER BY type", String.class, ttl, guid)).size() < count && i < 100; i++) {
            Thread.sleep(100);
        }
        return rows;
    }

    private static void assertRows(List<String> rows, String... patterns) {
        // On a count mismatch the message lists the rows actually found.
        assertEquals(rows.toString(), patterns.length, rows.size());
        for (int i = 0; i < patterns.length; i++) {
            // String.matches needs the whole row to match the pattern, not just part of it.
            assertTrue(rows.get(i), rows.get(i).matches(patterns[i]));
        }
    }

    @Test
    public void objectsOfEachTypeLandInTheJournalAndInvalidOnesAreCountedAsFailed() throws Exception {
        RunningReceiver.update("DELETE FROM tb_journal_log_vaso WHERE device_guid = ?", GUID);
        // Six lines: four valid objects (IP with port, URL, SHA1, domain), then an IP with a first
        // octet of 300 and an empty domain, which are the two expected failures.
        String body = String.join("\n", line("0", "10.1.2.3:8080", FUTURE),
                line("1", "http://evil.example.com/a", Integer.MAX_VALUE),
                line("2", "da39a3ee5e6b4b0d3255bfef95601890afd80709", 1000), line("3", "Evil.Example.ORG", FUTURE),
                line("0", "300.1.2.3:80", FUTURE), line("3", "", FUTURE)) + "\n";

        RunningReceiver.Response response = RunningReceiver.post("/v1/vaso", GUID, null,
                body.getBytes(StandardCharsets.UTF_8), false);

        assertEquals(200, response.status);
        assertEquals(0, response.code());
        assertEquals(6, response.count("inputCount"));
        assertEquals(4, response.count("succeededCount"));
        assertEquals(2, response.count("failedCount"));
        // a future expiry becomes now + TTL; a past one and the never-expire value are kept
        assertRows(rows(GUID, 4), "0 10\\.1\\.2\\.3 8080 (\\d+) \\1", "1 http://evil\\.example\\.com/a 2147483647 \\d+",
                "2 DA39A3EE5E6B4B0D3255BFEF95601890AFD80709 1000 \\d+", "3 evil\\.example\\.org (\\d+) \\1");
    }

    @Test
    public void aDeviceThatIsNoVasoSourceIsUnsupported() throws Exception {
        RunningReceiver.registerDevice("GUID-VASO-TEST-NO-SOURCE", false);

        RunningReceiver.Response response = RunningReceiver.post("/v1/vaso", "GUID-VASO-TEST-NO-SOURCE", null,
                line("3", "evil.example.org", FUTURE).getBytes(StandardCharsets.UTF_8), false);

        // A registered device that is not a vaso source gets HTTP 401 with code 1009 in the body.
        assertEquals(401, response.status);
        assertEquals(1009, response.code());
    }

    /**
     * On success, returns the parser's so_data_final value. For UNSUPPORTED_LOG it returns the
     * word between ": " and the next space of the message. For any other error it returns the
     * error type's name.
     */
    private static String reason(String type, String data) {
        try {
            return String.valueOf(context.getBean(VasoLogParser.class).parse(line(type, data, FUTURE)).getExtension()
                    .get("so_data_final"));
        } catch (PixiebobException e) {
            return e.getErrorType() == PixiebobException.ErrorType.UNSUPPORTED_LOG
                    ? StringUtils.substringBetween(e.getMessage(), ": ", " ") : e.getErrorType().name();
        }
    }

    @Test
    public void theParserChecksTheFieldsAndTheRuleOfEachType() {
        // An empty value, a 2139-character URL and an empty type are all rejected as INVALID_DATA.
        // An unknown type "x" gives OTHER_ERROR instead.
        assertEquals("INVALID_DATA", reason("0", ""));
        assertEquals("INVALID_DATA", reason("1", StringUtils.repeat("a", 2139)));
        assertEquals("INVALID_DATA", reason("", "10.1.2.3"));
        assertEquals("OTHER_ERROR", reason("x", "10.1.2.3"));
        // An IP with three parts fails the IP rule, and a domain containing an underscore fails
        // the domain rule.
        assertEquals("INVALID_IP", reason("0", "10.1.2:80"));
        assertEquals("INVALID_DOMAIN", reason("3", "bad_domain.example"));
        // an IP without a port gets no port; URLs and SHA1s are not checked by a rule
        assertNull(context.getBean(VasoLogParser.class).parse(line("0", "10.1.2.3", FUTURE)).getExtension().get("so_port"));
        // The URL comes back as given, and the SHA1 comes back uppercased.
        assertEquals("not a url", reason("1", "not a url"));
        assertEquals("NOT-A-SHA1", reason("2", "not-a-sha1"));
    }

    @Test
    public void aBatchThatTheDatabaseRejectsIsRetriedRowByRowWithTheSameValues() throws Exception {
        // A separate GUID keeps these rows apart from the other test's rows.
        String guid = GUID + "-RETRY";
        RunningReceiver.update("DELETE FROM tb_journal_log_vaso WHERE device_guid = ?", guid);
        VasoLogParser parser = context.getBean(VasoLogParser.class);
        // Both lines parse. The device GUID is then replaced in each extension map so the rows
        // land under the test's own GUID.
        Map<String, String> good = parser.parse(line("0", "10.2.2.2:53", 1000)).getExtension();
        Map<String, String> bad = parser.parse(line("3", "bad.example.org", 1000)).getExtension();
        good.put("device_info__device_guid", guid);
        bad.put("device_info__device_guid", guid);
        // longer than the column
        bad.put("so_source_file_sha1", StringUtils.repeat("a", 65));

        // Headers are null, so the filter works only from the extension maps.
        context.getBean(PersistVasoFilter.class).execute(Arrays.asList(new JsonVasoLogEvent(null, good),
                new JsonVasoLogEvent(null, bad)));

        // Only the good row lands, with its past expiry 1000 kept, which shows the retry inserts
        // the rows one by one with the values already computed.
        assertRows(rows(guid, 1), "0 10\\.2\\.2\\.2 53 1000 \\d+");
    }
}
