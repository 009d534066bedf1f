package com.dorlera.browserlock.win;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorlera.browserlock.commons.http.HttpClientUtility;
import com.dorlera.browserlock.commons.service.ConfigurationService;
import com.dorlera.browserlock.commons.service.DeliveryConfigurationService;
import com.dorlera.browserlock.commons.util.PropertyReader;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.testsupport.Fx;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The pre-launch check flags, merged before the checks run from this run's own settings (command line), the SDS
 * config and the client's delivery config.
 */
class CheckFlagsMergeTest {

    /**
     * The SDS config asking for every check, so the delivery config and the run's own settings
     * decide what stays on.
     */
    private static final String ALL_ON = """
            {"enableVMDetect": true, "enableMultipleMonitorDetection": true, "enableVpnDetection": true,
             "enableUsbDetection": true, "enableRdpDetection": true, "enableAnonymousVpnLogging": true,
             "enableAnonymousVpnDetection": true, "enableAllowNativeZoom": true}""";
    /**
     * A delivery config that allows nothing. Note the polarity: anonymousIPDetection and
     * allowNativeZoom set to true keep their checks on, while the *Allowed keys keep them on when
     * false.
     */
    private static final String NOTHING_ALLOWED = """
            {"virtualMachineAllowed": false, "multiMonitorsAllowed": false, "vpnAllowed": false,
             "anonymousIPDetection": true, "allowNativeZoom": true}""";
    /**
     * A delivery config that allows everything, which is the mirror of NOTHING_ALLOWED key by key.
     */
    private static final String ALL_ALLOWED = """
            {"virtualMachineAllowed": true, "multiMonitorsAllowed": true, "vpnAllowed": true,
             "anonymousIPDetection": false, "allowNativeZoom": false}""";

    /**
     * Only used to turn an SDS JSON string into the config values the merge reads under
     * "configValues".
     */
    private static final ConfigurationService SDS =
            new ConfigurationService(AppLaunch.APP, PropertyReader.getSecretKey(), new HttpClientUtility());
    private static WinBrowserLockApplication application;

    @BeforeAll
    static void load() throws Exception {
        application = Fx.call(WinBrowserLockApplication::new);
        // Set once for the class. Every merge here shares this delivery configuration service.
        AppLaunch.set("deliveryConfigurationService",
                new DeliveryConfigurationService(AppLaunch.APP, PropertyReader.getSecretKey(), new HttpClientUtility()));
    }

    private static WinBrowserLockConfig merge(Consumer<WinBrowserLockConfig> local, String sdsConfig, String deliveryConfig)
            throws Exception {
        WinBrowserLockConfig config = new WinBrowserLockConfig();
        // Native zoom starts on, so a run's own settings can be shown switching it off.
        config.setEnableAllowNativeZoom(true);
        local.accept(config);
        // The SDS values are stored before the merge, which reads them from there and not from the
        // config object.
        AppLaunch.set("configValues", SDS.getAllConfig(sdsConfig));
        // A private method reached by reflection. A rename or signature change fails here at run
        // time, not at compile time.
        Method merge = WinBrowserLockApplication.class.getDeclaredMethod("setFlagsBasedOnForensics",
                WinBrowserLockConfig.class, String.class);
        merge.setAccessible(true);
        merge.invoke(application, config, deliveryConfig);
        return config;
    }

    /** VM, multiple monitors, VPN, USB, RDP, anonymous IP logging and detection, native zoom. */
    private static List<Boolean> flags(WinBrowserLockConfig config) {
        // The order matches the javadoc above, and every expected list in the tests depends on it.
        return List.of(config.isEnableVmDetection(), config.isEnableMultipleMonitorDetection(), config.isEnableVpnDetection(),
                config.isEnableUsbDetection(), config.isEnableRdpDetection(), config.isEnableAnonymousVpnLogging(),
                config.isEnableAnonymousVpnDetection(), config.isEnableAllowNativeZoom());
    }

    @Test
    void aCheckRunsOnlyWhereTheRunTheSdsAndTheDeliveryConfigAllAskForIt() throws Exception {
        assertEquals(List.of(true, true, true, true, true, true, true, true),
                flags(merge(config -> { }, ALL_ON, NOTHING_ALLOWED)));
        // USB and RDP stay on because no delivery key governs them. anonymousIPDetection false
        // turns off both anonymous IP flags.
        assertEquals(List.of(false, false, false, true, true, false, false, false),
                flags(merge(config -> { }, ALL_ON, ALL_ALLOWED)), "the delivery config allows it");
        // An SDS config without the keys turns every flag off, including native zoom set on by the
        // run.
        assertEquals(List.of(false, false, false, false, false, false, false, false),
                flags(merge(config -> { }, "{}", NOTHING_ALLOWED)), "the SDS leaves it off");
        // Only RDP and the two anonymous IP flags remain, because the run switched off the other
        // five.
        assertEquals(List.of(false, false, false, false, true, true, true, false),
                flags(merge(config -> {
                    config.setEnableVmDetection(false);
                    config.setEnableMultipleMonitorDetection(false);
                    config.setEnableVpnDetection(false);
                    config.setEnableUsbDetection(false);
                    config.setEnableAllowNativeZoom(false);
                }, ALL_ON, NOTHING_ALLOWED)), "the run switched it off (-v, -m, -vpn, -um)");

        // This property stands for -rdp. It is cleared in finally so later merges in this JVM
        // start without it.
        System.setProperty("app.rdpDisabledByCli", "true");
        try {
            assertEquals(false, merge(config -> { }, ALL_ON, NOTHING_ALLOWED).isEnableRdpDetection(),
                    "-rdp outranks the SDS");
        } finally {
            System.clearProperty("app.rdpDisabledByCli");
        }
    }

    @Test
    void theJoinedDeliveryConfigIsMergedAndALackingOneGivesTheDefaults() throws Exception {
        // A value left by an earlier stage does not count: the merge reads the delivery config it is given.
        AppLaunch.set("deliveryConfigValues", Map.of("virtualMachineAllowed", true, "multiMonitorsAllowed", true,
                "vpnAllowed", true, "anonymousIPDetection", false, "allowNativeZoom", false));
        // All flags stay on although the stored values allow everything, because only the argument
        // counts.
        assertEquals(List.of(true, true, true, true, true, true, true, true),
                flags(merge(config -> { }, ALL_ON, NOTHING_ALLOWED)));

        // No delivery config, or one lacking a key: VM and multiple monitors not allowed, VPN allowed.
        assertEquals(List.of(true, true, false, true, true, true, true, true), flags(merge(config -> { }, ALL_ON, null)));
        // VM detection stays on even though this config allows a VM. A config lacking any key
        // falls back to the defaults as a whole, not key by key.
        assertEquals(List.of(true, true, false, true, true, true, true, true),
                flags(merge(config -> { }, ALL_ON, "{\"virtualMachineAllowed\": true}")));
    }
}
