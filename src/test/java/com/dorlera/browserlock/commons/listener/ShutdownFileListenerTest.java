package com.dorlera.browserlock.commons.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlera.browserlock.commons.enums.ShutdownCode;
import com.dorlera.browserlock.win.AppLaunch;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShutdownFileListenerTest {

    /** Records the stops the listener asks for. */
    private static final class Stops implements LifecycleListener {
        /**
         * Copy-on-write because the listener's thread adds while the test thread reads.
         */
        final List<Object> codes = new CopyOnWriteArrayList<>();

        @Override
        public void start(Stage primaryStage) {
        }

        @Override
        public void stop(ShutdownCode shutdownCode) {
            codes.add(shutdownCode);
        }

        @Override
        public void stop(Integer exitCode) {
            codes.add(exitCode);
        }
    }

    private static ShutdownFileListener listen(Path file, boolean enabled, Stops stops) {
        WinBrowserLockConfig config = new WinBrowserLockConfig();
        config.setShutdownFileLocation(file.toString());
        config.setEnableStoppingOnShutdownFileChanged(enabled);
        ShutdownFileListener listener = new ShutdownFileListener(stops, config);
        listener.start();
        return listener;
    }

    @Test
    void eachLineUpToTheFirstThatIsNoCodeStopsWithItsCodeAndOnlyWhenTheSdsAllowsIt(@TempDir Path dir)
            throws Exception {
        // The file exists before the listener starts, so the first poll sees the old content.
        Path file = Files.createFile(dir.resolve("shutdown.txt"));
        Path disabledFile = Files.createFile(dir.resolve("disabled.txt"));
        Stops stops = new Stops();
        Stops disabledStops = new Stops();
        ShutdownFileListener listener = listen(file, true, stops);
        ShutdownFileListener disabled = listen(disabledFile, false, disabledStops);

        // The monitor polls as soon as it starts, and a poll reads the file's modified time and its length in two
        // steps. The new content gets the old file's time and is moved in, so only the length differs and any poll,
        // before, after or across the move, sees one change.
        Path next = Files.writeString(dir.resolve("shutdown.next"), "23\n24\n-1\n25\nx\n26\n7\nSHUTDOWN\nabc\n0\n");
        Files.setLastModifiedTime(next, Files.getLastModifiedTime(file));
        Files.move(next, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        // The disabled file changes too, so its empty record shows the flag at work, not a missed
        // poll.
        Files.writeString(disabledFile, "shutdown\n");

        // 23, 24, 25 and 26 give named codes, 7 arrives as a plain Integer, and SHUTDOWN gives
        // SUCCESS. -1 and x are skipped, and nothing after SHUTDOWN is reported.
        List<Object> expected = List.of(ShutdownCode.EXAM_RESTART, ShutdownCode.EXAM_REVOKE,
                ShutdownCode.INTERNET_DISCONNECTED, ShutdownCode.FAILURE_TO_GET_TEST_URL, 7, ShutdownCode.SUCCESS);
        // Waits at most 10 s for all six stops.
        for (long end = System.nanoTime() + 10_000_000_000L; stops.codes.size() < expected.size()
                && System.nanoTime() < end; Thread.sleep(50)) {
            // the directory is polled every 2 s
        }
        // Waits past one more 2 s poll, so a repeated or late stop would show in the lists.
        Thread.sleep(2500);
        listener.stop();
        disabled.stop();
        assertEquals(expected, stops.codes, "a signed number or a non-number is skipped; a longer line ends the reading");
        // These flags are static, so they reflect every listener started in this JVM.
        assertTrue(ShutdownFileListener.isIsShutdownTriggered());
        assertTrue(ShutdownFileListener.isIsInternetDisconnect());
        assertEquals(List.of(), disabledStops.codes, "the SDS did not enable stopping on the file");
    }

    @Test
    void aShutdownFileMadeAfterTheStartIsRead(@TempDir Path dir) throws Exception {
        // Not created: the listener starts while the file is absent.
        Path file = dir.resolve("shutdown.txt");
        Stops stops = new Stops();
        ShutdownFileListener listener = listen(file, true, stops);

        // Moved in whole, so the poll that first sees the file sees its code.
        Files.move(Files.writeString(dir.resolve("shutdown.next"), "24\n"), file, StandardCopyOption.ATOMIC_MOVE);

        AppLaunch.await(() -> !stops.codes.isEmpty(), "the new file's code (the directory is polled every 2 s)");
        listener.stop();
        assertEquals(List.of(ShutdownCode.EXAM_REVOKE), stops.codes);
    }
}
