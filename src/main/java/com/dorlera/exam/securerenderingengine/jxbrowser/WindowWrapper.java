package com.dorlera.exam.securerenderingengine.jxbrowser;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

/**
 * Wrapper class for window communication in JxBrowser.
 * <p>
 * This class provides a convenient API for posting messages between
 * browser instances, similar to the standard Web API <code>window.postMessage()</code>.
 * It handles both primitive values and complex JavaScript objects, automatically
 * cloning objects when necessary to ensure they work properly when passed
 * between different browser contexts.
 */
public class WindowWrapper {

	private final Browser destinationBrowser;

	/**
	 * Creates a new WindowWrapper that can send messages to the specified browser.
	 *
	 * @param destinationBrowser the target browser to send messages to
	 */
	public WindowWrapper(Browser destinationBrowser) {
		this.destinationBrowser = destinationBrowser;
	}

	/**
	 * Posts a message to the destination browser window, similar to
	 * <code>window.postMessage()</code>.
	 * <p>
	 * If the message is a JavaScript object, it will be cloned to ensure it
	 * works properly in the destination window context. The clone excludes
	 * functions and handles nested objects.
	 *
	 * @param message      the message to send (can be JsObject or primitive types)
	 * @param targetOrigin the target origin to post the message to
	 */
	public void postMessage(Object message, String targetOrigin) {
		// The window object is fetched on every call, so each post targets whatever page the main
		// frame holds at that moment.
		JsObject window = destinationBrowser.mainFrame().orElseThrow(IllegalStateException::new)
				.executeJavaScript("window");
		// JavaScript objects are recreated in the destination browser first; other values are
		// passed through unchanged.
		if (message instanceof JsObject jsObject) {
			window.call("postMessage",
					new Object[] { new JsObjectWrapper(jsObject).cloneJsObject(destinationBrowser), targetOrigin });
		} else {
			window.call("postMessage", new Object[] { message, targetOrigin });
		}
	}
}
