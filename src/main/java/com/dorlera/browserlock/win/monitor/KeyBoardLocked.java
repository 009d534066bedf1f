/*
 * Global keyboard handling for when input monitoring is on. It watches every native key press and
 * release, records modifier state in the shared Modifiers flags, and swallows combinations such as
 * Alt+Tab, Alt+F4, Ctrl+Alt+Del, Print Screen and Windows-key chords by marking the events
 * consumed. Some chords instead call native helpers through NativeProxy, such as the screen
 * magnifier, zoom hot keys or restoring a minimized process window. Modifier flags are set on
 * press and cleared on release, so the handlers depend on seeing both events; a missed release
 * leaves a flag true until the next release of that key.
 */
package com.dorlera.browserlock.win.monitor;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.dorlera.browserlock.win.AccommodationController;
import com.dorlera.browserlock.win.WinBrowserLockFacade;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.browserlock.win.listener.WinRenderingEngineListenerImpl;
import com.dorlera.browserlock.win.natives.NativeProxy;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.lang.reflect.Field;

import org.jnativehook.NativeInputEvent;
import org.jnativehook.keyboard.NativeKeyEvent;
import org.jnativehook.keyboard.NativeKeyListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyBoardLocked implements NativeKeyListener {

    private static final Logger LOG = LoggerFactory.getLogger(KeyBoardLocked.class);
    private static final String ZOOMTEXT = "aisquared.zoomtext.ui";
    /**
     * Public and static, so it is shared across instances. It becomes true once a first Win+plus
     * has started native zoom, and later zoom chords then go to the hot-key path instead of
     * starting zoom again. Each hot-key call overwrites it with the proxy's return value, so a
     * false return makes the next Win+plus start zoom anew.
     */
    public static boolean isWinPlusAlreadyPressed = false;
    /**
     * Created lazily on the first Windows-key release handled by consumeKeyEvent and reused
     * afterwards.
     */
    private static Robot robot;

	public KeyBoardLocked() {

	}


	/*
	 * (non-Javadoc)
	 *
	 * @see org.jnativehook.keyboard.NativeKeyListener#nativeKeyTyped(org.jnativehook
	 * .keyboard.NativeKeyEvent)
	 */
	@Override
	public void nativeKeyTyped(NativeKeyEvent nativeKeyEvent) {
		// Typed events are only logged and never consumed here.
		LOG.info("Native key typed: keyCode=" + nativeKeyEvent.getKeyCode());
	}

	/**
	 * Dispatches on the key code alone. Whether a key is blocked depends on the flags recorded by
	 * earlier presses, so a modifier must go down before the key it modifies. Modifier keys are
	 * only recorded, except the Windows key, which is also consumed.
	 */
	@Override
	public void nativeKeyPressed(NativeKeyEvent nativeKeyEvent) {

	    int keyCode = nativeKeyEvent.getKeyCode();

		switch (keyCode) {

			case NativeKeyEvent.VC_ESCAPE:
				// Escape is swallowed only as part of Ctrl+Esc or Alt+Esc; a bare Escape passes
				// through.
				if (Modifiers.ctrlKeyDown || Modifiers.altKeyDown) {
					consumeKeyEvent(nativeKeyEvent);
				}
				break;
			// Win + minus (main keyboard and keypad)
			case NativeKeyEvent.VC_MINUS:
			case 3658:
				// When native zoom is disabled in the config, Win+minus is neither handled nor
				// consumed. Delivery mode "OP", in any letter case, selects triggerHotKey; every
				// other mode uses the AP-mode variant.
				if (Modifiers.metaKeyDown) {
					if (WinBrowserLockFacade.getWinBrowserLockConfig().isEnableAllowNativeZoom()) {
						if (WinBrowserLockFacade.getWinBrowserLockConfig().getDeliveryMode().equalsIgnoreCase("OP")) {
							isWinPlusAlreadyPressed = NativeProxy.getInstance().triggerHotKey(nativeKeyEvent.getKeyCode(), WinRenderingEngineListenerImpl.blockScreenCapture);
						} else {
							isWinPlusAlreadyPressed = NativeProxy.getInstance().triggerHotKeyAPMode(nativeKeyEvent.getKeyCode(), WinRenderingEngineListenerImpl.blockScreenCapture);
						}
						// consume key event only when native zoom is allowed for WIN+MINUS
						consumeKeyEvent(nativeKeyEvent);
					}
				}
				break;

			// Win + plus (main keyboard and keypad)
			case NativeKeyEvent.VC_EQUALS:
			case 3662:
				// A registered magnifier takes precedence over native zoom. The event is consumed
				// even when launching fails, because the IOException is only logged.
				if (Modifiers.metaKeyDown && AccommodationController.hasRegisteredForMagnify) {
					LOG.info("Opening magnifier!");
					try {
						Runtime.getRuntime().exec("cmd /c magnify");
						NativeProxy.getInstance().restoreMinimizedProcess("magnify.exe");
					} catch (IOException e) {
						LOG.error("Failed to run magnifier. Exception: ", e);
					}

					consumeKeyEvent(nativeKeyEvent);
				}
				else if (Modifiers.metaKeyDown) {
					if (WinBrowserLockFacade.getWinBrowserLockConfig().isEnableAllowNativeZoom()) {
						// On the first Win+plus, any screen-capture blocking must be lifted first.
						// Zoom starts and the flag is set only when that succeeds; otherwise the
						// key is still consumed and nothing starts.
						if (!isWinPlusAlreadyPressed) {
							boolean isScreenCaptureAffinityStopped = true;
							if (WinRenderingEngineListenerImpl.blockScreenCapture) {
								isScreenCaptureAffinityStopped = NativeProxy.getInstance().enableScreenCapture();
							}
							if (isScreenCaptureAffinityStopped) {
								isWinPlusAlreadyPressed = true;
								startNativeZoom(nativeKeyEvent.getKeyCode(), WinRenderingEngineListenerImpl.blockScreenCapture);
							}
						} else {
							// Later presses while zoom is active go through the hot-key call
							// chosen by delivery mode, as for Win+minus.
							if (WinBrowserLockFacade.getWinBrowserLockConfig().getDeliveryMode().equalsIgnoreCase("OP")) {
								isWinPlusAlreadyPressed = NativeProxy.getInstance().triggerHotKey(nativeKeyEvent.getKeyCode(),
										WinRenderingEngineListenerImpl.blockScreenCapture);
							} else {
								isWinPlusAlreadyPressed = NativeProxy.getInstance().triggerHotKeyAPMode(nativeKeyEvent.getKeyCode(),
										WinRenderingEngineListenerImpl.blockScreenCapture);
							}
						}
						// consume key event only when native zoom is allowed for WIN+PLUS
						consumeKeyEvent(nativeKeyEvent);
					}
				}
				break;
			case NativeKeyEvent.VC_DELETE: // Ctrl + Alt + Del
				// The press is consumed before the view is shown. The release handler also clears
				// both flags, so they do not stay set if their own releases are not seen.
				if (Modifiers.ctrlKeyDown && Modifiers.altKeyDown) {
					consumeKeyEvent(nativeKeyEvent);
					WinBrowserLockFacade.getWinBrowserLock().showCtrlAltDelView();
				}
				break;
			case NativeKeyEvent.VC_PERIOD: // Ctrl + Shift + period
				if (Modifiers.ctrlKeyDown && Modifiers.shiftKeyDown) {
					consumeKeyEvent(nativeKeyEvent);
				}
				break;
			// Modifier presses only set the shared flags and are not consumed, so they still reach
			// the system.
			case NativeKeyEvent.VC_SHIFT:
				Modifiers.shiftKeyDown = true;
				break;
			case NativeKeyEvent.VC_CONTROL:
				Modifiers.ctrlKeyDown = true;
				break;
			case NativeKeyEvent.VC_ALT:
				Modifiers.altKeyDown = true;
				break;
			case NativeKeyEvent.VC_CAPS_LOCK:
				Modifiers.capsKeyDown = true;
				break;
			case NativeKeyEvent.VC_PRINTSCREEN:
				// Print Screen from the numpad location is let through and restores a minimized
				// process by name. From any other location it is consumed.
				if (nativeKeyEvent.getKeyLocation() == NativeKeyEvent.KEY_LOCATION_NUMPAD) {
					LOG.info("* key on numpad was pressed");
					NativeProxy.getInstance().restoreMinimizedProcess("dragonbar");
				} else {
					consumeKeyEvent(nativeKeyEvent);
				}
				break;
			case NativeKeyEvent.VC_TAB: // Alt + Tab
				// Alt+Tab is consumed and NativeProxy then performs the toggle itself. One
				// specific client code in "ap" or "ctc" delivery mode gets the allowToggleWebex
				// variant.
				if (Modifiers.altKeyDown) {
					consumeKeyEvent(nativeKeyEvent);
					WinBrowserLockConfig browserLockConfig = WinBrowserLockFacade.getWinBrowserLockConfig();
					if ("FACEBOOK".equalsIgnoreCase(browserLockConfig.getClientCode())
							&& ("ap".equalsIgnoreCase(browserLockConfig.getDeliveryMode())
							|| "ctc".equalsIgnoreCase(browserLockConfig.getDeliveryMode()))) {
						LOG.info("Allow Webex Access for Client={} & Mode={}", browserLockConfig.getClientCode(), browserLockConfig.getDeliveryMode());
						NativeProxy.getInstance().allowToggleWebex();
					} else {
						NativeProxy.getInstance().allowToggle();
					}
				}
				break;
			case NativeKeyEvent.VC_F4: // Alt + F4
				if (Modifiers.altKeyDown) {
					consumeKeyEvent(nativeKeyEvent);

					// Alt+F4 is consumed and replaced by the application's own quit view.
					WinBrowserLockFacade.getWinBrowserLock().showQuitView();
				}
				break;
			case NativeKeyEvent.VC_U:
				// capsKeyDown records the Caps Lock key being held, not the lock state, so Caps
				// Lock must be physically down together with Ctrl for this to fire.
				if (Modifiers.ctrlKeyDown && Modifiers.capsKeyDown) {
					NativeProxy.getInstance().restoreMinimizedProcess(ZOOMTEXT);
				}
				break;
			// The Windows key is consumed on both press and release, yet its flag is still tracked
			// for the Win+minus, Win+plus and Ctrl+Win+arrow chords.
			case NativeKeyEvent.VC_META:
				Modifiers.metaKeyDown = true;
				consumeKeyEvent(nativeKeyEvent);
				break;
			// These keys are consumed unconditionally on both press and release.
			case NativeKeyEvent.VC_APP_CALCULATOR:
			case NativeKeyEvent.VC_BROWSER_HOME:
			case NativeKeyEvent.VC_BROWSER_SEARCH:
			case NativeKeyEvent.VC_MEDIA_SELECT:
				consumeKeyEvent(nativeKeyEvent);
				break;
			case NativeKeyEvent.VC_RIGHT:
			case NativeKeyEvent.VC_LEFT:
                // Ctrl+Win+Left or Right is consumed; the arrows with any other modifiers pass
                // through.
                if (Modifiers.ctrlKeyDown && Modifiers.metaKeyDown) {
                    consumeKeyEvent(nativeKeyEvent);
                }
			default:
				break;
		}
    }

    private static final User32 user32 = User32.INSTANCE;
    /**
     * Returns true only when the foreground window's title exactly equals one of the two listed
     * titles. No foreground window, or any other title, gives false.
     */
    public static boolean checkForeground() {
    	boolean retVal = false;
    	WinDef.HWND foreground = user32.GetForegroundWindow();
    	if (foreground != null) {
    		char[] title = new char[256];
			    // GetWindowText copies at most 255 characters plus a terminating null into the
			    // buffer, and Native.toString stops at the first null, so longer titles are cut
			    // short and cannot match.
			    user32.GetWindowText(foreground, title, 256);
			    String windowTitle = Native.toString(title);
    			if ("OnVUE".equals(windowTitle) || "Magnifier".equals(windowTitle))
    				retVal = true;
    		}
    	return retVal;
    }

	/**
	 * Mirrors the press handler so that a chord swallowed on press is also swallowed on release,
	 * and clears the modifier flags. Alt+Space is consumed on release even though its press is not
	 * handled.
	 */
	@Override
	public void nativeKeyReleased(NativeKeyEvent nativeKeyEvent) {
		int keyCode = nativeKeyEvent.getKeyCode();

		switch (keyCode) {
			case NativeKeyEvent.VC_ESCAPE:
				if (Modifiers.ctrlKeyDown || Modifiers.altKeyDown) {
					consumeKeyEvent(nativeKeyEvent);
				}
				break;
			case NativeKeyEvent.VC_TAB:
			case NativeKeyEvent.VC_SPACE:
			case NativeKeyEvent.VC_F4:
				if (Modifiers.altKeyDown) {
					consumeKeyEvent(nativeKeyEvent);
				}
				break;
			case NativeKeyEvent.VC_SHIFT:
				Modifiers.shiftKeyDown = false;
				break;
			case NativeKeyEvent.VC_CONTROL:
				Modifiers.ctrlKeyDown = false;
				break;
			case NativeKeyEvent.VC_ALT:
				Modifiers.altKeyDown = false;
				break;
			case NativeKeyEvent.VC_CAPS_LOCK:
				Modifiers.capsKeyDown = false;
				break;
			case NativeKeyEvent.VC_DELETE: // Ctrl + Alt + Del
				if (Modifiers.ctrlKeyDown && Modifiers.altKeyDown) {
					Modifiers.ctrlKeyDown = false;
					Modifiers.altKeyDown = false;
					LOG.info("Ctrl+Alt+Delete released");
					consumeKeyEvent(nativeKeyEvent);
				}
				break;
			case NativeKeyEvent.VC_PERIOD: // Ctrl + Shift + period
				if (Modifiers.ctrlKeyDown && Modifiers.shiftKeyDown) {
					consumeKeyEvent(nativeKeyEvent);
				}
				break;
			case NativeKeyEvent.VC_META:
				// The flag is cleared before consumeKeyEvent runs, because that method needs it
				// false to send the extra Windows-key release through AWT.
				Modifiers.metaKeyDown = false;
				consumeKeyEvent(nativeKeyEvent);
				break;

			case NativeKeyEvent.VC_PRINTSCREEN:
				// A numpad Print Screen release is only logged, matching the press, which was let
				// through.
				if (nativeKeyEvent.getKeyLocation() != NativeKeyEvent.KEY_LOCATION_NUMPAD) {
					consumeKeyEvent(nativeKeyEvent);
				} else {
					LOG.info("* key on numpad was pressed");
				}
				break;
			case NativeKeyEvent.VC_APP_CALCULATOR:
			case NativeKeyEvent.VC_BROWSER_HOME:
			case NativeKeyEvent.VC_BROWSER_SEARCH:
			case NativeKeyEvent.VC_MEDIA_SELECT:
				consumeKeyEvent(nativeKeyEvent);
				break;
			case NativeKeyEvent.VC_RIGHT:
			case NativeKeyEvent.VC_LEFT:
                if (Modifiers.ctrlKeyDown && Modifiers.metaKeyDown) {
                    consumeKeyEvent(nativeKeyEvent);
                }
            default:
                break;
        }
	}

    /**
     * Marks the event consumed by writing 0x01 into NativeInputEvent's private reserved field
     * through reflection, which jnativehook reads to stop the event from propagating. A failure to
     * set the field is only logged and the key then passes through. If only the Robot step fails,
     * the event stays consumed.
     */
    private void consumeKeyEvent(NativeKeyEvent nativeKeyEvent) {
        int keyCode = nativeKeyEvent.getKeyCode();
        try {
            // Use reflection to set the 'reserved' field to 0x01 to consume the event
            Field f = NativeInputEvent.class.getDeclaredField("reserved");
            f.setAccessible(true);
            f.setShort(nativeKeyEvent, (short) 0x01);

            // When the Windows key is no longer held, also release it through AWT
            if (nativeKeyEvent.getKeyCode() == NativeKeyEvent.VC_META && !Modifiers.metaKeyDown) {
                // A failed Robot construction leaves the field null, so it is tried again on the
                // next Windows-key release.
                if (robot == null) {
                    robot = new Robot();
                }
                if (robot != null) {
                    // Reached only on a Windows-key release, since the press handler sets
                    // metaKeyDown to true before consuming. An AWT release is then sent in
                    // addition to consuming the native one.
                    robot.keyRelease(KeyEvent.VK_WINDOWS);
                }
            }

        } catch (Exception ex) {
            LOG.error("Error consuming key event: keyCode=" + keyCode + ", exceptionMsg=\"" + ex.getMessage() + "\"");
        }
    }

    /**
     * Does nothing when native zoom is disabled. Delivery mode "OP" uses nativeZoom and every
     * other mode uses nativeZoomAPMode.
     */
    private void startNativeZoom(int keyCode, boolean blockScreenCapture) {
        if (WinBrowserLockFacade.getWinBrowserLockConfig().isEnableAllowNativeZoom() && WinBrowserLockFacade.getWinBrowserLockConfig().getDeliveryMode().equalsIgnoreCase("OP")) {
            NativeProxy.getInstance().nativeZoom(keyCode, blockScreenCapture);
        } else if (WinBrowserLockFacade.getWinBrowserLockConfig().isEnableAllowNativeZoom()) {
            NativeProxy.getInstance().nativeZoomAPMode(keyCode, blockScreenCapture);
        }
    }
}
