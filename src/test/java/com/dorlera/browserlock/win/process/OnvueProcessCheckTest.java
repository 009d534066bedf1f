package com.dorlera.browserlock.win.process;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorlera.browserlock.win.WinBrowserLockApplication;
import com.dorlera.browserlock.win.WinBrowserLockFacade;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.browserlock.win.natives.NativeProxy;
import com.dorlera.browserlock.win.process.executor.WinVueProcessCheckExecutor;
import com.dorlera.testsupport.Fx;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The driver's process id and name against the process this machine runs under that id; a mismatch stops the
 * session with 17 when configured. The driver's process here is this JVM.
 */
class OnvueProcessCheckTest {

    @Test
    void driverNameInQuotesWithExeMatchesItsProcessAndAnotherNameStopsWith17(@TempDir Path dir) throws Exception {
        WinBrowserLockConfig config = new WinBrowserLockConfig();
        config.setOperatingSystem("win");
        config.setExcludeProcessNames(List.of());
        config.setOvexitFileLocation(dir.resolve("ovexit.dat").toString());
        Fx.call(WinBrowserLockApplication::new);
        WinBrowserLockFacade.initialize(config);
        long pid = ProcessHandle.current().pid();
        WinVueProcessCheckExecutor.onvueProcessId = pid;

        WinVueProcessCheckExecutor.onvueProcessName = "'" + NativeProxy.getInstance().getNameFromProcessId(pid) + ".exe'";
        new WinVueProcessCheckExecutor(true).run();
        assertEquals(90, WinBrowserLockFacade.getWinBrowserLock().getExitCode(), "the same process: no stop");

        WinVueProcessCheckExecutor.onvueProcessName = "'another.exe'";
        new WinVueProcessCheckExecutor(true).run();
        assertEquals(17, WinBrowserLockFacade.getWinBrowserLock().getExitCode());
    }
}
