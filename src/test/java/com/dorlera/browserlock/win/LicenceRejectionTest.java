package com.dorlera.browserlock.win;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dorlera.browserlock.commons.view.LicenseView;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.testsupport.Fx;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.Map;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The pre-launch checks pass for a client whose delivery config allows this machine; Disagree ends with 12. */
class LicenceRejectionTest {

    @Test
    void checksPassToTheLicenceAndDisagreeEndsWith12(@TempDir Path dir) throws Exception {
        // A stub SDS that answers /minBrowserVersion with "1".
        HttpServer sds = AppLaunch.sds(Map.of("/minBrowserVersion", "1"), 0);
        WinBrowserLockConfig config = AppLaunch.config(sds, "VMOK", dir);
        // The SDS asks for VM detection, and this client's delivery config allows a VM.
        WinBrowserLockApplication application = AppLaunch.prepare(config,
                "{\"enableVMDetect\": true, \"enableMultipleMonitorDetection\": true, \"enableVpnDetection\": true,"
                        + " \"enableUsbDetection\": true, \"enableAnonymousVpnDetection\": true}",
                "{\"virtualMachineAllowed\": true, \"multiMonitorsAllowed\": false, \"vpnAllowed\": false,"
                        + " \"anonymousIPDetection\": false, \"allowNativeZoom\": true}");

        Fx.call(() -> {
            application.start(new Stage());
            return null;
        });
        AppLaunch.awaitLicenceView();
        // The delivery config wins over the SDS request, so VM detection ends up off.
        assertFalse(config.isEnableVmDetection(), "this client's delivery config allows a virtual machine");
        // 90 is the code held while nothing has stopped the session.
        assertEquals(90, WinBrowserLockFacade.getWinBrowserLock().getExitCode(), "nothing stopped before the answer");

        Fx.run(LicenseView.DISAGREE::fire);

        // Disagree writes exit code 12.
        assertEquals("{\"exitCode\":\"12\"}", AppLaunch.exitFile(config));
        assertEquals(12, WinBrowserLockFacade.getWinBrowserLock().getExitCode());
        sds.stop(0);
    }
}
