/*
 * Drives the four queue consumers (batch log, batch IOC, batch vaso and single JSON) down their
 * failure paths and records every error as "category message" in errors through an inline
 * LogCollector. logConsumer builds a batch log consumer whose endpoint always throws, so every
 * event it is given ends in collectError. Each test compares errors with the category the consumer
 * kept for each message. The IOC, vaso and JSON consumers get their fields by reflection, and
 * errors is cleared between sections so each assertion sees only its own consumer's output.
 */
package com.pelsavio.pixiebob.source.queue.consumer;

import static org.junit.Assert.assertEquals;

import com.pelsavio.pixiebob.logformat.json.JsonIocLogEvent;
import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;
import com.pelsavio.pixiebob.logformat.json.JsonVasoLogEvent;
import com.pelsavio.pixiebob.logformat.json.LuwakHeader;
import com.pelsavio.pixiebob.source.LogCollector;
import com.pelsavio.pixiebob.source.queue.IocLogEventTransformer;
import com.pelsavio.pixiebob.source.queue.JsonLogEventTransformer;
import com.pelsavio.pixiebob.source.queue.VasoLogEventTransformer;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The consumers of logQueue, logBatchQueue, iocBatchQueue and vasoQueue when processing fails:
 * every message goes to the error collector under its own category.
 */
public class LogConsumersTest {
    /**
     * The two categories differ, so an error line shows which of the two batch messages it belongs
     * to.
     */
    private static final String CAV = "DDI-CAV-JSONv1-en";
    private static final String DDDNA = "DDDNA-DETECTION-JSONv1-en";

    /**
     * Filled only by the collector's collectError. JUnit builds a new instance for each test
     * method, so a test starts with an empty list.
     */
    private final List<String> errors = new ArrayList<>();

    /**
     * collect ignores normal delivery. collectError joins category and message with one space, so
     * a null category shows up as the text "null" in the expected lists.
     */
    private final LogCollector collector = new LogCollector() {
        @Override
        public void collect(String category, String key) {
        }

        @Override
        public void collectError(String category, Object msg) {
            errors.add(category + " " + msg);
        }
    };

    /**
     * Only the category varies between headers. The other four header values are fixed.
     */
    private static LuwakHeader header(String category) {
        return new LuwakHeader("1", "key", "1", category, "");
    }

    /**
     * logBatchQueue's consumer with an endpoint that fails, and two messages of it, one of each
     * category.
     */
    private BasicBatchLogConsumer logConsumer(List<String> messages) {
        JsonLogEventTransformer transformer = new JsonLogEventTransformer();
        transformer.init();
        // The two JSON strings are added to the caller's list in place, CAV first and then DDDNA,
        // so the test can insert into it and build expected values from it.
        messages.add(transformer.toJson(new JsonLogEvent(header(CAV), new HashMap<>())));
        messages.add(transformer.toJson(new JsonLogEvent(header(DDDNA), new HashMap<>())));
        BasicBatchLogConsumer consumer = new BasicBatchLogConsumer();
        consumer.setLogEventTransformer(transformer);
        // statisticService and logCollector are set by field name, so renaming either field breaks
        // this helper at run time.
        ReflectionTestUtils.setField(consumer, "statisticService", new StatisticService());
        ReflectionTestUtils.setField(consumer, "logCollector", collector);
        // The endpoint throws on every call, so none of the batch is delivered and each event goes
        // to the error collector.
        consumer.setLogEndpoint(events -> {
            throw new IllegalStateException("endpoint down");
        });
        return consumer;
    }

    @Test
    public void aMessageThatIsNotParsedAndTheOnesAfterItAreCollected() {
        List<String> messages = new ArrayList<>();
        BasicBatchLogConsumer consumer = logConsumer(messages);
        // Inserting at index 1 shifts the DDDNA message to index 2, so messages becomes [CAV json,
        // "not json", DDDNA json].
        messages.add(1, "not json");
        consumer.consume(messages);
        // Only the message before the unparsable one keeps its category. The DDDNA message at
        // index 2 parses fine, yet it is expected with "null" because it comes after the failure.
        assertEquals(Arrays.asList(CAV + " " + messages.get(0), "null not json", "null " + messages.get(2)), errors);

        errors.clear();
        IocLogEventTransformer iocTransformer = new IocLogEventTransformer();
        iocTransformer.init();
        String ioc = iocTransformer.toJson(new JsonIocLogEvent(header(CAV), new HashMap<>()));
        BasicBatchIocLogConsumer iocConsumer = new BasicBatchIocLogConsumer();
        ReflectionTestUtils.setField(iocConsumer, "iocLogEventTransformer", iocTransformer);
        ReflectionTestUtils.setField(iocConsumer, "logCollector", collector);
        // Here the bad message comes first, so the valid IOC message after it is also expected
        // with a null category.
        iocConsumer.consume(Arrays.asList("not json", ioc));
        assertEquals(Arrays.asList("null not json", "null " + ioc), errors);

        errors.clear();
        VasoLogEventTransformer vasoTransformer = new VasoLogEventTransformer();
        vasoTransformer.init();
        String vaso = vasoTransformer.toJson(new JsonVasoLogEvent(header("vaso"), new HashMap<>()));
        BasicBatchVasoLogConsumer vasoConsumer = new BasicBatchVasoLogConsumer();
        ReflectionTestUtils.setField(vasoConsumer, "vasoLogEventTransformer", vasoTransformer);
        ReflectionTestUtils.setField(vasoConsumer, "logCollector", collector);
        // The order is reversed from the IOC case: the valid vaso message comes first and keeps
        // its "vaso" category, and only the unparsable one gets null.
        vasoConsumer.consume(Arrays.asList(vaso, "not json"));
        assertEquals(Arrays.asList("vaso " + vaso, "null not json"), errors);

        errors.clear();
        JsonLogEventTransformer transformer = new JsonLogEventTransformer();
        transformer.init();
        JsonLogEventConsumer jsonConsumer = new JsonLogEventConsumer();
        ReflectionTestUtils.setField(jsonConsumer, "logEventTransformer", transformer);
        ReflectionTestUtils.setField(jsonConsumer, "statisticService", new StatisticService());
        ReflectionTestUtils.setField(jsonConsumer, "logCollector", collector);
        // The single-message consumer takes one string rather than a list, and its failure is
        // collected the same way.
        jsonConsumer.consume("not json");
        assertEquals(Arrays.asList("null not json"), errors);
    }

    @Test
    public void aBatchThatAFilterShortenedKeepsEachMessageWithItsCategory() {
        List<String> messages = new ArrayList<>();
        BasicBatchLogConsumer consumer = logConsumer(messages);
        // as esPersistenceFilter does with the events Elasticsearch refused
        consumer.setFilters(Collections.singletonList(events -> events.subList(1, events.size())));
        consumer.consume(messages);
        // Both messages are still expected in their original order and with their own categories,
        // although the filter passed on only the second event.
        assertEquals(Arrays.asList(CAV + " " + messages.get(0), DDDNA + " " + messages.get(1)), errors);
    }
}
