package com.dorlera.browserlock.win;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlera.browserlock.commons.constants.UIConstants;
import com.dorlera.browserlock.commons.enums.BrowserLockMode;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.browserlock.win.monitor.InputMonitor;
import com.dorlera.browserlock.win.monitor.LockDown;
import com.dorlera.browserlock.win.natives.NativeProxy;
import com.dorlera.browserlock.win.process.ProcessMonitor;
import com.dorlera.browserlock.win.process.terminate.WinFatalStateProcessTerminator;
import com.dorlera.testsupport.Fx;
import com.dorlera.testsupport.RecordingServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * LockDown and the exam-time loop of ProcessMonitor with the program joined by the facade, against a PAL of the
 * test's own on processes the test starts (copies of sleep under names only this PAL lists).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExamLockdownTest {

    /**
     * Shared across the ordered tests, so a test compares against the value it saw at its own
     * start.
     */
    private static final AtomicInteger RDP_CHECKS = new AtomicInteger();
    private static RecordingServer server;
    private static WinBrowserLockConfig config;

    @TempDir
    static Path dir;

    private final List<Process> started = new ArrayList<>();

    @BeforeAll
    static void joinTheProgram() throws Exception {
        // Answers the PAL fetch. The PAL lists h7lpaused as paused and h7lprohib as prohibited,
        // names no other program uses.
        server = RecordingServer.http();
        server.answer(200, """
                {"snapshotHashCode": "lock-test", "client": "LOCKTEST", "deliveryMode": "op", "processActionList": {
                  "nocategory": {"processes": [], "services": []}, "allowed": {"processes": [], "services": []},
                  "paused": {"processes": [{"executableName": "h7lpaused"}], "services": []},
                  "prohibited": {"processes": [{"executableName": "h7lprohib"}], "services": []}}}""");
        // The RDP check reads this flag first, so each read is one check.
        config = new WinBrowserLockConfig() {
            @Override
            public boolean isEnableRdpDetection() {
                RDP_CHECKS.incrementAndGet();
                // Answers false, so only the read is counted and no real RDP check follows.
                return false;
            }
        };
        config.setOperatingSystem("win");
        config.setExcludeProcessNames(List.of());
        // Test 3 reads the exit code from this file in the shared temp folder.
        config.setOvexitFileLocation(dir.resolve("ovexit.dat").toString());
        // The PAL is fetched from the local recording server.
        config.setSecureDeliveryServiceUrl("http://127.0.0.1:" + server.port() + "/SecureDeliveryService");
        config.setClientCode("LOCKTEST");
        config.setSkipLocalPal(true);
        config.setEnableMultipleMonitorDetection(false);
        config.setEnableUsbDetection(false);
        config.setEnableVpnDetection(false);
        Fx.call(WinBrowserLockApplication::new);
        // Joined once for the class. The @Order values fix the sequence of the tests that share
        // this state.
        WinBrowserLockFacade.initialize(config);
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @AfterEach
    void endProcesses() throws Exception {
        for (Process process : started) {
            // waitFor makes sure the copy has ended before the next test runs.
            process.destroyForcibly().waitFor();
        }
    }

    /** Starts a copy of the program under the name, with the arguments. */
    private Process start(String program, String name, String... args) throws Exception {
        // dir is static and shared, and Files.copy throws if the name already exists there. Each
        // name can therefore be started only once per class.
        Path copy = dir.resolve(name);
        Files.copy(Path.of(program), copy);
        // The copy must be executable to start.
        copy.toFile().setExecutable(true);
        List<String> command = new ArrayList<>(List.of(copy.toString()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).start();
        started.add(process);
        return process;
    }

    private static char state(Process process) throws Exception {
        // This reads Linux /proc. The state letter sits two characters after the last ")" that
        // closes the command name. For example, "812 (h7lpaused) T 1 ..." gives 'T', stopped.
        String stat = Files.readString(Path.of("/proc", String.valueOf(process.pid()), "stat"));
        return stat.charAt(stat.lastIndexOf(')') + 2);
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The lockdown pauses the listed program, then its input step fails: stop() must still resume it. */
    @Test
    @Order(1)
    void failedLockdownResumesTheProgramsItPaused() throws Exception {
        // A shell that notes each SIGCONT, which only a resume of a program the lockdown suspended sends.
        Path resumed = dir.resolve("resumed");
        // The trapped file marks the trap as set. A SIGCONT that arrived earlier would go
        // unnoticed.
        Path trapped = dir.resolve("trapped");
        Process paused = start("/bin/bash", "h7lpaused", "-c",
                "trap 'echo > " + resumed + "' CONT; echo > " + trapped + "; while :; do sleep 0.05; done");
        // Waiting here keeps the lockdown from pausing the shell before its trap exists.
        AppLaunch.await(() -> Files.exists(trapped), "the shell's trap set");
        LockDown lockDown = new LockDown(config);
        lockDown.fetchInstantiatedPal();
        // The input monitor is replaced with one whose start fails. The lockdown then fails after
        // it has paused the program.
        Field input = LockDown.class.getDeclaredField("inputMonitor");
        input.setAccessible(true);
        input.set(lockDown, new InputMonitor() {
            @Override
            public boolean start(boolean isEnableInputMonitor) {
                return false;
            }
        });

        assertEquals(LockDown.Result.ERROR_DEFAULT, lockDown.start());

        // Both conditions are required: the trap saw a SIGCONT, and the process has left state
        // 'T'.
        AppLaunch.await(() -> Files.exists(resumed), "the paused program resumed");
        AppLaunch.await(() -> {
            try {
                return state(paused) != 'T';
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "the paused program running");
    }

    /** The 15 s exam loop checks for a remote desktop session beside its monitor, USB and VPN checks. */
    @Test
    @Order(2)
    void examLoopChecksForRemoteDesktop() throws Exception {
        // Only a rise from this value counts, since earlier tests may have read the flag too.
        int before = RDP_CHECKS.get();
        ProcessMonitor monitor = new ProcessMonitor(NativeProxy.getInstance(), config);
        monitor.start();
        // The loop waits on its lock; stop() wakes it for one last round of the checks.
        Thread.sleep(500);
        monitor.stop();

        AppLaunch.await(() -> RDP_CHECKS.get() > before, "an RDP check from the loop");
    }

    /** A listed program started during the exam: the loop's pass shows the fatal dialog, and OK ends with 5. */
    @Test
    @Order(3)
    void programStartedDuringTheExamEndsTheSessionWith5() throws Exception {
        ProcessMonitor monitor = new ProcessMonitor(NativeProxy.getInstance(), config);
        monitor.instantiatePal(config.getSecureDeliveryServiceUrl(), "LOCKTEST", "op", false, true);
        // True because no listed program is running when the exam starts.
        assertTrue(monitor.lockDownProcesses(BrowserLockMode.NORMAL), "nothing listed when the exam starts");
        // Started after the first pass, so only the next pass can find it.
        Process prohibited = start("/usr/bin/sleep", "h7lprohib", "60");

        // Run off this thread because the pass does not return until the fatal dialog is answered.
        CompletableFuture<Boolean> pass = CompletableFuture.supplyAsync(() -> monitor.lockDownProcesses(
                BrowserLockMode.NORMAL, new WinFatalStateProcessTerminator(monitor, null)));
        DialogPane fatal = AppLaunch.dialog(pane -> UIConstants.MESSAGE_FATAL_TERMINATION_OP.equals(pane.getHeaderText()));
        // The dialog lists the found program by name.
        assertEquals("h7lprohib", Fx.call(() -> ((TextArea) fatal.lookup(".text-area")).getText().strip()));
        AppLaunch.press(fatal, UIConstants.BUTTON_OK);

        // False because the pass found a prohibited program.
        assertFalse(pass.get(20, TimeUnit.SECONDS));
        Path exitFile = dir.resolve("ovexit.dat");
        // Waits until the file holds the code, not merely until it exists.
        AppLaunch.await(() -> exitFile.toFile().length() > 0 && read(exitFile).contains("exitCode"), "the exit code");
        assertEquals("{\"processes\":[{\"processName\":\"h7lprohib\"}],\"exitCode\":\"5\"}", read(exitFile));
        assertEquals(5, WinBrowserLockFacade.getWinBrowserLock().getExitCode());
        assertTrue(prohibited.isAlive(), "the fatal dialog ends nothing");
    }
}
