/*
 * Lighter listener used when input monitoring is off. It tracks Shift, Ctrl and Alt in Modifiers,
 * swallows Alt+F4 and shows the quit view instead, swallows Ctrl+Shift+period, and sends Ctrl+P to
 * the application's print action without consuming it. Caps Lock and the Windows key are not
 * tracked here, so those flags keep whatever value they already had.
 */
package com.dorlera.browserlock.win.monitor;

import com.dorlera.browserlock.win.WinBrowserLockFacade;

import java.lang.reflect.Field;

import org.jnativehook.NativeInputEvent;
import org.jnativehook.keyboard.NativeKeyEvent;
import org.jnativehook.keyboard.NativeKeyListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyBoardUnlocked implements NativeKeyListener {

    private static final Logger LOG = LoggerFactory.getLogger(KeyBoardUnlocked.class);

    @Override
    public void nativeKeyTyped(NativeKeyEvent nativeKeyEvent) {
        LOG.info("Native key typed: keyCode=" + nativeKeyEvent.getKeyCode());
    }

    @Override
    public void nativeKeyPressed(NativeKeyEvent nativeKeyEvent) {
        int keyCode = nativeKeyEvent.getKeyCode();
        switch (keyCode) {
            case NativeKeyEvent.VC_SHIFT:
                Modifiers.shiftKeyDown = true;
                break;
            case NativeKeyEvent.VC_CONTROL:
                Modifiers.ctrlKeyDown = true;
                break;
            case NativeKeyEvent.VC_ALT:
                Modifiers.altKeyDown = true;
                break;
            case NativeKeyEvent.VC_F4: // Alt + F4
                if (Modifiers.altKeyDown) {
                    consumeKeyEvent(nativeKeyEvent);
                    WinBrowserLockFacade.getWinBrowserLock().showQuitView();
                }
                break;
            case NativeKeyEvent.VC_P:
                // Ctrl+P is not consumed, so the keystroke still goes on to the system after the
                // print action is triggered.
                if (Modifiers.ctrlKeyDown) {
                    LOG.info("Control P detected. Print current page");
                    WinBrowserLockFacade.getWinBrowserLock().printCurrentPage();
                }
                break;
            case NativeKeyEvent.VC_PERIOD:
                if (Modifiers.ctrlKeyDown && Modifiers.shiftKeyDown) {
                    consumeKeyEvent(nativeKeyEvent);
                }
            default:
                break;
        }
    }

    @Override
    public void nativeKeyReleased(NativeKeyEvent nativeKeyEvent) {

        int keyCode = nativeKeyEvent.getKeyCode();

        switch (keyCode) {
            case NativeKeyEvent.VC_SHIFT:
                Modifiers.shiftKeyDown = false;
                break;
            case NativeKeyEvent.VC_CONTROL:
                Modifiers.ctrlKeyDown = false;
                break;
            case NativeKeyEvent.VC_ALT:
                Modifiers.altKeyDown = false;
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same reflective consume as the locked listener but without the Robot step, and also
     * logs every key it consumes. Failures are only logged, and the key then passes through.
     */
    private void consumeKeyEvent(NativeKeyEvent nativeKeyEvent) {
        int keyCode = nativeKeyEvent.getKeyCode();
        LOG.info("Consuming key event: keyCode=" + keyCode);
        try {
            // Use reflection to set the 'reserved' field to 0x01 to consume the event
            Field f = NativeInputEvent.class.getDeclaredField("reserved");
            f.setAccessible(true);
            f.setShort(nativeKeyEvent, (short) 0x01);
        } catch (Exception ex) {
            LOG.error("Error consuming key event: keyCode=" + keyCode + ", exceptionMsg=\"" + ex.getMessage() + "\"");
        }
    }
}
