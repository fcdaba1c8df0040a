package com.pelsavio.pixiebob.dataimport.logProcessor;

/**
 * Narrows the log definitions LogProcessor may select. A null or empty field admits any value.
 */
public class LogConstraint {
    private String logFormat;
    private String productName;
    private String productVersion;
    private String logType;
    private String l10n;

    public String getLogFormat() {
        return logFormat;
    }

    public void setLogFormat(String logFormat) {
        this.logFormat = logFormat;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getLogType() {
        return logType;
    }

    public String getL10n() {
        return l10n;
    }

}
