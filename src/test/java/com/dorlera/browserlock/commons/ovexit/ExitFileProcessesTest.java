package com.dorlera.browserlock.commons.ovexit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlera.browserlock.commons.util.OvExitFileUtil;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExitFileProcessesTest {

    @Test
    void processListWrittenToTheExitFileReadsBackAsTheSameSet(@TempDir Path dir) {
        String exitFile = dir.resolve("ovexit.dat").toString();
        Set<ProcessDetails> processes = Set.of(new ProcessDetails("yes"), new ProcessDetails("notepad.exe"));

        // The handler's serialized text goes through the file utility and back, so one round trip
        // covers both the text format and the file writing.
        OvExitFileUtil.writeProcessListToExitFile(new ExitFileHandler(processes).serialize(), exitFile);

        assertEquals(processes, OvExitFileUtil.readExitFile(exitFile).getProcesses());
    }

    @Test
    void exitCodeWithoutProcessesReadsBackWithoutThem() {
        ExitFileHandler handler = new ExitFileHandler();

        // An exit code alone still deserializes successfully; the process set then stays null, not
        // empty.
        assertTrue(handler.deserialize(new ExitFileHandler("13").serialize()));
        assertNull(handler.getProcesses());
    }
}
