/*
 * Keeps one ForwardQueue per enabled syslog forward server, keyed by server ID, and rebuilds that
 * set when settings are reloaded. A reload reads the enabled servers and returns them. A new
 * thread then runs updateSettings: it closes queues for removed IDs, creates queues for new IDs
 * and subscribes them to the shared SyslogForwardFilter, updates the rest, deletes stale queue
 * directories and resumes every queue. A failed load or update pauses all queues and retries every
 * 60 s. Every change to the map or to a queue's lifecycle runs under the ForwardQueueHandler class
 * lock. verifySyslogServer separately tests a target with a throwaway connection.
 */
package com.pelsavio.pixiebob.source.forward;

import com.cloudbees.syslog.sender.SyslogMessageSender;
import com.cloudbees.syslog.sender.TcpSyslogMessageSender;
import com.cloudbees.syslog.sender.UdpSyslogMessageSender;
import com.pelsavio.pixiebob.source.dao.SyslogForwardServerDAO;
import com.pelsavio.pixiebob.source.dao.SyslogForwardTaskDAO;
import com.pelsavio.pixiebob.source.domain.SyslogForwardServer;
import com.pelsavio.pixiebob.source.domain.SyslogForwardTask;
import com.pelsavio.pixiebob.source.queue.JsonLogEventTransformer;
import com.pelsavio.pixiebob.source.queue.filter.batch.SyslogForwardFilter;
import com.pelsavio.pixiebob.source.util.StatisticService;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLException;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean only after the deviceRepository bean.
 */
@DependsOn("deviceRepository")
@Component("forwardQueueHandler")
public class ForwardQueueHandler {
	private Logger logger = LogManager.getLogger(getClass());
	/**
	 * These values come from the Spring property source. createQueue copies the ackedqueue and
	 * log.forward settings into each new ForwardQueue, and the statistic window settings go to the
	 * per-server throughput metrics.
	 */
	@Value("${ackedqueue.directory}")
	private String queueRootDirectory;
	@Value("${ackedqueue.capacity.forward}")
	private int capacity;
	@Value("${executor.pool.size.forward}")
	private int maxConcurrentConsumer;
	@Value("${ackedqueue.batchSize.forward}")
	private int batchSize;
	@Value("${ackedqueue.maxBytes.forward}")
	private long maxBytes;
	@Value("${ackedqueue.flushTime}")
	private long minFlushTimeInSeconds;
	@Value("${log.forward.timeoutInMilliSeconds}")
	private int connectTimeoutInMilliSeconds;
	@Value("${log.forward.soTimeoutInMilliSeconds}")
	private int soTimeoutInMilliSeconds;
	@Autowired
	private SyslogForwardServerDAO serverDao;
	@Autowired
	private SyslogForwardTaskDAO taskDao;
	@Autowired
	private JsonLogEventTransformer logEventTransformer;
	@Autowired
	private StatisticService statisticService;
	@Value("${log.statistic.throughput.forward.timeWindow.size}")
	private int forwardSpeedometerTimeWindow;
	@Value("${log.statistic.throughput.forward.minSamplePeriodMs}")
	private int forwardSpeedometerMinSamplePeriodMs;
	@Value("${ackedqueue.shutdownTimeout.forward}")
	private int gracefullyShutdownTimeoutInMilliSeconds;
	/**
	 * Must be set before updateSettings adds or removes a queue, since it subscribes and
	 * unsubscribes there with no null check.
	 */
	private SyslogForwardFilter syslogForwardFilter;
	/**
	 * One queue per enabled SyslogForwardServer, keyed by its ID; the same keys, as decimal
	 * strings, name the queue directories kept on disk. The concurrent map lets getQueueCount read
	 * it without the class lock.
	 */
	private Map<Long, ForwardQueue> queueMap = new ConcurrentHashMap<>();
	/**
	 * Set after a full updateSettings and cleared when a reload fails. While true, a retried reload
	 * does nothing, while a direct reload always runs.
	 */
	private boolean isLastReloadSuccess = false;

	public void setSyslogForwardFilter(SyslogForwardFilter syslogForwardFilter) {
		this.syslogForwardFilter = syslogForwardFilter;
	}

	/**
	 * Takes a snapshot of each queue's count by server ID without the class lock, so a queue added
	 * or removed at the same moment may or may not appear. The ordered map keeps the source map's
	 * iteration order.
	 */
	public Map<Long, Long> getQueueCount() {
		Map<Long, Long> result = new ListOrderedMap();
		for (Entry<Long, ForwardQueue> entry : queueMap.entrySet()) {
			ForwardQueue queue = entry.getValue();
			result.put(entry.getKey(), queue.getQueueCount());
		}

		return result;
	}

	/**
	 * The public entry always runs a reload (isRetry false), whatever the last outcome; the
	 * private overload describes the return value.
	 */
	public List<SyslogForwardServer> reloadForwardSetting() {
		return reloadForwardSetting(false);
	}

	/**
	 * Opens a throwaway connection to test a syslog target and returns result and message: 1 and
	 * "ok" on success, otherwise a negative code from convertErrorCode and the error text. TCP and
	 * SSL share the TCP sender, with SSL adding host verification; every other protocol value,
	 * including unknown ones, is tested over UDP.
	 */
	public Map<String, Object> verifySyslogServer(String server, int port, int protocol) {
		int result = 1;
		String message = "ok";
		SyslogMessageSender sender = null;
		try {
			switch (protocol) {
			case SyslogForwarder.PROTOCOL_TCP:
			case SyslogForwarder.PROTOCOL_SSL: {
				TcpSyslogMessageSender tcpSender = new TcpSyslogMessageSender();
				sender = tcpSender;

				tcpSender.setSyslogServerHostname(server);
				tcpSender.setSyslogServerPort(port);

				if (protocol == SyslogForwarder.PROTOCOL_SSL) {
					tcpSender.setSsl(true);
					tcpSender.setVerifyHost(true);
				}

				// Connecting is the whole test; no message is sent.
				tcpSender.ensureSyslogServerConnection();

				break;
			}
			default: {
				UdpSyslogMessageSender udpSender = new UdpSyslogMessageSender();
				sender = udpSender;

				udpSender.setSyslogServerHostname(server);
				udpSender.setSyslogServerPort(port);
				udpSender.ensureSyslogServerConnection();

				break;
			}
			}
		} catch (Exception e) {
			// The code comes from the cause, not the thrown exception. A cause of
			// UnknownHostException gives -1, while an exception with no cause always gives -4,
			// even if it is itself a SocketException.
			Throwable ex = e.getCause();

			if (ex != null) {
				message = ex.getMessage();
				result = convertErrorCode(ex);
			} else {
				message = e.getMessage();
				result = -4;
			}

			// Only unclassified failures are logged with a stack trace; recognised network errors
			// log just the exception.
			if (result == -4) {
				logger.error(e, e);
			}else{
				logger.error(e);
			}

		} finally {
			// The sender is closed whether the test passed or failed; a close error is only logged
			// and does not change the result.
			try {
				if (sender != null) {
					sender.close();
				}
			} catch (IOException e) {
				logger.error(e, e);
			}

		}

		Map<String, Object> results = new HashMap<>();
		results.put("result", result);
		results.put("message", message);
		return results;
	}

	/**
	 * Maps a failure to -1 for an unresolved host, -2 for a socket error, -3 for an SSL error, or
	 * -4 for anything else.
	 */
	private int convertErrorCode(Throwable exception) {
		int result;

		if (exception instanceof UnknownHostException) {
			// UnknownHostException, Fail to resolve the host.
			result = -1;
		} else if (exception instanceof SocketException) {
			// SocketException, e.g. connection refused
			result = -2;
		} else if (exception instanceof SSLException) {
			// SSLException, e.g. an encrypted connection to a host that is
			// not running an SSL server
			result = -3;
		} else {
			// Other unknown error code.
			result = -4;
		}

		return result;
	}

	/**
	 * Runs under the class lock so it cannot interleave with a reload that is rebuilding the map;
	 * the queues stay in the map afterwards.
	 */
	public void shutdown() {
		synchronized (ForwardQueueHandler.class) {
			for (Entry<Long, ForwardQueue> entry : queueMap.entrySet()) {
				entry.getValue().shutdown();
			}
		}
	}

	/**
	 * Reads the enabled servers and returns them at once, while a new thread applies them with
	 * updateSettings. That thread waits for the same class lock, so it starts only after this
	 * method leaves. Returns null when a retry is skipped because the last reload succeeded, or
	 * when loading fails, in which case a retry is scheduled.
	 */
	private List<SyslogForwardServer> reloadForwardSetting(boolean isRetry) {
		List<SyslogForwardServer> settings = null;
		synchronized (ForwardQueueHandler.class) {
			if (!isRetry || !isLastReloadSuccess) {
				logger.info("Reload syslog forward setting.");
				try {
					List<SyslogForwardServer> loadedSettings = serverDao.findEnabledDetectionLogSettings();
					settings = loadedSettings;
					new Thread(() -> {
						updateSettings(loadedSettings);
					}).start();
				} catch (Exception e) {
					logger.warn("Reload syslog forward setting failed. Retry later.", e);
					// This call holds the class lock, and pause() takes the same lock again, which
					// Java monitors allow.
					reloadForwardSettingLater();
				}
			}
		}

		return settings;
	}

	/**
	 * Clears the success flag, pauses all queues and then retries with isRetry true after 60 s on
	 * a new thread. A retry that fails again schedules another, so attempts repeat about once a
	 * minute until one succeeds.
	 */
	private void reloadForwardSettingLater() {
		isLastReloadSuccess = false;
		pause();
		new Thread(() -> {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				// If interrupted, the retry runs at once instead of after the full minute.
				logger.error(e);
			}
			reloadForwardSetting(true);
		}).start();
	}

	/**
	 * Aligns queueMap with the loaded settings in a fixed order: remove queues whose ID is gone,
	 * create or update one queue per setting, prune disk directories, then resume. An exception
	 * stops it midway, leaves changes made so far in place and schedules a retry. Example: with
	 * map keys {1,2} and settings {2,3}, it closes 1, updates 2 and creates 3.
	 */
	private void updateSettings(List<SyslogForwardServer> settings) {
		synchronized (ForwardQueueHandler.class) {
			try {
				Set<Long> set = new HashSet<>();
				for (SyslogForwardServer s : settings) {
					set.add(s.getID());
				}

				// Removing entries inside this loop is allowed because ConcurrentHashMap iterators
				// do not throw on concurrent change.
				for (Entry<Long, ForwardQueue> entry : queueMap.entrySet()) {
					Long key = entry.getKey();
					ForwardQueue queue = entry.getValue();
					if (!set.contains(key)) {
						// delete
						queueMap.remove(key);
						// The queue is unsubscribed before it is closed, so the filter stops
						// passing it events first.
						syslogForwardFilter.unsubscribe(queue);
						queue.close();
					}
				}

				for (SyslogForwardServer setting : settings) {
					long ID = setting.getID();
					// The task is fetched for every setting, new or existing, and passed to both
					// create and update.
					SyslogForwardTask task = taskDao.findDetectionLogJobByServerID(setting.getID());

					if (!queueMap.containsKey(ID)) {
						// new
						ForwardQueue queue = createQueue(setting, task);
						queueMap.put(ID, queue);
						syslogForwardFilter.subscribe(queue);
					} else {
						// update
						queueMap.get(ID).update(setting, task);
					}
				}

				// Runs only after the map holds every current ID, so the directories of live
				// queues are kept.
				deleteUnusedQueue();
				// Resumes all queues, including those paused by an earlier failed reload.
				resume();
				isLastReloadSuccess = true;
			} catch (Exception e) {
				logger.warn("Reload syslog forward setting failed. Retry later.", e);
				reloadForwardSettingLater();
			}
		}
	}

	/**
	 * Deletes each subdirectory of the forward queue root whose name is not a current queue ID as
	 * a decimal string. With IDs {3,7}, directories "3" and "7" stay and "5" is removed. Plain
	 * files are left alone, and nothing happens if the root is not a directory.
	 */
	private void deleteUnusedQueue() {
		Set<String> set = new HashSet<>();
		for (Long key : queueMap.keySet()) {
			set.add(String.valueOf(key));
		}

		File forwardQueueRoot = new File(queueRootDirectory, ForwardQueue.DIRECTORY_NAME);
		if (forwardQueueRoot.isDirectory()) {
			for (File queueDir : forwardQueueRoot.listFiles()) {
				if (queueDir.isDirectory()) {
					if (!set.contains(queueDir.getName())) {
						ForwardQueue.deleteDirectory(queueDir);
					}
				}
			}
		}
	}

	/**
	 * Starts the server's throughput statistics, applies every setting, then opens the queue. An
	 * IOException from open propagates to updateSettings, which then schedules a retry.
	 */
	private ForwardQueue createQueue(SyslogForwardServer server, SyslogForwardTask task) throws IOException {
		ForwardQueue queue = new ForwardQueue(server, task);
		statisticService.initForwardMatrix(server.getID(), forwardSpeedometerTimeWindow,
				forwardSpeedometerMinSamplePeriodMs);
		queue.setBatchSize(batchSize);
		queue.setCapacity(capacity);
		queue.setMaxBytes(maxBytes);
		queue.setMaxConcurrentConsumer(maxConcurrentConsumer);
		queue.setMinFlushTimeInSeconds(minFlushTimeInSeconds);
		queue.setQueueRootDirectory(queueRootDirectory);
		queue.setConnectTimeoutInMilliSeconds(connectTimeoutInMilliSeconds);
		queue.setSoTimeoutInMilliSeconds(soTimeoutInMilliSeconds);
		queue.setLogEventTransformer(logEventTransformer);
		queue.setStatisticService(statisticService);
		queue.setGracefullyShutdownTimeoutInMilliSeconds(gracefullyShutdownTimeoutInMilliSeconds);
		queue.open();
		logger.debug("Initialize syslog forward setting success. Setting ID: {}, Server: {}", server.getID(),
				server.getHost());

		return queue;
	}

	/**
	 * Both pause and resume take the class lock; callers that already hold it re-enter it.
	 */
	private void pause() {
		synchronized (ForwardQueueHandler.class) {
			for (Entry<Long, ForwardQueue> entry : queueMap.entrySet()) {
				entry.getValue().pause();
			}
		}
	}

	private void resume() {
		synchronized (ForwardQueueHandler.class) {
			for (Entry<Long, ForwardQueue> entry : queueMap.entrySet()) {
				entry.getValue().resume();
			}
		}
	}
}
