package com.pelsavio.pixiebob.source.monitor;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;
import com.pelsavio.pixiebob.source.service.LogRepository;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("workingFilesMonitor")
public class WorkingFilesMonitor {
    private Logger logger = LogManager.getLogger(getClass());

    @Value("${log.folder.base}/DDI/${log.folder.working}")
    private String workingFolder;

    @Autowired
    private LogRepository logRepository;


    /**
     * Indexes each regular file in the DDI working folder as one JSON event per line. A file is
     * deleted only once its bulk request is answered with no failed item; otherwise the file stays in
     * the folder. A line that is not valid JSON is logged and skipped.
     */
    public void process() throws IOException {
        logger.debug("===== process");
        for (String workingFile : getWorkingFiles()) {
            logger.debug("workingFile = {}", workingFile);
            final File file = new File(workingFolder, workingFile);

            final List<String> lines = FileUtils.readLines(file);
            final List<JsonLogEvent> logEvents = new ArrayList<>(lines.size());

            Gson gson = new Gson();
            for (String line : lines) {
                try {
                    JsonLogEvent logEvent = gson.fromJson(line, JsonLogEvent.class);
                    logger.debug("logEvent = {}", logEvent);

                    logEvents.add(logEvent);
                } catch (JsonSyntaxException e) {
                    logger.error("Skip a line of {} that is not a JSON log event: {}", file, line);
                }
            }
            // Nothing to index: Elasticsearch would refuse an empty bulk request and keep the file.
            if (logEvents.isEmpty()) {
                FileUtils.deleteQuietly(file);
                continue;
            }
            // Indexing is asynchronous, so the loop moves on to the next file before this file's
            // response arrives.
            logRepository.indexBulk(logEvents, new ActionListener<BulkResponse>() {

                @Override
                public void onFailure(Exception ex) {
                    logger.error(ex, ex);
                }

                @Override
                public void onResponse(BulkResponse response) {
                    for (Iterator<BulkItemResponse> iterator = response.iterator(); iterator.hasNext(); ) {
                        BulkItemResponse item = iterator.next();
                        logger.debug("response = {}", item.status());
                    }

                    // the file is only removed once every item is indexed; a retry indexes the
                    // same log keys again
                    if (response.hasFailures()) {
                        logger.error("Index of {} failed, it is kept: {}", file, response.buildFailureMessage());
                    } else {
                        FileUtils.deleteQuietly(file);
                    }
                }
            });
        }
    }

    private List<String> getFiles(final File fileFolder, FileFilter filter) {
        // The working folder must exist and be readable; otherwise listFiles returns null.
        final File[] files = fileFolder.listFiles(filter);

        final List<String> names = new ArrayList<>(files.length);
        for (File file : files) {
            names.add(file.getName());
        }

        return names;
    }

    private List<String> getWorkingFiles() {
        // Only regular files are taken; subfolders are skipped.
        return getFiles(new File(workingFolder), File::isFile);
    }
}
