package com.dorlera.browserlock.win.monitor;

import java.lang.reflect.Field;

import org.jnativehook.GlobalScreen;
import org.jnativehook.NativeInputEvent;
import org.jnativehook.mouse.NativeMouseEvent;
import org.jnativehook.mouse.NativeMouseListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * controls mouse event
 */
public class MouseMonitor implements NativeMouseListener { // NOSONAR

    /**
     * Not thread-safe: started is unsynchronized, so start and stop are expected on one thread.
     */
    private static final Logger LOG = LoggerFactory.getLogger(MouseMonitor.class);
    private boolean started = false;

    public MouseMonitor() {
        //ignored
    }

    /**
     * used for starting mouse monitor.
     */
    public boolean startMouseMonitor() {

        // Set before registering, and always reported true, because registration gives no result
        // to check.
        started = true;
        GlobalScreen.addNativeMouseListener(this);

        return started;
    }

    /**
     * used for stopping mouse monitor.
     */
    public void stopMouseMonitor() {

        // Guard keeps a second stop from removing a listener that was never added or already
        // removed.
        if (started) {
            started = false;
            GlobalScreen.removeNativeMouseListener(this);
        }
    }

    @Override
    public void nativeMouseClicked(NativeMouseEvent nativeMouseEvent) {
        //ignored
    }

    @Override
    public void nativeMousePressed(NativeMouseEvent nativeMouseEvent) {
        // Only presses of buttons other than BUTTON1 and BUTTON2 are consumed; those two pass
        // through untouched.
        if (nativeMouseEvent.getButton() != NativeMouseEvent.BUTTON1 && nativeMouseEvent.getButton() != NativeMouseEvent.BUTTON2) {
            consumeMouseEvent(nativeMouseEvent);
        }
    }

    @Override
    public void nativeMouseReleased(NativeMouseEvent nativeMouseEvent) { // NOSONAR
        //ignore
    }

    /**
     * Marks the event as consumed through its reserved flag so it is not passed on.
     *
     * @param nativeMouseEvent event need to be consume.
     */
    private void consumeMouseEvent(NativeMouseEvent nativeMouseEvent) {
        try {
            // The flag is reached by reflection; if the field is absent or inaccessible the error
            // is logged and the event passes on.
            Field f = NativeInputEvent.class.getDeclaredField("reserved");
            f.setAccessible(true);
            f.setShort(nativeMouseEvent, (short) 0x01); //NOSONAR
        } catch (Exception ex) {
            LOG.error("ERROR consuming: mouse event:  " + ex.getMessage());
        }
    }

}
