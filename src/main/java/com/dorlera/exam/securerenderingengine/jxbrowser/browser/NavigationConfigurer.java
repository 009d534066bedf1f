package com.dorlera.exam.securerenderingengine.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.net.NetError;
import com.dorlera.exam.securerenderingengine.DriverType;
import com.dorlera.exam.securerenderingengine.SREBrowser;
import com.dorlera.exam.securerenderingengine.SREBrowserType;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngine;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineImpl;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.TabEventManager;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavigationConfigurer implements BrowserConfigurer {

	private static final Logger LOG = LoggerFactory.getLogger(NavigationConfigurer.class);
	/**
	 * Checked only when an exit URI is configured, and compared against the URL after
	 * stripProtocol, so it is kept without a scheme.
	 */
	private static final String LEGACY_EXIT_URL = "exam-vendor.example/ibt/exit";

	/**
	 * URL of the last finished main-frame load; null before the first one, so the first load never
	 * fires onURIChange.
	 */
	private String currentUrl;
	private final SREBrowser sreBrowser;

	/**
	 * Injected after every main-frame load; reloads the page on the listed key codes, the second
	 * only with Ctrl or Meta held, unless the page already called preventDefault.
	 */
	private static final String REFRESH_LISTENER_JAVASCRIPT = "window.addEventListener(\"keydown\", (e) => {\n"
			+ "   if(!e.defaultPrevented && (e.keyCode === 116 || (e.keyCode === 82 && (e.ctrlKey || e.metaKey)))){\n"
			+ "       location.reload();\n" + "   }\n" + "});";

	public NavigationConfigurer(SREBrowser sreBrowser) {
		this.sreBrowser = sreBrowser;
	}

	@Override
	public void configure(Browser browser) {
		Navigation navigation = browser.navigation();

		// Runs for navigations in every frame; the allow decision is made first so it can be
		// logged and applied whatever the frame.
		navigation.set(StartNavigationCallback.class, params -> {
			boolean urlAllowed = SecureRenderingEngineImpl.getInstance().isUrlAllowed(params.url());

			if (params.isMainFrame()) {
				LOG.info("Start navigation request: url=\"{}\", urlAllowed={}", params.url(), urlAllowed);

				// The exit flag is set when navigation starts, before any load, so later checks in
				// handleExitErrorUrl and handleNotificationUrls see it even when the loaded URL
				// itself is not classed as exit; nothing in this class clears it.
				UrlType urlType = getUrlType(params.url());
				if (UrlType.EXIT_URL == urlType) {
					LOG.info("Marked the application for exit: url=\"{}\"", params.url());
					sreBrowser.setMarkedForExit(true);
				}
			}

			// A disallowed URL in any frame is ignored and the frame stays where it was, though
			// the exit flag may already have been set above.
			if (urlAllowed) {
				// Only remove listeners if the navigation was in the main frame.
				if (params.isMainFrame()) {
					TabEventManager.getInstance().removeAllListeners();
				}
				return StartNavigationCallback.Response.start();
			}
			return StartNavigationCallback.Response.ignore();

		});

		navigation.on(NavigationFinished.class, event -> {

			LOG.info("Navigation finished: url=\"{}\"", event.url());

			if (event.isInMainFrame()) {
				// Focus is given only when a main-frame navigation has committed.
				if (event.hasCommitted()) {
					browser.focus();
				}
			}
		});

	
		// Order matters here: the window is hidden before the notifier hears of exit or error, and
		// isBrowserLoaded turns true only after every handler has run.
		navigation.on(FrameLoadFinished.class, event -> {
			if (event.frame().isMain()) {
				LOG.info("Before frame load finished: url=\"{}\"", event.url());
				sreBrowser.executeJavaScript(REFRESH_LISTENER_JAVASCRIPT);

				String newUrl = event.url();
				LOG.info("Frame load finished: newUrl=\"{}\", jxBrowser=\"{}\", browserTitle=\"{}\"", newUrl,
						browserHashcode(event.navigation().browser()), event.navigation().browser().title());

				// Classified once and shared by handleExitErrorUrl and handleNotificationUrls so
				// both act on the same type.
				UrlType urlType = getUrlType(newUrl);
				handleExitErrorUrl(urlType);
				handleUrlChanged(newUrl);
				handleScoreReportDetection(newUrl);
				handleNotificationUrls(urlType);
				sreBrowser.isBrowserLoaded = true;
				LOG.info("Browser loading finished");
			}
		});

		// Frame load failed notification.
		navigation.on(FrameLoadFailed.class, event -> {
			// Aborted loads of about:srcdoc frames are logged only as warnings; every other
			// failure is logged as an error with the browser hash.
			if (event.url() != null && event.url().startsWith("about:srcdoc") && NetError.ABORTED == event.error()) {
				LOG.warn("Secure rendering engine failed to load frame: validatedURL=\"{}\", errorCode={}", event.url(),
						event.error());
			} else {
				LOG.error(
						"Secure rendering engine failed to load frame: validatedURL=\"{}\", errorCode={}, jxBrowser=\"{}\"",
						event.url(), event.error(), browserHashcode(event.navigation().browser()));
			}
		});

	}

	private void handleExitErrorUrl(UrlType urlType) {
		// Hiding also needs the engine's hide setting to be on; the exit flag alone is enough,
		// even when this URL classifies as OTHER.
		if ((sreBrowser.isMarkedForExit() || UrlType.EXIT_URL == urlType || UrlType.ERROR_URL == urlType) && SecureRenderingEngineImpl.getInstance().isHideExitUrlWindow()) {
			sreBrowser.setVisible(false);
		}
	}

	private void handleUrlChanged(String newUrl) {
		if (currentUrl != null && !newUrl.equalsIgnoreCase(currentUrl)) {
			LOG.info("Loading new url=\"{}\", currentUrl=\"{}\"", newUrl, currentUrl);
			try {
				SecureRenderingEngineImpl.getNotifier().onURIChange(new URI(newUrl));
			} catch (URISyntaxException e) {
				LOG.error("Error in handling URL change", e);
			}
		}

		currentUrl = newUrl;
	}

	private void handleScoreReportDetection(String url) {
		// Under the ABE driver a SCORE_REPORT browser becomes ABE_SCORE_REPORT, and this method
		// never switches it back.
		if (sreBrowser.getSreBrowserType() == SREBrowserType.SCORE_REPORT && SecureRenderingEngineImpl.getDriverType() == DriverType.ABE) {
			sreBrowser.setSreBrowserType(SREBrowserType.ABE_SCORE_REPORT);
		}

		// An empty string means there is no script for this URL and browser type; the result must
		// not be null, since isEmpty is called on it.
		String scoreReportJs = sreBrowser.getSreBrowserType().getScoreReportJs(url);
		if (!scoreReportJs.isEmpty()) {
			sreBrowser.executeJavaScript(scoreReportJs);
			LOG.info("Finished running score report detection JavaScript. url=\"{}\", sreBrowserType=\"{}\"", url,
					sreBrowser.getSreBrowserType());
		}
	}

	private void handleNotificationUrls(UrlType urlType) {
		// Exit wins over error, and error over resumable, so each load sends at most one
		// notification.
		if (sreBrowser.isMarkedForExit() || UrlType.EXIT_URL == urlType) {
			SecureRenderingEngineImpl.getNotifier().onExitURI();
		} else if (UrlType.ERROR_URL == urlType) {
			SecureRenderingEngineImpl.getNotifier().onErrorURI();
		} else if (UrlType.END_ASSESSMENT_RESUMABLE == urlType) {
			SecureRenderingEngineImpl.getNotifier().onEndAssessmentResumableURI();
		}
	}

	private String browserHashcode(Browser browser) {
		String retValue;
		
		// Gives the log lines a placeholder instead of calling hashCode on null.
		if (browser == null) {
			retValue = "nullBrowser";
		} else {
			retValue = String.valueOf(browser.hashCode());
		}
		
		return retValue;
	}

	private UrlType getUrlType(String url) {
		UrlType retType = UrlType.OTHER;
		SecureRenderingEngine secureRenderingEngine = SecureRenderingEngineImpl.getInstance();
		String exitUrlStr = null;
		String errorUrlStr = null;
		String resumableUrlStr = null;
		
		if (secureRenderingEngine.getExitURI() != null) {
			exitUrlStr = secureRenderingEngine.getExitURI().toString();
		}

		if (secureRenderingEngine.getErrorURI() != null) {
			errorUrlStr = secureRenderingEngine.getErrorURI().toString();
		}

		if (secureRenderingEngine.getResumableURI() != null) {
			resumableUrlStr = secureRenderingEngine.getResumableURI().toString();
		}

		// The legacy exit URL counts only while some exit URI is configured.
		if (exitUrlStr != null && LEGACY_EXIT_URL.equalsIgnoreCase(stripProtocol(url))) {
			LOG.info("Legacy Exit URL detected");
			retType = UrlType.EXIT_URL;
		} else if (exitUrlStr != null && stripProtocol(exitUrlStr).equalsIgnoreCase(stripProtocol(url))) {
			LOG.info("Exit URL detected");
			retType = UrlType.EXIT_URL;
		} else if (errorUrlStr != null && stripProtocol(errorUrlStr).equalsIgnoreCase(stripProtocol(url))) {
			LOG.info("Error URL detected");
			retType = UrlType.ERROR_URL;
		} else if (resumableUrlStr != null && stripProtocol(resumableUrlStr).equalsIgnoreCase(stripProtocol(url))) {
			LOG.info("EndAssessmentResumable URL detected");
			retType = UrlType.END_ASSESSMENT_RESUMABLE;
		}
		
		return retType;
	}
	
	private String stripProtocol(String url) {
		return url.replaceFirst("^(http[s]?://www\\.|http[s]?://|www\\.)", "");
	}

	private enum UrlType {
		EXIT_URL, ERROR_URL, END_ASSESSMENT_RESUMABLE, OTHER
	}

}
