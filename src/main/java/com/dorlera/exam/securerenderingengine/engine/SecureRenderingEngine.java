package com.dorlera.exam.securerenderingengine.engine;

import com.dorlera.exam.securerenderingengine.jxbrowser.engine.CustomCertificateVerifier;
import com.dorlera.exam.securerenderingengine.listener.RenderingEngineListener;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.stage.Stage;

import org.slf4j.event.Level;

/**
 * Contract for the exam rendering engine. In the implementation every start overload stores its
 * arguments and returns at once, while the launch runs on a separate thread.
 */
public interface SecureRenderingEngine {

	/**
	 * Add a Rendering Engine listener
	 * 
	 * @param listener
	 * @return whether the listener was added
	 */
	boolean addRenderingEngineListener(RenderingEngineListener listener);

	/**
	 * Verifiers build up across calls. The implementation keeps them in an insertion-ordered set,
	 * so a verifier equal to one already held is dropped, and a null set throws
	 * NullPointerException.
	 */
	void addCustomCertificateVerifiers(Set<CustomCertificateVerifier> customCertificateVerifiers);

	/**
	 * Remove a Rendering Engine listener
	 * 
	 * @param listener
	 * @return whether the listener was removed
	 */
	boolean removeRenderingEngineListener(RenderingEngineListener listener);

	/**
	 * Null until set by the builder or the implementation's setter. The error and resumable URIs
	 * below behave the same way.
	 */
	URI getExitURI();

	URI getErrorURI();

	URI getResumableURI();

	/**
	 * Start the Secure Rendering Engine
	 *
	 * @param deliveryURI           - the URL of the exam
	 * @param appName               - the name of the caller of the Secure
	 *                              Rendering Engine
	 * @param appVersion            - the version of the caller of the Secure
	 *                              Rendering Engine
	 * @param printingEnabled       - enable/disable printing
	 * @param secureApplicationOnly - secure application only flag
	 * @param consoleLoggingLevel   - to set the console logging level
	 */
	void start(URI deliveryURI, String appName, String appVersion, boolean printingEnabled,
	boolean secureApplicationOnly, Level consoleLoggingLevel);

	/**
	 * Start the Secure Rendering Engine
	 *
	 * @param deliveryURI                   - the URL of the exam
	 * @param appName                       - the name of the caller of the Secure
	 *                                      Rendering Engine
	 * @param appVersion                    - the version of the caller of the
	 *                                      Secure Rendering Engine
	 * @param releaseId                     - the release id of the caller
	 * @param printingEnabled               - enable/disable printing
	 * @param secureApplicationOnly         - secure application only flag
	 * @param automationEnabled             - enable/disable automation
	 * @param showScore							 - enable/disable score
	 * @param stage                         - JFX Stage
	 */
	void start(URI deliveryURI, String appName, String appVersion, String releaseId, boolean printingEnabled,
			boolean secureApplicationOnly, boolean automationEnabled, boolean showScore, Stage stage);

	/**
	 * Start the Secure Rendering Engine
	 *
	 * @param deliveryURI                   - the URL of the exam
	 * @param appName                       - the name of the caller of the Secure
	 *                                      Rendering Engine
	 * @param appVersion                    - the version of the caller of the
	 *                                      Secure Rendering Engine
	 * @param releaseId                     - the release id of the caller
	 * @param printingEnabled               - enable/disable printing
	 * @param secureApplicationOnly         - secure application only flag
	 * @param automationEnabled             - enable/disable automation
	 * @param showScore							 - enable/disable score
	 * @param stage                         - JFX Stage
	 * @param consoleLoggingLevel           - to set the console logging level
	 */
	void start(URI deliveryURI, String appName, String appVersion, String releaseId, boolean printingEnabled,
			boolean secureApplicationOnly, boolean automationEnabled, boolean showScore, Stage stage,
			Level consoleLoggingLevel);

	/**
	 * Stop the Secure Rendering Engine
	 * 
	 * @return future completed when the engine has stopped
	 */
	CompletableFuture<Void> stop();

	/**
	 * Stop the Secure Rendering Engine and wait for the shutdown
	 * 
	 * @param timeout
	 * @param unit
	 * @return whether the shutdown completed cleanly
	 */
	boolean stop(long timeout, TimeUnit unit);

	/**
	 * Refresh the Secure Rendering Engine
	 */
	void refresh();

	/**
	 * Load a secure application by URL
	 *
	 * @param deliveryURI - the delivery URL
	 */
	void loadSREWithURL(URI deliveryURI);

	/**
	 * Log an ABE Message
	 *
	 * @param message the ABE Message
	 * @param abeId   the ABE Id
	 */
	void logMessage(String message, String abeId);


	/**
	 * Allow for the printing of a single URL from within a secure application
	 * 
	 * @param uri - the URI to print
	 */
	void printURI(URI uri);

	/**
	 * Show or hide the SRE
	 * 
	 * @param visible
	 */
	void setVisible(boolean visible);

	/**
	 * Set whether the exit URL window is hidden
	 * 
	 * @param hideExitUrlWindow
	 */
	void setHideExitUrlWindow(boolean hideExitUrlWindow);

	/**
	 * Close the score report
	 */
	void closeScoreReport();

	/**
	 * Print the current page
	 */
	void printCurrentPage();

	/**
	 * Once a list is held, later calls append to it rather than replace it, and a null argument
	 * leaves it unchanged. While the list is null or empty, the implementation's isUrlAllowed
	 * accepts every URL.
	 */
	void setWhiteListUrls(List<String> whiteListUrls);

	/**
	 * The implementation keeps the token in a volatile field, so a reader on another thread sees
	 * the latest value.
	 */
	void setClipboardToken(String token);

	/**
	 * Sets histogram
	 * @param histogram
	 */
	void setHistogram(String histogram);
}
