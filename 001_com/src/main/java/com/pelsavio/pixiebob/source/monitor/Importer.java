/*
 * Binds each constant to a LogImporter that is built once when the enum loads, and forwards
 * importLog to it.
 */
package com.pelsavio.pixiebob.source.monitor;

import com.pelsavio.pixiebob.source.importer.DDILogImporter;
import com.pelsavio.pixiebob.source.importer.LogImporter;

enum Importer {
    DDI(new DDILogImporter());

    private LogImporter importer;

    Importer(LogImporter importer) {
        this.importer = importer;
    }

    public void importLog() {
        importer.importLog();
    }
}
