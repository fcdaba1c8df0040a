/*
 * Supplies the working log folder and import script path from Spring properties and runs the
 * script on each file.
 */
package com.pelsavio.pixiebob.source.importer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;

public class DDILogImporter extends AbstractLogImporter{

	/**
	 * Three properties joined by slashes. For example, /logs, ddi and work give /logs/ddi/work.
	 */
	@Value("${log.folder.base}/${log.folder.DDI}/${log.folder.working}")
	private String logDirectory;
	
	@Value("${log.importer.base}/${log.importer.DDI}")
	private String logImporter;
	
	@Override
	protected File getLogDirectory() {
		return new File(logDirectory);
	}

	@Override
	protected List<String> getCommand(File log) {
		// Two arguments with no shell: the script path, then the file's absolute path as a single
		// argument.
		List<String> command = new ArrayList<>();
		command.add(logImporter);
		command.add(log.getAbsolutePath());
		return command;
	}
}
