/*
 * Stops the browser from saving passwords by registering a callback that logs each save request
 * and answers its dialog with ignore.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.SavePasswordCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordConfigurer implements BrowserConfigurer {

	private static final Logger LOG = LoggerFactory.getLogger(PasswordConfigurer.class);

	@Override
	public void configure(Browser browser) {
		browser.set(SavePasswordCallback.class, (params, dialog) -> {
			LOG.info("Showing save password dialog is blocked");
			dialog.ignore();
		});
	}
}
