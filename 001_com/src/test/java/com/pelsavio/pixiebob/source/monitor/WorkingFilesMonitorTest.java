/*
 * Runs the monitor over files in a temporary working folder with a stub repository. The stub
 * records each event's log key and answers its bulk call at once with the given items. Without
 * items the answer carries no failures and every file is removed. A failed item keeps its file for
 * a later run.
 */
package com.pelsavio.pixiebob.source.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;
import com.pelsavio.pixiebob.source.service.LogRepository;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkResponse;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The import job of the DDI working folder, with Elasticsearch's bulk answer given at once.
 */
public class WorkingFilesMonitorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Keys of every event handed to the stub; JUnit makes a new instance for each test, so each
     * test starts with an empty list.
     */
    private final List<String> indexed = new ArrayList<>();

    private WorkingFilesMonitor monitor(BulkItemResponse... items) {
        WorkingFilesMonitor monitor = new WorkingFilesMonitor();
        ReflectionTestUtils.setField(monitor, "workingFolder", folder.getRoot().getAbsolutePath());
        ReflectionTestUtils.setField(monitor, "logRepository", new LogRepository() {
            @Override
            public void indexBulk(List<JsonLogEvent> events, ActionListener<BulkResponse> listener) {
                events.forEach(event -> indexed.add(event.getHeader().getLogKey()));
                // The bulk answer holds the items given to monitor and a took time of 1 ms.
                listener.onResponse(new BulkResponse(items, 1));
            }
        });
        return monitor;
    }

    /**
     * Writes each line followed by a line break into a new file of the folder; newFile fails on a
     * name that is already taken.
     */
    private void working(String name, String... lines) throws Exception {
        FileUtils.writeLines(folder.newFile(name), StandardCharsets.UTF_8.name(), Arrays.asList(lines));
    }

    /**
     * One JSON line whose header.logKey and msg are both key.
     */
    private static String event(String key) {
        return "{\"header\":{\"logKey\":\"" + key + "\"},\"payload\":{\"msg\":\"" + key + "\"}}";
    }

    @Test
    public void aLineThatIsNotJsonIsSkippedAndEveryFileIsIndexedAndRemoved() throws Exception {
        // The first line of a stops mid-object, so it is not JSON, and file b holds nothing valid
        // at all.
        working("a_incoming_JSON.log", "{\"header\":{\"logKey\":", event("L1"));
        working("b_incoming_JSON.log", "not json");
        working("c_incoming_JSON.log", event("L2"));
        monitor().process();
        // Files may be read in any order, so the keys are sorted before comparing.
        indexed.sort(null);
        assertEquals(Arrays.asList("L1", "L2"), indexed);
        // File b is removed too, although none of its lines reached the repository.
        assertEquals(0, folder.getRoot().list().length);
    }

    @Test
    public void aFileWithAFailedItemIsKeptForTheNextRun() throws Exception {
        working("a_incoming_JSON.log", event("L1"));
        // A failure at item 0 for L1 on ddi_log makes the bulk answer a failed one.
        monitor(new BulkItemResponse(0, DocWriteRequest.OpType.INDEX,
                new BulkItemResponse.Failure("ddi_log", "detection", "L1", new IllegalArgumentException("mapping")))).process();
        // The event was still sent once; only the removal of its file depends on the answer.
        assertEquals(1, indexed.size());
        assertTrue(new File(folder.getRoot(), "a_incoming_JSON.log").exists());
    }
}
