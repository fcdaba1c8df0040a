/*
 * Names of the HTTP headers used by the controllers as shared string constants, so each header is
 * spelled in one place.
 */
package com.pelsavio.pixiebob.source.controller;

public class HttpHeader {
    /**
     * LogController and ReportController decompress the body only when this header equals gzip
     * exactly; the comparison is case-sensitive, so GZIP is read as plain.
     */
    public final static String HEADER_X_CONTENT_ENCODING = "X-Content-Encoding";
    public final static String HEADER_X_FORWARDED_FOR = "X-Forwarded-For";
    public final static String HEADER_X_LUWAK_SENDER_GUID = "X-Luwak-SenderGUID";
    public final static String HEADER_X_LUWAK_SENDER_IP = "X-Luwak-SenderIP";
    public final static String HEADER_X_LUWAK_SOURCE_GUID = "X-Luwak-SourceGUID";
    public final static String HEADER_X_LUWAK_SOURCE_IP = "X-Luwak-SourceIP";
    public final static String HEADER_X_LUWAK_SOURCE_HOST = "X-Luwak-SourceHost";
    public final static String HEADER_X_LUWAK_PRODUCT_NAME = "X-Luwak-ProductName";
    public final static String HEADER_X_LUWAK_PRODUCT_VERSION = "X-Luwak-ProductVersion";
    public final static String HEADER_X_LUWAK_AGENT_IP = "X-Luwak-AgentIP";
    public final static String HEADER_X_PIXIEBOB_CHALLENGE = "X-Pixiebob-Challenge";
    public final static String HEADER_X_PIXIEBOB_TIMESTAMP = "X-Pixiebob-Timestamp";
    public final static String HEADER_X_PIXIEBOB_GUID = "X-Pixiebob-DeviceGUID";
}
