/*
 * Fixed configuration variant flagged as PVR: it hides the task bar, uses its own app name, and
 * switches off the ease-of-access, process and input monitors, the license view, license
 * permission and the secure flag. Each getter returns a constant, so setters in the parent have no
 * effect on these values.
 */
package com.dorlera.browserlock.win.config;

public class PVRConfig extends WinBrowserLockConfig {

    @Override
    public boolean isEnableEaseOfAccessMonitor() {
        return false;
    }

    @Override
    public boolean isHiddenTaskBarOrDock() {
        return true;
    }

    @Override
    public String getAppName() {
        return "PVUERendering";
    }

    @Override
    public boolean isShowLicenseView() {
        return false;
    }

    @Override
    public boolean isEnableProcessMonitor() {
        return false;
    }

    @Override
    public boolean isEnableInputMonitor() {
        return false;
    }

    @Override
    public boolean isAllowLicense() {
        return false;
    }

    @Override
    public boolean isSecure() {
        return false;
    }

    @Override
    public boolean isPvr() {
        return true;
    }

}
