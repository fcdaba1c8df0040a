package com.pelsavio.pixiebob.source.domain;

/**
 * One row of tb_syslog_forward_task. The facility is the plain syslog facility number (for example
 * 3), not the code shifted by 3 bits.
 */
public class SyslogForwardTask {
    private long ID;
    private int type;
    private int facility;
    private int severity;

    public void setID(long ID) {
        this.ID = ID;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFacility() {
        return facility;
    }

    public void setFacility(int facility) {
        this.facility = facility;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }
}
