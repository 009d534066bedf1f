/*
 * Holds the process-wide engine state and forwards lifecycle calls to
 * SecureRenderingEngineLauncher. The start() overloads store the delivery URI, app identity and
 * flags in static fields and then launch the launcher on a new thread, so start() returns before
 * the browser is up. Per-instance settings (exit/error/resumable URIs, proxy, whitelist,
 * certificate verifiers) are filled in by SecureRenderingEngineBuilder through the singleton from
 * getInstance(). isUrlAllowed checks a URL's host against the whitelist with the helpers hostOf
 * and dropWwwLabel.
 */
package com.dorlera.exam.securerenderingengine.engine;

import com.dorlera.exam.securerenderingengine.DriverType;
import com.dorlera.exam.securerenderingengine.SREShutdownState;
import com.dorlera.exam.securerenderingengine.SecureRenderingEngineLauncher;
import com.dorlera.exam.securerenderingengine.jxbrowser.engine.CustomCertificateVerifier;
import com.dorlera.exam.securerenderingengine.listener.Notifier;
import com.dorlera.exam.securerenderingengine.listener.RenderingEngineListener;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.stage.Stage;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Singleton implementation of the SecureRenderingEngine, delegating to the SecureRenderingEngineLauncher.
 */
public final class SecureRenderingEngineImpl implements SecureRenderingEngine {
	private static final Logger LOG = LoggerFactory.getLogger(SecureRenderingEngineImpl.class);
	/**
	 * Volatile so that the unlocked null check in getInstance sees a fully constructed instance
	 * once another thread has published it.
	 */
	private static volatile SecureRenderingEngineImpl secureRenderingEngineInstance;
	/**
	 * Assigned only by init(), which runs inside getInstance before the instance exists, so every
	 * instance method can rely on it being set.
	 */
	private static SecureRenderingEngineLauncher launcher;
	/**
	 * Created when the class loads, so listeners can be added or removed and getNotifier works
	 * even before any start call.
	 */
	private static Notifier notifier = new Notifier();
	private static URI deliveryURI;
	private static String appName;
	private static String appVersion;
	private static String appReleaseId;
	private static DriverType driverType;
	private static String histogram;
	/**
	 * Volatile because the token is set by one caller and read through the static getter, possibly
	 * from another thread.
	 */
	private static volatile String clipboardToken;
	/**
	 * Boxed flags stay null until a start overload or setter assigns them; unboxing them earlier
	 * throws a NullPointerException.
	 */
	private static Boolean printingEnabled;
	private static Boolean isSecureApp;
	private static Boolean showScoreReport;
	private static boolean automationEnabled;
	private static Stage stage;
	private static Level consoleLoggingLevel;
	private URI exitURI;
	private URI errorURI;
	private URI resumableURI;
	private boolean hideExitUrlWindow;
	private String proxyConfig;
	private String noProxyUrls;
	/**
	 * A null or empty list means isUrlAllowed accepts every URL.
	 */
	private List<String> whiteListUrls; // of type String
	/**
	 * Insertion-ordered and duplicate-free; entries are only ever added, never removed, and the
	 * getter hands out this live set.
	 */
	private final Set<CustomCertificateVerifier> customCertificateVerifiers = new LinkedHashSet<>();

	/**
	 * Instantiate a SRE
	 */
	private SecureRenderingEngineImpl() {

	}

	/**
	 * Get the singleton instance of the SRE.
	 *
	 * @return instance of SRE.
	 */
	public static SecureRenderingEngineImpl getInstance() {
		if (secureRenderingEngineInstance == null) {
			synchronized (SecureRenderingEngineImpl.class) {
				if (secureRenderingEngineInstance == null) {
					// Runs before the constructor so the launcher is assigned before the volatile
					// write makes the instance visible to other threads.
					init();
					secureRenderingEngineInstance = new SecureRenderingEngineImpl();
				}
			}
		}
		return secureRenderingEngineInstance;

	}

	/**
	 * Static helper method for the instantiation of the SRE.
	 */
	private static void init() {
		launcher = SecureRenderingEngineLauncher.getInstance();
	}

	@Override
	public boolean addRenderingEngineListener(RenderingEngineListener listener) {
		return notifier.addRenderingEngineListener(listener);
	}

	@Override
	public void addCustomCertificateVerifiers(Set<CustomCertificateVerifier> customCertificateVerifiers) {
		// Merges into the existing set rather than replacing it; the argument must not be null.
		this.customCertificateVerifiers.addAll(customCertificateVerifiers);
	}


	@Override
	public boolean removeRenderingEngineListener(RenderingEngineListener listener) {
		return notifier.removeRenderingEngineListener(listener);
	}

	@Override
	public URI getExitURI() {
		return exitURI;
	}

	@Override
	public URI getErrorURI() {
		return errorURI;
	}

	@Override
	public URI getResumableURI() {
		return resumableURI;
	}

	/**
	 * This overload forces the score report off but leaves release id, automation flag and stage
	 * untouched, so they keep whatever an earlier call stored.
	 */
	@Override
	public void start(@NotNull URI deliveryURI, @NotNull String appName, @NotNull String appVersion,
	boolean printingEnabled, boolean isSecureApp, Level consoleLoggingLevel) {
		setDeliveryURI(deliveryURI);
		setAppName(appName);
		setAppVersion(appVersion);
		setPrintingEnabled(printingEnabled);
		setIsSecureApp(isSecureApp);
		setShowScoreReport(false);
		setConsoleLoggingLevel(consoleLoggingLevel);
		// Launching on a separate thread lets start return at once; the static fields are all set
		// before the thread starts.
		new Thread(SecureRenderingEngineLauncher::launchSRE).start();
	}

	@Override
	public void start(@NotNull URI deliveryURI, @NotNull String appName, @NotNull String appVersion, String appReleaseId,
			boolean printingEnabled, boolean isSecureApp, boolean automationEnabled, boolean showScoreReport,
			Stage stage) {
		// Delegates with a null console logging level.
		this.start(deliveryURI, appName, appVersion, appReleaseId, printingEnabled, isSecureApp, automationEnabled,
				showScoreReport, stage, null);
	}

	@Override
	public void start(@NotNull URI deliveryURI, @NotNull String appName, @NotNull String appVersion, String appReleaseId,
                      boolean printingEnabled, boolean isSecureApp, boolean automationEnabled,
                      boolean showScoreReport, Stage stage, Level consoleLoggingLevel) {
		// 1. set deliveryUri
		setDeliveryURI(deliveryURI);
		// 2. set app name
		setAppName(appName);
		// 3. set app version
		setAppVersion(appVersion);
		// 4. set app release id
		setAppReleaseId(appReleaseId);
		// 5. Set printing Enabled
		setPrintingEnabled(printingEnabled);
		// 6. Set isSecureApp
		setIsSecureApp(isSecureApp);
		// 7. Set automation enabled
		setAutomationEnabled(automationEnabled);
		// 8. Set showScore
		setShowScoreReport(showScoreReport);
		// 9. Set parent stage
		setStage(stage);
		// 10. Set console logging level
		setConsoleLoggingLevel(consoleLoggingLevel);

		// The catch only covers creating or starting the thread; anything thrown inside launchSRE
		// happens on the new thread and is not caught here.
		try {
			new Thread(() -> SecureRenderingEngineLauncher.launchSRE(stage)).start();
		} catch (Exception e) {
			LOG.error("Unable to launch the jxbrowser", e);
		}
	}

	@Override
	public void loadSREWithURL(URI deliveryURI) {
		// loadURL takes no argument, so the new URI is stored in the static field first and
		// getDeliveryURI returns it during the load.
		setDeliveryURI(deliveryURI);
		launcher.loadURL();
	}

	/**
	 * Stop the secure application.
	 *
	 * @return future completed when the launcher has stopped
	 */
	@Override
	public CompletableFuture<Void> stop() {
		return launcher.stop();
	}

	/**
	 * Stop the secure application and wait for the shutdown to finish.
	 *
	 * @param timeout
	 * @param unit
	 * @return true if the shutdown state is {@code SREShutdownState.COMPLETE_CLEAN},
	 * false otherwise or on any error
	 */
	@Override
	public boolean stop(long timeout, TimeUnit unit) {
		boolean success;
		try {
			// Blocks for at most the timeout; a timeout, an interruption or a failed future goes
			// to the catch and yields false.
			stop().get(timeout, unit);
			SREShutdownState endState = launcher.getSreShutdownState();
			LOG.info("Stop sreShutdownState={}", endState);
			// The state is read only after the future completes; a null state throws here and is
			// reported as false by the catch.
			success = endState.equals(SREShutdownState.COMPLETE_CLEAN);
		} catch (Exception e) {
			LOG.error("Error on Stop SRE: ", e);
			success = false;
		}
		return success;
	}

	@Override
	public void refresh() {
		launcher.refresh();
	}

	@Override
	public void logMessage(String logMessage, String abeId) {
		launcher.logABEMessage(logMessage);
	}

	@Override
	public void printURI(URI uri) {
		launcher.printScoreReport(uri.toString(), true);
	}

	@Override
	public void setVisible(boolean visible) {
		launcher.setVisible(visible);

	}

	@Override
	public void closeScoreReport() {
		// Called statically on the launcher class rather than on the stored launcher instance.
		SecureRenderingEngineLauncher.closeScoreReport();
	}

	@Override
	public void printCurrentPage() {
		launcher.printCurrentPage();
	}

	public void setExitURI(URI exitURI) {
		this.exitURI = exitURI;
	}

	public void setErrorURI(URI errorURI) {
		this.errorURI = errorURI;
	}

	public void setResumableURI(URI resumableURI) {
		this.resumableURI = resumableURI;
	}

	public static URI getDeliveryURI() {
		return deliveryURI;
	}

	public static void setDeliveryURI(URI deliveryURI) {
		SecureRenderingEngineImpl.deliveryURI = deliveryURI;
	}

	public static String getAppName() {
		return appName;
	}

	public static void setAppName(String appName) {
		SecureRenderingEngineImpl.appName = appName;
	}

	public static String getAppVersion() {
		return appVersion;
	}

	public static void setAppVersion(String appVersion) {
		SecureRenderingEngineImpl.appVersion = appVersion;
	}

	public static String getAppReleaseId() {
		return appReleaseId;
	}

	public static void setAppReleaseId(String appReleaseId) {
		SecureRenderingEngineImpl.appReleaseId = appReleaseId;
	}

	public static DriverType getDriverType() {
		return driverType;
	}

	public static void setDriverType(DriverType driverType) {
		SecureRenderingEngineImpl.driverType = driverType;
	}

	public static Boolean isPrintingEnabled() {
		return printingEnabled;
	}

	/**
	 * Deprecated alias of isPrintingEnabled().
	 * @return isPrintingEnabled()
	 */
	@Deprecated
	public static Boolean getPrintingEnabled() {
		return isPrintingEnabled();
	}

	public static void setPrintingEnabled(Boolean printingEnabled) {
		SecureRenderingEngineImpl.printingEnabled = printingEnabled;
	}

	public static Boolean isShowScoreReport() {
		return showScoreReport;
	}

	public static void setShowScoreReport(Boolean showScoreReport) {
		SecureRenderingEngineImpl.showScoreReport = showScoreReport;
	}

	public static Boolean isSecureApplication() {
		return isSecureApp;
	}

	/**
	 * Deprecated alias of isSecureApplication().
	 * @return isSecureApplication()
	 */
	@Deprecated
	public static Boolean getIsSecureApp() {
		return isSecureApplication();
	}

	public static void setIsSecureApp(Boolean isSecureApp) {
		SecureRenderingEngineImpl.isSecureApp = isSecureApp;
	}

	public static boolean isAutomationEnabled() {
		return automationEnabled;
	}

	public static void setAutomationEnabled(boolean automationEnabled) {
		SecureRenderingEngineImpl.automationEnabled = automationEnabled;
	}

	public String getProxyConfig() {
		return proxyConfig;
	}

	public void setProxyConfig(String proxyConfig) {
		this.proxyConfig = proxyConfig;
	}

	public String getNoProxyUrls() {
		return noProxyUrls;
	}

	public void setNoProxyUrls(String noProxyUrls) {
		this.noProxyUrls = noProxyUrls;
	}

	public List<String> getWhiteListUrls() {
		return whiteListUrls;
	}

	@Override
	public void setWhiteListUrls(List<String> whiteListUrls) {
		// The first non-null list is copied, so later appends never change the caller's list.
		// Later calls append and keep duplicates, and a null argument is ignored once a list
		// exists; for example [a.com] then [b.com] gives [a.com, b.com].
		if (this.whiteListUrls == null) {
			this.whiteListUrls = whiteListUrls == null ? null : new ArrayList<>(whiteListUrls);
		} else if (whiteListUrls != null) {
			// Add to the existing White listed URLs
			this.whiteListUrls.addAll(whiteListUrls);
		}

		if (this.whiteListUrls != null && !this.whiteListUrls.isEmpty()) {
			LOG.info("List of url needs to be whitelisted={}", this.whiteListUrls);
		}
	}

	public Set<CustomCertificateVerifier> getCustomCertificateVerifiers() {
		return customCertificateVerifiers;
	}

	public static Stage getStage() {
		return stage;
	}

	public static void setStage(Stage stage) {
		SecureRenderingEngineImpl.stage = stage;
	}

	public static Notifier getNotifier() {
		return notifier;
	}

	public boolean isHideExitUrlWindow() {
		return hideExitUrlWindow;
	}

	@Override
	public void setHideExitUrlWindow(boolean hideExitUrlWindow) {
		this.hideExitUrlWindow = hideExitUrlWindow;
	}

	/**
	 * Check if given url is part of white listed url
	 *
	 * @param url The url to be checked against the whitelisted urls
	 * @return boolean whether it is allowed or not
	 */
	public boolean isUrlAllowed(String url) {
		boolean allowed = false;
		List<String> whiteListUrls = getWhiteListUrls();
		// With no whitelist configured, every URL is allowed, including ones that would not parse.
		if (whiteListUrls == null || whiteListUrls.isEmpty()) {
			// No whitelisted url provided
			// nothing to do return true
			allowed = true;
		} else {
			// Extract the domain, dropping a leading "www" label
			String domainUrl;
			try {
				URL aURL = new URL(url);
				domainUrl = dropWwwLabel(aURL.getHost().toLowerCase(Locale.ROOT));
			} catch (MalformedURLException mue) {
				LOG.error("Invalid url to parse={}", url);
				// Returns at once: once a whitelist exists, an unparseable URL is rejected without
				// checking any entry.
				return false;
			}

			for (String whiteListUrl : whiteListUrls) {
				if (whiteListUrl == null) {
					continue;
				}
				whiteListUrl = whiteListUrl.trim();

				if (domainUrl.isEmpty() || domainUrl.equals(dropWwwLabel(hostOf(whiteListUrl)))) {
					allowed = true;
				} else if (whiteListUrl.startsWith("*")) {
					String pattern = whiteListUrl.substring(1);
					while (pattern.startsWith(".")) {
						pattern = pattern.substring(1);
					}
					String whiteListUrlDomain = hostOf(pattern);

					if (whiteListUrlDomain.isEmpty() || domainUrl.equals(whiteListUrlDomain)
							|| domainUrl.endsWith("." + whiteListUrlDomain)) {
						allowed = true;
					}
				}
				// Stops at the first matching entry, so the order of entries does not change the
				// result.
				if (allowed) {
					// break from the loop as soon as we find it
					break;
				}
			}

			if (!allowed) {
				LOG.error("URL not white listed, url=\"{}\"", url);
			}
		}

		return allowed;
	}

	private static String dropWwwLabel(String host) {
		if (host.startsWith("www")) {
			return host.substring(host.indexOf('.') + 1);
		}
		return host;
	}

	private static String hostOf(String value) {
		String host = value.trim();
		// Without "://" the value is treated as starting with the host, so bare entries like
		// "exam.org/path" work too.
		int schemeEnd = host.indexOf("://");
		if (schemeEnd > -1) {
			host = host.substring(schemeEnd + 3);
		}
		// Inside a bracketed IPv6 literal, colons are part of the address, so only unbracketed
		// hosts are cut at a colon.
		boolean bracketed = host.startsWith("[");
		for (int i = 0; i < host.length(); i++) {
			char c = host.charAt(i);
			if (c == '/' || c == '?' || c == '#' || (c == ':' && !bracketed)) {
				host = host.substring(0, i);
				break;
			}
		}
		// Root-locale lowercasing keeps the comparison independent of the default locale's case
		// rules.
		return host.toLowerCase(Locale.ROOT);
	}

	public static String getHistogram() {
		return histogram;
	}

	@Override
	public void setHistogram(String histogram) {
		SecureRenderingEngineImpl.histogram = histogram;
	}

	public static String getClipboardToken() {
		// Logs only that the token was handed out, never its value.
		LOG.info("Returning clipboard token to driver.");
		return clipboardToken;
	}

	@Override
	public void setClipboardToken(String token) {
		LOG.info("Received clipboard token from BrowserLock.");
		clipboardToken = token;
	}

	public static Level getConsoleLoggingLevel() {
		return consoleLoggingLevel;
	}

	public static void setConsoleLoggingLevel(Level level) {
		consoleLoggingLevel = level;
	}
}
