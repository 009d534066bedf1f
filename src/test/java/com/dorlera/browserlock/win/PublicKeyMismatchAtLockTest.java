package com.dorlera.browserlock.win;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorlera.browserlock.commons.constants.UIConstants;
import com.dorlera.browserlock.commons.http.HttpClientUtility;
import com.dorlera.browserlock.commons.view.BrowserlockLoadingView;
import com.dorlera.browserlock.commons.view.LicenseView;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.testsupport.Fx;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

import org.apache.commons.lang3.time.StopWatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An SDS key found invalid after the licence is agreed: the lock refuses, the key view shows and the run ends with 16. */
class PublicKeyMismatchAtLockTest {

    @Test
    void invalidSdsKeyAtLockShowsTheKeyViewAndEndsWith16(@TempDir Path dir) throws Exception {
        // The SDS is served locally, and it answers the minimum browser version with 1.
        HttpServer sds = AppLaunch.sds(Map.of("/minBrowserVersion", "1"), 0);
        WinBrowserLockConfig config = AppLaunch.config(sds, "VMOK", dir);
        config.setLoadingWindowDisplayTimePhase2(60);
        WinBrowserLockApplication application = AppLaunch.prepare(config, "{}",
                "{\"virtualMachineAllowed\": true, \"multiMonitorsAllowed\": true, \"vpnAllowed\": true,"
                        + " \"anonymousIPDetection\": false, \"allowNativeZoom\": true}");
        // An already completed PAL future, so the start does not wait on a PAL load.
        AppLaunch.set("loadPalFuture", CompletableFuture.completedFuture(null));
        // A fresh stopwatch for the loading view.
        BrowserlockLoadingView.browserlockLoadingWatch = new StopWatch();
        Fx.call(() -> {
            application.start(new Stage());
            return null;
        });
        AppLaunch.awaitLicenceView();
        // Pinning and the invalid key are switched on only after the licence view shows, so the
        // checks before it pass and only the check at lock fails.
        config.setEnablePublicKeyPinningSDS(true);
        HttpClientUtility.setInvalidSdsPublicKey(true);

        Fx.run(LicenseView.AGREE::fire);

        // The message may sit in either the header or the content, so both are matched.
        DialogPane view = AppLaunch.dialog(pane -> UIConstants.MESSAGE_PUBLIC_KEY_MISMATCH.equals(pane.getHeaderText())
                || UIConstants.MESSAGE_PUBLIC_KEY_MISMATCH.equals(pane.getContentText()));
        AppLaunch.press(view, UIConstants.BUTTON_OK);
        assertEquals("{\"exitCode\":\"16\"}", AppLaunch.exitFile(config));
        assertEquals(16, WinBrowserLockFacade.getWinBrowserLock().getExitCode());
        sds.stop(0);
    }
}
