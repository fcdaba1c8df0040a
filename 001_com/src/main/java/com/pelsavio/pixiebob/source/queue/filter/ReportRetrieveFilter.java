/*
 * Parses a report's XML file into a map of extracted fields and merges that map into the report's
 * extension map, using the configuration for the report's category. The category's Report lists
 * retrieve-field ids. Each id is resolved to a ReportUnit. The file is then streamed with StAX,
 * and every parser event goes to every unit along with the current element path, so the units fill
 * one shared result map. Failures are recorded on the report's status instead of being thrown, and
 * the same report object is returned. init must run before execute, because it supplies the
 * configuration singleton.
 */
package com.pelsavio.pixiebob.source.queue.filter;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;
import com.pelsavio.pixiebob.dataimport.logProcessor.logProcessProvider.Report;
import com.pelsavio.pixiebob.dataimport.logProcessor.unit.ReportUnit;
import com.pelsavio.pixiebob.source.report.JsonReportSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Convert report string to map object
 */
@Component("reportRetrieveFilter")
public class ReportRetrieveFilter implements LogFilter<JsonReportSource> {
    /**
     * The default report character set.
     */
    private static final String CHARSET = "UTF8";

    /**
     * Use log4j to record the log information
     */
    private Logger logger = LogManager.getLogger(ReportRetrieveFilter.class);

    /**
     * The log processing configuration.
     */
    private LogProcessorConf logProcessorConf;

    /**
     * Init some beans.
     */
    @PostConstruct
    public void init() {
        // execute depends on this field; without init it stays null and every call ends in the
        // InternalError branch.
        logProcessorConf = LogProcessorConf.getInstance();
    }


    /**
     * Analyze the report and convert the result to a map object.
     *
     * @param report The report data.
     * @return The report data in map format.
     */
    @Override
    public JsonReportSource execute(JsonReportSource report) {
        try {
            String category = report.getCategory();
            // Read the report configuration.
            Report logProcessorReport = logProcessorConf.getReport(category);

            // If the category has no Report configuration, or that Report has no retrieve fields,
            // the report is returned untouched, status included.
            if (logProcessorReport != null) {
                List<ReportUnit> reportUnits = new ArrayList<>();

                if (logProcessorReport.getRetrieveField() != null) {
                    for (String id : logProcessorReport.getRetrieveField()) {
                        // Units are resolved once per call and then reused for every parser event
                        // below.
                        ReportUnit unit = logProcessorConf.getReportUnit(id);
                        reportUnits.add(unit);
                    }

                    String path = report.getReportPath();

                    if (path != null) {
                        File file = new File(path);

                        if (file.isFile()) {
                            // try-with-resources closes the decorator and the file stream on every
                            // exit; the decorator is kept in a variable because its getContent
                            // value is stored as raw_report once parsing ends.
                            try (StoreReaderDecorator store
                                         = new StoreReaderDecorator(new InputStreamReader(new FileInputStream(file), CHARSET));) {
                                Map<String, Object> result = new HashMap<>();
                                XMLInputFactory inputFactory = XMLInputFactory.newInstance();
                                // With DTD support and external entities turned off, the parser
                                // does not process DOCTYPE declarations and does not resolve
                                // external entity references.
                                inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                                inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                                XMLStreamReader reader = inputFactory.createXMLStreamReader(new BufferedReader(store));

                                // Holds the slash-separated path of the open elements and works as
                                // a stack: a name is appended when its element starts and cut off
                                // when it ends.
                                StringBuilder xPath = new StringBuilder();

                                while (reader.hasNext()) {
                                    reader.next();

                                    if (XMLStreamReader.START_ELEMENT == reader.getEventType()) {
                                        xPath.append(String.format("/%s", reader.getLocalName()));
                                    }

                                    // The key is read after a start is appended but before an end
                                    // is removed. So both the START_ELEMENT and the END_ELEMENT of
                                    // an element see a path ending in that element, and text sees
                                    // its enclosing element. Example: for <a><b>x</b></a>, the
                                    // start of b, the text x and the end of b all give /a/b.
                                    String key = xPath.toString();

                                    for (ReportUnit unit : reportUnits) {
                                        unit.parse(key, reader, result);
                                    }

                                    if (XMLStreamReader.END_ELEMENT == reader.getEventType()) {
                                        // Removes the name plus its leading slash: at the end of
                                        // b, /a/b has length 4, and 4 - 1 - 1 = 2, which leaves
                                        // /a.
                                        xPath.delete(xPath.length()
                                                - reader.getLocalName().length() - 1, xPath.length());
                                    }
                                }

                                // Extracted values and the raw content are merged into the
                                // extension only after the whole document has parsed; if an
                                // exception occurs, nothing from this file is merged.
                                result.put("raw_report", store.getContent());
                                report.getExtension().putAll(result);
                            } catch (Exception ex) {
                                logger.error("Parsing report failed.", ex);

                                // Any failure while opening, decoding or parsing the file, or
                                // inside a unit, ends here.
                                report.setStatus(JsonReportSource.JsonReportStatus.MalformedReport);
                            }
                        } else {
                            logger.error("The report path is not a file or does not exist. ReportID: {}", report.getReportID());

                            report.setStatus(JsonReportSource.JsonReportStatus.ReportPathIsNotAFile);
                            // A missing file also moves the report to the DEFAULT category.
                            report.setCategory("DEFAULT");
                        }
                    } else {
                        // A null path gets the same status and category as a missing file.
                        logger.error("There is no report content. ReportID: {}", report.getReportID());

                        report.setStatus(JsonReportSource.JsonReportStatus.ReportPathIsNotAFile);
                        report.setCategory("DEFAULT");
                    }
                }
            }
        } catch (Throwable ex) {
            // The outer catch covers failures outside the file block, such as the configuration
            // lookup or unit resolution.
            report.setStatus(JsonReportSource.JsonReportStatus.InternalError, ex.getMessage());
            logger.error("Internal error.", ex);
        }

        return report;
    }

}
