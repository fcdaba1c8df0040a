/*
 * Deletes temporary report files that have outlived a configured age from a landing directory.
 * Only regular files named "<anything>_<1 to 13 digits>" are considered, and the digits are read
 * as the creation time in epoch milliseconds. The scan runs under a class-wide lock, so two calls
 * never work on the directory at the same time.
 */
package com.pelsavio.pixiebob.source.service;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ReportCleanService {

    private Logger logger = LogManager.getLogger(getClass());

    @Value("${report.landing.directory}")
    private String rootDirectory;

    @Value("${report.landing.aliveTimeInSeconds}")
    private long aliveTimeInSeconds;

    public void cleanOutdatedReport() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        logger.info("Start clean outdated temp report");
        // Locks on the class object, so calls from different instances are serialized as well.
        synchronized (ReportCleanService.class) {
            File directory = new File(rootDirectory);
            if (directory.isDirectory()) {
                // For example, 3600 seconds becomes 3,600,000 ms.
                final long aliveTime = aliveTimeInSeconds * 1000L;
                logger.info("Max alive time: {}", aliveTime);
                FilenameFilter filter = (dir, name) -> isTempReport(new File(dir, name));

                for (File file : directory.listFiles(filter)) {
                    if (file.isFile()) {
                        // The creation time is the text after the last underscore: "a_b_12345"
                        // gives 12345.
                        String[] chunks = file.getName().split("_");
                        final long fileCreateTime = Long.parseLong(chunks[chunks.length - 1]);
                        // A file is removed only when its age is strictly greater than the allowed
                        // time.
                        final long surviveTime = System.currentTimeMillis() - fileCreateTime;

                        if (surviveTime > aliveTime) {
                            file.delete();
                            logger.info("Delete outdated temp report. Creation: {}, Survive Time: {}s, File: {}",
                                    sdf.format(new Date(fileCreateTime)),
                                    surviveTime / 1000L,
                                    file.getAbsolutePath());
                        }
                    }
                }
            }
            else {
                logger.warn("Report temp file directory is not exist. Path: {}", rootDirectory);
            }
        }
        logger.info("Clean outdated temp report done.");
    }

    private boolean isTempReport(File file) {
        // The digit cap of 13 keeps the value within long range, so the later parseLong cannot
        // overflow.
        return file.isFile() && file.getName().matches("^.+_\\d{1,13}$");
    }

}
