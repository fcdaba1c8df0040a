/*
 * Loads the log processor configuration once and builds events with a fixed payload and a chosen
 * category. It then compares the single lines that the CEF and LEEF mappers format for them. A
 * category that has no forward types yields no mapped line at all.
 */
package com.pelsavio.pixiebob.source.forward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelsavio.pixiebob.dataimport.logProcessor.LogProcessorConf;
import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;
import com.pelsavio.pixiebob.logformat.json.LuwakHeader;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CEF and LEEF lines built from the forward types of conf/logProcessor.
 */
public class SyslogMapperTest {

    @BeforeClass
    public static void load() throws Exception {
        // The configuration folder comes from pixiebob.home, or from the parent folder when the
        // property is unset.
        LogProcessorConf.getInstance().loadConfig(System.getProperty("pixiebob.home", "..") + "/conf/logProcessor", true);
    }

    private static JsonLogEvent event(String category) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("pname", "DDI");
        payload.put("pver", "5.1");
        payload.put("rt", "2026-12-17T09:30:00+0000");
        payload.put("src", "10.1.1.5");
        payload.put("dst", "8.8.8.8");
        payload.put("deviceDirection", "outbound");
        payload.put("act", "1");
        payload.put("severity", 8);
        payload.put("cccaDetection", "Yes");
        payload.put("cccaDestination", "bad.example.com");
        payload.put("msg", "a=b");
        // Only the fourth header value, the category, differs between events; the mappers pick
        // their fields by it.
        return new JsonLogEvent(new LuwakHeader("null", "key", "", category, ""), payload);
    }

    @Test
    public void forwardTypesGiveTheCefAndLeefLinesOfACategory() {
        // deviceDirection outbound becomes 1, act 1 becomes blocked and cccaDetection Yes becomes
        // 1, while the = inside msg is escaped as \=.
        assertEquals("CEF:0|Pelsavio|DDI|5.1|100119|C&C Callback|8|rt=Dec 17 2026 09:30:00 GMT+00:00 src=10.1.1.5 "
                        + "dst=8.8.8.8 deviceDirection=1 act=blocked cs1Label=CCCA_Detection cs1=1 "
                        + "cs2Label=CCCA_Destination cs2=bad.example.com msg=a\\=b",
                new DDILogCefMapper().mapping(event("DDI-CAV-JSONv1-en")).formatMessage());
        // LEEF separates fields with tabs, states devTimeFormat and names severity sev. It leaves
        // out deviceDirection and the detection flag.
        assertEquals("LEEF:1.0|Pelsavio|DDI|5.1|C&C Callback|devTime=Dec 17 2026 09:30:00 GMT+00:00\t"
                        + "devTimeFormat=MMM dd yyyy HH:mm:ss z\tsrc=10.1.1.5\tdst=8.8.8.8\tsev=8\tact=blocked\t"
                        + "cccaDestination=bad.example.com\tmsg=a\\=b",
                new DDILogLeefMapper().mapping(event("DDI-CAV-JSONv1-en")).formatMessage());
    }

    @Test
    public void aCategoryWithoutForwardTypesIsNotMapped() {
        // Both mappers return null rather than an empty line.
        assertNull(new DDILogCefMapper().mapping(event("NO-SUCH-CATEGORY")));
        assertNull(new DDILogLeefMapper().mapping(event("NO-SUCH-CATEGORY")));
    }
}
