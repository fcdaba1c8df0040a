/*
 * Imports the logs waiting for one source in a single call.
 */
package com.pelsavio.pixiebob.source.importer;

public interface LogImporter {
	void importLog();
}
