/*
 * Wraps a parsed Luwak Extension as a LogHeader, copying cid, logKey, tags and version out of it
 * once at construction. The copies are not refreshed if the extension changes later, while
 * getExtension and both string forms read the live extension; category is always null.
 */
package com.pelsavio.pixiebob.logformat.tmef;

import com.pelsavio.pixiebob.logformat.LogHeader;

/**
 * 
 * Format for Luwak event.
 * 
 */
public class LuwakEvent implements LogHeader {

    private static final String LUWAK = "LUWAK";

    private String cid;
    private String logKey;
    private String tags;
    private String version;
    private final Extension extension;

    /**
     * Each field takes the first value of its key, or null if the key is absent.
     */
    public LuwakEvent(Extension extension) {
        this.extension = extension;
        this.cid = extension.getValueByKey("cid");
        this.logKey = extension.getValueByKey("logKey");
        this.tags = extension.getValueByKey("tags");
        this.version = extension.getValueByKey("version");
    }

    @Override
    public String getCid() {
        return this.cid;
    }

    public Extension getExtension() {
        return this.extension;
    }

    @Override
    public String getLogKey() {
        return this.logKey;
    }

    @Override
    public String getVersion() {
        return this.version;
    }

    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public String getTags() {
        return this.tags;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(LUWAK);
        sb.append("|").append(this.extension);
        return sb.toString();
    }

    /**
     * Output is LUWAK| followed by the pairs from Extension.toTMEFString.
     */
    public String toTMEFString() {
        StringBuilder sb = new StringBuilder(LUWAK);
        sb.append("|").append(this.extension.toTMEFString());
        return sb.toString();
    }
}
