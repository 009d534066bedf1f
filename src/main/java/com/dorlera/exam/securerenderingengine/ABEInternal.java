/*
 * Bridges calls made from page JavaScript into the rendering engine, with each public method
 * forwarding to the engine's notifier or singleton, the score report service, or the wrapped
 * browser. setScoreReportUrls also records ABE as the driver type before it hands the URLs on.
 */
package com.dorlera.exam.securerenderingengine;

import com.teamdev.jxbrowser.js.JsAccessible;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineImpl;
import com.dorlera.exam.securerenderingengine.scorereports.ScoreReportEventType;
import com.dorlera.exam.securerenderingengine.scorereports.ScoreReportServiceImpl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JxBrowser lets page scripts call the public methods of a class marked with this annotation.
 */
@JsAccessible
public class ABEInternal {

	private static final Logger LOG = LoggerFactory.getLogger(ABEInternal.class);

	private final SREBrowser sreBrowser;

	public ABEInternal(SREBrowser sreBrowser) {
		this.sreBrowser = sreBrowser;
	}

	public void handleAccommodations(String accommodations) {
		SecureRenderingEngineImpl.getNotifier().onHandleAccommodations(accommodations);
	}

	public void addWhitelistUrls(List<String> whitelistUrls) {
		SecureRenderingEngineImpl.getInstance().setWhiteListUrls(whitelistUrls);
	}

	public void nativePrint() {
		LOG.info("ABEInternal.nativePrint()");
		sreBrowser.print();
	}

	public void scoreReportWindowClosed(String scoreReportUrl) {
		LOG.info("ABEInternal.scoreReportWindowClosed(). url=\"{}\"", scoreReportUrl);
		// The URL tells the service which report the closed window belonged to.
		ScoreReportServiceImpl.getInstance().processScoreReportEvent(scoreReportUrl, ScoreReportEventType.WINDOW_CLOSED);
	}

	public void setScoreReportUrls(List<String> urls) {
		LOG.info("ABEInternal.setScoreReportUrls(). urls=\"{}\"", urls);
		// The driver type is recorded first, so it is already ABE when the service starts handling
		// the URLs.
		SecureRenderingEngineImpl.setDriverType(DriverType.ABE);
		ScoreReportServiceImpl.getInstance().onReceiveScoreReportUrls(urls);
	}

	public void noScoreReport(String scoreReportUrl) {
		LOG.info("ABEInternal.noScoreReport(). url=\"{}\"", scoreReportUrl);
		ScoreReportServiceImpl.getInstance().processScoreReportEvent(scoreReportUrl, ScoreReportEventType.NO_SCORE_REPORT);
	}

	public void focusDriver() {
		// This moves focus back to the browser after another window or dialog has held it.
		sreBrowser.focusBrowser();
	}
}
