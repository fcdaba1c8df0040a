/*
 * Writes a small configuration folder with one log definition, a tagging group of two tagging
 * units and one output map, and loads it once for the class into the shared LogProcessorConf. Any
 * section it does not write loads as empty. The tests check a prefix clause whose value is a
 * number, and check that tagging is limited to the services named in the enable map passed to
 * getRecordProcessor.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the engine through a small configuration folder of its own, for sections the shipped
 * folder leaves empty.
 */
public class OwnConfigurationTest {
    /**
     * A class rule, so the folder survives every test after the single load in load.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static void write(File dir, String name, String json) throws Exception {
        // Single quotes become double quotes so the JSON can be written inline in Java strings; no
        // value here may contain an apostrophe.
        Files.write(new File(dir, name).toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    @BeforeClass
    public static void load() throws Exception {
        File dir = folder.getRoot();
        // The prefix clause gives the number 80, which is compared with the text of log_port.
        write(dir, "logs.json", "{'WEB-JSONv1-en': {'Product Name': 'WEB', 'Product Version': ['1.0'], 'Log Type': 'ACCESS',"
                + " 'Log Format': 'JSON', 'L10N': 'en', 'Schema': {'log_url': 'url', 'log_sha1': 'sha1', 'log_port': 'port'},"
                + " 'Match': {'bool': {'must': [{'prefix': {'log_port': 80}}]}},"
                + " 'Tagging Type': 'reputation', 'Output Type': 'WEB_output'}}");
        write(dir, "taggings.json", "{'reputation': ["
                + "{'Tagging': 'webReputation', 'Input Argument Mapping': {'url': 'url'}, 'Output Argument Mapping': {}},"
                + "{'Tagging': 'fileReputation', 'Input Argument Mapping': {'sha1': 'sha1'}, 'Output Argument Mapping': {}}]}");
        write(dir, "tagging_units.json", "{"
                + "'webReputation': {'Service Type': 'WRS', 'Field Type': 'url', 'Patcher': 'WRS', 'Required Input': 'url', 'Output': []},"
                + "'fileReputation': {'Service Type': 'FRS', 'Field Type': 'sha1', 'Patcher': 'APTKB', 'Required Input': 'sha1', 'Output': []}}");
        write(dir, "outputs.json", "{'WEB_output': {'url': 'url'}}");
        // Replaces any configuration loaded earlier in the same JVM, including the shipped folder.
        LogProcessorConf.getInstance().loadConfig(dir.getPath(), true);
    }

    private static Map<String, String> record(String port) {
        Map<String, String> record = new HashMap<>();
        record.put("log_url", "http://example.com/");
        record.put("log_sha1", "aaa");
        record.put("log_port", port);
        return record;
    }

    @Test
    public void prefixClauseWithANumberMatchesTheFieldText() {
        LogProcessor logProcessor = new LogProcessor();
        // "8080" starts with "80" and matches, while "443" does not.
        assertEquals("WEB-JSONv1-en", logProcessor.selectLogProcessor(record("8080")));
        assertNull(logProcessor.selectLogProcessor(record("443")));
    }

    @Test
    public void taggingSkipsServicesTheEnableMapLeavesOut() {
        LogProcessor logProcessor = new LogProcessor();
        // Picks the category by name instead of by matching the record.
        logProcessor.getLogProcessor("WEB-JSONv1-en");
        Map<String, Map<String, Map<String, String>>> tagging = logProcessor
                .getRecordProcessor(record("80"), null, Collections.singletonMap("WRS", true)).getTagging();

        assertEquals(Collections.singleton("WRS"), tagging.keySet());
        // The WRS url entry holds the record's URL value.
        assertEquals(Collections.singletonList("http://example.com/"),
                new ArrayList<>(tagging.get("WRS").get("url").values()));
    }
}
