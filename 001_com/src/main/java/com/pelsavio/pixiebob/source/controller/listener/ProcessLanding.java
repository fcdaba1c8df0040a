/*
 * Writes one report's content into a new file under the landing root directory. The constructor
 * picks a unique file name, and the file is opened only on the first process call. Every chunk is
 * appended and flushed, done closes the file, and getReportPath returns the file only if something
 * was written.
 */
package com.pelsavio.pixiebob.source.controller.listener;

import com.pelsavio.pixiebob.source.util.StreamProcess;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ProcessLanding implements StreamProcess {

	private static Logger logger = LogManager.getLogger(ProcessLanding.class);

	private File reportPath;

	private BufferedWriter writer;

	public ProcessLanding(String rootDirectory) throws IOException {
		setReportRootDirectory(rootDirectory);
	}

	@Override
	public void process(char[] chars) throws IOException {

		if (writer == null) {
			prepareLandingOutputStream();
		}

		// Flushing each chunk pushes it out of the buffer into the file right away.
		writer.write(chars);
		writer.flush();
	}

	@Override
	public void process(String str) throws IOException {

		if (writer == null) {
			prepareLandingOutputStream();
		}

		writer.write(str);
		writer.flush();
	}
	
	@Override
	public void done() {
		try {
			if (writer != null) {
				writer.flush();
				writer.close();
			}
		} catch (IOException e) {
			logger.error("The output stream for landing report close failed.", e);
		}
	}

	public File getReportPath() {
		// Null means no chunk arrived, so no file was created.
		return (writer != null) ? reportPath : null;
	}

	private void prepareLandingOutputStream() throws IOException {
		writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(reportPath), "UTF-8"));
	}

	/**
	 * Set root directory of report landing.
	 * 
	 * @param rootDirectory
	 *            root directory of report landing
	 */
	private void setReportRootDirectory(String rootDirectory) {
		File file = new File(rootDirectory);
		if (!file.exists()) {
			// mkdirs also creates any missing parent directories.
			file.mkdirs();
		}
		// The name is a random UUID, an underscore and the current epoch milliseconds.
		String reportName = String.format("%s_%s", UUID.randomUUID().toString(), System.currentTimeMillis());
		reportPath = new File(file, reportName);
	}
}
