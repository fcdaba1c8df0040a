/*
 * Plain holder for the five header fields, filled either by its constructor or by Gson through the
 * no-argument constructor when JsonReader parses a line.
 */
package com.pelsavio.pixiebob.logformat.json;

import com.pelsavio.pixiebob.logformat.LogHeader;

import org.apache.commons.lang.builder.ToStringBuilder;

public class LuwakHeader implements LogHeader {

    private String cid;
    private String version;
    private String logKey;
    private String tags;
    private String category;

    public LuwakHeader() {
    }

    /**
     * Argument order is cid, logKey, version, category, tags, which differs from the field
     * declaration order.
     */
    public LuwakHeader(String cid, String logKey, String version, String category, String tags) {
        this.cid = cid;
        this.logKey = logKey;
        this.version = version;
        this.category = category;
        this.tags = tags;
    }

    @Override
    public String getCategory() {
        return this.category;
    }

    @Override
    public String getCid() {
        return this.cid;
    }

    @Override
    public String getLogKey() {
        return this.logKey;
    }

    @Override
    public String getTags() {
        return this.tags;
    }

    @Override
    public String getVersion() {
        return this.version;
    }

    @Override
    public String toString() {
        // Prints cid, logKey and tags, with version shown under the label timestamp; category is
        // left out.
        return new ToStringBuilder(this).
                append("cid", this.cid).
                append("timestamp", this.version).
                append("logKey", this.logKey).
                append("tags", this.tags).
                toString();
    }
}
