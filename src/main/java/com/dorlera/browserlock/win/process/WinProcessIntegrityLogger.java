package com.dorlera.browserlock.win.process;

import com.dorlera.browserlock.commons.process.ProcessLog;
import com.dorlera.browserlock.win.natives.ProcessProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only utility; the private constructor blocks instantiation.
 */
public final class WinProcessIntegrityLogger {

	private static final Logger LOG = LoggerFactory.getLogger(WinProcessIntegrityLogger.class);

	private WinProcessIntegrityLogger() {
	}

	/**
	 * Collects processes from the given set that have no resolved folder name
	 * and logs their process integrity levels in a single INFO line.
	 *
	 * @param processNames the running process snapshot
	 * @param processProxy the native proxy used to query integrity level
	 */
	public static void logForSnapshot(final Set<ProcessLog> processNames, final ProcessProxy processProxy) {
		// A null snapshot is ignored quietly, and an empty one logs nothing.
		if (processNames == null) {
			return;
		}
		try {
			final List<String> entries = new ArrayList<String>();
			// Only entries with an empty folder name, meaning the path could not be resolved, are
			// queried.
			processNames.stream()
					.filter(pl -> pl != null && StringUtils.isEmpty(pl.getFolderName()))
					.forEach(pl -> {
						// Each process is handled separately, so one failed native call skips only
						// that entry and the rest still get logged.
						try {
							final String integrityLevel = StringUtils
									.defaultIfEmpty(processProxy.getProcessIntegrityLevel(pl.getProcessId()),
											"Unknown_native_returned_empty");
							entries.add("{processName=" + pl.getExecutableName()
									+ ", processId=" + pl.getProcessId()
									+ ", integrityLevel=" + integrityLevel + "}");
						} catch (Exception e) {
							LOG.warn("Could not retrieve integrity level for processName={}, processId={}: {}",
									pl.getExecutableName(), pl.getProcessId(), e.getMessage());
						}
					});
			// All results go on a single INFO line, and that line is skipped when nothing was
			// collected.
			if (!entries.isEmpty()) {
				LOG.info("Process path not retrievable; integrityLevels={}", entries);
			}
		} catch (Exception e) {
			LOG.warn("logForSnapshot failed unexpectedly: {}", e.getMessage());
		}
	}
}
