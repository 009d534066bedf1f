package com.dorlera.browserlock.win.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlera.browserlock.commons.enums.ShutdownCode;
import com.dorlera.browserlock.commons.ovexit.ProcessDetails;
import com.dorlera.browserlock.commons.util.OvExitFileUtil;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.testsupport.RecordingServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reporting (-br) and termination (-bt) mode: LockDown evaluates this machine's processes once against the PAL
 * that the SDS answers. The processes acted on are copies of yes and sleep under names of this test's own PAL, so
 * that no other process of the machine is touched.
 */
class BackgroundModesTest {

    /**
     * Names unlikely to match any real program, so the PAL acts only on the processes this test
     * starts.
     */
    private static final String PROHIBITED = "bgtestprohib";
    private static final String PAUSED = "bgtestpaused";

    private static RecordingServer server;

    @TempDir
    static Path bin;

    private Process prohibited;
    private Process paused;

    @BeforeAll
    static void serveThePal() throws Exception {
        // Depends on /usr/bin and /proc, so this test runs only on Linux.
        Files.copy(Path.of("/usr/bin/yes"), bin.resolve(PROHIBITED));
        Files.copy(Path.of("/usr/bin/sleep"), bin.resolve(PAUSED));
        bin.resolve(PROHIBITED).toFile().setExecutable(true);
        bin.resolve(PAUSED).toFile().setExecutable(true);
        server = RecordingServer.http();
        server.answer(200, """
                {"snapshotHashCode": "bg-test-pal", "client": "BGTEST", "deliveryMode": "op", "processActionList": {
                  "nocategory": {"processes": [], "services": []},
                  "allowed": {"processes": [], "services": []},
                  "paused": {"processes": [{"executableName": "%s"}], "services": []},
                  "prohibited": {"processes": [{"executableName": "%s"}], "services": []}}}"""
                .formatted(PAUSED, PROHIBITED));
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @AfterEach
    void endProcesses() {
        // Forcible, and also safe when termination mode has already ended the prohibited process.
        prohibited.destroyForcibly();
        paused.destroyForcibly();
    }

    /** Starts both processes and runs one background evaluation as the program does after its checks. */
    private LockDown.Result evaluate(boolean termination, Path exitFile) throws Exception {
        // yes writes without end; its output is discarded so no unread pipe fills and blocks it.
        prohibited = new ProcessBuilder(bin.resolve(PROHIBITED).toString())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // 60 seconds outlives the evaluation, so the process is still there to be checked after
        // it.
        paused = new ProcessBuilder(bin.resolve(PAUSED).toString(), "60").start();
        WinBrowserLockConfig config = new WinBrowserLockConfig();
        // Exactly one of the two modes is set.
        config.setRunInReportingMode(!termination);
        config.setRunInTerminationMode(termination);
        config.setSecureDeliveryServiceUrl("http://127.0.0.1:" + server.port() + "/SecureDeliveryService");
        config.setClientCode("BGTEST");
        // Skips the local PAL, so the PAL served above is the one evaluated.
        config.setSkipLocalPal(true);
        config.setExcludeProcessNames(List.of());
        config.setOvexitFileLocation(exitFile.toString());
        LockDown lockDown = new LockDown(config);
        lockDown.fetchInstantiatedPal();
        // Confirms that the PAL was fetched from the path for the Windows BrowserLock.
        assertEquals("/SecureDeliveryService/pal/bl/win", server.requests.getLast().uri().getPath());
        return lockDown.evaluateProcesses();
    }

    /**
     * In /proc/<pid>/stat the state letter follows ") " after the command name; lastIndexOf copes
     * with names that contain ')'. 'T' means stopped.
     */
    private static char state(Process process) throws Exception {
        String stat = Files.readString(Path.of("/proc", String.valueOf(process.pid()), "stat"));
        return stat.charAt(stat.lastIndexOf(')') + 2);
    }

    @Test
    void reportingListsTheProhibitedProcessInTheExitFileAndLeavesEveryProcessRunning(@TempDir Path dir)
            throws Exception {
        Path exitFile = dir.resolve("ovexit.dat");

        assertEquals(LockDown.Result.BACKGROUND_FLOW_SUCCESS, evaluate(false, exitFile));

        // Only the prohibited process is listed; the paused one is not.
        assertEquals(Set.of(new ProcessDetails(PROHIBITED)), OvExitFileUtil.readExitFile(exitFile.toString()).getProcesses());
        assertTrue(prohibited.isAlive(), "reporting mode terminates nothing");
        assertTrue(paused.isAlive());
        assertNotEquals('T', state(paused), "a paused process is resumed after the evaluation");

        // At the stop the program's exit code and the detection flags join the list.
        OvExitFileUtil.setVpnDetected(true);
        // BACKGROUND_CHECK_SUCCESS is written as "13".
        OvExitFileUtil.writeExitCode(ShutdownCode.BACKGROUND_CHECK_SUCCESS.getNumVal(), exitFile.toString());
        OvExitFileUtil.setVpnDetected(false);
        JSONObject written = new JSONObject(Files.readString(exitFile));
        assertEquals("13", written.getString("exitCode"));
        assertTrue(written.getBoolean("vpnDetected"));
        assertEquals(PROHIBITED, written.getJSONArray("processes").getJSONObject(0).getString("processName"));
    }

    @Test
    void terminationEndsTheProhibitedProcessFirstSoTheExitFileListsNone(@TempDir Path dir) throws Exception {
        Path exitFile = dir.resolve("ovexit.dat");

        assertEquals(LockDown.Result.BACKGROUND_FLOW_SUCCESS, evaluate(true, exitFile));

        assertTrue(prohibited.waitFor(5, TimeUnit.SECONDS), "the prohibited process is terminated");
        // In termination mode, with no prohibited process left, no exit file is written at all.
        assertFalse(Files.exists(exitFile), "no process survived, so none is listed");
        assertTrue(paused.isAlive());
        assertNotEquals('T', state(paused));
    }
}
