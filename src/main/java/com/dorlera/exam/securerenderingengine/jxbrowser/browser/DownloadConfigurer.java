package com.dorlera.exam.securerenderingengine.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.StartDownloadCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration class that completely blocks file downloads in the browser.
 * <p>
 * This configurer intercepts start download events and cancels them, preventing
 * any files from being downloaded through the browser. This is a strict security measure
 * that may be appropriate in highly controlled environments. However it should be noted, the target
 * platform should control the ability for users to download remotely hosted files.
 * <p>
 * This implementation takes an "allow none" approach rather than
 * evaluating resource origins, resource types or file extensions.
 *
 * @see BrowserConfigurer
 */
public class DownloadConfigurer implements BrowserConfigurer {

	private static final Logger LOG = LoggerFactory.getLogger(DownloadConfigurer.class);

	/**
	 * Configures the browser to block all downloads.
	 * <p>
	 * Sets up a {@link StartDownloadCallback} that cancels any download request,
	 * preventing files from being downloaded through the browser.
	 *
	 * @param browser the JxBrowser instance to configure
	 */
	@Override
	public void configure(Browser browser) {
		// Replaces any earlier StartDownloadCallback on this browser, so the last configurer set
		// wins.
		browser.set(StartDownloadCallback.class, (params, tell) -> {
			// "allow none"
			LOG.info("Downloading of any item is blocked");
			// Cancelled unconditionally; the params are never inspected.
			tell.cancel();
		});
	}
}
