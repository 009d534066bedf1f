package com.dorlera.browserlock.commons.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlera.browserlock.win.config.PVRConfig;
import com.dorlera.browserlock.win.config.TestAutomationConfig;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start modes as the parser and the config class that the program picks for the arguments make them, and the
 * permissions (-Dapp.allowLicense, -Dapp.allowParams) each option needs.
 */
class StartModesArgumentTest {

    private static final String LICENSE = "app.allowLicense";
    private static final String PARAMS = "app.allowParams";

    /** A config made while only the given permission property is set, as the config reads them when made. */
    private static <T extends WinBrowserLockConfig> T made(String permission, Supplier<T> config) {
        // Both permissions are cleared first so that a property left by another test cannot widen
        // what this config allows.
        System.clearProperty(LICENSE);
        System.clearProperty(PARAMS);
        if (permission != null) {
            System.setProperty(permission, "true");
        }
        try {
            return config.get();
        } finally {
            // Cleared again afterwards: the config has already read them, and configs made later
            // in the same JVM must not inherit them.
            System.clearProperty(LICENSE);
            System.clearProperty(PARAMS);
        }
    }

    /**
     * True when the parser accepts the arguments; a refused option makes it false.
     */
    private static boolean parse(WinBrowserLockConfig config, String... args) {
        return new CommandLineArgumentParser(config).parse(args);
    }

    @Test
    void pvrUrlBecomesTheWebOrFileUrlAndThePvrProfileNeedsNoSdsLicenceOrMonitors(@TempDir Path dir) throws Exception {
        // Each PVR scheme maps to a web or file scheme: pvrs to https, pvr to http, and pvr with
        // an empty host to a file URL. An ordinary https URL passes unchanged.
        Map<String, String> urls = Map.of("pvrs://host/exam/launch", "https://host/exam/launch",
                "pvr://host/exam/launch", "http://host/exam/launch",
                "pvr:///C:/exams/index.html", "file:///C:/exams/index.html",
                "https://exam.delivery.example/launch", "https://exam.delivery.example/launch");
        for (Map.Entry<String, String> url : urls.entrySet()) {
            PVRConfig config = new PVRConfig();
            assertTrue(parse(config, "-PVR", "-u", url.getKey()));
            assertEquals(url.getValue(), config.getUrl());
            assertTrue(config.isPvr());
            assertFalse(config.isLoggingServiceUrlRequired());
            assertFalse(config.isShowLicenseView());
            assertFalse(config.isEnableProcessMonitor() || config.isEnableInputMonitor());
        }
        // The PVR check ignores case and where the flag stands among the arguments.
        assertTrue(CommandLineArgumentParser.hasPVRArg("-u", "pvrs://host/exam", "-pvr"));

        // The PVR profile never has the licence permission, so -f and the background modes are refused there.
        Path shutdownFile = Files.createFile(dir.resolve("shutdown.txt"));
        assertFalse(parse(made(LICENSE, PVRConfig::new), "-PVR", "-u", "pvrs://host/exam", "-f", shutdownFile.toString()));
        assertFalse(parse(made(LICENSE, PVRConfig::new), "-PVR", "-br"));
    }

    @Test
    void autoNeedsNoPermissionAndKeepsTheMonitorsWhileTestTypeNeedsAllowParamsAndDropsThem() {
        String[] auto = {"-auto", "-u", "https://exam.delivery.example/launch"};
        // -auto needs no permission, so the config is made with none set.
        TestAutomationConfig automation = made(null, () -> new TestAutomationConfig(auto));
        assertTrue(CommandLineArgumentParser.hasTestAutomationArg(auto));
        assertTrue(parse(automation, auto));
        assertTrue(automation.isTestAutomation() && automation.isSecure());
        assertFalse(automation.isShowLicenseView());
        assertTrue(automation.isEnableProcessMonitor() && automation.isEnableInputMonitor()
                && automation.isHiddenTaskBarOrDock());
        // Ease-of-access monitoring stays off even though -auto keeps the other monitors.
        assertFalse(automation.isEnableEaseOfAccessMonitor());

        String[] testType = {"--test-type", "-u", "https://exam.delivery.example/launch"};
        // The test-type check ignores case.
        assertTrue(CommandLineArgumentParser.hasTestAutomationArg("--TEST-TYPE"));
        // Without app.allowParams, --test-type is refused when parsed.
        assertFalse(parse(made(null, () -> new TestAutomationConfig(testType)), testType));
        TestAutomationConfig typed = made(PARAMS, () -> new TestAutomationConfig(testType));
        assertTrue(parse(typed, testType));
        assertTrue(typed.isTestAutomation());
        assertFalse(typed.isShowLicenseView());
        assertFalse(typed.isEnableProcessMonitor() || typed.isEnableInputMonitor() || typed.isHiddenTaskBarOrDock());
    }

    @Test
    void eachOptionIsRefusedWithoutThePermissionItNeeds() {
        // L: app.allowLicense is enough, P: app.allowParams is enough, "": no permission needed.
        Map<String, String> needs = Map.ofEntries(Map.entry("-l", "LP"), Map.entry("-i", "P"), Map.entry("-p", "P"),
                Map.entry("-t", "P"), Map.entry("-wu https://a.delivery.example", "P"), Map.entry("--test-type", "P"),
                Map.entry("-st", "L"), Map.entry("-br", "L"), Map.entry("-bt", "L"), Map.entry("-v", "LP"),
                Map.entry("-m", "LP"), Map.entry("-um", "LP"), Map.entry("-vpn", "LP"), Map.entry("-rdp", "LP"),
                Map.entry("-ln fr-CA", "LP"), Map.entry("-auto", ""), Map.entry("-c VMOK", ""), Map.entry("-r 12345678", ""),
                Map.entry("-dm ap", ""), Map.entry("-skiplocalpal", ""),
                Map.entry("-u https://exam.delivery.example/launch", ""),
                Map.entry("-ls https://securedelivery-hs-dev-1.delivery.example/SecureDeliveryService", ""));
        for (Map.Entry<String, String> option : needs.entrySet()) {
            // An option with a value is split on the space into the option and its argument.
            String[] args = option.getKey().split(" ");
            // Each option is parsed three times: with no permission, with only allowLicense and
            // with only allowParams. It must be accepted exactly when no permission is needed or
            // its letter is listed. For example, -st ("L") passes only with allowLicense.
            assertEquals(option.getValue().isEmpty(), parse(made(null, WinBrowserLockConfig::new), args), option.getKey());
            assertEquals(option.getValue().isEmpty() || option.getValue().contains("L"),
                    parse(made(LICENSE, WinBrowserLockConfig::new), args), option.getKey() + " with allowLicense");
            assertEquals(option.getValue().isEmpty() || option.getValue().contains("P"),
                    parse(made(PARAMS, WinBrowserLockConfig::new), args), option.getKey() + " with allowParams");
        }
        WinBrowserLockConfig reporting = made(LICENSE, WinBrowserLockConfig::new);
        // Option names ignore case, and -br and -bt together turn on reporting and termination
        // mode at once.
        assertTrue(parse(reporting, "-BR", "-bt"));
        assertTrue(reporting.isRunInReportingMode() && reporting.isRunInTerminationMode());
    }

    @Test
    void exitFileLiesBesideTheShutdownFileOrInsideItsFolderAndOnlyWithTheLicencePermission(@TempDir Path dir)
            throws Exception {
        Path shutdownFile = Files.createFile(dir.resolve("shutdown.txt"));
        WinBrowserLockConfig beside = made(LICENSE, WinBrowserLockConfig::new);
        assertTrue(parse(beside, "-f", shutdownFile.toString()));
        assertEquals(shutdownFile.toString(), beside.getShutdownFileLocation());
        // -f names the shutdown file, and the exit file is ovexit.dat in that file's folder.
        assertEquals(dir.resolve("ovexit.dat").toString(), beside.getOvexitFileLocation());

        WinBrowserLockConfig inside = made(LICENSE, WinBrowserLockConfig::new);
        // -F names the folder itself.
        assertTrue(parse(inside, "-F", dir.toString()));
        assertEquals(dir.resolve("ovexit.dat").toString(), inside.getOvexitFileLocation());

        WinBrowserLockConfig missing = made(LICENSE, WinBrowserLockConfig::new);
        // A shutdown file that does not exist is refused and leaves no exit file location.
        assertFalse(parse(missing, "-f", dir.resolve("absent.txt").toString()));
        assertNull(missing.getOvexitFileLocation());

        assertFalse(parse(made(PARAMS, WinBrowserLockConfig::new), "-f", shutdownFile.toString()),
                "allowParams alone does not allow -f");

        // A bare file name has no parent folder, so the exit file goes in the working folder,
        // given as an absolute path. The file is deleted afterwards because it is created in the
        // working folder.
        Path bareName = Files.createTempFile(Path.of(""), "shutdown", ".txt");
        try {
            WinBrowserLockConfig workingFolder = made(LICENSE, WinBrowserLockConfig::new);
            assertTrue(parse(workingFolder, "-f", bareName.toString()));
            assertEquals(Path.of("ovexit.dat").toAbsolutePath().toString(), workingFolder.getOvexitFileLocation());
        } finally {
            Files.delete(bareName);
        }
    }
}
