/*
 * Loads the shipped configuration folder into the shared LogProcessorConf once for the class, then
 * runs sample DDI and DDDNA records through category selection, the record processor's transform
 * and tagging stages, and the final result. Further tests cover refused records, lookup tables, a
 * forward type producing a header and extension, and streaming XML reports through report matchers
 * and report units. The helper normalise fixes the order of stages that every record test relies
 * on.
 */
package com.pelsavio.pixiebob.dataimport.logProcessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider.Report;
import com.pelsavio.pixiebob.dataimport.logProcessor.unit.ReportUnit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the engine through the shipped configuration folder, as the receiver does.
 */
public class LogProcessorTest {
    /**
     * Category names that selectLogProcessor must return for the two sample records.
     */
    private static final String DDI = "DDI-CAV-JSONv1-en";
    private static final String DDDNA = "DDDNA-DETECTION-JSONv1-en";

    /**
     * A new temporary folder for each test holds the generated XML reports.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void load() throws Exception {
        // The relative path resolves against the working directory, so these tests must run from
        // the module folder. Because the configuration is a shared singleton, this reload also
        // replaces whatever another test class loaded earlier.
        LogProcessorConf.getInstance().loadConfig(new File("../conf/logProcessor").getPath(), true);
    }

    /**
     * Builds a fresh mutable map on each call, so a test can change one field without affecting
     * the others.
     */
    private static Map<String, String> ddiRecord() {
        Map<String, String> record = new HashMap<>();
        record.put("device_info__device_guid", "GUID-1");
        record.put("device_info__ProductName", "DDI");
        record.put("device_info__ProductVersion", "5.1");
        record.put("log_logType", "CAV");
        // 2026-12-17T09:30:00Z is 20804 days plus 34200 seconds after the epoch, which is the
        // 1797499800000 ms expected in rtTime.
        record.put("log_rt", "2026-12-17T09:30:00+0000");
        record.put("log_src", "10.1.1.5");
        record.put("log_dst", "8.8.8.8");
        record.put("log_deviceDirection", "1");
        record.put("log_act", "1");
        record.put("log_severity", "8");
        record.put("log_cccaDetection", "Yes");
        record.put("log_cccaDestination", "bad.example.com");
        // This key has no schema entry, which lets the tests check that unmapped fields are
        // dropped.
        record.put("log_notInSchema", "dropped");
        return record;
    }

    /**
     * Selects the category under a JSON-only constraint, then runs pre-transform, single tagging
     * and post-transform in that order before reading the result.
     */
    private static Map<String, Object> normalise(Map<String, String> record, String expectedCategory) {
        LogProcessor logProcessor = new LogProcessor();
        LogConstraint constraint = new LogConstraint();
        constraint.setLogFormat("JSON");
        assertEquals(expectedCategory, logProcessor.selectLogProcessor(record, constraint));
        // Called on the same LogProcessor whose selectLogProcessor just chose the category.
        RecordProcessor recordProcessor = logProcessor.getRecordProcessor(record, null, null);
        recordProcessor.execPreTransform();
        recordProcessor.execSingleTagging();
        recordProcessor.execPostTransform();
        return recordProcessor.getResult(false);
    }

    @Test
    public void ddiRecordIsNormalisedByFunctionsScriptsAndTagging() {
        Map<String, Object> result = normalise(ddiRecord(), DDI);

        // The schema renames the prefixed input keys to plain field names.
        assertEquals("GUID-1", result.get("deviceGUID"));
        assertEquals("8.8.8.8", result.get("dst"));
        // Java function with its lookup table
        assertEquals("outbound", result.get("deviceDirection"));
        // groovy script
        assertEquals(1797499800000L, ((Number) result.get("rtTime")).longValue());
        // GeoIP single tagging of a public address
        assertEquals("usa", result.get("dstCountry"));
        // The unmapped field is gone under both its raw name and its stripped name.
        assertFalse(result.containsKey("log_notInSchema"));
        assertFalse(result.containsKey("notInSchema"));
    }

    @Test
    public void dddnaRecordIsNormalised() {
        Map<String, String> record = new HashMap<>();
        record.put("device_info__device_guid", "GUID-2");
        record.put("device_info__ProductName", "DDDNA");
        record.put("log_timestamp", "1422418275456");
        record.put("log_endpointIp", "10.2.2.2");
        record.put("log_remoteIp", "192.168.1.1");
        record.put("log_attackPattern", "[255, 3, 10]");

        Map<String, Object> result = normalise(record, DDDNA);

        // 1422418275456 ms is 16463 days plus 15075.456 seconds after the epoch, which is
        // 2015-01-28 04:11:15.456 UTC; rt is the same instant without the milliseconds.
        assertEquals("2015-01-28T04:11:15.456+0000", result.get("dateTime"));
        assertEquals("2015-01-28T04:11:15+0000", result.get("rt"));
        // The pattern is sorted ascending to 3, 10, 255 and then written as two hex digits per
        // value: 03, 0a, ff.
        assertEquals(Arrays.asList(3, 10, 255), result.get("attackPattern"));
        assertEquals("030aff", result.get("attackPatternSortAsc"));
        assertEquals("private network", result.get("remoteCountry"));
    }

    @Test
    public void recordsOutsideEveryCategoryOrMissingRequiredFieldsAreRefused() {
        LogProcessor logProcessor = new LogProcessor();
        Map<String, String> otherType = ddiRecord();
        // A log type no category accepts leaves selection empty, and getRecordProcessor then gives
        // null too.
        otherType.put("log_logType", "OTHER");
        assertNull(logProcessor.selectLogProcessor(otherType));
        assertNull(logProcessor.getRecordProcessor(otherType, null, null));

        Map<String, String> emptyTime = ddiRecord();
        // A required field that is present but empty is refused in the same way as a missing one.
        emptyTime.put("log_rt", "");
        assertNull(logProcessor.selectLogProcessor(emptyTime));

        Map<String, String> noTimestamp = new HashMap<>();
        noTimestamp.put("device_info__device_guid", "GUID-2");
        noTimestamp.put("device_info__ProductName", "DDDNA");
        noTimestamp.put("log_endpointIp", "10.2.2.2");
        assertNull(logProcessor.selectLogProcessor(noTimestamp));

        LogConstraint otherFormat = new LogConstraint();
        otherFormat.setLogFormat("TMEF");
        // The constraint excludes the JSON categories, so a record that otherwise matches is
        // refused.
        assertNull(logProcessor.selectLogProcessor(ddiRecord(), otherFormat));
    }

    @Test
    public void lookupsFallBackToTheDefaultAndUnmappedValuesLeaveNoField() {
        LogProcessorConf conf = LogProcessorConf.getInstance();
        assertEquals("inbound", conf.lookup("deviceDirection_DS", "0", "x"));
        assertEquals("x", conf.lookup("deviceDirection_DS", "9", "x"));
        assertEquals("x", conf.lookup("noSuchTable", "0", "x"));

        Map<String, String> record = ddiRecord();
        record.put("log_deviceDirection", "9");
        // An unmapped value gives no deviceDirection field at all.
        assertFalse(normalise(record, DDI).containsKey("deviceDirection"));
    }

    @Test
    public void forwardTypesApplyTheirFunctions() {
        Map<String, Object> result = normalise(ddiRecord(), DDI);
        Map<String, Object> header = new HashMap<>();
        // Header fields arrive through the callback, while the extension fields are returned as a
        // map.
        Map<String, Object> extension = LogProcessorConf.getInstance().getForwardType("DDI_CAV_CEF")
                .transform(result, header::put);

        assertEquals("8", header.get("Severity"));
        assertEquals("Pelsavio", header.get("Vendor"));
        assertEquals("1", extension.get("deviceDirection"));
        // The raw act value "1" becomes "blocked", and the "Yes" detection flag becomes cs1 with
        // its label.
        assertEquals("blocked", extension.get("act"));
        assertEquals("1", extension.get("cs1"));
        assertEquals("CCCA_Detection", extension.get("cs1Label"));
        assertEquals("Dec 17 2026 09:30:00 GMT+00:00", extension.get("rt"));
    }

    /**
     * Writes a minimal VA report whose root type attribute varies; the second AnalyzeReport has no
     * VirusName, to test repeated elements with missing children.
     */
    private File report(String type) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<VAReport type=\"" + type + "\"><Summary><RiskLevel>3</RiskLevel></Summary>"
                + "<AnalyzeReport><FileSHA1>aaa</FileSHA1><VirusName>V1</VirusName></AnalyzeReport>"
                + "<AnalyzeReport><FileSHA1>bbb</FileSHA1></AnalyzeReport></VAReport>").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void reportCategoryMatchesOnRetrievedFields() throws Exception {
        Map<String, Report> reports = LogProcessorConf.getInstance().getReports();
        Report va = reports.get("VA-REPORT-XMLv1-en");
        assertNotNull(va);
        // The category matches on the type attribute read from the file, so only "VA" is accepted.
        assertTrue(va.isMatch(report("VA").getPath()));
        assertFalse(va.isMatch(report("OTHER").getPath()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void reportUnitsRetrieveAttributesTextAndRepeatedElements() throws Exception {
        LogProcessorConf conf = LogProcessorConf.getInstance();
        List<ReportUnit> units = Arrays.asList(conf.getReportUnit("reportType"), conf.getReportUnit("riskLevel"),
                conf.getReportUnit("analyzeReport"));
        Map<String, Object> fields = new LinkedHashMap<>();
        XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(
                Files.newInputStream(report("VA").toPath()));
        // The path holds the slash-joined names of the open elements, which units compare against
        // their configured paths.
        StringBuilder path = new StringBuilder();
        while (reader.hasNext()) {
            reader.next();
            if (reader.getEventType() == XMLStreamConstants.START_ELEMENT) {
                path.append('/').append(reader.getLocalName());
            }
            // Units see every event after a start element has been pushed and before an end
            // element is popped, so both events of an element share the same path.
            for (ReportUnit unit : units) {
                unit.parse(path.toString(), reader, fields);
            }
            if (reader.getEventType() == XMLStreamConstants.END_ELEMENT) {
                // Removes the name plus its slash; at the RiskLevel end element, 10 characters go
                // and "/VAReport/Summary" remains.
                path.setLength(path.length() - reader.getLocalName().length() - 1);
            }
        }

        assertEquals("VA", fields.get("reportType"));
        assertEquals("3", fields.get("riskLevel"));
        List<Map<String, Object>> analyzed = (List<Map<String, Object>>) fields.get("analyzeReport");
        // Each repeated AnalyzeReport becomes one map in document order; the second has sha1 but
        // no virusName.
        assertEquals(2, analyzed.size());
        assertEquals("aaa", analyzed.get(0).get("sha1"));
        assertEquals("V1", analyzed.get(0).get("virusName"));
        assertEquals("bbb", analyzed.get(1).get("sha1"));
        // a fresh unit per call, with no state from the parse above
        assertFalse(conf.getReportUnit("reportType").isMatched(false));
    }
}
