/*
 * Exposes a JavaScript-callable API on the tab client, and most of its methods forward to static
 * engine state, the engine's notifier, or the score report service. createTokenForDriver carries
 * the real logic: it resolves and records the driver type, then encrypts the challenge only when
 * the application reports itself secure.
 */
package com.dorlera.exam.securerenderingengine;

import com.teamdev.jxbrowser.js.JsAccessible;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineImpl;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.TabClient;
import com.dorlera.exam.securerenderingengine.scorereports.ScoreReportEventType;
import com.dorlera.exam.securerenderingengine.scorereports.ScoreReportServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes methods to JavaScript in the current browser for communicating with SRE.
 */
@JsAccessible
public class Client extends TabClient {

	private final static Logger LOG = LoggerFactory.getLogger(Client.class);

	private final SREBrowser sreBrowser;

	public Client(SREBrowser sreBrowser) {
		super(sreBrowser);
		this.sreBrowser = sreBrowser;
	}

	public void closeWindow() {
		SecureRenderingEngineImpl.getNotifier().onCloseWindow();
	}

	public void closeWindow(final int exitCode) {
		SecureRenderingEngineImpl.getNotifier().onCloseWindow(exitCode);
	}

	public void onNoScoreReport() {
		// The URL is passed as null because this event has no URL of its own.
		ScoreReportServiceImpl.getInstance().processScoreReportEvent(null, ScoreReportEventType.NO_SCORE_REPORT);
	}

	public String getAppVersion() {
		return SecureRenderingEngineImpl.getAppVersion();
	}

	public String getAppName() {
		return SecureRenderingEngineImpl.getAppName();
	}

	@Deprecated
	public String createToken(final String challenge) {
		// This uses the fixed ABE driver name, so it takes the same path as createTokenForDriver,
		// including recording the driver type.
		return createTokenForDriver(DriverType.ABE.getDriver(), challenge);
	}

	/**
	 * Creates an encrypted token for the given driver.
	 *
	 * @param driver
	 *            The driver name.
	 * @param challenge
	 *            The challenge to encrypt.
	 * @return The token, or null if the app is not secure or encryption failed.
	 */
	public String createTokenForDriver(final String driver, final String challenge) {
		// fromDriver throws IllegalArgumentException for an unknown name, so an unsupported driver
		// ends the call before any driver type is recorded or any token is made.
		final DriverType driverType = DriverType.fromDriver(driver);
		// The driver type is recorded even when the application is not secure and no token is
		// returned.
		SecureRenderingEngineImpl.setDriverType(driverType);
		if (SecureRenderingEngineImpl.isSecureApplication()) {
			String retValue = null;
			TokenGenerator tokenGenerator = TokenGeneratorFactory.makeTokenGeneratorForDriver(driverType);
			try {
				retValue = tokenGenerator.encrypt(challenge);
			} catch (Exception e) {
				// An encryption failure is only logged, so the notifier is still told and the
				// caller gets null.
				LOG.error("Error creating token: ", e);
			}
			SecureRenderingEngineImpl.getNotifier().onCreateTokenForDriver(driver);
			return retValue;
		} else {
			LOG.info("Skipping createToken as the app is not secure");
			return null;
		}
	}

	public void logRegistration(final String registrationID) {
		SecureRenderingEngineImpl.getNotifier().logRegistration(registrationID);
	}

	public boolean isSecureRenderingEngine() {
		// This always returns true, whereas isSecureBrowser reports the engine's actual secure
		// state.
		return true;
	}

	public boolean isSecureBrowser() {
		return SecureRenderingEngineImpl.isSecureApplication();
	}

	public boolean isPurchaseProhibited() {
		return false;
	}

	public void startBreak() {
		LOG.info("Client.startBreak()");
		SecureRenderingEngineImpl.getNotifier().onStartBreak();
	}

	public boolean enableSecurity() {
		return true;
	}

	public boolean disableSecurity() {
		return true;
	}

	public void setSecurityEnabled() {
	}

	public void setProductivityIncrementDecrement(final String prodIncDec) {
		// If the string is not a valid long, 0 is sent instead. For example, "5" forwards 5, while
		// "abc" or null is logged and forwards 0.
		long prodIncDecL = 0L;
		try {
			prodIncDecL = Long.parseLong(prodIncDec);
		} catch (final NumberFormatException e) {
			LOG.error("Unable to convert productivity increment decrement from string to long", e);
		}
		SecureRenderingEngineImpl.getNotifier().onReceiveProductivityIncrementDecrement(prodIncDecL);
	}

	public void setRunningMode(final String runningMode) {
		SecureRenderingEngineImpl.getNotifier().onReceiveRunningMode(runningMode);
	}

	public void nativePrint() {
		LOG.info("Client.nativePrint()");
		sreBrowser.print();
	}

	public String getHistogram() {
		return SecureRenderingEngineImpl.getHistogram();
	}

	public String getClipboardToken() {
		LOG.info("getClipboardToken Client.");
		return SecureRenderingEngineImpl.getClipboardToken();
	}

	public String getAppReleaseID() {
		return SecureRenderingEngineImpl.getAppReleaseId();
	}

	public void handleAccommodations(final String accommodations) {
		SecureRenderingEngineImpl.getNotifier().onHandleAccommodations(accommodations);
	}
}
