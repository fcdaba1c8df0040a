/*
 * Each test writes one log file and a shell script, points the importer at both by reflection,
 * runs importLog once and counts the files left in the folder. The scripts start with #!/bin/sh
 * and are marked executable, so they need a POSIX shell.
 */
package com.pelsavio.pixiebob.source.importer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The DDI importer runs its import script on each file of its folder and removes the files it imported.
 */
public class DDILogImporterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns the log folder after the import; before the import it holds exactly one file.
     */
    private File importWith(String script) throws Exception {
        File logs = folder.newFolder("working");
        FileUtils.writeStringToFile(new File(logs, "a_incoming_JSON.log"), "{}\n", StandardCharsets.UTF_8);
        File importer = folder.newFile("import.sh");
        FileUtils.writeStringToFile(importer, "#!/bin/sh\n" + script + "\n", StandardCharsets.UTF_8);
        importer.setExecutable(true);
        DDILogImporter ddi = new DDILogImporter();
        ReflectionTestUtils.setField(ddi, "logDirectory", logs.getAbsolutePath());
        ReflectionTestUtils.setField(ddi, "logImporter", importer.getAbsolutePath());
        ddi.importLog();
        return logs;
    }

    @Test
    public void aScriptThatClosesItsOutputBeforeItEndsHasItsFileRemoved() throws Exception {
        // The script closes stdout and stderr and then runs a second longer, yet its file is still
        // removed.
        assertEquals(0, importWith("exec >&- 2>&-\nsleep 1").list().length);
    }

    @Test
    public void aScriptThatFailsKeepsItsFile() throws Exception {
        // Writing to stderr and ending with exit status 3 leaves the file in place.
        assertEquals(1, importWith("echo 'cannot write' >&2\nexit 3").list().length);
    }
}
