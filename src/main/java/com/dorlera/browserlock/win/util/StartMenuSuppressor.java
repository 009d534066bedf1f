package com.dorlera.browserlock.win.util;

import com.dorlera.browserlock.win.natives.NativeProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Suppresses the Windows Start menu by suspending
 * StartMenuExperienceHost.exe - the host process that renders the Start menu surface.
 *
 * Call {@link #restore()} to resume the suspended process, otherwise the
 * Start menu remains unusable for the rest of the user's session.
 *
 * suppress() and restore() are both safe to call multiple times.
 */
public final class StartMenuSuppressor {

    /**
     * Both methods are static synchronized, so suppress and restore never interleave.
     */
    private static final Logger LOG = LoggerFactory.getLogger(StartMenuSuppressor.class);

    /** Process name of the host that renders the Start menu. */
    private static final String START_MENU_HOST = "StartMenuExperienceHost";

    /** PID recorded at suppress() time - used by restore() to resume the exact same process. */
    private static volatile long suspendedPid = 0;

    private StartMenuSuppressor() {
    }

    /**
     * Suspends StartMenuExperienceHost.exe to prevent the Start menu from opening.
     * Safe to call when the Start menu is already suspended - it is a no-op in that case.
     *
     * @return {@code true} if the process was suspended or was already suspended;
     *         {@code false} if the process was not found or could not be suspended.
     */
    public static synchronized boolean suppress() {
        try {
            // A value of 0 or below is taken to mean the host was not found.
            long pid = NativeProxy.getInstance().getProcessIdFromName(START_MENU_HOST);
            if (pid <= 0) {
                LOG.warn("StartMenuExperienceHost not running - Start menu suppression skipped.");
                return false;
            }

            // Idempotency: skip if we already suspended this exact PID.
            if (suspendedPid == pid) {
                LOG.info("StartMenuExperienceHost pid={} already suspended - skipping.", pid);
                return true;
            }

            boolean ok = NativeProxy.getInstance().suspendProcess(pid);
            if (ok) {
                // Only a successful suspend records the PID, so restore() never resumes a process
                // this class did not suspend.
                suspendedPid = pid;
                LOG.info("Start menu suppressed: suspended StartMenuExperienceHost pid={}", pid);
            } else {
                LOG.warn("Failed to suspend StartMenuExperienceHost pid={}", pid);
            }
            return ok;
        } catch (Exception e) {
            LOG.error("Error while suppressing the Start menu (StartMenuExperienceHost).", e);
            // Any failure reports false instead of throwing, so callers can continue without the
            // Start menu being blocked.
            return false;
        }
    }

    /**
     * Resumes StartMenuExperienceHost.exe, restoring normal Start menu functionality.
     * Safe to call when no suppression is active - it is a no-op in that case.
     *
     * Uses the PID saved at {@link #suppress()} time; the PID is kept when resuming fails
     * so that a later call can retry.
     */
    public static synchronized void restore() {
        try {
            long pid = suspendedPid;
            // 0 is the "nothing suspended" sentinel, set at start and after a successful resume.
            if (pid <= 0) {
                LOG.info("No suspended StartMenuExperienceHost recorded - Start menu restore skipped.");
                return;
            }

            boolean ok = NativeProxy.getInstance().resumeProcess(pid);
            if (ok) {
                // Cleared only on success, which makes repeated restore() calls no-ops afterwards.
                suspendedPid = 0;
                LOG.info("Start menu restored: resumed StartMenuExperienceHost pid={}", pid);
            } else {
                // Do NOT clear suspendedPid - retain it so a later restore() can retry.
                // Clearing it here would strand the suspended process with no retry path,
                // leaving the user unable to use the Start menu.
                LOG.error("Failed to resume StartMenuExperienceHost pid={}; retaining PID for retry", pid);
            }
        } catch (Exception e) {
            LOG.error("Error while restoring the Start menu (StartMenuExperienceHost).", e);
        }
    }
}
