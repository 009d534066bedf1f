package com.dorlera.browserlock.win.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlera.browserlock.commons.enums.BrowserLockMode;
import com.dorlera.browserlock.commons.service.ProcessLogService;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.browserlock.win.natives.NativeProxy;
import com.dorlera.browserlock.win.natives.ProcessProxy;
import com.dorlera.testsupport.Fx;
import com.dorlera.testsupport.RecordingServer;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ProcessMonitor evaluating this machine's processes against a PAL of the test's own, served as the SDS serves it.
 * The processes acted on are copies of sleep under names that only this PAL lists.
 */
class ProcessMonitorPalTest {

    /**
     * h7wildok is an exact allowed entry and beats the h7wild* wildcard; h7wildx* is a longer
     * prefix than h7wild*, so it wins; h7exe.exe matches a process named h7exe.
     */
    private static final String PAL = """
            {"snapshotHashCode": "pal-test", "client": "PALTEST", "deliveryMode": "op", "processActionList": {
              "nocategory": {"processes": [], "services": []},
              "allowed": {"processes": [{"executableName": "h7wildok"}], "services": []},
              "paused": {"processes": [{"executableName": "h7paused"}, {"executableName": "h7wild*"}], "services": []},
              "prohibited": {"processes": [{"executableName": "h7prohib"}, {"executableName": "h7exe.exe"},
                                           {"executableName": "h7wildx*"}], "services": []}}}""";

    private static RecordingServer server;

    @TempDir
    static Path bin;

    /**
     * JUnit builds a new instance for each test, so this list holds only the current test's
     * processes.
     */
    private final List<Process> started = new ArrayList<>();

    @BeforeAll
    static void serveThePal() throws Exception {
        server = RecordingServer.http();
        server.answer(200, PAL);
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @AfterEach
    void endProcesses() throws Exception {
        // Waits for each process to end, so the next test's evaluation never sees a leftover.
        for (Process process : started) {
            process.destroyForcibly().waitFor();
        }
    }

    private Process start(String name) throws Exception {
        Path copy = bin.resolve(name);
        // bin is shared by all tests, so a copy made by an earlier test is reused.
        if (Files.notExists(copy)) {
            Files.copy(Path.of("/usr/bin/sleep"), copy);
            copy.toFile().setExecutable(true);
        }
        Process process = new ProcessBuilder(copy.toString(), "60").start();
        started.add(process);
        return process;
    }

    private static ProcessMonitor monitor(ProcessProxy processProxy) {
        WinBrowserLockConfig config = new WinBrowserLockConfig();
        config.setExcludeProcessNames(List.of());
        ProcessMonitor monitor = new ProcessMonitor(processProxy, config);
        monitor.instantiatePal("http://127.0.0.1:" + server.port() + "/SecureDeliveryService", "PALTEST", "op", false, true);
        return monitor;
    }

    static char state(Process process) throws Exception {
        String stat = Files.readString(Path.of("/proc", String.valueOf(process.pid()), "stat"));
        return stat.charAt(stat.lastIndexOf(')') + 2);
    }

    static void awaitStopped(Process process, boolean stopped) throws Exception {
        // Polls at most 100 times at 20 ms each, about 2 s, for the process to reach the wanted
        // state.
        for (int i = 0; i < 100 && (state(process) == 'T') != stopped; i++) {
            Thread.sleep(20);
        }
        assertEquals(stopped, state(process) == 'T', "stopped state of " + process.pid());
    }

    /** Before the exam: the terminate dialog lists the prohibited program, OK ends it; the paused one waits for the stop. */
    @Test
    void listedProgramsAreTerminatedOnOkOrPausedUntilTheStop() throws Exception {
        Process prohibited = start("h7prohib");
        Process paused = start("h7paused");
        ProcessMonitor monitor = monitor(NativeProxy.getInstance());

        assertTrue(monitor.evaluateProcesses());
        monitor.suspendProcesses();
        assertEquals(List.of("h7prohib"), List.copyOf(monitor.getTerminateProcessNames()));
        // The paused entry leaves the process stopped ('T') rather than ended.
        awaitStopped(paused, true);

        // What OK runs (WinAutomatedProcessTerminator.execute).
        monitor.terminateProcesses();
        assertTrue(prohibited.waitFor(5, TimeUnit.SECONDS));
        assertFalse(monitor.hasTerminateProcesses());

        // Stopping the monitor resumes what it suspended.
        monitor.stop();
        awaitStopped(paused, false);
    }

    /** An exact entry beats a wildcard, the longest wildcard prefix wins, and a ".exe" entry matches the bare name. */
    @Test
    void palMatchesExactNamesExeEntriesAndTheLongestWildcard() throws Exception {
        Process wildPaused = start("h7wildab");
        Process wildProhibited = start("h7wildxab");
        Process exactAllowed = start("h7wildok");
        // Matched only through the h7exe.exe entry.
        start("h7exe");
        ProcessMonitor monitor = monitor(NativeProxy.getInstance());

        monitor.evaluateProcesses();
        monitor.suspendProcesses();

        // h7wildxab falls under h7wildx* and is prohibited; h7wildab falls under h7wild* and is
        // only paused; h7wildok is allowed by its exact entry.
        assertEquals(Set.of("h7wildxab", "h7exe"), Set.copyOf(monitor.getTerminateProcessNames()));
        awaitStopped(wildPaused, true);
        assertNotEquals('T', state(wildProhibited));
        assertNotEquals('T', state(exactAllowed));
        monitor.stop();
        awaitStopped(wildPaused, false);
    }

    /** A pass evaluates only processes not seen before; the process report keeps what earlier passes found. */
    @Test
    void processReportKeepsWhatEarlierPassesFound() throws Exception {
        Fx.start();
        start("h7paused");
        ProcessMonitor monitor = monitor(NativeProxy.getInstance());

        assertTrue(monitor.lockDownProcesses(BrowserLockMode.NORMAL));
        // The second pass finds nothing new, yet the report still holds the first pass's find.
        assertTrue(monitor.lockDownProcesses(BrowserLockMode.NORMAL));

        assertTrue(ProcessLogService.getProcessLog().stream().anyMatch(log -> "h7paused".equals(log.getExecutableName())));
        monitor.stop();
    }

    /** A paused program that cannot be suspended is listed for termination, and stays listed while it cannot be ended. */
    @Test
    void aProgramThatCannotBeHandledStaysListedForTermination() throws Exception {
        Process paused = start("h7paused");
        // Suspend and terminate both report failure; every other call reaches the native proxy.
        ProcessProxy failing = (ProcessProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ProcessProxy.class}, (proxy, method, args) ->
                        method.getName().matches("suspendProcess|terminateProcess") ? Boolean.FALSE
                                : method.invoke(NativeProxy.getInstance(), args));
        ProcessMonitor monitor = monitor(failing);

        monitor.evaluateProcesses();
        monitor.suspendProcesses();
        assertEquals(List.of("h7paused"), List.copyOf(monitor.getTerminateProcessNames()));
        monitor.terminateProcesses();
        assertTrue(monitor.hasTerminateProcesses(), "still listed, as the fatal dialog then shows it");

        // The next pass (a terminator's reload) finds it under its PAL entry, now raised to terminate.
        monitor.resetTerminateProcesses();
        monitor.evaluateProcesses();
        assertEquals(List.of("h7paused"), List.copyOf(monitor.getTerminateProcessNames()));
        // Termination failed, so the process still runs.
        assertTrue(paused.isAlive());
    }
}
