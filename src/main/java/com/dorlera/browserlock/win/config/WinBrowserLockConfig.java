/*
 * Windows-specific configuration on top of the shared BrowserLockConfig. It adds a settable
 * ease-of-access monitor flag that defaults to true, a default app name, and a rule for when a
 * logging service URL is needed.
 */
package com.dorlera.browserlock.win.config;

import com.dorlera.browserlock.commons.config.BrowserLockConfig;

public class WinBrowserLockConfig extends BrowserLockConfig {

    private static final String APP_NAME = "BrowserLock_win32";

    public boolean isEnableEaseOfAccessMonitor() {
        return enableEaseOfAccessMonitor;
    }

    public void setEnableEaseOfAccessMonitor(final boolean enableEaseOfAccessMonitor) {
        this.enableEaseOfAccessMonitor = enableEaseOfAccessMonitor;
    }

    public String getAppName() {
        return APP_NAME;
    }

    @Override
    public boolean isLoggingServiceUrlRequired() {
       // PVRConfig and TestAutomationConfig make one of these flags true, so both return false
       // here; a plain instance returns true unless the parent reports otherwise.
       return (!isTestAutomation() && !isPvr());
    }

    private boolean enableEaseOfAccessMonitor = true;

}
