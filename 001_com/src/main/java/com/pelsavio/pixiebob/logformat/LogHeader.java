/*
 * Read-only header fields shared by the JSON and TMEF log formats.
 */
package com.pelsavio.pixiebob.logformat;

public interface LogHeader {
    public String getCid();

    public String getLogKey();

    public String getVersion();

    public String getCategory();

    public String getTags();
}
