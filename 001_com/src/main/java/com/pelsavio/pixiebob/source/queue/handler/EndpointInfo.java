package com.pelsavio.pixiebob.source.queue.handler;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * The hostname last seen for an endpoint IP and the time of the log that reported it. Jackson
 * writes it as ip, hostname and date (epoch milliseconds).
 */
public class EndpointInfo {
	private String ip;
	private String hostname;
	private Date date;

	/**
	 * True when this info comes from a later log than the other one. A missing date on either
	 * side counts as not newer.
	 */
	public boolean isNewerTo(EndpointInfo other) {
		return date != null && other.date != null && date.after(other.date);
	}

	/**
	 * True when the IP or the hostname differs from the other one.
	 */
	public boolean isDifferentWith(EndpointInfo other) {
		return !StringUtils.equals(ip, other.ip) || !StringUtils.equals(hostname, other.hostname);
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
