/*
 * Checks the receiver's reportCategoryFilter and reportRetrieveFilter beans on JsonReportSource
 * objects whose XML content is written to temporary files. report() builds a source with the
 * device GUID and report id set both as fields and in the extension map, and adds a file path only
 * when there is content. The category filter runs first and sets category, report id and status.
 * Its result is then passed to the retrieve filter, which adds fields parsed from the file to the
 * extension. The tests assert on status, category, report id and extension keys after each step.
 */
package com.pelsavio.pixiebob.source.queue.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.pelsavio.pixiebob.source.RunningReceiver;
import com.pelsavio.pixiebob.source.report.JsonReportSource;
import com.pelsavio.pixiebob.source.report.JsonReportSource.JsonReportStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ApplicationContext;

/**
 * The report category and retrieve filters as the receiver wires them, on landed report files.
 */
public class ReportFiltersTest {
    /**
     * A VA report with risk level 3 and two AnalyzeReport entries. The second entry's SHA1 "bbb"
     * shows that the retrieved list keeps document order.
     */
    private static final String VA = "<VAReport type=\"VA\"><Summary><RiskLevel>3</RiskLevel></Summary>"
            + "<AnalyzeReport><FileSHA1>aaa</FileSHA1></AnalyzeReport><AnalyzeReport><FileSHA1>bbb</FileSHA1></AnalyzeReport></VAReport>";
    private static LogFilter<JsonReportSource> categoryFilter;
    private static LogFilter<JsonReportSource> retrieveFilter;

    /**
     * Gives each test its own directory, which is removed afterwards, so landed files never
     * outlive a test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    @SuppressWarnings("unchecked")
    public static void start() throws Exception {
        ApplicationContext context = RunningReceiver.start();
        categoryFilter = context.getBean("reportCategoryFilter", LogFilter.class);
        retrieveFilter = context.getBean("reportRetrieveFilter", LogFilter.class);
    }

    /**
     * A report as the queue gives it; content null means nothing was landed.
     */
    private JsonReportSource report(String content) throws Exception {
        JsonReportSource report = new JsonReportSource();
        report.setDeviceGUID("GUID-F");
        report.setReportID("r1");
        Map<String, Object> extension = new HashMap<>();
        // The category filter reads these two extension keys. Removing report_report_id (as
        // categoryNeedsAMatchingContentAndTheRequiredFields does) makes the report unsupported
        // even though its content matches.
        extension.put("device_info__device_guid", "GUID-F");
        extension.put("report_report_id", "r1");
        report.setExtension(extension);
        // With null content no file and no path are set, which is the ReportPathIsEmpty case.
        if (content != null) {
            File file = folder.newFile();
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            report.setReportPath(file.getPath());
        }
        return report;
    }

    @Test
    public void categoryNeedsAMatchingContentAndTheRequiredFields() throws Exception {
        JsonReportSource va = categoryFilter.execute(report(VA));
        assertEquals("VA-REPORT-XMLv1-en", va.getCategory());
        // On success the id becomes report id, underscore, GUID, so "r1" with "GUID-F" gives
        // "r1_GUID-F". An unsupported report keeps plain "r1", as the next case shows.
        assertEquals("r1_GUID-F", va.getReportID());
        assertEquals(JsonReportStatus.Success, va.getStatus());

        // Changing only the type attribute to OTHER is enough to leave the category unset.
        JsonReportSource other = categoryFilter.execute(report(VA.replace("\"VA\"", "\"OTHER\"")));
        assertNull(other.getCategory());
        assertEquals("r1", other.getReportID());
        assertEquals(JsonReportStatus.UnsupportedReport, other.getStatus());

        JsonReportSource noId = report(VA);
        noId.getExtension().remove("report_report_id");
        assertNull(categoryFilter.execute(noId).getCategory());
        assertEquals(JsonReportStatus.UnsupportedReport, noId.getStatus());
    }

    @Test
    public void reportsWithoutALandedFileGetTheDefaultCategory() throws Exception {
        JsonReportSource missing = report(null);
        // Points at a name in the temporary folder that was never created, so the path is set but
        // is not a file.
        missing.setReportPath(new File(folder.getRoot(), "gone").getPath());
        assertEquals(JsonReportStatus.ReportPathIsNotAFile, categoryFilter.execute(missing).getStatus());
        assertEquals(ReportCategoryFilter.DEFAULT_CATEGORY, missing.getCategory());

        JsonReportSource empty = categoryFilter.execute(report(null));
        assertEquals(JsonReportStatus.ReportPathIsEmpty, empty.getStatus());
        assertEquals(ReportCategoryFilter.DEFAULT_CATEGORY, empty.getCategory());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void retrievedFieldsJoinTheExtensionOnlyFromAWholeReport() throws Exception {
        // Chained as the receiver runs them, with the category filter first and the retrieve
        // filter on its result.
        Map<String, Object> fields = retrieveFilter.execute(categoryFilter.execute(report(VA))).getExtension();
        assertEquals("VA", fields.get("reportType"));
        assertEquals("3", fields.get("riskLevel"));
        // analyzeReport is a list of maps, one per AnalyzeReport element, each with its SHA1 under
        // "sha1". Index 1 is the second element, "bbb".
        assertEquals("bbb", ((List<Map<String, Object>>) fields.get("analyzeReport")).get(1).get("sha1"));
        // The whole XML text is also kept under raw_report, and the original extension keys such
        // as report_report_id stay in the map.
        assertEquals(VA, fields.get("raw_report"));
        assertEquals("r1", fields.get("report_report_id"));

        // The first 60 characters stop inside the XML, so the retrieve filter sets MalformedReport
        // and none of the parsed fields, such as reportType, join the extension.
        JsonReportSource cut = retrieveFilter.execute(categoryFilter.execute(report(VA.substring(0, 60))));
        assertEquals(JsonReportStatus.MalformedReport, cut.getStatus());
        assertFalse(cut.getExtension().containsKey("reportType"));
    }
}
