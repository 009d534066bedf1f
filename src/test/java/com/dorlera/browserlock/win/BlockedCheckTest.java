package com.dorlera.browserlock.win;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dorlera.browserlock.commons.constants.UIConstants;
import com.dorlera.browserlock.commons.view.ViewController;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.testsupport.Fx;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.Map;

import javafx.scene.control.DialogPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two pre-launch checks hit: the minimum version (above this version) at once, the anonymous IP a second later.
 * The first block shows its view and ends with its code; the later one shows no view over it.
 */
class BlockedCheckTest {

    @Test
    void minimumVersionAboveThisOneBlocksWith14AndTheLaterHitShowsNoSecondView(@TempDir Path dir) throws Exception {
        // The 1000 ms delay on /fetchPublicIP makes the anonymous IP check hit about a second
        // after the version check. "2" is above this version.
        HttpServer sds = AppLaunch.sds(Map.of("/minBrowserVersion", "2", "/fetchPublicIP", "127.0.0.1",
                "/fetchVpnInsightsDetails", "{\"traits\": {\"is_anonymous\": true, \"is_anonymous_vpn\": true}}"), 1000);
        WinBrowserLockConfig config = AppLaunch.config(sds, "NEWMIN", dir);
        WinBrowserLockApplication application = AppLaunch.prepare(config,
                "{\"enableVMDetect\": true, \"enableAnonymousVpnDetection\": true}",
                "{\"virtualMachineAllowed\": true, \"multiMonitorsAllowed\": false, \"vpnAllowed\": false,"
                        + " \"anonymousIPDetection\": true, \"allowNativeZoom\": true}");
        // The header the version view must show, built from this version and the minimum of 2.
        String blocked = String.format(UIConstants.MESSAGE_BL_MIN_VERSION,
                WinBrowserLockFacade.getWinBrowserLockVersionConfig().getVersion(), 2);

        // The start runs on the FX thread.
        Fx.call(() -> {
            application.start(new Stage());
            return null;
        });
        DialogPane view = AppLaunch.dialog(pane -> blocked.equals(pane.getHeaderText()));
        // Waits until the lookup has been asked. The sleep and the flush then give its result time
        // to arrive and the FX queue time to empty, so a second view would already be showing.
        AppLaunch.await(() -> AppLaunch.ASKED.contains("/fetchVpnInsightsDetails"), "the anonymous IP lookup");
        Thread.sleep(500);
        Fx.flush();
        assertEquals(blocked, Fx.call(view::getHeaderText));
        // The later anonymous IP hit must neither replace the header nor show its own view.
        assertFalse(ViewController.isVPNDetectionViewDisplayed, "no second block view");

        AppLaunch.press(view, UIConstants.BUTTON_OK);

        // Only the first block's code, 14, reaches the exit file.
        assertEquals("{\"exitCode\":\"14\"}", AppLaunch.exitFile(config));
        assertEquals(14, WinBrowserLockFacade.getWinBrowserLock().getExitCode());
        sds.stop(0);
    }
}
