package com.dorlera.exam.securerenderingengine.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.Browser;

/**
 * Interface for configuring JxBrowser instances with security and behavior settings.
 * <p>
 * Implementations of this interface apply specific security policies or functionality
 * restrictions to a browser instance. This follows the Configurer pattern, allowing
 * different aspects of browser behavior to be encapsulated and applied to a browser.
 * <p>
 * Common configurations include:
 * <ul>
 *   <li>Navigation restrictions</li>
 *   <li>Printing controls</li>
 *   <li>Download permissions</li>
 *   <li>Keyboard handling</li>
 *   <li>Password management</li>
 *   <li>Logging configuration</li>
 * </ul>
 * <p>
 * The configure method should be idempotent, (e.g. may be called multiple times without adverse effects) and should only
 * modify specific aspects of browser behavior that relate to its purpose,
 * following the Single Responsibility principle.
 *
 * @see com.dorlera.exam.securerenderingengine.jxbrowser.browser.BrowserConfigurerFactory
 */
@FunctionalInterface
public interface BrowserConfigurer {

	/**
	 * Applies specific configuration settings to a browser instance.
	 * <p>
	 * Implementations should modify only the properties related to their specific
	 * configuration concern and should not alter unrelated browser settings.
	 *
	 * @param browser the JxBrowser instance to configure
	 */
	void configure(Browser browser);
}
