/*
 * Turns batches of JSON log events into syslog messages and sends them to one configured server
 * over TCP, TCP with SSL, or UDP, counting each outcome in the statistic service. forward maps
 * each event, retries a failed send until it succeeds, and reads the volatile status between
 * attempts, so pause, resume and stop called from other threads take effect there. drop raises a
 * shared counter that makes the forwarding loop discard that many pending logs instead of sending
 * them. setServer builds the sender and the facility and severity used by createMessage.
 * setStatisticService must be called before forward, because the constructor leaves
 * statisticService null.
 */
package com.pelsavio.pixiebob.source.forward;

import com.cloudbees.syslog.Facility;
import com.cloudbees.syslog.Severity;
import com.cloudbees.syslog.SyslogMessage;
import com.cloudbees.syslog.sender.AbstractSyslogMessageSender;
import com.cloudbees.syslog.sender.SyslogMessageSender;
import com.cloudbees.syslog.sender.TcpSyslogMessageSender;
import com.cloudbees.syslog.sender.UdpSyslogMessageSender;
import com.pelsavio.pixiebob.logformat.json.JsonLogEvent;
import com.pelsavio.pixiebob.source.domain.SyslogForwardServer;
import com.pelsavio.pixiebob.source.domain.SyslogForwardTask;
import com.pelsavio.pixiebob.source.service.SystemStatusManager;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SyslogForwarder {
	/**
	 * Compared with server.getProtocol(). SSL and TCP share the TCP sender, and any other value,
	 * not only 2, gets the UDP sender.
	 */
	public static final int PROTOCOL_SSL = 0;
	public static final int PROTOCOL_TCP = 1;
	public static final int PROTOCOL_UDP = 2;
	
	/**
	 * Values of status. Because status is volatile, a forward loop on another thread sees pause or
	 * stop at its next check.
	 */
	private static final int RUNNING = 0;
	private static final int STOP = 1;
	private static final int PAUSE = 2;

	private Logger logger;
	private SyslogMapper<JsonLogEvent> mapper;
	private SyslogForwardServer server;
	private SyslogForwardTask task;
	private SyslogMessageSender sender;
	private Facility facility;
	private Severity severity;
	private int connectTimeoutInMilliSeconds;
	private int soTimeoutInMilliSeconds;
	private volatile int status = RUNNING;
	/**
	 * Time of the last full stack trace for a failed send. It is reset to 0 after each success, so
	 * the first failure after a success always logs the full trace.
	 */
	private long lastPrintErrorTime;
	/**
	 * executionCount counts forward calls in progress, pauseCount counts those waiting in the
	 * pause loop, and dropCount counts pending logs still to be discarded.
	 */
	private AtomicInteger executionCount;
	private AtomicInteger pauseCount;
	private AtomicInteger dropCount;
	private StatisticService statisticService;
	private SystemStatusManager systemStatusManager;
	
	/**
	 * The timeouts are assigned before setServer runs because setServer reads them to configure a
	 * TCP sender.
	 */
	public SyslogForwarder(SyslogMapper<JsonLogEvent> mapper, int connectTimeoutInMilliSeconds, int soTimeoutInMilliSeconds, SyslogForwardServer server, SyslogForwardTask task) {
		this.logger = LogManager.getLogger(getClass());
		this.executionCount = new AtomicInteger();
		this.pauseCount = new AtomicInteger();
		this.dropCount = new AtomicInteger();
		this.systemStatusManager = new SystemStatusManager();
		this.connectTimeoutInMilliSeconds = connectTimeoutInMilliSeconds;
		this.soTimeoutInMilliSeconds = soTimeoutInMilliSeconds;
		
		setMapper(mapper);
		setServer(server, task);
	}
	
	/**
	 * Logs go out one at a time in list order. On STOP the method returns early and leaves the
	 * rest unsent, and the finally block closes the sender.
	 */
	public void forward(List<JsonLogEvent> logList) {
		try {
			executionCount.incrementAndGet();
			
			for (JsonLogEvent log : logList) {
				SyslogWrapper message = mapper.mapping(log);
				
				if (null == message) {
					// The mapper returned null, so the event is counted as ignored and nothing is
					// sent.
					statisticService.addIgnoredForward(server.getID(), 1);
					logger.debug("Ignore forwarding log. Forward setting ID: [{}], Category: {}, Log = {}", server.getID(), log.getHeader().getCategory(), log.getPayload());
				} else {
					String text = message.formatMessage();
					SyslogMessage syslog = createMessage(text);
					boolean done = false;
					// done becomes true once the log is sent or dropped. A failure leaves it
					// false, so the same log is tried again until it goes out or the forwarder
					// stops.
					while (!done) {
						try {
							// This check sits inside the retry loop, so a pause also takes hold
							// between retries of a failing log. The pause loop polls status every
							// 3 seconds.
							if (PAUSE == status) {
								pauseCount.incrementAndGet();
								while (PAUSE == status) {
									try {
										Thread.sleep(3000L);
									} catch (Exception e) {
										logger.error(e);
									}
								}
								// Regenerate the text and the syslog message after resuming.
								text = message.formatMessage();
								syslog = createMessage(text);
								pauseCount.decrementAndGet();
							}
							
							// Returning here still runs the finally block, which closes the
							// sender.
							if (STOP == status) {
								return;
							}
							
							// Each pending drop consumes one log. For example, with dropCount 2
							// the next two logs are counted as dropped without being sent, and the
							// third is sent.
							if (dropCount.get() > 0) {
								int left = dropCount.decrementAndGet();
								statisticService.addDroppedForward(server.getID(), 1);
								logger.debug("Drop log. Forward setting ID: [{}]. Remained logs should be drop: {}. Log = {}", getServer().getID(), left, text);
							} else {
								logger.debug("Forward setting ID [{}] is ready to forward log: {}", server.getID(), text);
								sender.sendMessage(syslog);
								lastPrintErrorTime = 0;
								statisticService.addProcessedForward(server.getID(), 1);
								logger.debug("Forward success.");
							}
							done = true;
						} catch (Exception e){
							statisticService.addFailedForward(server.getID(), 1);
							long now = System.currentTimeMillis();

							// 600000 ms is ten minutes. During an ongoing outage the full stack
							// trace is logged at most once per ten minutes, and every other
							// failure logs only the exception message.
							if (now - lastPrintErrorTime > 600000L) {
								lastPrintErrorTime = now;
								logger.error("Syslog forward failed.", e);
							}
							else {
								logger.error("Syslog forward failed. Message: {}", e.getMessage());
							}

							try {
								// Waits the connect timeout before retrying. With 5000 ms, a
								// server that stays down is retried about every five seconds plus
								// the send time.
								Thread.sleep(connectTimeoutInMilliSeconds);
							} catch (InterruptedException interrupt) {
								// The interrupt is only logged. The loop goes on retrying until a
								// send succeeds, a drop consumes the log, or status becomes STOP.
								if (systemStatusManager.isShutdown()) {
									logger.info("Syslog forward failed-sleeping encounters interrupt becuase of system shutdown. Faield exception: {}, Interrupt exception: {}", e.getMessage(), interrupt.getMessage());
								} else {
									logger.error(interrupt);
								}
							}
						}
					}
				}
			}
		} finally {
			executionCount.decrementAndGet();
			// Every forward call that finishes while stopped closes the sender and clears
			// pauseCount.
			if (STOP == status) {
				pauseCount.set(0);
				try {
					sender.close();
				} catch (IOException e) {
					logger.error("Close forward sender failed.", e);
				}
			}
		}
	}
	
	/**
	 * Picks the sender from the protocol code. SSL turns on SSL and host verification on the TCP
	 * sender. The UDP sender gets no timeouts.
	 */
	public void setServer(SyslogForwardServer server, SyslogForwardTask task) {
		this.server = server;
		this.task = task;
		
		AbstractSyslogMessageSender sender;
		
		switch(server.getProtocol()) {
			case PROTOCOL_SSL :
			case PROTOCOL_TCP :
				TcpSyslogMessageSender tcpSender = new TcpSyslogMessageSender();
				if (PROTOCOL_SSL == server.getProtocol()) {
					tcpSender.setSsl(true);
					tcpSender.setVerifyHost(true);
				}
				tcpSender.setSyslogServerHostname(server.getHost());
				tcpSender.setSyslogServerPort(server.getPort());
				tcpSender.setSocketConnectTimeoutInMillis(connectTimeoutInMilliSeconds);
				tcpSender.setSoTimeoutInMillis(soTimeoutInMilliSeconds);
				sender = tcpSender;
				break;
			default :
				UdpSyslogMessageSender udpSender = new UdpSyslogMessageSender();
				udpSender.setSyslogServerHostname(server.getHost());
				udpSender.setSyslogServerPort(server.getPort());
				sender = udpSender;
		}
		
		this.severity = Severity.fromNumericalCode(task.getSeverity());
		// The task keeps the facility number unshifted, e.g. 3, which is the code Facility
		// expects; the message format shifts it.
		int facilityCode = getFacility(task);
		this.facility = Facility.fromNumericalCode(facilityCode);
		// The previous sender, if any, is closed; SubForwardFilter swaps servers only while every
		// execution is paused.
		if (this.sender != null) {
			try {
				this.sender.close();
			} catch (IOException e) {
				logger.error("Close forward sender failed.", e);
			}
		}
		// The new sender replaces the old one only after the old one has been closed.
		this.sender = sender;
	}
	
	public SyslogForwardServer getServer() {
		return this.server;
	}
	
	public SyslogForwardTask getTask() {
		return this.task;
	}
	
	public void setMapper(SyslogMapper<JsonLogEvent> mapper) {
		this.mapper = mapper;
	}
	
	public SyslogMapper<JsonLogEvent> getMapper() {
		return this.mapper;
	}
	
	/**
	 * stop, pause and resume only set status. A send already under way is not interrupted, and the
	 * new state is seen at the next check in forward.
	 */
	public void stop() {
		this.status = STOP;
	}
	
	public void pause() {
		this.status = PAUSE;
	}
	
	public void resume() {
		this.status = RUNNING;
	}
	
	/**
	 * Counts forward calls currently held in the pause loop. Comparing it with getExecutionCount
	 * shows whether every running call is waiting.
	 */
	public int getPauseCount() {
		return this.pauseCount.get();
	}
	
	public int getExecutionCount() {
		return this.executionCount.get();
	}
	
	/**
	 * Compares the mapper with equals and the server and task settings field by field. The server
	 * ID is not part of the comparison.
	 */
	public boolean isIdentical(SyslogMapper<JsonLogEvent> mapper, SyslogForwardServer server, SyslogForwardTask task) {
		return getMapper().equals(mapper)
				&& getServer().getHost().equals(server.getHost())
				&& getServer().getPort() == server.getPort()
				&& getServer().getProtocol() == server.getProtocol()
				&& getServer().getFormat() == server.getFormat()
				&& getTask().getSeverity() == task.getSeverity()
				&& getTask().getFacility() == task.getFacility();
	}
	
	/**
	 * 
	 * @param number count of logs to drop
	 * @return The drop number of log
	 */
	public int drop(int number) {
		// Waits at most the connect timeout plus 10 seconds. For example, 5000 ms gives 15000 ms.
		// The method resumes forwarding so that paused loops reach the drop check, then polls once
		// a second.
		int timeout = connectTimeoutInMilliSeconds + 10000;
		int origin = dropCount.addAndGet(number);
		logger.debug("Start to drop processing logs. Origin: {}", origin);
		int previous = status;
		long start = System.currentTimeMillis();
		resume();
		while (dropCount.get() > 0 && System.currentTimeMillis() - start <= timeout) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				logger.error(e, e);
			}
		}
		// Restores the state from before the call, for example PAUSE, so a paused forwarder is
		// paused again after dropping.
		status = previous;
		// Returns how many logs were actually dropped. For example, adding 5 with 3 still pending
		// at the timeout returns 2, and the counter is cleared so those 3 logs are sent normally.
		origin -= dropCount.get();
		dropCount.set(0);
		logger.debug("End to drop processing logs. Dropped: {}", origin);
		return origin;
	}
	
	/**
	 * Builds a message from the facility and severity that setServer set most recently. The text
	 * is handed over in a CharArrayWriter.
	 */
	private SyslogMessage createMessage(String text) {
		SyslogMessage message = new SyslogMessage();
		message.setFacility(facility);
		message.setSeverity(severity);
		message.setMsg(new CharArrayWriter().append(text));
		return message;
	}
	
	private int getFacility(SyslogForwardTask task) {
		return task.getFacility();
	}

	public void setStatisticService(StatisticService statisticService) {
		this.statisticService = statisticService;
	}
}
