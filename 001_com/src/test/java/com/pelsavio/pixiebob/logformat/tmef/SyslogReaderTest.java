/*
 * Checks two parsing cases of SyslogReader through its static entry points: an extension value
 * that itself holds "=", and a whole log line whose header part between the pipes is empty.
 */
package com.pelsavio.pixiebob.logformat.tmef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SyslogReaderTest {

    @Test
    public void keepsAnEqualsSignInsideAValue() {
        // The request value is expected to run up to the space before the next key, so the "="
        // inside its query string stays part of the value.
        TMEFEvent event = SyslogReader.parseTMEFEvent("CEF:0|V|P|1|100|N|5|request=http://h/p?a=b act=blocked");
        assertEquals("http://h/p?a=b", event.getExtension().getValueByKey("request"));
        assertEquals("blocked", event.getExtension().getValueByKey("act"));
    }

    @Test
    public void splitsALineWithAnEmptyHeader() throws Exception {
        // The empty part between the two pipes is expected to give a Luwak event with no extension
        // keys, while the CEF part after it is parsed as usual.
        SyslogEvent event = SyslogReader.parseLog("LUWAK||CEF:0|V|P|1|100|N|5|a=b");
        assertTrue(event.getLuwakEvent().getExtension().keySet().isEmpty());
        assertEquals("100", event.getTMEFEvent().getEventId());
        assertEquals("b", event.getTMEFEvent().getExtension().getValueByKey("a"));
    }
}
