/*
 * Decides which configured report category a report file belongs to and sets the report's status.
 * execute checks that the path names an existing regular file and picks the first Report whose
 * isMatch accepts the path. It then asks that category's LogTool, if any, for a new report ID and
 * checks the required extension fields; a missing field clears the category. No match, a cleared
 * category or DEFAULT ends as UnsupportedReport, and any other category as Success. A null path or
 * a non-file path gets DEFAULT plus its own status, and any throw becomes InternalError.
 */
package com.pelsavio.pixiebob.source.queue.filter;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;
import com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider.Report;
import com.pelsavio.pixiebob.source.report.JsonReportSource;
import com.pelsavio.pixiebob.source.tools.LogTool;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("reportCategoryFilter")
public class ReportCategoryFilter implements LogFilter<JsonReportSource>{
    public static final String DEFAULT_CATEGORY = "DEFAULT";
    private Logger logger = LogManager.getLogger(ReportCategoryFilter.class);
    /**
     * Report tools keyed by category. A category with no entry keeps its existing report ID.
     */
    @Value("#{reportTools}")
    private Map<String, LogTool> logTools;
    private LogProcessorConf conf;

    @PostConstruct
    public void init() {
        conf  =LogProcessorConf.getInstance();
    }
    @Override
    public JsonReportSource execute(JsonReportSource value) {
        try {
            Map<String, Report> reports = conf.getReports();
            String reportFile = value.getReportPath();
            if (reportFile != null) {
                if (new File(reportFile).isFile()) {
                    // The first matching report wins and the loop stops, so when patterns overlap
                    // the map's iteration order decides the category.
                    for (Map.Entry<String, Report> entry: reports.entrySet()) {
                        Report report = entry.getValue();
                        if (report.isMatch(reportFile)) {
                            value.setCategory(entry.getKey());
                            // The ID is generated before the required-field check, so a report
                            // later marked unsupported still carries the new ID.
                            genReportID(value);
                            break;
                        }
                    }
                    // validateRequiredField may set the category back to null, which the next test
                    // treats the same as no match.
                    if (value.getCategory() != null) {
                        validateRequiredField(value);
                    }
                    if (value.getCategory() == null || DEFAULT_CATEGORY.equals(value.getCategory())) {
                        value.setStatus(JsonReportSource.JsonReportStatus.UnsupportedReport);
                        logger.error("This report is unsupported. ReportID: {}", value.getReportID());
                    } else {
                        value.setStatus(JsonReportSource.JsonReportStatus.Success);
                    }
                } else {
                    logger.error("The report path is not a file or does not exist. ReportID: {}", value.getReportID());
                    value.setStatus(JsonReportSource.JsonReportStatus.ReportPathIsNotAFile);
                    value.setCategory(DEFAULT_CATEGORY);
                }
            } else {
                logger.error("There is no report content. ReportID: {}", value.getReportID());
                value.setStatus(JsonReportSource.JsonReportStatus.ReportPathIsEmpty);
                value.setCategory(DEFAULT_CATEGORY);
            }
        } catch (Throwable t) {
            value.setStatus(JsonReportSource.JsonReportStatus.InternalError, t.getMessage());
            logger.error("Internal error.", t);
        }
        return value;
    }

    /**
     * Stops at the first missing field. Presence is checked by key, so a key with a null value
     * counts as present. A null extension makes containsKey throw, and execute turns that into
     * InternalError.
     */
    private void validateRequiredField(JsonReportSource reportSource) {
        Report report = conf.getReport(reportSource.getCategory());
        if (report!= null) {
            List<String> requiredInputField = report.getRequiredInputField();
            if (requiredInputField != null) {
                boolean isValid = true;
                Map<String, Object> extension = reportSource.getExtension();
                for (String field: requiredInputField) {
                    if (!extension.containsKey(field)) {
                        isValid = false;
                        logger.error("Report does not contain required field. Category: {}, Field: {}", reportSource.getCategory(), field);
                        break;
                    }
                }
                if (!isValid) {
                    reportSource.setCategory(null);
                }
            }
        }
    }

    private void genReportID(JsonReportSource reportSource) {
        LogTool logTool = logTools.get(reportSource.getCategory());
        if (logTool != null) {
            String reportID = logTool.getKeyGenerator().generate(reportSource);
            logger.debug("ES report ID generated. Report ID: {}, ES report ID: {}", reportSource.getReportID(), reportID);
            reportSource.setReportID(reportID);
        }
    }
}
