/*
 * Carries one syslog forwarding target's address, transport code and message format as plain
 * properties; every setter stores its value as given, without checks.
 */
package com.pelsavio.pixiebob.source.domain;

/**
 * One row of tb_syslog_forward_server. Protocol 0 is TCP with SSL, 1 is TCP and any other value is
 * UDP; format selects the syslog mapper.
 */
public class SyslogForwardServer {
    private long ID;
    private String name;
    private String host;
    private int port;
    private int protocol;
    private int format;
    private boolean enabled;
    private boolean preferIPv6;

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        // Null or blank values are kept as they are; nothing here rejects them.
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        // No range check: values outside 0 to 65535 are stored too.
        this.port = port;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        // Accepted unchecked; any code other than 0 or 1 falls into the UDP case.
        this.protocol = protocol;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPreferIPv6(boolean preferIPv6) {
        this.preferIPv6 = preferIPv6;
    }
}
