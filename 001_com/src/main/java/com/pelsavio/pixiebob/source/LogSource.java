/*
 * Parsed log with extension fields, IP, raw text, product details, tags and lookup of values by
 * key.
 */
package com.pelsavio.pixiebob.source;

import java.util.Map;

public interface LogSource extends DataSource {
    Map<String, String> getExtension();
    String getIp();
    String getRawSource();
    Object getValue(String key);
    String getProductName();
    String getProductVersion();
    String getTags();
}
