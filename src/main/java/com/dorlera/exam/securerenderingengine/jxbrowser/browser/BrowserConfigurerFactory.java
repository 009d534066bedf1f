/*
 * Static factory that returns a new BrowserConfigurer of the matching kind on each call. Only the
 * navigation configurer takes the SREBrowser, and only the console-logging configurer takes a
 * level. The private constructor keeps the class from being instantiated.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.browser;

import com.dorlera.exam.securerenderingengine.SREBrowser;

import org.slf4j.event.Level;

public final class BrowserConfigurerFactory {

	private BrowserConfigurerFactory() {

	}

	public static BrowserConfigurer createNavigationConfigurer(SREBrowser sreBrowser) {
		return new NavigationConfigurer(sreBrowser);
	}

	public static BrowserConfigurer createPrinterConfigurer() {
		return new PrinterConfigurer();
	}

	public static BrowserConfigurer createDownloadConfigurer() {
		return new DownloadConfigurer();
	}

	public static BrowserConfigurer createKeyHandlingConfigurer() {
		return new KeyHandlingConfigurer();
	}

	public static BrowserConfigurer createPasswordConfigurer() {
		return new PasswordConfigurer();
	}

	/**
	 * A null level is accepted, because the configurer then falls back to WARN.
	 */
	public static BrowserConfigurer createConsoleLoggingConfigurer(Level consoleLoggingLevel) {
		return new ConsoleLoggingConfigurer(consoleLoggingLevel);
	}
}
