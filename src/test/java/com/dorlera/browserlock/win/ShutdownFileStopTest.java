package com.dorlera.browserlock.win;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.testsupport.Fx;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher writes "shutdown" into the -f file: the facade's listener stops BrowserLock with 0. */
class ShutdownFileStopTest {

    static {
        // Runs in a static initializer, so user.home is replaced before the test's code runs; a
        // static block cannot throw a checked exception, hence the wrapper.
        try {
            // A stop with 0 in delivery mode op deletes the local SDS cache under user.home.
            System.setProperty("user.home", Files.createTempDirectory("shutdown-home").toString());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Test
    void shutdownWrittenIntoTheFileEndsWith0(@TempDir Path dir) throws Exception {
        // The file must exist before the listener starts watching it.
        Path shutdownFile = Files.createFile(dir.resolve("shutdown.txt"));
        WinBrowserLockConfig config = new WinBrowserLockConfig();
        config.setOperatingSystem("win");
        config.setExcludeProcessNames(List.of());
        config.setShutdownFileLocation(shutdownFile.toString());
        config.setOvexitFileLocation(dir.resolve("ovexit.dat").toString());
        config.setEnableStoppingOnShutdownFileChanged(true);
        // The FX runtime is started before the facade is initialised.
        Fx.start();
        WinBrowserLockFacade.initialize(config);
        WinBrowserLockFacade.getShutdownFileListener().start();

        // The trailing newline must not stop the content from being recognised as "shutdown".
        Files.writeString(shutdownFile, "shutdown\n");

        assertEquals("{\"exitCode\":\"0\"}", AppLaunch.exitFile(config));
        assertEquals(0, WinBrowserLockFacade.getWinBrowserLock().getExitCode());
    }
}
