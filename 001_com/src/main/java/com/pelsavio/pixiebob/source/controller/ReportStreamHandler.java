/*
 * Parses a JSON request body token by token into Gson trees, one tree per top-level object, and
 * publishes each finished tree as an AsyncMessage on the reactor under the log's name, counting it
 * in the ResultSummary. A string at $.report.content is not added to the tree; it is handed to a
 * ProcessLanding that writes it to a fresh file under the landing directory, and the tree gets
 * that file's absolute path under "path" instead. While parsing, the container being filled is
 * kept in currentJson, its parents on a stack, and the last field name until a value uses it. On
 * any failure the partial tree and any landed content go to the error collector, and the landed
 * file is removed.
 */
package com.pelsavio.pixiebob.source.controller;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonToken;
import com.pelsavio.pixiebob.source.AsyncMessage;
import com.pelsavio.pixiebob.source.LogCollector;
import com.pelsavio.pixiebob.source.LuwakLog;
import com.pelsavio.pixiebob.source.ResultSummary;
import com.pelsavio.pixiebob.source.util.JsonStreamReader;
import com.pelsavio.pixiebob.source.util.StatisticService;
import com.pelsavio.pixiebob.source.util.StreamProcess;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.math.BigInteger;
import java.util.Stack;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import reactor.core.Reactor;
import reactor.event.Event;

@Component
public class ReportStreamHandler
{
    private static final String CHARSET = "UTF-8";
    
    private Logger logger = LogManager.getLogger(this.getClass());

    /**
     * Publishes each finished message, keyed by the log name.
     */
    @Autowired
    private Reactor reactor;
    
    /**
     * Directory that receives report content files; ProcessLanding creates it when it is missing.
     */
    @Value("${report.landing.directory}")
    private String rootDirectory;
    
    @Autowired
    private StatisticService statisticService;

    /**
     * Receives the error record built when a request body cannot be read.
     */
    @Qualifier("reportCollector")
    @Autowired
    private LogCollector collector;

    /**
     * Sink for one report's content. The output path is chosen at construction, and the first
     * chunk opens a UTF-8 file there. Each chunk is written and flushed at once, so after a
     * failure the file holds everything received up to that point.
     */
    class ProcessLanding implements StreamProcess
    {
        private Logger logger = LogManager.getLogger(this.getClass());
        
        private File reportPath;
        private BufferedWriter writer;

        public ProcessLanding(String reportLandingRootDirectory) throws IOException {
            setReportRootDirectory(reportLandingRootDirectory);
        }

        /**
         * Closes the file only if a chunk was written; a close failure is logged, not thrown.
         */
        @Override
        public void done()
        {
            try {
                if (null != writer) {
                    writer.flush();
                    writer.close();
                }
            } catch (IOException e) {
                logger.error("The output stream for landing report close failed.", e);
            }
        }
        
        /**
         * Returns null until the first chunk has opened the file, so callers can tell content that
         * landed from content that never produced a chunk.
         */
        public File getReportPath() 
        {
            return this.writer != null ? this.reportPath : null;
        }

        @Override
        public void process(char[] buffer) throws IOException
        {
            if (null == writer) {
                prepareLandingOutputStream();
            }
            
            writer.write(buffer);
            writer.flush();
        }

        @Override
        public void process(String buffer) throws IOException
        {
            if (null == writer) {
                prepareLandingOutputStream();
            }
            
            writer.write(buffer);
            writer.flush();
        }

        /**
         * FileOutputStream truncates an existing file, but the name built at construction is new
         * for each instance.
         */
        private void prepareLandingOutputStream() throws IOException
        {
            this.writer = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(this.reportPath), CHARSET));
        }

        /**
         * Creates the directory if needed and picks a file name made of a random UUID, an
         * underscore and the current epoch milliseconds. No file exists on disk until the first
         * write.
         */
        private void setReportRootDirectory(String rootDirectory)
        {
            File dir = new File(rootDirectory);
            
            if (!dir.exists()) {
                dir.mkdirs();
            }
            
            String reportName = String.format("%s_%s", UUID.randomUUID().toString(), System.currentTimeMillis());
            
            this.reportPath = new File(dir, reportName);
        }
        
    }
    
    /**
     * Runs until the reader reports END_DOCUMENT or an exception is thrown; the ResultSummary is
     * marked all-read on both paths.
     */
    public void process(LuwakLog luwakLog, String client, ResultSummary resultSummary, Reader reader)
    {
        JsonStreamReader jsonReader = new JsonStreamReader(reader);
        ProcessLanding processLanding = null;
        Object currentJson = null;
        
        jsonReader.setLenient(true);        // allow multiple JSON messages in a single HTTP request
        
        try
        {
            // Holds the enclosing containers of currentJson: a container is pushed when a child
            // starts and is popped back when that child ends.
            Stack<Object> jsonStack = new Stack<Object>();
            // Set by a NAME token and cleared once an object value has used it.
            String fieldName = null;
            // Created before the loop so the catch block has an instance even if the failure comes
            // before the first top-level object.
            processLanding = new ProcessLanding(this.rootDirectory);

            while (true)
            {
                JsonToken jsonToken = jsonReader.peek();
                switch (jsonToken)
                {
                    case BEGIN_OBJECT:
                        // A reader stack size of 1 marks an object starting at top level. In
                        // lenient mode this may follow an earlier complete message in the same
                        // body, which is published here because nothing else triggers it.
                        if (1 == jsonReader.getStackSize()) {
                            if (null != currentJson) {
                                // the previous top-level message is complete
                                logger.debug("currentJson = {}", currentJson);
                                
                                resultSummary.addTotalCount();
                                reactor.notify(luwakLog.getName(), Event.wrap(
                                                new AsyncMessage(client, currentJson.toString(), resultSummary)));
                            }

                            // Each top-level message gets its own landing file.
                            processLanding = new ProcessLanding(this.rootDirectory);
                            // Clearing here makes the code below start a new root instead of
                            // nesting into the previous message.
                            currentJson = null;
                        }
                        
                        jsonReader.beginObject();
                        // For a nested object, the parent is saved on the stack and the new object
                        // is attached to it before becoming current. Under an object parent it is
                        // added with the pending field name; under an array parent it is appended.
                        if (null != currentJson) {
                            jsonStack.push(currentJson);
                            JsonObject object = new JsonObject();
                            
                            if (currentJson instanceof JsonObject)
                            {
                                ((JsonObject)currentJson).add(fieldName, object);
                            } else if (currentJson instanceof JsonArray) {
                                ((JsonArray)currentJson).add(object);
                            }
                            
                            currentJson = object;
                        } else {
                            currentJson = new JsonObject(); 
                        }
                        
                        fieldName = null;
                        
                        break;
                        
                    // Nesting works as for objects, but the field name is cleared only when an
                    // object parent used it.
                    case BEGIN_ARRAY:
                        jsonReader.beginArray();
                        if (null != currentJson) {
                            jsonStack.push(currentJson);
                            JsonArray array = new JsonArray();
                            
                            if (currentJson instanceof JsonObject)
                            {
                                ((JsonObject)currentJson).add(fieldName, array);
                                fieldName = null;
                            } else if (currentJson instanceof JsonArray) {
                                ((JsonArray)currentJson).add(array);
                            }
                            
                            currentJson = array;
                        } else {
                            currentJson = new JsonArray(); 
                        }
                        
                        break;
                        
                    case NAME:
                        fieldName = jsonReader.nextName();
                        break;
                        
                    // When a top-level container closes, the stack is empty, so currentJson keeps
                    // the finished root until the next top-level object or the end of the document
                    // publishes it.
                    case END_ARRAY:
                        jsonReader.endArray();
                        
                        if (jsonStack.size() > 0) {
                            currentJson = jsonStack.pop();
                        }
                        
                        break;
                        
                    case END_OBJECT:
                        jsonReader.endObject();
                        if (jsonStack.size() > 0) {
                            currentJson = jsonStack.pop();
                        }
                        
                        break;
                        
                    case STRING:
                        String value = null;
                        
                        if (currentJson instanceof JsonObject)
                        {
                            // The report content is streamed into the landing file rather than
                            // added under its own name. The object gets a "path" property only
                            // when getReportPath is non-null, that is, when at least one chunk
                            // opened the file.
                            if ("$.report.content".equals(jsonReader.getPath())) {
                                jsonReader.nextString(processLanding);
                                processLanding.done();
                                File path = processLanding.getReportPath();
                                
                                if (path != null) {
                                    ((JsonObject)currentJson).addProperty("path", path.getAbsolutePath());
                                }
                            } else {
                                value = jsonReader.nextString();
                                ((JsonObject)currentJson).addProperty(fieldName, value);
                            }
                            
                            fieldName = null;
                        } else if (currentJson instanceof JsonArray) {
                            value = jsonReader.nextString();
                            ((JsonArray)currentJson).add(value);
                        }
                        
                        break;
                        
                    case BOOLEAN:
                        boolean b = jsonReader.nextBoolean();
                        
                        if (currentJson instanceof JsonObject)
                        {
                            // A boolean content value lands nothing, so "path" is recorded as JSON
                            // null.
                            if ("$.report.content".equals(jsonReader.getPath())) {
                                ((JsonObject)currentJson).add("path", null);
                            } else {
                                ((JsonObject)currentJson).addProperty(fieldName, b);
                            }
                        } else if (currentJson instanceof JsonArray) {
                            ((JsonArray)currentJson).add(b);
                        }
                        
                        fieldName = null;
                        
                        break;
                        
                    case NUMBER:
                        // Reading the number as a string keeps its exact text, and the presence of
                        // '.', 'e' or 'E' then picks the type. For example, "42" becomes
                        // BigInteger 42, with no long overflow for larger integers, while "1.5e3"
                        // becomes the double 1500.0.
                        String strNum = jsonReader.nextString();
                        Number number = null;
                        
                        if (StringUtils.containsAny(strNum, '.', 'e', 'E')) {
                            number = Double.parseDouble(strNum);
                        } else {
                            number = new BigInteger(strNum);
                        }
                        
                        if (currentJson instanceof JsonObject)
                        {
                            ((JsonObject)currentJson).addProperty(fieldName, number);
                            fieldName = null;
                        } else if (currentJson instanceof JsonArray) {
                            ((JsonArray)currentJson).add(number);
                        }
                        
                        break;
                        
                    case NULL:
                        jsonReader.nextNull();
                        
                        if (currentJson instanceof JsonObject)
                        {
                            // As with booleans, a null content value gives "path": null.
                            if ("$.report.content".equals(jsonReader.getPath())) {
                                ((JsonObject)currentJson).add("path", null);
                            } else {
                                ((JsonObject)currentJson).add(fieldName, null);
                            }
                        } else if (currentJson instanceof JsonArray) {
                            ((JsonArray)currentJson).add((String)null);
                        }
                        
                        fieldName = null;
                        
                        break;
                        
                    // The last message has no later top-level object to trigger its publish, so it
                    // is sent here.
                    case END_DOCUMENT:
                        logger.debug("currentJson = {}", currentJson);
                        
                        // 1->1 JSON message in a single HTTP
                        // 1->N JSON messages in a single HTTP
                        resultSummary.addTotalCount();
                        reactor.notify(luwakLog.getName(), Event.wrap(
                                        new AsyncMessage(client, currentJson.toString(), resultSummary)));
                        
                        logger.debug("resultSummary = {}", resultSummary);
                        // Marked only after the final notify, so every message is counted first.
                        resultSummary.setAllDataRead();
                        
                        return;
                        
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // The failed body is counted as one message and one failure, so the summary can still
            // complete.
            resultSummary.addTotalCount();
            resultSummary.addOtherFailedCount(1);
            resultSummary.setAllDataRead();
            logger.error("Retrieve report data failed.", t);
            
            // Service-wide counters record one received and one failed report.
            statisticService.addReceivedReport();
            statisticService.addFailedReport();

            String reportContent = null;
            // Only the current message's file is reclaimed here; files landed for earlier messages
            // in the same body remain and are referenced by messages already published.
            File path = processLanding.getReportPath();
            
            // Content that arrived before the failure is read back into the error record, and the
            // file is deleted afterwards. A read failure still leads to deletion, leaving
            // reportContent null.
            if (null != path && path.isFile()) {
                try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(path))) {
                    reportContent = IOUtils.toString(is, CHARSET);
                } catch (Exception e) {
                    logger.error("Read temp report failed.", e);
                }
                
                logger.error("Remove temp report since receiving report failed. File: {}", path.getAbsolutePath());
                path.delete();
            } else {
                // No file means no content chunk reached disk for this message.
                reportContent = "(Report does not exist.)";
            }
            
            // The error record carries the exception message, the partial tree built so far and
            // the landed content.
            this.collector.collectError(null, String.format("[Status]: Receiving report failed -> %s, [Queue msg]: %s\n[Report]: %s", 
                            t.getMessage(), currentJson, reportContent));
        }
    }
}
