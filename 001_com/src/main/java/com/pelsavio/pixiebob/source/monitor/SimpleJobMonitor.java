/*
 * Runs every log importer in the injected set, one after another, on the calling thread.
 */
package com.pelsavio.pixiebob.source.monitor;

import com.pelsavio.pixiebob.source.importer.LogImporter;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("simpleJobMonitor")
public class SimpleJobMonitor {
    protected Logger logger = LogManager.getLogger(SimpleJobMonitor.class);

    /**
     * The set is the bean named logImporterSet, resolved through a SpEL expression.
     */
    @Value("#{logImporterSet}")
    private Set<LogImporter> importerSet;


    /**
     * An exception from one importer ends the pass before the remaining importers run.
     */
    public void monitorWorkingFiles() {
        for(LogImporter importer : importerSet){
            importer.importLog();
        }
    }
}
