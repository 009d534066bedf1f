/*
 * Installs a key-release callback on a browser. Ctrl, or Cmd on macOS, with plus, minus or zero
 * zooms in, zooms out or resets the zoom, and Escape leaves fullscreen in the focused frame. The
 * callback always answers proceed, so handled keys are not suppressed.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.input.ReleaseKeyCallback;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.event.KeyReleased;

import java.util.Locale;

import javafx.application.Platform;

public class KeyHandlingConfigurer implements BrowserConfigurer {

	/**
	 * Read once when the class loads; on macOS the Meta (Command) key also counts as the zoom
	 * modifier.
	 */
	private static final boolean IS_MAC = System.getProperty("os.name").toLowerCase(Locale.US).contains("mac");

	@Override
	public void configure(Browser browser) {
		browser.set(ReleaseKeyCallback.class, params -> {
			KeyReleased event = params.event();
			handleZoom(browser, event);
			handleExitFullScreen(browser, event);
			return ReleaseKeyCallback.Response.proceed();
		});
	}

	private void handleZoom(Browser browser, KeyReleased event) {
		// Main-keyboard and numpad keys map to the same zoom action, and other keys held with the
		// modifier are ignored.
		if (event.keyModifiers().isControlDown() || (IS_MAC && event.keyModifiers().isMetaDown())) {
			switch (event.keyCode()) {
				case KEY_CODE_OEM_PLUS, KEY_CODE_ADD -> browser.zoom().in();
				case KEY_CODE_OEM_MINUS, KEY_CODE_SUBTRACT -> browser.zoom().out();
				case KEY_CODE_0, KEY_CODE_NUMPAD0 -> browser.zoom().reset();
				default -> {
				}
			}
		}
	}

	private void handleExitFullScreen(Browser browser, KeyReleased event) {
		if (KeyCode.KEY_CODE_ESCAPE.equals(event.keyCode())) {
			// The script runs later on the JavaFX thread, so the focused frame is looked up there
			// rather than when the key was released.
			Platform.runLater(() -> {
				if (browser.focusedFrame().isPresent()) {
					Frame frame = browser.focusedFrame().get();
					frame.executeJavaScript("document.exitFullscreen();");
				}
			});
		}
	}
}
