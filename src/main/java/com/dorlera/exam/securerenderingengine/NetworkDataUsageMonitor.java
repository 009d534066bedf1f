/*
 * Counts the browser engine's network traffic and reports it to page JavaScript every 30 seconds.
 * A RequestCompleted listener adds each finished request's bytes to shared counters and keeps
 * bandwidth-test downloads apart. A single-thread task started by startMonitor passes the totals
 * to m$ logging functions when the page defines them, then zeroes the counters, so each report
 * covers one interval.
 */
package com.dorlera.exam.securerenderingengine;

import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.event.RequestCompleted;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NetworkDataUsageMonitor {

	/**
	 * This is matched as a case-insensitive substring of the URL, so ".../BandwidthTest.JPG?x=1"
	 * counts as a bandwidth download.
	 */
	private static final String BANDWIDTH_CHECK_RESOURCE_NAME = "bandwidthTest.jpg";
	private final SREBrowser browser;
	private final ScheduledExecutorService scheduler;
	private long receivedBytes;
	private long receivedBytesBandwidth;
	private long sentBytes;
	private static final int TIME_INTERVAL = 30;

	NetworkDataUsageMonitor(SREBrowser browser) {
		this.browser = browser;

		Network network = this.browser.getJxBrowser().engine().network();
		scheduler = Executors.newScheduledThreadPool(1);

		// Bandwidth test downloads are counted separately from regular traffic
		network.on(RequestCompleted.class, event -> {
			UrlRequest urlRequest = event.urlRequest();
			if(urlRequest.url().toLowerCase(Locale.getDefault()).contains(BANDWIDTH_CHECK_RESOURCE_NAME.toLowerCase(Locale.getDefault()))) {
				receivedBytesBandwidth += urlRequest.totalBytesReceived();
			}
			else {
				sentBytes += urlRequest.totalBytesSent();
				receivedBytes += urlRequest.totalBytesReceived();
			}			
		});
	}

	public void startMonitor() {
		// The first report runs immediately, with a delay of 0, and later reports follow every
		// TIME_INTERVAL seconds.
		scheduler.scheduleAtFixedRate(monitor(), 0, TIME_INTERVAL, TimeUnit.SECONDS);
	}

	public void stopMonitor() {
		if (scheduler != null) {
			// shutdownNow also stops future runs, and a shut-down executor rejects new tasks, so
			// startMonitor cannot start reporting again afterwards.
			scheduler.shutdownNow();
		}
	}

	private Runnable monitor() {
		return () -> {
			if (browser.isBrowserLoaded) {
				// The typeof guard makes the script do nothing on pages without m$ or without the
				// function. Both byte counts are passed as quoted strings.
				String jsStr = "if(typeof m$ !== \"undefined\" && typeof m$.logNetworkDataUsedBytes !== \"undefined\") m$.logNetworkDataUsedBytes('"
						+ sentBytes + "','" + receivedBytes + "');";
				browser.executeJavaScript(jsStr);
			}
			// The bandwidth report is sent only when test bytes arrived during this interval.
			if(browser.isBrowserLoaded && receivedBytesBandwidth != 0) {
				String jsStr = "if(typeof m$ !== \"undefined\" && typeof m$.logNetworkBandwidthUsedBytes !== \"undefined\") m$.logNetworkBandwidthUsedBytes('"
						+receivedBytesBandwidth+"');";
				browser.executeJavaScript(jsStr);
			}
			// The counters are reset even when the browser is not loaded, so that interval's bytes
			// are dropped rather than carried into the next report.
			sentBytes = 0;
			receivedBytes = 0;
			receivedBytesBandwidth = 0;
		};
	}

}
