package com.dorlera.browserlock.win;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlera.browserlock.commons.constants.UIConstants;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.browserlock.win.natives.NativeProxy;
import com.dorlera.browserlock.win.natives.ProcessProxy;
import com.dorlera.browserlock.win.process.ProcessMonitor;
import com.dorlera.testsupport.Fx;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.DialogPane;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A process list of two or fewer (a restricted or faked view of the machine) blocks BrowserLock when configured. */
class LowProcessCountTest {

    @Test
    void twoVisibleProcessesBlockWithItsViewAnd33OnlyWhenTheCheckIsEnabled(@TempDir Path dir) throws Exception {
        WinBrowserLockConfig config = ExamSession.config(dir);
        Fx.call(WinBrowserLockApplication::new);
        WinBrowserLockFacade.initialize(config);
        // Two processes, PID 1 and this JVM, which is within the "two or fewer" limit.
        long[] twoProcesses = {1, ProcessHandle.current().pid()};
        // Only getAllProcessIDs is faked. Every other call goes to the real native proxy.
        ProcessProxy restricted = (ProcessProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ProcessProxy.class}, (proxy, method, args) -> "getAllProcessIDs".equals(method.getName())
                        ? twoProcesses : method.invoke(NativeProxy.getInstance(), args));

        config.setEnableProcessCountCheck(false);
        // With the check off, two processes pass.
        assertTrue(new ProcessMonitor(restricted, config).evaluateProcesses());

        config.setEnableProcessCountCheck(true);
        ProcessMonitor monitor = new ProcessMonitor(restricted, config);
        // Run off this thread because the evaluation does not return until the view is answered.
        CompletableFuture<Boolean> evaluation = CompletableFuture.supplyAsync(monitor::evaluateProcesses);
        DialogPane view = AppLaunch.dialog(pane -> UIConstants.MESSAGE_BL_LOW_PROCESS_COUNT.equals(pane.getHeaderText()));
        AppLaunch.press(view, UIConstants.BUTTON_OK);

        // False because the low count blocked the run.
        assertFalse(evaluation.get(20, TimeUnit.SECONDS));
        assertTrue(monitor.isLowProcessCountBlocked());
        // The exit file is JSON, and the code is stored as the string "33".
        assertEquals("33", new JSONObject(AppLaunch.exitFile(config)).getString("exitCode"));
        assertEquals(33, WinBrowserLockFacade.getWinBrowserLock().getExitCode());
    }
}
