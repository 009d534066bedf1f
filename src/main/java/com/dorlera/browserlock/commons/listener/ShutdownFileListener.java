/*
 * Watches one configured file and turns its lines into application shutdowns. A commons-io monitor
 * polls the file's directory every 2 seconds, and only that file name passes the filter. When the
 * file is created or changed, each leading line that passes the check is mapped to a ShutdownCode
 * or parsed as an integer exit code and passed to the LifecycleListener's stop. Static volatile
 * flags record that a shutdown was triggered and that an internet disconnect was reported;
 * HttpAppender reads the latter. If start returns early or fails, stop does nothing.
 */
package com.dorlera.browserlock.commons.listener;

import com.dorlera.browserlock.commons.config.BrowserLockConfig;
import com.dorlera.browserlock.commons.enums.ShutdownCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShutdownFileListener {
	
	private static final Logger LOG = LoggerFactory.getLogger(ShutdownFileListener.class);

	/**
	 * Static, so the flags are shared by every instance; volatile because the monitor thread
	 * writes them and other threads read them.
	 */
	private static volatile boolean isShutdownTriggered;

	private static volatile boolean isInternetDisconnect;
	
	private final LifecycleListener browserLock;
	
	private final BrowserLockConfig browserLockConfig;
	
	private FileAlterationMonitor monitor;
	
	/**
	 * Set only after the monitor has started, so stop never touches a monitor that does not exist.
	 */
	private boolean isStarted;
	
	private static final String SHUTDOWN = "shutdown";
	/**
	 * Matched exactly against the trimmed, lower-cased line, so "23" matches but "023" falls
	 * through to the default branch and is parsed as 23.
	 */
	private static final String EXAM_RESTART_CODE = "23";
	private static final String EXAM_REVOKE_CODE = "24";
	private static final String INTERNET_DISCONNECTED_CODE = "25";
	private static final String FAILURE_TO_GET_TEST_URL_CODE = "26";
	
	
	
	public ShutdownFileListener(final LifecycleListener browserLock, final BrowserLockConfig browserLockConfig) {
		this.browserLock = browserLock;
		this.browserLockConfig = browserLockConfig;
	}

	
	public static boolean isIsShutdownTriggered() {
		return isShutdownTriggered;
	}

	public static void setIsShutdownTriggered(final boolean isShutdownTriggered) {
		ShutdownFileListener.isShutdownTriggered = isShutdownTriggered;
	}

	public static boolean isIsInternetDisconnect() {
		return isInternetDisconnect;
	}

	public static void setIsInternetDisconnect(final boolean isInternetDisconnect) {
		ShutdownFileListener.isInternetDisconnect = isInternetDisconnect;
	}



	public void start() {
		try {
			
			// With no location configured, nothing is monitored and isStarted stays false.
			if (StringUtils.isEmpty(browserLockConfig.getShutdownFileLocation())) {
				return;
			}

			final String fileLocation = browserLockConfig.getShutdownFileLocation();
			// For "dir/stop.txt" the name is "stop.txt" and the watched directory is "dir/".
			final String fileName = FilenameUtils.getName(fileLocation);
			final String filePath = FilenameUtils.getFullPath(fileLocation);
			
			final FileFilter fileFilter = (file) -> file.getName().equals(fileName);
			
			final FileAlterationObserver observer = new FileAlterationObserver(filePath, fileFilter);
			
			observer.addListener(new FileAlterationListenerAdaptor() {
				
				// A file created after the start is read as a changed one.
				@Override
				public void onFileCreate(File file) {
					onFileChange(file);
				}

				@Override
				public void onFileChange(File file) {
					LOG.info("Received shutdown file change event");
					try (BufferedReader br = new BufferedReader(Files.newBufferedReader(file.toPath()))) {
						String line;
						// Reading stops at the first line that is not an exit code
						while ((line = br.readLine()) != null && browserLockConfig.isEnableStoppingOnShutdownFileChanged() && 
								(line.length() <= 2 || SHUTDOWN.equalsIgnoreCase(line.toLowerCase(Locale.ROOT)))) {
							String receivedExitCode = line.trim().toLowerCase(Locale.ROOT);
							switch (receivedExitCode) {
								case SHUTDOWN:
									setIsShutdownTriggered(true);
									browserLock.stop(ShutdownCode.SUCCESS);
									break;
									
								case EXAM_RESTART_CODE:
									LOG.info("Received EXAM_RESTART code");
									setIsShutdownTriggered(true);
									browserLock.stop(ShutdownCode.EXAM_RESTART);
									break;
								
								case EXAM_REVOKE_CODE:
									LOG.info("Received EXAM_REVOKE code");
									setIsShutdownTriggered(true);
									browserLock.stop(ShutdownCode.EXAM_REVOKE);
									break;
									
								case INTERNET_DISCONNECTED_CODE:
									LOG.info("Received INTERNET_DISCONNECTED code");
									setIsShutdownTriggered(true);
									setIsInternetDisconnect(true);
									browserLock.stop(ShutdownCode.INTERNET_DISCONNECTED);
									break;
									
								case FAILURE_TO_GET_TEST_URL_CODE:
									LOG.info("Received FAILURE_TO_GET_TEST_URL code");
									setIsShutdownTriggered(true);
									browserLock.stop(ShutdownCode.FAILURE_TO_GET_TEST_URL);
									break;
									
								default:
									LOG.info("Received exit code: {}", receivedExitCode);
									// Signed values such as "-1" or "+5" never reach parseInt.
									if (receivedExitCode.contains("+") || receivedExitCode.contains("-")) {
										LOG.info("Exit code contains special character, so skip shutting down");
										
									} else {
										try {
											// An empty line passes the length test but fails here
											// and is only logged; "7" calls stop(7).
											Integer shutdownCode = Integer.parseInt(receivedExitCode);
											setIsShutdownTriggered(true);
											browserLock.stop(shutdownCode);
										} catch (Exception e) {
											LOG.info("Invalid exit code entered");
										}
									}
									break;
							}
						}
					} catch (IOException ioe) {
						LOG.error("Error while reading shutdown file:", ioe);
					}
				}
			});
			// The listener callbacks run on the monitor's own thread, not on the caller's.
			monitor = new FileAlterationMonitor(2000, observer);
			monitor.start();
			isStarted = true;
			LOG.info("Shutdown file monitor started");
		} catch (Exception e) {
			LOG.info("Error while starting shutdown file monitor:", e);
			// Any failure while setting up the monitor ends the application with ERROR_EXCEPTION.
			browserLock.stop(ShutdownCode.ERROR_EXCEPTION); 
		}
	}
	
	public void stop() {
		try {
			if (isStarted) {
				monitor.stop();
				LOG.info("Shutdown file monitor stopped");
			}
		} catch (Exception e) {
			LOG.info("Error stopping shutdown file monitor:", e);
		}
	}
}
