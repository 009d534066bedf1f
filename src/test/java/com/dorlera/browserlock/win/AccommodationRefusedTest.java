package com.dorlera.browserlock.win;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorlera.browserlock.commons.constants.UIConstants;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.browserlock.win.natives.NativeProxy;
import com.dorlera.browserlock.win.natives.ProcessProxy;
import com.dorlera.exam.securerenderingengine.Client;
import com.dorlera.exam.securerenderingengine.SREBrowser;

import java.lang.reflect.Proxy;
import java.nio.file.Path;

import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The page's accommodations against the running assistive programs: one it does not list ends the session with 4. */
class AccommodationRefusedTest {

    @Test
    void runningAssistiveProgramWithoutItsAccommodationEndsWith4(@TempDir Path dir) throws Exception {
        WinBrowserLockConfig config = ExamSession.config(dir);
        SREBrowser main = ExamSession.start(config);
        // NVDA runs: the one process the controller's lookup finds.
        AccommodationController.setProcessProxy((ProcessProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ProcessProxy.class}, (proxy, method, args) -> "getProcessIdFromName".equals(method.getName())
                        ? ("nvda.exe".equals(args[0]) ? 4242L : -1L) : method.invoke(NativeProxy.getInstance(), args)));

        // An empty object lists no accommodation, so the running NVDA has none.
        ExamSession.<Client>page(main, "client").handleAccommodations("{}");

        // The session ends only once OK is pressed on this view.
        DialogPane view = AppLaunch.dialog(pane -> UIConstants.NVDA_NO_ACCOMMODATION.equals(pane.getHeaderText()));
        AppLaunch.press(view, UIConstants.BUTTON_OK);
        assertEquals("{\"exitCode\":\"4\"}", AppLaunch.exitFile(config));
        assertEquals(4, WinBrowserLockFacade.getWinBrowserLock().getExitCode());
    }
}
