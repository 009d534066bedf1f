/*
 * Reacts to callbacks from the secure rendering engine during an exam delivery. URI changes
 * trigger port logging and a public-key pin check, score-report events decide when the delivery
 * ends, and driver exit codes map to shutdown codes. Two driver callbacks can arrive in either
 * order, and they supply a process id and name in static fields of WinVueProcessCheckExecutor. The
 * id drives a one-off file hash sent back to the engine, and once both values are known a
 * ten-minute process check starts. Engine start launches background work: screen-capture blocking
 * with retries, process hashing, peripheral logging and taskbar hiding. UI work is queued with
 * Platform.runLater, and background work runs on one-thread scheduled executors created on the
 * spot or on CompletableFuture's default pool.
 */
package com.dorlera.browserlock.win.listener;

import com.dorlera.browserlock.commons.constants.UIConstants;
import com.dorlera.browserlock.commons.enums.ShutdownCode;
import com.dorlera.browserlock.commons.process.ProcessLog;
import com.dorlera.browserlock.commons.service.ProcessLogService;
import com.dorlera.browserlock.commons.util.PeripheralsUtil;
import com.dorlera.browserlock.commons.util.PortLoggingUtil;
import com.dorlera.browserlock.commons.util.ReportProcessesUtil;
import com.dorlera.browserlock.commons.view.ViewController;
import com.dorlera.browserlock.commons.wrapper.PublicKeyPinningWrapper;
import com.dorlera.browserlock.win.AccommodationController;
import com.dorlera.browserlock.win.WinBrowserLock;
import com.dorlera.browserlock.win.WinBrowserLockApplication;
import com.dorlera.browserlock.win.WinBrowserLockFacade;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.browserlock.win.config.WinBrowserLockVersionConfig;
import com.dorlera.browserlock.win.executor.WindowsExplorerCheckExecutor;
import com.dorlera.browserlock.win.monitor.KeyBoardLocked;
import com.dorlera.browserlock.win.monitor.MonitoredProcess;
import com.dorlera.browserlock.win.natives.NativeProxy;
import com.dorlera.browserlock.win.process.ProcessMonitor;
import com.dorlera.browserlock.win.process.WinProcessIntegrityLogger;
import com.dorlera.browserlock.win.process.executor.WinVueProcessCheckExecutor;
import com.dorlera.browserlock.win.util.ThreeFingerGestureUtil;
import com.dorlera.exam.securerenderingengine.DriverType;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngine;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineImpl;
import com.dorlera.exam.securerenderingengine.listener.RenderingEngineError;
import com.dorlera.exam.securerenderingengine.listener.RenderingEngineListener;
import com.dorlera.exam.securerenderingengine.scorereports.ScoreReportEvent;
import com.dorlera.exam.securerenderingengine.scorereports.ScoreReportEventType;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to events from the SecureRenderingEngine.
 */
public class WinRenderingEngineListenerImpl implements RenderingEngineListener {
    /**
     * Read in onRenderingEngineStarted. When it is true and the Win-key flag in KeyBoardLocked is
     * not set, the native screen-capture block is attempted. It is public and static, so any code
     * may switch it before that callback runs.
     */
    public static boolean blockScreenCapture = true;

    private static final Logger LOG = LoggerFactory.getLogger(WinRenderingEngineListenerImpl.class);

    /**
     * Matched as a case-insensitive substring of process names. Any process whose name merely
     * contains these letters counts, even with extra text before or after them.
     */
    private static final String ONVUE_PROCESS = "onvue";
    /**
     * The engine this listener registers itself with. It also receives the computed hash through
     * setHistogram and is told to close score reports.
     */
    private final SecureRenderingEngine secureRenderingEngine;
    private final WinBrowserLock browserLock;
    private final ViewController viewController;
    private final WinBrowserLockVersionConfig winBrowserLockVersionConfig;
    private final WinBrowserLockConfig winBrowserLockConfig;
    /**
     * Set by startOnvueProcessCheck and never cleared here. Both driver callbacks test it, so once
     * the periodic check has started, later callbacks do not schedule another one.
     */
    private boolean isProcessExecutorCalled;
    private final PublicKeyPinningWrapper publicKeyPinningWrapper;

    /**
     * Tracks printable score report URL states for the current delivery.
     */
    private final Map<String, ScoreReportEventType> scoreReportUrls = new LinkedHashMap<>();

    /**
     * Tracks whether this is an ABE delivery.
     */
    private boolean isABEDelivery;

    /**
     * Tracks whether the peripherals/mouse monitor was launched for OP delivery.
     * Ensures single launch on rendering engine start.
     */
    private final AtomicBoolean peripheralsMonitorStarted = new AtomicBoolean(false);

    /** The periodic file explorer check is started once, on the first accommodation callback. */
    private final AtomicBoolean explorerCheckStarted = new AtomicBoolean(false);

    public WinRenderingEngineListenerImpl(final SecureRenderingEngine secureRenderingEngine, final ViewController viewController,
                                          final WinBrowserLock winBrowserLock, final WinBrowserLockVersionConfig winBrowserLockVersionConfig,
                                          final WinBrowserLockConfig winBrowserLockConfig, final PublicKeyPinningWrapper publicKeyPinningWrapper) {
        this.secureRenderingEngine = secureRenderingEngine;
        // Registering here means that building an instance is enough to start receiving engine
        // callbacks; no separate start call is needed.
        this.secureRenderingEngine.addRenderingEngineListener(this);
        this.browserLock = winBrowserLock;
        this.viewController = viewController;
        this.winBrowserLockVersionConfig = winBrowserLockVersionConfig;
        this.winBrowserLockConfig = winBrowserLockConfig;
        this.publicKeyPinningWrapper = publicKeyPinningWrapper;
    }

    @Override
    public void onURIChange(final URI newURI) {
        // Runs two independent steps: optional port-logging registration of the host, then a
        // public-key pin check that can shut the application down.
        LOG.info("OnURIChange: newUri=\"{}\"", newURI);

        // Any failure during registration is only logged at debug level, so port logging can never
        // keep the pin check below from running.
        try {
            String host = newURI.getHost();
            if (winBrowserLockConfig.isEnableDynamicPortsLogging() && host != null && !host.isEmpty()) {
                PortLoggingUtil.registerKnownDomainsAsync(host);
            }
        } catch (Exception ex) {
            LOG.debug("Failed to register URL for port logging: {}", newURI, ex);
        }

        // A URI without a host, such as an opaque one, gets through the port-logging step
        // harmlessly and ends the method here, before any pin check.
        if (newURI.getHost() == null) {
            return;
        }

        // Drops everything up to and including the first dot, so host "a.b.c" gives "b.c". A host
        // with no dot gives indexOf -1, so substring(0) keeps the whole host.
        final String domain = newURI.getHost().substring(newURI.getHost().indexOf(".") + 1);

        // Check the public key only when,
        // 1. It is not pvr type of delivery.
        // 2. The public key pinning driver is enabled.
        // 3. The domain can be considered as a known Vue domain.
        // 4. The shutdown process of BrowserLock has not started yet.
        // 5. The current and previous public keys are not empty.

        if (!winBrowserLockConfig.isPvr() && winBrowserLockConfig.isEnablePublicKeyPinningDriver()
                && publicKeyPinningWrapper.isDomainValid(domain)
                && !winBrowserLockConfig.isBrowserLockStopping()
                && StringUtils.isNotEmpty(winBrowserLockConfig.getCurrentPublicKeysAndDomains())
                && StringUtils.isNotEmpty(winBrowserLockConfig.getPreviousPublicKeysAndDomains())
                && !publicKeyPinningWrapper.verifyDriverPublicKeys(newURI.toString())) {
            // The driver key check is last in the && chain, so it only runs when every cheaper
            // condition has passed. On a mismatch, the mismatch view is shown first and then the
            // stop is requested, both queued on the JavaFX thread in that order.
            Platform.runLater(() -> {
                viewController.showPublicKeyMismatchView(UIConstants.MESSAGE_PUBLIC_KEY_MISMATCH);
                browserLock.stop(ShutdownCode.PUBLIC_KEY_CHECK);
            });
        }
    }

    @Override
    public void onExitURI() {
        LOG.info("OnExitURI");
    }

    @Override
    public void onErrorURI() {
        LOG.info("OnErrorURI");
    }

    @Override
    public void onEndAssessmentResumableURI() {
        LOG.info("OnEndAssessmentResumableURI");
    }

    /**
     * Once a PRINTABLE_SCORE_REPORT_URL_RECEIVED event arrives, or onCreateTokenForDriver sees an
     * ABE driver, isABEDelivery stays true for this listener's life because nothing here resets
     * it. From then on, every event goes to the ABE handler.
     */
    @Override
    public void onScoreReportEvent(final ScoreReportEvent event) {
        // Handle PRINTABLE_SCORE_REPORT_URL_RECEIVED score-report event
        if (event.getEventType() == ScoreReportEventType.PRINTABLE_SCORE_REPORT_URL_RECEIVED) {
            isABEDelivery = true;
        }
        if (isABEDelivery) {
            handleABEScoreReportEvent(event);
        } else {
            handleScoreReportEvent(event);
        }
    }

    /**
     * Processor for ABE score-report event
     *
     * @param event a ScoreReportEvent generated by SecureRenderingEngine
     */
    private void handleABEScoreReportEvent(final ScoreReportEvent event) {
        // Registers the URL as pending with a null state. Receiving the same URL again resets it
        // to pending.
        if (event.getEventType() == ScoreReportEventType.PRINTABLE_SCORE_REPORT_URL_RECEIVED) {
            scoreReportUrls.put(event.getUrl(), null);
        } else if (event.getEventType() == ScoreReportEventType.REPORT_PRINTED
                || event.getEventType() == ScoreReportEventType.PRINTER_ERROR
                || event.getEventType() == ScoreReportEventType.NO_SCORE_REPORT
                || event.getEventType() == ScoreReportEventType.WINDOW_CLOSED) {

            // A terminal event records its type against its URL, adding the URL if it was never
            // announced. Example: announcing A and B gives {A=null, B=null}. REPORT_PRINTED for A
            // leaves B null, so the delivery continues. WINDOW_CLOSED for B then completes every
            // entry and close() runs.
            scoreReportUrls.put(event.getUrl(), event.getEventType());
            boolean allScoreReportsComplete = scoreReportUrls.keySet().stream().allMatch(url -> scoreReportUrls.get(url) != null);
            LOG.info("Processed event for printable score report. event=\"{}\", allScoreReportsComplete=\"{}\"", event, allScoreReportsComplete);
            // A printer error wins over completion. Even when this event completes the map, the
            // error view is shown and the delivery is not closed here.
            if (event.getEventType() == ScoreReportEventType.PRINTER_ERROR) {
                LOG.warn("OnScoreReportEvent: event=PRINTER_ERROR");
                showErrorView(UIConstants.MESSAGE_ERROR_PRINTING);
            } else if (allScoreReportsComplete) {
                LOG.info("All score reports complete. Ending delivery.");
                close();
            } else if (scoreReportUrls.isEmpty()) {
                LOG.info("No score reports to print. Ending delivery.");
                close();
            }
        } else {
            // Any other event type fails loudly with an IllegalStateException that propagates out
            // of onScoreReportEvent, whereas the non-ABE handler ignores such events.
            throw new IllegalStateException("Unhandled score report event: " + event);
        }
    }

    /**
     * @param event a ScoreReportEvent generated by SecureRenderingEngine Close the  application on any of the following events
     *              <ul>
     *              <li>Scorereport has been printed.</li>
     *              <li>No ScoreReport is available..</li>
     *              </ul>
     *              An error during printing shows the error view instead.
     */
    public void handleScoreReportEvent(final ScoreReportEvent event) {
        // Printed and no-report events both end through close(). A closed window stops the
        // application only when licensing allows it and otherwise does nothing. Unlisted event
        // types are ignored.
        if (event.getEventType() == ScoreReportEventType.REPORT_PRINTED) {
            LOG.info("OnScoreReportEvent: event=REPORT_PRINTED");
            close();
        } else if (event.getEventType() == ScoreReportEventType.PRINTER_ERROR) {
            LOG.warn("OnScoreReportEvent: event=PRINTER_ERROR");
            showErrorView(UIConstants.MESSAGE_ERROR_PRINTING);
        } else if (event.getEventType() == ScoreReportEventType.NO_SCORE_REPORT) {
            LOG.warn("OnScoreReportEvent:  event=NO_SCORE_REPORT");
            close();
        } else if (event.getEventType() == ScoreReportEventType.WINDOW_CLOSED) {
            LOG.info("OnScoreReportEvent:  event=WINDOW_CLOSED");
            if (winBrowserLockConfig.isAllowLicense()) {
                Platform.runLater(() -> browserLock.stop(ShutdownCode.SUCCESS));
            }
        }
    }

    private void close() {
        // Picks the ending by the license flag. With it, the whole application stops with SUCCESS
        // on the JavaFX thread. Without it, only the score report is closed through the engine.
        if (winBrowserLockConfig.isAllowLicense()) {
            Platform.runLater(() -> browserLock.stop(ShutdownCode.SUCCESS));
        } else {
            secureRenderingEngine.closeScoreReport();
        }
    }

    @Override
    public void onRenderingEngineError(final RenderingEngineError error) {
        // Engine errors are only logged; no view or shutdown follows from them here.
        LOG.info("Rendering engine error: error=\"{}\", msg=\"{}\"", error.getCategory(), error.getMessage());
    }

    @Override
    public void onCloseWindow() {
        // Stops directly on the calling thread rather than through Platform.runLater, unlike most
        // stop paths in this class.
        browserLock.stop(ShutdownCode.SUCCESS);
    }

    @Override
    public void onHandleAccommodations(final String accommodationJSON) {
        // call the  AccommodationController handle function
        AccommodationController.handleAccommodations(accommodationJSON);

        //starts the windows file explorer check executor only for non pvr deliveries
        if (!this.winBrowserLockConfig.isPvr() && explorerCheckStarted.compareAndSet(false, true)) {
            // Only the first accommodation callback creates the executor, so repeated callbacks
            // share one explorer check every fifteen seconds.
            ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
            // The pvr test comes first in the && chain, so a pvr delivery never sets
            // explorerCheckStarted. The first explorer check runs immediately, with no initial
            // delay.
            LOG.info("Start the windows file explorer check executor");
            scheduledExecutorService.scheduleAtFixedRate(new WindowsExplorerCheckExecutor(), 0, 15, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onCreateTokenForDriver(final String driver) {
        LOG.info("Token created for driver: driver={}", driver);
        // The driver name is mapped through DriverType.fromDriver, and only an ABE result changes
        // state. It sets the same flag as the first printable score-report URL, so either signal
        // routes score events to the ABE handler.
        DriverType driverType = DriverType.fromDriver(driver);
        if (driverType == DriverType.ABE) {
            isABEDelivery = true;
        }
    }

    @Override
    public void onStartBreak() {

    }

    @Override
    public void onCloseStage(final Stage primaryStage) {
        // Closing the stage stops nothing by itself; it only asks browserLock to show the quit
        // view.
        browserLock.showQuitView();
    }

    private void showErrorView(final String errorMessage) {
        // Both steps are queued together, so the error view is shown on the engine's stage before
        // the score report is closed, and both run on the JavaFX thread.
        Platform.runLater(() -> {
            viewController.showErrorView(errorMessage, SecureRenderingEngineImpl.getStage());
            secureRenderingEngine.closeScoreReport();
        });
    }

    @Override
    public void logRegistration(final String registrationID) {
        // Logs the launch first, then stores the registration id so that the snapshot logging and
        // the process report below both use it.
        LOG.info("Exam launched: application=BrowserLockWin, version={}, registrationID={}, appInstance={}",
                winBrowserLockVersionConfig.getVersion(), registrationID, WinBrowserLockApplication.APP_INSTANCE_ID);

        // sets the registration id
        ProcessLogService.setRegistrationId(registrationID);

        // pvr deliveries skip both the integrity log of the baseline process snapshot and the
        // exam-launch process report.
        if(!winBrowserLockConfig.isPvr()) {
            // Log integrity info for all baseline processes at exam start
            WinProcessIntegrityLogger.logForSnapshot(ProcessLogService.getProcessLog(), NativeProxy.getInstance());

            // capture the running process  details on exam launch event
            ReportProcessesUtil.reportProcessesOnExamLaunch(registrationID, "BROWSERLOCKWIN");
        }

        // The OP mode match ignores case. logProcessInformation runs immediately and then every 15
        // minutes on its own one-thread scheduler.
        if (winBrowserLockConfig.getDeliveryMode().equalsIgnoreCase("op")) {
            ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
            scheduledExecutorService.scheduleAtFixedRate(this::logProcessInformation, 0, 15, TimeUnit.MINUTES);
        }
    }

    @Override
    public void onReceiveProductivityIncrementDecrement(final long prodIncDec) {
        // Carries the process id from the driver. A value of zero or below is rejected, optionally
        // stopping the application, and leaves the stored id unchanged.
        LOG.info("Received productivity increment decrement from driver: productivityIncrementDecrement={}", prodIncDec);
        //this process id should be greater than zero
        if (prodIncDec <= NumberUtils.LONG_ZERO) {
            LOG.info("Process id received from driver is not valid: prodIncDec={}", prodIncDec);
            //stops the browserlock if it is not positive
            if (winBrowserLockConfig.isEnableStoppingOnOnvueProcessNameMismatch()) {
                Platform.runLater(() -> browserLock.stop(ShutdownCode.ONVUE_PROCESS_DETAILS_CHECK));
            }
        } else {
            // assigns the onvueProcessId.
            WinVueProcessCheckExecutor.onvueProcessId = prodIncDec;
            // The hash is sent for every valid id received, even after the periodic check has
            // started. The check itself starts only if the name arrived earlier. Example: running
            // mode "x" arrives first while the id is still 0, so nothing starts; then id 1234
            // arrives here, which stores the id, sends the hash and starts the check.
            sendHistogram();

            if (StringUtils.isNotEmpty(WinVueProcessCheckExecutor.onvueProcessName) && !isProcessExecutorCalled) {
                LOG.info("Starting process check executor from onReceiveProductivityIncrementDecrement() method: onvueProcessName={}", WinVueProcessCheckExecutor.onvueProcessName);
                startOnvueProcessCheck();
            }
        }
    }

    @Override
    public void onReceiveRunningMode(final String runningMode) {
        // The value is stored as the process name unconditionally, so an empty or null string
        // replaces any earlier name and blocks a later start from either callback.
        LOG.info("Received running mode from driver: runningMode={}", runningMode);

        //assigns the onvueProcessName
        WinVueProcessCheckExecutor.onvueProcessName = runningMode;

        //Starts the executor that checks every 10 minutes whether the onvue process is active
        if (StringUtils.isNotEmpty(WinVueProcessCheckExecutor.onvueProcessName)
                && WinVueProcessCheckExecutor.onvueProcessId != NumberUtils.LONG_ZERO && !isProcessExecutorCalled) {
            // Mirrors the test in onReceiveProductivityIncrementDecrement: whichever of the two
            // callbacks supplies the second value starts the check, unless the guard is already
            // set.
            LOG.info("Starting process check executor from onReceiveRunningMode() method");
            startOnvueProcessCheck();
        }
    }

    @Override
    public void onRenderingEngineStarted() {
        // This callback indicates the SecureRenderingEngine has been initialized.
        LOG.info("Received the notification event to close the loading view dialog");
        // The loading view is closed on the JavaFX thread. The rest of this method only schedules
        // background work and then returns.
        Platform.runLater(viewController::closeLoadingView);

        if (!this.winBrowserLockConfig.isPvr() && winBrowserLockConfig.isEnableProcessMonitor()) {
            // Screen-capture blocking and process hashing both need a non-pvr delivery with the
            // process monitor enabled. The capture block is also skipped when the Win-key flag is
            // already set.
            if (blockScreenCapture && !KeyBoardLocked.isWinPlusAlreadyPressed) {
                LOG.info("Start the screen capture affinity executor");
                applyScreenCaptureAffinity();
            }
            // ProcessMonitor.calculateHash is set true only at the end of calculateProcessHash, so
            // hashing is scheduled on each engine start until one run has finished.
            if (!ProcessMonitor.calculateHash) {
                ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
                executorService.schedule(this::calculateProcessHash, 0, TimeUnit.SECONDS);
                // The one-shot task still runs; its thread ends after it.
                executorService.shutdown();
            }
        }
        if (!this.winBrowserLockConfig.isPvr()) {
            ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
            // Peripheral logging runs on every non-pvr start, whatever the process monitor flag
            // says. The same schedule-then-shutdown pattern lets the one-shot task run and then
            // frees its thread.
            executorService.schedule(PeripheralsUtil::logPeripheralsWin, 0, TimeUnit.SECONDS);
            executorService.shutdown();
        }

        // Check Mouse and Keyboard are connected from BrowserLock startup only for OP delivery
        // One-shot guard: ensure driver/manifest callbacks can't trigger duplicate native monitoring.
        if (winBrowserLockConfig.isEnablePeripheralsLogging() &&
                winBrowserLockConfig.getDeliveryMode().equalsIgnoreCase("OP") &&
                peripheralsMonitorStarted.compareAndSet(false, true)) {
            // runAsync uses the common ForkJoin pool, so the native detectPeripherals call never
            // blocks this callback. The compareAndSet guard lets only the first qualifying start
            // launch it.
            CompletableFuture.runAsync(() -> {
                LOG.info("Detecting Peripherals Mouse/Keyboard Monitor Started");
                NativeProxy.getInstance().detectPeripherals();
            });
        }

        // Re-disable three-finger gestures and hide the taskbar based on the configuration.
        if (!WinBrowserLockFacade.getWinBrowserLockConfig().isPvr() && !WinBrowserLockApplication.isRunningInBackgroundMode()) {
            // Runs off the callback thread because waitForExplorerAndHideTaskBar sleeps for
            // several seconds. The pvr flag here is read from the facade's config, and background
            // mode skips this step entirely.
            CompletableFuture.runAsync(() -> {
                ThreeFingerGestureUtil.reApplyDisabled();
                waitForExplorerAndHideTaskBar();
            });
        }
    }

    /**
     * Minimal delay check for Explorer to restart before sending the first hideTaskBar after the
     * init-start
     */
    private void waitForExplorerAndHideTaskBar() {
        // Polls for explorer.exe up to ten times at 500 ms intervals, waits another 500 ms once it
        // is found, then always waits 5 s more. Found on the first poll, the total is about 6 s;
        // never found, about 10 s; found on the tenth poll, about 10.5 s.
        try {
            for (int i = 0; i < 10; i++) {
                Thread.sleep(500);
                // Matches any process whose command path contains explorer.exe, ignoring case. A
                // process with no visible command is treated as an empty string and never matches.
                if (ProcessHandle.allProcesses()
                        .anyMatch(p -> p.info().command().orElse("").toLowerCase().contains("explorer.exe"))) {
                    Thread.sleep(500);
                    break;
                }
            }
            Thread.sleep(5000);
            // Both conditions are read after the waits, so a shutdown that began in the meantime,
            // or a config that does not ask for a hidden taskbar, skips the native call.
            if (!winBrowserLockConfig.isBrowserLockStopping() && winBrowserLockConfig.isHiddenTaskBarOrDock()) {
                boolean hidden = NativeProxy.getInstance().hideTaskBar();
                if (!hidden) {
                    LOG.warn("hideTaskBar() returned false after Explorer restart \u2014 taskbar may remain visible");
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the pool thread still sees the interruption; the
            // taskbar is left as it is.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Blocks screen capture, retrying every 10 seconds up to a fixed number of attempts.
     */
    private void applyScreenCaptureAffinity() {
        // Each run calls the native block, and success shuts the scheduler down at once. With
        // maxRetries 3, failures at 0 s and 10 s log a retry, and a third failure at 20 s logs the
        // final error and shuts down. The native call is therefore made at most three times.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        int maxRetries = 3;
        AtomicInteger retryCount = new AtomicInteger(0);


        Runnable task = () -> {
            boolean result = NativeProxy.getInstance().blockScreenCapture();
            if (result) {
                scheduler.shutdown();
            } else {
                int retries = retryCount.incrementAndGet();
                if (retries >= maxRetries) {
                    LOG.error("Screen block Failed after " + retries + " attempts. screenAffinityFailed.");
                    scheduler.shutdown();
                } else {
                    LOG.error("Attempt " + retries + " Screen block returned False. Retrying...");
                }
            }
        };

        scheduler.scheduleAtFixedRate(task, 0, 10, TimeUnit.SECONDS);
    }

    @Override
    public void onCloseWindow(final int exitCode) {
        // Each handled exit code is turned into a ShutdownCode through
        // ShutdownCode.valueOf(exitCode). Codes 23 and 30 always stop; 18, 19, 21 and 29 stop only
        // when their config flag is set; 20 and unlisted codes only log. Code 0 stops on the
        // calling thread, the others through Platform.runLater.
        LOG.info("Exit code received from driver={}", exitCode);

        //closes the application gracefully if it is not stopped in case of exam restart scenario
        switch (exitCode) {
            case 0:
                LOG.info("Shutting down browserlock as exitCode received from driver={}", exitCode);
                browserLock.stop(ShutdownCode.SUCCESS);
                break;

            case 18:
                LOG.info("We need to stop browserlock as onvue hash validation failed at driver: exitCode={}", exitCode);
                // Recalculates the hash for the id last stored by the driver callbacks. Any
                // exception is caught, so the diagnostic survey and the stop decision below still
                // happen.
                try {
                    String processData = NativeProxy.getInstance().getBackgroundProcessData(WinVueProcessCheckExecutor.onvueProcessId, false);
                    if (StringUtils.isNotEmpty(processData)) {
                        MonitoredProcess mp = new MonitoredProcess(processData);
                        String currentHash = WinVueProcessCheckExecutor.computeFileHash(mp.getProcessPath());
                        LOG.warn(
                                "Hash recalculated at exitCode 18: currentHash={}, processPath={}, processId={}",
                                currentHash,
                                mp.getProcessPath(),
                                WinVueProcessCheckExecutor.onvueProcessId);
                    } else {
                        LOG.warn(
                                "Cannot recalculate hash at exit 18 - process data not available for onvueProcessId={}",
                                WinVueProcessCheckExecutor.onvueProcessId);
                    }
                } catch (Exception e) {
                    LOG.error("Error while trying to recalculate hash at exit 18", e);
                }
                // Debug: Log all OnVUE processes that exist at mismatch time
                logAllOnvueProcessesOnHashMismatch();

                // The stop is requested only after both diagnostic steps have run, and only when
                // stopping on a hash mismatch is enabled.
                if (this.winBrowserLockConfig.isEnableStoppingOnOnvueHashMismatch()) {
                    Platform.runLater(() -> browserLock.stop(ShutdownCode.valueOf(exitCode)));
                }
                break;

            case 19:
                LOG.info("We need to stop browserlock as machine guid validation failed at driver: exitCode={}", exitCode);
                if (this.winBrowserLockConfig.isEnableStoppingOnMachineGuidMismatch()) {
                    Platform.runLater(() -> browserLock.stop(ShutdownCode.valueOf(exitCode)));
                }
                break;

            case 20:
                LOG.info("Currently exit code={} is not supported", exitCode);
                break;

            case 21:
                LOG.info("We need to stop browserlock as onvue session validation failed at driver: exitCode={}", exitCode);
                if (this.winBrowserLockConfig.isEnableStoppingOnOnvueSessionInvalid()) {
                    Platform.runLater(() -> browserLock.stop(ShutdownCode.valueOf(exitCode)));
                }
                break;

            case 23:
                LOG.info("Stop browserlock on EXAM_RESTART : exitCode={}", exitCode);
                Platform.runLater(() -> browserLock.stop(ShutdownCode.valueOf(exitCode)));
                break;

            case 29:
                LOG.info("Stop browserlock as Token validation failed at driver : exitCode={}", exitCode);
                if (this.winBrowserLockConfig.isEnableStoppingOnDriverTokenValidation()) {
                    Platform.runLater(() -> browserLock.stop(ShutdownCode.valueOf(exitCode)));
                }
                break;

            // added for close button clicked after 3 consecutive timeout
            case 30:
                LOG.info("Stop browserlock as close button was clicked after 3 consecutive timeout : exitCode={}", exitCode);
                Platform.runLater(() -> browserLock.stop(ShutdownCode.valueOf(exitCode)));
                break;

            default:
                LOG.info("Invalid exit code={} received from the driver", exitCode);
                break;
        }
    }

    /**
     * Debug method: Logs all OnVUE processes and their hash values when hash mismatch is detected (exit code 18).
     * This helps diagnose which OnVUE process was running at mismatch time and compare hashes.
     */
    private void logAllOnvueProcessesOnHashMismatch() {
        try {
            LOG.info("DEBUG: Hash mismatch detected (exit code 18). Logging all OnVUE processes...");

            // Walks every process id from the native layer and builds a one-line summary for each
            // process whose name contains ONVUE_PROCESS; the whole list goes out in a single info
            // entry. A matching process whose data cannot be read still adds to the count but gets
            // no summary line.
            long[] allProcessIds = NativeProxy.getInstance().getAllProcessIDs();
            List<String> onvueProcessDetails = new ArrayList<>();
            int onvueProcessCount = 0;

            for (long procId : allProcessIds) {
                String procName = NativeProxy.getInstance().getNameFromProcessId(procId);
                if (StringUtils.containsIgnoreCase(procName, ONVUE_PROCESS)) {
                    onvueProcessCount++;
                    String processData = NativeProxy.getInstance().getBackgroundProcessData(procId, false);
                    if (StringUtils.isNotEmpty(processData)) {
                        MonitoredProcess mp = new MonitoredProcess(processData);
                        String hash = WinVueProcessCheckExecutor.computeFileHash(mp.getProcessPath());
                        
                        // Mark if this is the driver-sent process
                        String isDriverProcess = (procId == WinVueProcessCheckExecutor.onvueProcessId) 
                                ? "**DRIVER_SENT_THIS**" : "OTHER";
                        
                        // Get file size and last modified for comparison
                        String fileInfo = "";
                        // File size and last-modified time are appended only for a non-empty path
                        // that exists on disk. Otherwise fileInfo stays empty and the summary ends
                        // after the hash.
                        if (StringUtils.isNotEmpty(mp.getProcessPath())) {
                            File file = new File(mp.getProcessPath());
                            if (file.exists()) {
                                fileInfo = String.format(", FileSize=%d, LastModified=%s", 
                                        file.length(), new Date(file.lastModified()));
                            }
                        }
                        
                        // A null hash is written as NULL, and the driver's own process is tagged
                        // DRIVER_SENT_THIS so it stands out among the other matches.
                        onvueProcessDetails.add(String.format(
                                "[%s] PID=%d, Name=%s, Path=%s, ParentName=%s, Hash=%s%s",
                                isDriverProcess,
                                procId,
                                mp.getProcessName(),
                                mp.getProcessPath(),
                                mp.getParentProcessName(),
                                hash != null ? hash : "NULL",
                                fileInfo));
                    }
                } else {
                    LOG.debug("DEBUG: Non-OnVUE process skipped: PID={}, Name={}", procId, procName);
                }
            }

            LOG.info(
                    "DEBUG: EXIT_CODE_18_MISMATCH - Total OnVUE processes found: count={}, driverProvidedPID={}, driverProvidedName={}, details={}",
                    onvueProcessCount,
                    WinVueProcessCheckExecutor.onvueProcessId,
                    WinVueProcessCheckExecutor.onvueProcessName,
                    onvueProcessDetails);
            
            // Re-calculate hash for driver's process if still alive at mismatch time
            String processData = NativeProxy.getInstance().getBackgroundProcessData(
                    WinVueProcessCheckExecutor.onvueProcessId, false);
            // After the survey, the driver's process is hashed once more. Nothing is logged if its
            // data is no longer available.
            if (StringUtils.isNotEmpty(processData)) {
                MonitoredProcess mp = new MonitoredProcess(processData);
                String currentHash = WinVueProcessCheckExecutor.computeFileHash(mp.getProcessPath());
                LOG.info(
                        "DEBUG: Hash recalculated for driver process at mismatch time: processId={}, processPath={}, recalculatedHash={}",
                        WinVueProcessCheckExecutor.onvueProcessId,
                        mp.getProcessPath(),
                        currentHash);
            }
        } catch (Exception e) {
            // Any failure is only logged, so a diagnostic error never keeps the caller from
            // reaching its shutdown decision.
            LOG.error("DEBUG: Error logging OnVUE processes on hash mismatch", e);
        }
    }

    private void startOnvueProcessCheck() {
        // The guard is set before the executor is built. The check runs immediately and then every
        // 10 minutes, and the stop-on-name-mismatch flag is read from config once, at start.
        isProcessExecutorCalled = true;
        final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
        scheduledExecutorService.scheduleAtFixedRate(new WinVueProcessCheckExecutor(winBrowserLockConfig.isEnableStoppingOnOnvueProcessNameMismatch()), 0, 10, TimeUnit.MINUTES);
    }

    /**
     * Logic
     * ==========
     * 1. This method will be called when onvue sends a valid onvueProcess id to browserlock.
     * 2. It will get the details of the process by sending onvueProcessId as parameter to native method.
     * 3. If it receives the details of the same process, it will calculate the hash of the process.
     * 4. Sends the hash using the new method of SecureRenderingEngine
     */
    private void sendHistogram() {
        // Capture the process id once so all checks below use the same value
        long capturedOnvueProcessId = WinVueProcessCheckExecutor.onvueProcessId;
        
        // Native data is fetched for the captured id. When it comes back empty, nothing is sent,
        // and the message logs the static field as it stands at that moment.
        String processData = NativeProxy.getInstance().getBackgroundProcessData(capturedOnvueProcessId, false);
        if (StringUtils.isNotEmpty(processData)) {
            final MonitoredProcess mp = new MonitoredProcess(processData);
            
            // Validate native layer returned data for the requested process ID
            if (mp.getProcessID() != capturedOnvueProcessId) {
                // A different id ends the method before any hashing. Example: requesting 1234 and
                // getting 5678 back only logs, and setHistogram is never called.
                LOG.error("HASH_MISMATCH_FIX: Native layer returned WRONG process! Requested PID={}, Got PID={}, Path={}. ABORTING hash send!",
                        capturedOnvueProcessId, mp.getProcessID(), mp.getProcessPath());
                return; // Don't send wrong hash to driver
            }
            
            LOG.info("Process details received to calculate onvue hash: processId={}, processName={}, processPath={}, executableName={}",
                    mp.getProcessID(), mp.getProcessName(), mp.getProcessPath(), mp.getInternalName());
            // The hash is computed from the executable's path, not from the running process. An
            // empty result is only logged, and setHistogram is not called.
            final String onvueProcessHash = WinVueProcessCheckExecutor.computeFileHash(mp.getProcessPath());
            if (StringUtils.isNotEmpty(onvueProcessHash)) {
                // Sends the histogram to browsercontroller
                LOG.info("Sending the process hash to driver: onvueProcessHash={}", onvueProcessHash);
                secureRenderingEngine.setHistogram(onvueProcessHash);
            } else {
                LOG.info("BrowserLock is not sending process hash to driver: onvueProcessHash={}, processPath={}", onvueProcessHash, mp.getProcessPath());
            }
        } else {
            LOG.info("No process details are fetched against the onvue process id onvueProcessId={}, so unable to calculate hash", WinVueProcessCheckExecutor.onvueProcessId);
        }
    }

    /*
     * Initiates the hashing of all processes against the requirements at the start of browserlock.
     */
    private void calculateProcessHash() {
        // Reads both process-log sets up front. A null or empty registration id is passed on as an
        // empty string to ReportProcessesUtil.validateScenarioCalculateHash, which decides whether
        // hashing runs at all.
        final Set<ProcessLog> processLogs = ProcessLogService.getProcessLog();
        final Set<ProcessLog> localProcessLogs = ProcessLogService.getLocalProcessLog();
        final String registrationId = StringUtils.isNotEmpty(winBrowserLockConfig.getRegistrationId()) ? winBrowserLockConfig.getRegistrationId() : "";
        if (ReportProcessesUtil.validateScenarioCalculateHash(registrationId, winBrowserLockConfig.getDeliveryMode())) {
            try {
                final StopWatch totalProcessesTimer = new StopWatch();
                totalProcessesTimer.start();
                // Times the whole applyHashes pass, and the elapsed milliseconds are logged with
                // the registration id.
                applyHashes(processLogs, localProcessLogs, path -> WinVueProcessCheckExecutor.computeFileHash(path));
                totalProcessesTimer.stop();
                final long totalHashGenerationTime = totalProcessesTimer.getTime();
                LOG.info("Total time taken to calculate hash for: registrationID={}, totalHashGenerationTime={}", registrationId, totalHashGenerationTime + " ms");
            } catch (final Exception e) {
                // A hashing failure is only logged, so the capture executor and the flag below are
                // still reached.
                LOG.error("Unable to iterate the processes and calculate the hash while starting BrowserLock", e);
            }
        }
        // Outside pvr deliveries, the periodic process capture starts here, after hashing, and
        // passes each snapshot through the integrity logger.
        if (!this.winBrowserLockConfig.isPvr()) {
            // begins the periodic capture executor ...
            ReportProcessesUtil.startProcessCaptureExecutor(winBrowserLockConfig.getRegistrationId(), "BROWSERLOCKWIN",
                    () -> WinProcessIntegrityLogger.logForSnapshot(ProcessLogService.getProcessLog(), NativeProxy.getInstance()));
        }
        // Set whether hashing ran, was skipped or failed, which stops onRenderingEngineStarted
        // from scheduling this work again.
        ProcessMonitor.calculateHash = true;
    }

    // Cache hashes by folder path AND use ConcurrentHashMap for thread-safety
    // This ensures: 1) Same folder always gets same hash (consistency), 2) Thread-safe operations
    // IMPORTANT: Cache key is folderPath (unique), NOT processName (not unique!)
    static void applyHashes(Set<ProcessLog> processLogs, Set<ProcessLog> localProcessLogs, Function<String, String> hashFunction) {
        // One cache serves both sets, so a folder path that appears in both is hashed only once.
        // Example: two logs with folder p and one with folder q call hashFunction twice, and both
        // p logs get the same value.
        final ConcurrentHashMap<String, String> hashCache = new ConcurrentHashMap<>();
        // Null sets are skipped, as are null entries and logs without a folder name; those keep
        // whatever hash they already had.
        if (processLogs != null) {
            processLogs.stream()
                    .filter(pl -> pl != null && StringUtils.isNotEmpty(pl.getFolderName()))
                    .forEach(pl -> {
                        String hash = hashCache.computeIfAbsent(pl.getFolderName(), hashFunction);
                        // computeIfAbsent stores nothing when hashFunction returns null, so the
                        // next log with the same folder calls it again. The log itself gets an
                        // empty string instead of null.
                        pl.setHashCode(hash != null ? hash : "");
                    });
        }
        if (localProcessLogs != null) {
            localProcessLogs.stream()
                    .filter(pl -> pl != null && StringUtils.isNotEmpty(pl.getFolderName()))
                    .forEach(pl -> {
                        String hash = hashCache.computeIfAbsent(pl.getFolderName(), hashFunction);
                        pl.setHashCode(hash != null ? hash : "");
                    });
        }
    }

    private void logProcessInformation() {
        // For each running process whose name contains ONVUE_PROCESS, compares the account that
        // owns it with the account that owns this process, ignoring case. Each mismatching process
        // is logged and, when stopping on user mismatch is enabled, queues its own stop request.
        final long[] processIDs = NativeProxy.getInstance().getAllProcessIDs();
        for (long procID : processIDs) {
            final String processName = NativeProxy.getInstance().getNameFromProcessId(procID);
            if (StringUtils.containsIgnoreCase(processName, ONVUE_PROCESS)) {
                final String processData = NativeProxy.getInstance().getBackgroundProcessData(procID, false);
                final MonitoredProcess mp = new MonitoredProcess(processData);
                // An empty path is only logged; the owner comparison below still runs with the
                // process id from the parsed data.
                if (StringUtils.isEmpty(mp.getProcessPath())) {
                    LOG.info("OnVUE process path cannot be calculated for process id sent by OnVUE: onvueProcessId={}, onvueProcessName={}, onvueProcessPath={}", mp.getProcessID(), mp.getProcessName(), mp.getProcessPath());
                }

                final String onvueUserName = NativeProxy.getInstance().getProcessOwnerName(mp.getProcessID());
                final long currentProcessId = NativeProxy.getInstance().getCurrentProcessId();
                final String currentProcessUserName = NativeProxy.getInstance().getProcessOwnerName(currentProcessId);
                LOG.info("UserName details: onvueUserName={}, currentProcessUserName={}", onvueUserName, currentProcessUserName);

                // StringUtils.equalsIgnoreCase treats two null names as equal, so a pair of
                // unreadable owners is not a mismatch, while one null against a real name is.
                if (!StringUtils.equalsIgnoreCase(onvueUserName, currentProcessUserName)) {
                    final String currentProcessName = NativeProxy.getInstance().getNameFromProcessId(currentProcessId);
                    LOG.info("There is username mismatch between onvue process and current process: onvueProcessId={}, onvueProcessName={}, onvueUserName={}, " +
                                    "currentProcessName={}, currentProcessUserName={}", mp.getProcessID(), mp.getProcessName(), onvueUserName, currentProcessName,
                            currentProcessUserName);

                    if (winBrowserLockConfig.isEnableStoppingOnUserMismatch()) {
                        Platform.runLater(() -> browserLock.stop(ShutdownCode.ONVUE_USER_MISMATCH));
                    }
                }
            }
        }
    }
}
