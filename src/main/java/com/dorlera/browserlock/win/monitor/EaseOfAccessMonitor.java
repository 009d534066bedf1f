/*
 * Turns off the system ease-of-access keys through NativeProxy on start and turns them back on at
 * stop.
 */
package com.dorlera.browserlock.win.monitor;

import com.dorlera.browserlock.win.natives.NativeProxy;

public class EaseOfAccessMonitor {

    private boolean started;

    public boolean start() {
        started = NativeProxy.getInstance().disableEaseOfAccessKeys();
        return started;
    }

    public void stop() {
        // Keys are only re-enabled if start() reported that disabling succeeded; stop() without
        // start() does nothing.
        if (started) {
            NativeProxy.getInstance().enableEaseOfAccessKeys();
        }
    }

}
