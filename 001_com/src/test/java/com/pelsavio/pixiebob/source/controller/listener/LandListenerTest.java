/*
 * Drives LandListener as a servlet container would: a fake request stream serves one chunk for
 * each onDataAvailable call, then onAllDataRead ends the body, and the JSON counts are read from
 * the DeferredResult. A synchronous reactor registered under the OBJECT selector stands in for the
 * consumer, recording each published message and adding one success to it. The cases are a line
 * split across chunks, how numbers look after parsing, and a line that is not an object or array.
 */
package com.pelsavio.pixiebob.source.controller.listener;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.pelsavio.pixiebob.source.AsyncMessage;
import com.pelsavio.pixiebob.source.LuwakLog;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.http.ResponseEntity;
import org.springframework.web.context.request.async.DeferredResult;

import reactor.core.Environment;
import reactor.core.Reactor;
import reactor.core.spec.Reactors;
import reactor.event.Event;
import reactor.event.selector.Selectors;
import reactor.function.Consumer;

/**
 * The landing listener driven as the container drives it: a data callback per arrived chunk, then
 * the end callback. Each published document counts as a success.
 */
public class LandListenerTest {
    /**
     * Filled by the reactor consumer and read by the assertions; the thread-safe list keeps it
     * readable whichever thread publishes.
     */
    private final List<String> published = new CopyOnWriteArrayList<>();
    private GenericApplicationContext context;

    @Before
    public void context() {
        // The synchronous dispatcher runs the consumer on the publishing thread, so a message is
        // recorded and counted before the publish call returns.
        Reactor reactor = Reactors.reactor().env(new Environment()).synchronousDispatcher().get();
        reactor.on(Selectors.$(LuwakLog.OBJECT.getName()), (Consumer<Event<AsyncMessage>>) event -> {
            published.add((String) event.getData().getMessage());
            event.getData().addSucceededCount(1);
        });
        // The context holds only the two beans registered by name, reactor and statisticService;
        // refresh must run before beans can be looked up.
        context = new GenericApplicationContext();
        context.getBeanFactory().registerSingleton("reactor", reactor);
        context.getBeanFactory().registerSingleton("statisticService", new StatisticService());
        context.refresh();
    }

    /**
     * A request stream that holds the chunk that has arrived; like the container's, it is not ready
     * once that chunk is read, unless it is the last one, and a read then fails.
     */
    private static class Chunks extends ServletInputStream {
        /**
         * chunk is the index of the chunk that has arrived and pos is the read position inside it;
         * post sets both before each data callback.
         */
        private final String[] chunks;
        private int chunk;
        private int pos;

        Chunks(String[] chunks) {
            this.chunks = chunks;
        }

        @Override
        public boolean isReady() {
            // For example, with chunks {"ab","c"}, chunk 0 and pos 2, isReady is false, which ends
            // a reader's loop as a container would. On the last chunk it stays true, so the end
            // can be read as -1.
            return chunk == chunks.length - 1 || pos < chunks[chunk].length();
        }

        @Override
        public boolean isFinished() {
            return chunk == chunks.length - 1 && pos == chunks[chunk].length();
        }

        @Override
        public int read() {
            if (!isReady()) {
                throw new IllegalStateException("not ready");
            }
            // Each char is returned as one int, so only single-byte text comes through unchanged;
            // the tests use ASCII only.
            return isFinished() ? -1 : chunks[chunk].charAt(pos++);
        }

        @Override
        public void setReadListener(ReadListener readListener) {
        }
    }

    private Map<String, Map<String, Number>> post(String... chunks) throws Exception {
        Chunks input = new Chunks(chunks);
        // The proxy answers getInputStream with the chunk stream and returns null for every other
        // request method.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> "getInputStream".equals(method.getName()) ? input : null);
        DeferredResult<ResponseEntity> result = new DeferredResult<>();
        LandListener listener = new LandListener(context, request, LuwakLog.OBJECT, result, (byte) '\n', "target/landing");
        // Each chunk "arrives" by pointing the stream at its start before the callback.
        for (int i = 0; i < chunks.length; i++) {
            input.chunk = i;
            input.pos = 0;
            listener.onDataAvailable();
        }
        listener.onAllDataRead();
        // The result can be set asynchronously, so this polls up to 100 times at 100 ms, about 10
        // s. If no result comes, the getBody call below fails with NullPointerException.
        for (int i = 0; i < 100 && !result.hasResult(); i++) {
            Thread.sleep(100);
        }
        return new Gson().fromJson((String) ((ResponseEntity) result.getResult()).getBody(), Map.class);
    }

    @Test
    public void aBodyIsReadChunkByChunkAndEachLineIsOneDocument() throws Exception {
        // The first object is cut in the middle across two chunks and is expected to come out as
        // one document. The comparison uses sets because the order of publishing is not checked.
        Map<String, Map<String, Number>> answer = post("{\"report\":{\"report_id\":\"r1\"", ",\"risk\":2}}\n{\"a\":[true]}\n");
        assertEquals(2, answer.get("data").get("inputCount").intValue());
        assertEquals(2, answer.get("data").get("succeededCount").intValue());
        assertEquals(new HashSet<>(Arrays.asList("{\"report\":{\"report_id\":\"r1\",\"risk\":2}}", "{\"a\":[true]}")),
                new HashSet<>(published));
    }

    @Test
    public void numbersInExponentFormOrBeyondTheLongRangeAreKept() throws Exception {
        // There is no trailing newline, and the last line is still expected to be taken at the end
        // of the data. In the expected output, 1e3 becomes 1000.0, while the 20-digit integer
        // above the long range and -7 and 2.5 keep their text.
        Map<String, Map<String, Number>> answer = post("{\"a\":1e3,\"b\":12345678901234567890,\"c\":[-7,2.5]}");
        assertEquals(1, answer.get("data").get("succeededCount").intValue());
        assertEquals(Arrays.asList("{\"a\":1000.0,\"b\":12345678901234567890,\"c\":[-7,2.5]}"), published);
    }

    @Test
    public void aLineThatIsNoObjectOrArrayIsCountedAsFailed() throws Exception {
        // 42 is valid JSON but a bare number. It is expected under otherFailedCount while the
        // object line succeeds, and inputCount counts both lines.
        Map<String, Map<String, Number>> answer = post("42\n{\"a\":1}\n");
        assertEquals(2, answer.get("data").get("inputCount").intValue());
        assertEquals(1, answer.get("data").get("otherFailedCount").intValue());
        assertEquals(1, answer.get("data").get("succeededCount").intValue());
    }
}
