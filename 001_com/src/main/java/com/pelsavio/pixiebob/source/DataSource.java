/*
 * Minimal view of a parsed log: category, device GUID and version.
 */
package com.pelsavio.pixiebob.source;

public interface DataSource {

    String getCategory();
    String getDeviceGUID();

    String getVersion();
}
