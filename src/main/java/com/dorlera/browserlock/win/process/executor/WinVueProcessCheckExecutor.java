/*
 * Checks that a process ID and name supplied from outside, through the static fields
 * onvueProcessId and onvueProcessName, still match a running process. run lists all PIDs through
 * NativeProxy; if the ID is present, it reads that process's data with getBackgroundProcessData,
 * parses the name with MonitoredProcess, and compares both names after normalization. A missing ID
 * or a name mismatch is logged with the ONVUE_PROCESS_DETAILS_CHECK code and, when the constructor
 * flag is set, stops the lock with that code. The static fields must be set before run;
 * computeFileHash is a separate static SHA-256 helper.
 */
package com.dorlera.browserlock.win.process.executor;

import com.dorlera.browserlock.commons.enums.ShutdownCode;
import com.dorlera.browserlock.win.WinBrowserLockFacade;
import com.dorlera.browserlock.win.monitor.MonitoredProcess;
import com.dorlera.browserlock.win.natives.NativeProxy;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.LongStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WinVueProcessCheckExecutor implements Runnable {
	private static final Logger LOG = LoggerFactory.getLogger(WinVueProcessCheckExecutor.class);
	/**
	 * Static and non-final, so all instances share them; left unset they stay 0 and null, and a
	 * null name normalizes to "", so the check can only end in a mismatch.
	 */
	public static long onvueProcessId;
	public static String onvueProcessName;
	private final boolean stopBLOnSecurityViolation;
	/**
	 * Never reset, so across all instances the full process listing is logged at most once per
	 * JVM, the first time the ID is missing.
	 */
	private static final AtomicBoolean mismatchProcessListLogged = new AtomicBoolean(false);

	public WinVueProcessCheckExecutor(boolean stopBLOnSecurityViolation) {
		this.stopBLOnSecurityViolation = stopBLOnSecurityViolation;
	}

	@Override
	public void run() {
		try {
			LOG.info("Check the onvue process details. Driver provided: onvueProcessId={}, onvueProcessName={}",
					onvueProcessId, onvueProcessName);
			boolean isOnvueDataValid = false;
			String blResolvedName = null;
			long[] processIDs = NativeProxy.getInstance().getAllProcessIDs();
			// An empty or missing PID list ends the check early without reporting a mismatch or
			// stopping anything.
			if (processIDs == null || processIDs.length == 0) {
				LOG.warn("Failed to fetch running process IDs or no processes returned");
				return;
			}
			final boolean isProcessIdFound = LongStream.of(processIDs)
					.anyMatch((processId) -> processId == onvueProcessId);
			if (isProcessIdFound) {
				blResolvedName = retrieveProcessName();
				LOG.info("Onvue process id found in running processes: driverProcessId={}, driverProcessName={}, blResolvedName={}",
						onvueProcessId, onvueProcessName, blResolvedName);
				String normalizedDriver = normalizeProcessName(onvueProcessName);
				String normalizedBL = normalizeProcessName(blResolvedName);
				// Example: driver name "'OnVUE.exe'" and resolved "onvue.EXE" normalize to "OnVUE"
				// and "onvue", which match ignoring case; a null resolved name becomes "" and
				// always counts as a mismatch.
				isOnvueDataValid = StringUtils.isNotEmpty(normalizedDriver) && StringUtils.isNotEmpty(normalizedBL)
						&& normalizedDriver.equalsIgnoreCase(normalizedBL);
			} else {
				// compareAndSet lets only the first caller that flips the flag build the listing,
				// even if several checks run concurrently.
				if (mismatchProcessListLogged.compareAndSet(false, true)) {
					List<String> allLiveProcesses = new ArrayList<>();
					for (long pid : processIDs) {
						// One native lookup per PID; a null name is shown as "unknown" so the
						// entry is still logged.
						String name = NativeProxy.getInstance().getNameFromProcessId(pid);
						allLiveProcesses.add(pid + ":" + (name != null ? name : "unknown"));
					}
					LOG.info("Live scan all processes: totalCount={}, processes={}", processIDs.length,
							allLiveProcesses);
				}
				LOG.info("Onvue process id is not currently running. driverProcessId={}, driverProcessName={}, PID mismatch detected.",
						onvueProcessId, onvueProcessName);
			}
			if (isOnvueDataValid) {
				LOG.info("Onvue process details match: driverProcessId={}, driverProcessName={}, blResolvedName={}",
						onvueProcessId, onvueProcessName, blResolvedName);
			} else {
				final String mismatchReason;
				if (!isProcessIdFound) {
					mismatchReason = "PID not present in running processes";
				} else {
					mismatchReason = String.format("Process name mismatch - driverName='%s', blResolvedName='%s', pid=%d",
							onvueProcessName, blResolvedName, onvueProcessId);
				}
				LOG.info("Onvue process details mismatch: driverProcessId={}, driverProcessName={}, exitCode={}, mismatchReason={}",
						onvueProcessId, onvueProcessName, ShutdownCode.ONVUE_PROCESS_DETAILS_CHECK.getNumVal(),
						mismatchReason);
				// Without the flag a mismatch is only logged and the lock keeps running.
				if (stopBLOnSecurityViolation) {
					WinBrowserLockFacade.getWinBrowserLock().stop(ShutdownCode.ONVUE_PROCESS_DETAILS_CHECK);
				}
			}

		} catch (Exception e) {
			// Exceptions from the native calls, parsing or the stop call are logged here and not
			// rethrown, and no stop is triggered on this path.
			LOG.error("Error occurred during onvue process details check: onvueProcessId={}, onvueProcessName={}",
					onvueProcessId, onvueProcessName, e);
		}
	}

	/**
	 * Strips surrounding whitespace, one leading and one trailing single quote, and then a trailing
	 * ".exe" in any case, so "'App.EXE'" and "App.exe'" both become "App".
	 */
	static String normalizeProcessName(String name) {
		if (name == null) {
			return "";
		}
		// trim runs only before the quotes are removed, so "' App.exe'" becomes " App" with its
		// inner space kept.
		return name.trim().replaceAll("^'|'$", "").replaceAll("(?i)\\.exe$", "");
	}

	private String retrieveProcessName() {
		try {
			// Passes false for suspendFlag when reading the process data.
			String processData = NativeProxy.getInstance().getBackgroundProcessData(onvueProcessId, false);
			// Returning null makes the caller's comparison fail, so missing data is reported as a
			// name mismatch.
			if (StringUtils.isEmpty(processData)) {
				LOG.warn("No process data returned for onvueProcessId={}", onvueProcessId);
				return null;
			}
			MonitoredProcess mp = new MonitoredProcess(processData);
			return mp.getProcessName();
		} catch (Exception e) {
			LOG.error("Error retrieving process name for onvueProcessId={}", onvueProcessId, e);
			return null;
		}
	}

	/**
	 * Returns the file's lowercase hex SHA-256, 64 characters long, or null on any failure.
	 */
	public static String computeFileHash(String processPath) {
		// A null or empty path skips all work and returns null.
		if (StringUtils.isNotEmpty(processPath)) {
			final Path file;
			try {
				// Paths.get throws InvalidPathException for strings the default file system cannot
				// parse.
				file = Paths.get(processPath);
			} catch (final InvalidPathException e) {
				LOG.error("Invalid processPath, unable to compute hash: processPath={}", processPath, e);
				return null;
			}
			// Rejects missing paths and directories before any stream is opened.
			if (!Files.exists(file) || !Files.isRegularFile(file)) {
				LOG.error("File does not exist or is not a regular file: {}", processPath);
				return null;
			}
			// Only logs when a character above 127 is present; hashing proceeds the same way.
			if (!processPath.chars().allMatch(c -> c < 128)) {
				LOG.info("Unicode characters detected in processPath, resolved successfully using nio: processPath={}",
						processPath);
			}
			try (InputStream fis = Files.newInputStream(file)) {
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				// Reads in 8192-byte chunks, so large files are hashed without loading them into
				// memory.
				byte[] buffer = new byte[8192];
				int bytesRead;
				while ((bytesRead = fis.read(buffer)) != -1) {
					digest.update(buffer, 0, bytesRead);
				}
				byte[] hash = digest.digest();
				StringBuilder hexString = new StringBuilder();
				for (byte b : hash) {
					// %02x formats a negative byte as its unsigned value, so -1 becomes "ff"; 32
					// digest bytes give 64 hex characters.
					hexString.append(String.format("%02x", b));
				}
				return hexString.toString();
			} catch (Exception e) {
				// Read or digest errors are logged and fall through to the final return of null.
				LOG.error("Unable to execute command to fetch SHA256 hash", e);
			}
		}

		return null;
	}

}
