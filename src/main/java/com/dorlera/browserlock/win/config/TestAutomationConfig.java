package com.dorlera.browserlock.win.config;

import java.util.Arrays;

public class TestAutomationConfig extends WinBrowserLockConfig {

    private final String[] args ;

    public TestAutomationConfig(String... args) {
        // The caller's array is copied, so later changes to it do not change these flags; a call
        // with no arguments gives an empty array and all three argument-driven getters return
        // false.
        this.args = Arrays.copyOf(args, args.length);
    }

    @Override
    public boolean isEnableEaseOfAccessMonitor() {
        return false;
    }

    @Override
    public boolean isHiddenTaskBarOrDock() {
        // True only if some argument equals "-AUTO" ignoring case, so "-auto" or "-Auto" also
        // match; the process and input monitor getters below use the same test.
        return Arrays.stream(args).anyMatch(arg -> AUTO.equalsIgnoreCase(arg));
    }

    @Override
    public boolean isShowLicenseView() {
        return false;
    }

    @Override
    public boolean isEnableProcessMonitor() {
        return Arrays.stream(args).anyMatch(arg -> AUTO.equalsIgnoreCase(arg));
    }

    @Override
    public boolean isEnableInputMonitor() {
        return Arrays.stream(args).anyMatch(arg -> AUTO.equalsIgnoreCase(arg));
    }

    @Override
    public boolean isTestAutomation() {
        return true;
    }

    @Override
    public boolean isSecure() {
        return true;
    }

    private static final String AUTO = "-AUTO";

}
