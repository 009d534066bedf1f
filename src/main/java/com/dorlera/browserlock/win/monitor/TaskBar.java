package com.dorlera.browserlock.win.monitor;

import com.dorlera.browserlock.win.natives.NativeProxy;

/**
 * Hides the Windows taskbar on start and restores it on stop.
 */
public class TaskBar {

    // guard so we only restore when we actually hid it
    private boolean started;

    /**
     * Creates a controller for the Windows taskbar.
     */
    public TaskBar() {
    }


    /**
     * Hides the taskbar.
     *
     * @return true if the taskbar was hidden
     */
    public boolean start() {
        // Restore on stop only if this call reports that it actually hid the taskbar.
        started = NativeProxy.getInstance().hideTaskBar();
        return started;
    }


    /**
     * Restores the taskbar if it was hidden by start().
     */
    public void stop() {

        // started is not cleared, so a second stop calls showTaskBar again.
        if (started) {
            NativeProxy.getInstance().showTaskBar();
        }
    }
}
