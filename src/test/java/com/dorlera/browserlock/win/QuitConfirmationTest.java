package com.dorlera.browserlock.win;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlera.browserlock.commons.constants.UIConstants;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.exam.securerenderingengine.SREBrowser;
import com.dorlera.testsupport.Fx;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The exam window's close request opens the quit view: No keeps the exam, Yes ends it with 11. */
class QuitConfirmationTest {

    @Test
    void closeRequestOnTheExamWindowAsksAndYesEndsWith11(@TempDir Path dir) throws Exception {
        WinBrowserLockConfig config = new WinBrowserLockConfig();
        config.setUrl("https://exam.delivery.example/launch");
        config.setOperatingSystem("win");
        config.setExcludeProcessNames(List.of());
        config.setOvexitFileLocation(dir.resolve("ovexit.dat").toString());
        // The facade builds the lock from this config; the lock is then read back from it.
        WinBrowserLockFacade.initialize(config);
        WinBrowserLock browserLock = WinBrowserLockFacade.getWinBrowserLock();
        Stage stage = Fx.call(Stage::new);
        Fx.call(() -> {
            browserLock.start(stage);
            return null;
        });
        // Waits until the first browser has loaded the exam URL, so the close request goes to a
        // live exam.
        AppLaunch.await(() -> !SREBrowser.getBROWSERS().isEmpty()
                && config.getUrl().equals(SREBrowser.getBROWSERS().getFirst().getJxBrowser().url()), "the exam URL");
        assertTrue(Fx.call(stage::isShowing));

        // No comes first: Yes ends the exam, and no window would be left to test No on.
        for (String answer : List.of(UIConstants.BUTTON_NO, UIConstants.BUTTON_YES)) {
            // The engine passes on close requests of its focused window only.
            Fx.run(stage::requestFocus);
            // Fx.call throws a checked exception, which the predicate may not throw, so it is
            // wrapped.
            AppLaunch.await(() -> {
                try {
                    return Fx.call(stage::isFocused);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }, "the exam window focused");
            // A synthetic close request, the same event a click on the window's close button
            // fires.
            Fx.run(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
            DialogPane quit = AppLaunch.dialog(pane -> UIConstants.MESSAGE_SHUTDOWN_BL_CONFIRMATION.equals(pane.getContentText()));
            AppLaunch.press(quit, answer);
            if (answer.equals(UIConstants.BUTTON_NO)) {
                Fx.flush();
                assertTrue(Fx.call(stage::isShowing), "No keeps the exam window");
                // After No, the code stays 90 and no exit file is written.
                assertEquals(90, browserLock.getExitCode());
                assertTrue(Files.notExists(dir.resolve("ovexit.dat")));
            }
        }

        assertEquals("{\"exitCode\":\"11\"}", AppLaunch.exitFile(config));
        assertEquals(11, browserLock.getExitCode());
    }
}
