/*
 * Runs an external import command on each file in a log directory and deletes a file only when its
 * command exits with status 0. Subclasses supply the directory and the command line.
 * importLog(File) starts the process, drains its standard and error output on two threads, logs
 * what was collected, and then reads the exit code.
 */
package com.pelsavio.pixiebob.source.importer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractLogImporter implements LogImporter {
	protected Logger logger = LogManager.getLogger(AbstractLogImporter.class);
	
	@Override
	public void importLog() {
		File directory = getLogDirectory();
		// A null or non-directory path imports nothing. Files are handled one after another, and
		// each waits for its process to end.
		if (null != directory && directory.isDirectory()) {
			// Every entry is passed on, subdirectories included, in whatever order listFiles
			// returns.
			for (File file : directory.listFiles()) {
				logger.info("[{}] Start to import log: {}", getClass(), file.getAbsolutePath());
				importLog(file);
			}
		}
	}
	
	protected abstract File getLogDirectory();
	
	protected abstract List<String> getCommand(File log);
	
	protected void importLog(File log) {
		try {
			ProcessBuilder builder = new ProcessBuilder();
			builder.command(getCommand(log));
			Process process = builder.start();
			// Both pipes are drained at the same time so the process cannot block on one full pipe
			// while the other is being read.
			Thread stdout = new Thread(() -> monitorInputStream(process.getInputStream(), false));
			Thread stderr = new Thread(() -> monitorInputStream(process.getErrorStream(), true));
			stdout.start();
			stderr.start();
			// Both readers are joined first, so all output is logged before the exit status is
			// checked.
			stdout.join();
			stderr.join();
			// The streams may close before the script ends, so its exit is waited for. A non-zero
			// exit or an exception keeps the file for the next run.
			if (0 != process.waitFor()) {
				logger.error("Import log failed. Import script end abnormally. Class: {}", getClass());
			} else {
				log.delete();
			}
		} catch (Exception e) {
			logger.error("Import log failed. Class: {}", getClass(), e);
		}
	}
	
	/**
	 * Reads the stream to its end with the default charset, joins the lines with newlines, and
	 * logs them once. Error output is logged at error level, and empty output is not logged at
	 * all.
	 */
	private void monitorInputStream(InputStream inputStream, boolean errorStream) {
		StringBuilder builder = new StringBuilder();
		String line = null;
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		try {
			while (null != (line = br.readLine())) {
				if (builder.length() > 0) {
					builder.append("\n");
				}
				builder.append(line);
			}
		} catch (Exception e) {
			logger.error("Monitor import script output failed. ", e);
		} finally {
			if (builder.length() > 0) {
				if (errorStream) {
					logger.error("[{}] Import script error output: {}", getClass(), builder.toString());
				} else {
					logger.info("[{}] Import script standard output: {}", getClass(), builder.toString());
				}
			}
		}
	}
}
