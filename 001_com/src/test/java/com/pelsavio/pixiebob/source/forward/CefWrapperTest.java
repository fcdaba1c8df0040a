/*
 * Builds a CEF line from a wrapper and compares it with exact text, covering escaping in both the
 * header and the extension.
 */
package com.pelsavio.pixiebob.source.forward;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class CefWrapperTest {

    @Test
    public void formatsHeaderAndExtensionWithCefEscaping() {
        CefWrapper wrapper = new CefWrapper();
        wrapper.setCefVersion("0");
        wrapper.setVendor("Ven|dor");
        wrapper.setProductName("Deep\\Box");
        wrapper.setProductVersion("6.0");
        wrapper.setEventID("100");
        wrapper.setEventName("a=b|c");
        wrapper.setSeverity(8);
        Map<String, Object> extension = new LinkedHashMap<>();
        extension.put("src", "10.0.0.1");
        extension.put("msg", "x=1\\2|3\nline\r");
        extension.put("skipped", null);
        extension.put("cnt", 7);
        wrapper.setExtension(extension);

        // In the header, "|" and "\" are escaped. In extension values, "=", "\", newline and
        // carriage return are escaped but "|" is kept. The key whose value is null is left out.
        assertEquals("CEF:0|Ven\\|dor|Deep\\\\Box|6.0|100|a=b\\|c|8|src=10.0.0.1 msg=x\\=1\\\\2|3\\nline\\r cnt=7",
                wrapper.formatMessage());
    }
}
