package com.dorlera.browserlock.win;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlera.browserlock.commons.util.LocalSDSConfigUtility;
import com.dorlera.browserlock.commons.wrapper.PublicKeyPinningWrapper;
import com.dorlera.exam.securerenderingengine.Client;
import com.dorlera.testsupport.Fx;

import ch.qos.logback.classic.LoggerContext;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * main()'s initializeObjects takes the SDS configuration (here from the local SDS cache of an earlier run, so no
 * service is asked) into the config the facade joins; enableStoppingOnDriverTokenValidation lets the driver's code 29
 * end the session.
 */
class DriverTokenValidationConfigTest {

    /**
     * The app name under which the local SDS cache entries below are written and read.
     */
    private static final String APP = "BROWSERLOCKWIN";
    /**
     * Passed only as -ls. The configuration comes from the cache entries written below.
     */
    private static final String SDS = "https://securedelivery-hs-dev-1.delivery.example/SecureDeliveryService";

    @Test
    void driverTokenFailureEndsTheSessionWith29AsTheSdsConfigurationSays(@TempDir Path dir) throws Exception {
        // Called for ExamSession's static initializer, which moves user.home before the cache is
        // written. The returned config is not kept.
        ExamSession.config(dir); // user.home of the test's own
        // The "config" entry holds the SDS configuration. enableStoppingOnDriverTokenValidation is
        // the flag under test.
        LocalSDSConfigUtility.saveConfigEncrypted(APP, "config", """
                {"enableVMDetect": false, "enableMultipleMonitorDetection": false, "blockScreenCapture": true,
                 "enableStoppingOnDriverTokenValidation": true, "enableSaveSdsConfigDataInLocal": true,
                 "enableUsbDetection": false, "enableVpnDetection": false, "loggingServiceUrl": "",
                 "validateCertExpiryDays": "270", "excludeProcessNames": []}""");
        // Keyed by client code and delivery mode. TOKENTEST must match the -c argument below.
        LocalSDSConfigUtility.saveConfigEncrypted(APP, "deliveryConfig_TOKENTEST_op", """
                {"virtualMachineAllowed": true, "multiMonitorsAllowed": false, "vpnAllowed": false,
                 "anonymousIPDetection": false, "allowNativeZoom": true}""");
        LocalSDSConfigUtility.saveConfigEncrypted(APP, "palConfig_TOKENTEST_op", """
                {"snapshotHashCode": "token-test", "client": "TOKENTEST", "deliveryMode": "op", "processActionList": {
                  "nocategory": {"processes": [], "services": []}, "allowed": {"processes": [], "services": []},
                  "paused": {"processes": [], "services": []}, "prohibited": {"processes": [], "services": []}}}""");
        // The certificate folder (under USERPROFILE, unset here) and the log messages stay with the test.
        Field certificates = PublicKeyPinningWrapper.class.getDeclaredField("certificatePath");
        certificates.setAccessible(true);
        certificates.set(null, dir.resolve("Cert").toString());
        ((LoggerContext) LoggerFactory.getILoggerFactory()).getLogger("ROOT").detachAppender("HTTP");
        // Passed with -f, and created empty before the arguments are read.
        Path shutdownFile = Files.createFile(dir.resolve("shutdown.txt"));
        System.setProperty("app.allowLicense", "true");
        Fx.call(WinBrowserLockApplication::new);
        // A private static method, so it is invoked with a null target.
        Method initializeObjects = WinBrowserLockApplication.class.getDeclaredMethod("initializeObjects", String[].class);
        initializeObjects.setAccessible(true);

        // The cast to Object makes invoke take the array as the single String[] argument rather
        // than spreading it as varargs.
        initializeObjects.invoke(null, (Object) new String[] {"-u", ExamSession.URL, "-ls", SDS, "-c", "TOKENTEST",
                "-f", shutdownFile.toString()});
        assertTrue(WinBrowserLockFacade.getWinBrowserLockConfig().isEnableStoppingOnDriverTokenValidation());

        // The page's driver reports that its token failed validation.
        new Client(null).closeWindow(29);
        // The exit file holds only the code here, with no process list.
        assertEquals("{\"exitCode\":\"29\"}", AppLaunch.exitFile(WinBrowserLockFacade.getWinBrowserLockConfig()));
        assertEquals(29, WinBrowserLockFacade.getWinBrowserLock().getExitCode());
    }
}
