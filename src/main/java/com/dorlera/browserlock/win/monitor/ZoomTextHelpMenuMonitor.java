package com.dorlera.browserlock.win.monitor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects and reacts to ZoomText / JAWS Help menus. When the Help menu is open
 * while ZoomText or JAWS is active, a warning is shown. Clicking OK on that
 * warning closes the Help menu and starts a grace period. Once the grace period
 * has elapsed, the next detection of an open Help menu shows the next warning.
 * A detection after the maximum number of warnings terminates the candidate's
 * examination.
 */
public class ZoomTextHelpMenuMonitor {

    private static final Logger LOG = LoggerFactory.getLogger(ZoomTextHelpMenuMonitor.class);

    /**
     * Defaults: the grace period lasts 120 000 ms; while a warning is active the grace state is
     * polled every 2 500 ms.
     */
    public static final long DEFAULT_GRACE_PERIOD_MS = 120_000L; // 2 minutes
    public static final long DEFAULT_FAST_POLL_INTERVAL_MS = 2_500L; // 2.5 seconds
    /**
     * Warnings are allowed for the first two detections; the third terminates.
     */
    public static final int MAX_WARNINGS = 2;

    private final Gateway gateway;
    private final LongSupplier clock;
    private final long gracePeriodMs;
    private final long fastPollIntervalMs;
    private final boolean schedulerEnabled;

    private int warningCount;
    private boolean warningActive; // a warning dialog is currently open and awaiting OK / not yet resolved
    /**
     * -1 means grace has not started, that is, OK has not been clicked yet.
     */
    private long graceStartedAt = -1L;
    private boolean terminated;
    private boolean startupHandled;

    private ScheduledExecutorService fastPoll;

    public ZoomTextHelpMenuMonitor(Gateway gateway) {
        this(gateway, System::currentTimeMillis, DEFAULT_GRACE_PERIOD_MS, DEFAULT_FAST_POLL_INTERVAL_MS, true);
    }

    /**
     * Package-private so tests can pass a fake clock and turn off the background scheduler.
     */
    ZoomTextHelpMenuMonitor(Gateway gateway, LongSupplier clock, long gracePeriodMs, long fastPollIntervalMs,
            boolean schedulerEnabled) {
        this.gateway = gateway;
        this.clock = clock;
        this.gracePeriodMs = gracePeriodMs;
        this.fastPollIntervalMs = fastPollIntervalMs;
        this.schedulerEnabled = schedulerEnabled;
    }

    /**
     * Closes the Help menu if it's already open, without showing a
     * warning dialog and without counting a strike.
     */
    public synchronized void closeIfOpenAtStartup() {
        // Runs once; later calls do nothing, even if the menu reopens.
        if (startupHandled) {
            return;
        }
        startupHandled = true;
        if (gateway.isHelpMenuOpen()) {
            LOG.warn("ZoomText Help menu was already open at BrowserLock startup. Closing it silently (no warning, no strike).");
            gateway.closeHelpMenu();
        }
    }

    /**
     * Inspects the current environment and, if the Help menu is open during an active
     * ZoomText / JAWS session and no warning is active, shows the next warning or, after
     * the maximum number of warnings, terminates the exam. Safe to call repeatedly.
     */
    public synchronized void check() {
        if (terminated) {
            return;
        }
        // Both probes are queried every call, before the warning state is consulted.
        boolean accessToolRunning = gateway.isAccommodationRunning();
        boolean helpOpen = gateway.isHelpMenuOpen();
        if (!accessToolRunning || !helpOpen) {
            return;
        }

        // While a warning or its grace period is active, repeat detections neither count nor
        // terminate.
        if (warningActive) {
            // a warning is currently being shown, do nothing
            return;
        }
        // Example: detection 1 gives warning 1/2, detection 2 gives 2/2, and detection 3
        // terminates.
        if (warningCount >= MAX_WARNINGS) {
            LOG.warn("ZoomText/JAWS Help menu opened after {} warnings. Terminating exam.", MAX_WARNINGS);
            doTerminate("Help menu opened after " + MAX_WARNINGS + " warnings");
            return;
        }
        warningCount++;
        // Grace starts only on OK, not here; fastPollTick waits until then.
        graceStartedAt = -1L;
        warningActive = true;
        LOG.warn("ZoomText/JAWS Help menu detected (warning {}/{}). Showing warning; grace ({} ms) starts on candidate OK click.",
                warningCount, MAX_WARNINGS, gracePeriodMs);
        // The callback reaches startGraceInternal, which takes this lock again, so it must not run
        // while check holds the lock on another thread.
        gateway.showWarning(this::startGraceInternal);
        startFastPoll();
    }

    /**
     * Ends the active warning once the grace period started by the OK click has elapsed,
     * so that the next detection issues the next warning or terminates.
     */
    synchronized void fastPollTick() {
        // After an unanswered warning the ticks keep returning here, so warningActive stays true
        // until OK is clicked and the grace period passes.
        if (terminated || !warningActive) {
            return;
        }
        long now = clock.getAsLong();
        if (graceStartedAt < 0L) {
            // Grace not started yet: waiting for candidate to click OK on the warning dialog
            return;
        }
        // Example: OK clicked at t=10 000 with 120 000 ms grace; the warning ends on the first
        // tick at or after t=130 000.
        if (now - graceStartedAt >= gracePeriodMs) {
            LOG.info("Grace period ({} ms) elapsed after warning {}/{}. Resetting — next detection cycle will issue next warning or terminate.",
                    gracePeriodMs, warningCount, MAX_WARNINGS);
            warningActive = false;
            graceStartedAt = -1L;
            // Do NOT reset warningCount here. It keeps counting strikes: warningCount=1 after
            // the first warning means the NEXT detection will be the LAST warning (warning 2/2).
            // The termination happens on the detection AFTER that (warningCount=2 >= MAX_WARNINGS).
            stopFastPoll();
        }
    }

    private synchronized void startGraceInternal() {
        // Ignore a late or repeated OK once the warning ended or the exam was terminated.
        if (!warningActive || terminated) {
            return;
        }
        if (graceStartedAt >= 0L) {
            return; // grace already started
        }
        graceStartedAt = clock.getAsLong();
        LOG.info("Grace period started after candidate OK click (warning {}/{}, {} ms from now).",
                warningCount, MAX_WARNINGS, gracePeriodMs);
    }

    /**
     * Called only with the lock held, from check; the terminated flag makes later check and tick
     * calls return at once.
     */
    private void doTerminate(String reason) {
        terminated = true;
        warningActive = false;
        graceStartedAt = -1L;
        stopFastPoll();
        gateway.dismissWarning();
        gateway.terminate(reason);
    }

    private void startFastPoll() {
        if (!schedulerEnabled) {
            return;
        }
        // Replacing any existing executor ensures only one poll thread runs at a time.
        stopFastPoll();
        fastPoll = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "zoomtext-help-menu-fast-poll");
            // Daemon thread, so the poll does not keep the JVM alive at shutdown.
            t.setDaemon(true);
            return t;
        });
        // Exceptions are caught because an uncaught one would cancel all later runs of
        // scheduleWithFixedDelay.
        fastPoll.scheduleWithFixedDelay(() -> {
            try {
                fastPollTick();
            } catch (Exception ex) {
                // keep the fast-poll loop alive across failures
                LOG.warn("fastPollTick failed; skipping this tick and keeping the poll alive", ex);
            }
        }, fastPollIntervalMs, fastPollIntervalMs, TimeUnit.MILLISECONDS);
    }

    private void stopFastPoll() {
        if (fastPoll != null) {
            fastPoll.shutdownNow();
            fastPoll = null;
        }
    }

    /**
     * Stops only the poll; counters and the terminated flag are kept.
     */
    public synchronized void stop() {
        stopFastPoll();
    }

    synchronized int getWarningCount() {
        return warningCount;
    }

    synchronized boolean isWarningActive() {
        return warningActive;
    }

    synchronized boolean isTerminated() {
        return terminated;
    }

    public interface Gateway {

        boolean isAccommodationRunning();

        boolean isHelpMenuOpen();

        void showWarning(Runnable onGraceStart);

        void dismissWarning();

        void terminate(String reason);

        void closeHelpMenu();
    }

}
