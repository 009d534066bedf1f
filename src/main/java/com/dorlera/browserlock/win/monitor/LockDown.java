/*
 * Runs the lockdown. Start brings up the ease-of-access, process, input and task-bar monitors in
 * that order, runs each step only while the earlier ones succeeded, and maps the outcome to a
 * Result. Stop shuts all of them down in parallel. evaluateProcesses is the reporting or
 * termination path that only scans processes, and fetchInstantiatedPal passes configuration
 * settings to the process monitor.
 */
package com.dorlera.browserlock.win.monitor;

import com.dorlera.browserlock.commons.enums.BrowserLockMode;
import com.dorlera.browserlock.commons.listener.ShutdownFileListener;
import com.dorlera.browserlock.commons.view.BrowserlockLoadingView;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.browserlock.win.natives.NativeProxy;
import com.dorlera.browserlock.win.process.ProcessMonitor;
import com.dorlera.browserlock.win.process.terminate.WinAutomatedProcessTerminator;
import com.dorlera.browserlock.win.process.terminate.WinFatalStateProcessTerminator;
import com.dorlera.browserlock.win.process.terminate.WinManualProcessTerminator;
import com.dorlera.browserlock.win.util.ThreeFingerGestureUtil;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineImpl;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockDown {

  private static final Logger LOG = LoggerFactory.getLogger(LockDown.class);

  private final ProcessMonitor processMonitor;
  private final EaseOfAccessMonitor easeOfAccessMonitor;
  private final InputMonitor inputMonitor;
  private final TaskBar taskBar;
  private final WinBrowserLockConfig config;

  /**
   * Set at the beginning of start even if start later fails, so stop can clean up partly started
   * monitors. Stop clears it, so a second stop does nothing.
   */
  private boolean started;

  /** Constructor of the {@link LockDown} */
  public LockDown(WinBrowserLockConfig winBrowserLockConfig) {
    this.config = winBrowserLockConfig;
    this.processMonitor = new ProcessMonitor(NativeProxy.getInstance(), winBrowserLockConfig);
    this.easeOfAccessMonitor = new EaseOfAccessMonitor();
    this.taskBar = new TaskBar();
    this.inputMonitor = new InputMonitor();
  }

  /** Start the lockdown. */
  public Result start() {
    this.started = true;

    try {

      boolean success = true;

      // disable three-finger gestures outside reporting, termination and PVR modes
      if (!config.isRunInReportingMode()
          && !config.isRunInTerminationMode()
          && !config.isPvr()) {
        // Runs on the common pool without being awaited, so start does not wait for it and any
        // error is only logged.
        CompletableFuture.runAsync(
            () -> {
              try {
                ThreeFingerGestureUtil.disable();
              } catch (Exception e) {
               LOG.error("Error disabling three-finger gestures", e);
              }
            });
      }

      // EaseOfAccess
      if (success && config.isEnableEaseOfAccessMonitor()) {
        success = this.easeOfAccessMonitor.start();
      }
      if (!config.isRunInReportingMode() && !config.isRunInTerminationMode())
        BrowserlockLoadingView.progressIndicator.setProgress(0.85);

      // Process
      if (success && config.isEnableProcessMonitor() && !BrowserlockLoadingView.isTryAgainShown) {
        Stage processTerminatorStage = SecureRenderingEngineImpl.getStage();
        // The first pass uses the automated and manual terminators. If it fails, a triggered
        // shutdown returns ONVUE_REVOKE without calling stop; otherwise the lockdown is stopped
        // and TERMINATION_FLOW_EXIT is returned.
        if (!this.processMonitor.lockDownProcesses(
            BrowserLockMode.NORMAL,
          new WinAutomatedProcessTerminator(
            this.processMonitor,processTerminatorStage),
          new WinManualProcessTerminator(
            this.processMonitor, processTerminatorStage))) {

          if (ShutdownFileListener.isIsShutdownTriggered()) return Result.ONVUE_REVOKE;
          stop();
          return Result.TERMINATION_FLOW_EXIT;
        }

        // The second pass uses the fatal-state terminator. If it returns false, the process
        // monitor is not started but success stays true, so the lockdown goes on.
        if(this.processMonitor.lockDownProcesses(
          BrowserLockMode.NORMAL,
          new WinFatalStateProcessTerminator(
            this.processMonitor,processTerminatorStage))){

          success = this.processMonitor.start();
        }

      }

      if (success) {
        // Input
        success = this.inputMonitor.start(config.isEnableInputMonitor());
        if (!config.isRunInReportingMode() && !config.isRunInTerminationMode())
          BrowserlockLoadingView.progressIndicator.setProgress(0.9);
      }

      // Task bar
      if (success && config.isHiddenTaskBarOrDock() && !BrowserlockLoadingView.isTryAgainShown) {
        success = this.taskBar.start();
        if (!config.isRunInReportingMode() && !config.isRunInTerminationMode())
          BrowserlockLoadingView.progressIndicator.setProgress(0.95);
      }

      // A failed step or an exception stops the monitors that were started and returns
      // ERROR_DEFAULT; otherwise the result is LOCKED.
      if (!success) {
        stop();
        return Result.ERROR_DEFAULT;
      }
    } catch (Exception e) {
      stop();
      return Result.ERROR_DEFAULT;
    }
    return Result.LOCKED;
  }

  /** Stop the lockdown. */
  public void stop() {
    if (this.started) {
      this.started = false;

      // Closing the ExecutorService at the end of try-with-resources waits for the submitted
      // tasks, so stop returns after all four stop calls finish. Exceptions inside those tasks
      // stay in their unread futures and are not logged here.
      try (ExecutorService executorService = Executors.newCachedThreadPool()) {
        executorService.submit(() -> this.inputMonitor.stop(config.isPvr()));
        executorService.submit(this.processMonitor::stop);
        executorService.submit(this.easeOfAccessMonitor::stop);
        executorService.submit(this.taskBar::stop);
      } catch (Exception e) {
        LOG.error("Error while stopping the Lockdown services", e);
      }
    }
  }

  /**
   * Termination mode takes precedence over reporting mode when choosing the lock mode, and only
   * the automated terminator is used. A null stage is logged and passed on. A disabled process
   * monitor counts as success only in reporting or termination mode.
   */
  public Result evaluateProcesses() {
    try {
      if (config.isEnableProcessMonitor()) {
        BrowserLockMode mode = BrowserLockMode.REPORTING_MODE;
        if (config.isRunInTerminationMode()) {
          mode = BrowserLockMode.TERMINATION_MODE;
        }
        Stage processTerminatorStage = SecureRenderingEngineImpl.getStage();
        if (processTerminatorStage == null) {
          LOG.warn("processTerminatorStage is null, proceeding without stage");
        }
        LOG.info("Start evaluating the processes in background mode");
        if (this.processMonitor.lockDownProcesses(
            mode, new WinAutomatedProcessTerminator(this.processMonitor,processTerminatorStage))) {
          return Result.BACKGROUND_FLOW_SUCCESS;
        } else {
          return Result.TERMINATION_FLOW_EXIT;
        }
      } else if (config.isRunInReportingMode() || config.isRunInTerminationMode()) {
        // Process monitor is disabled, but treat as success
        LOG.warn("Process monitor is disabled in background mode, treating as success");
        return Result.BACKGROUND_FLOW_SUCCESS;
      } else {
        // Process monitor is disabled in unexpected mode
        LOG.error("Process monitor is disabled in unexpected mode");
        return Result.ERROR_DEFAULT;
      }
    } catch (Exception e) {
      LOG.error("Error while evaluating processes in background mode", e);
      return Result.ERROR_DEFAULT;
    }
  }

  /** Enum representing the lockdown result. */
  public enum Result {
    /**
     * LOCKED is the only success value from start; evaluateProcesses signals success with
     * BACKGROUND_FLOW_SUCCESS.
     */
    LOCKED,
    TERMINATION_FLOW_EXIT,
    ERROR_DEFAULT,
    BACKGROUND_FLOW_SUCCESS,
    ONVUE_REVOKE,
    INVALID_PUBLIC_KEY,
  }

  /**
   * Passes the delivery service URL, client code, delivery mode and the local-config flags to
   * instantiatePal, then sets the screen-capture status from the same mode and client code.
   */
  public void fetchInstantiatedPal() {
    processMonitor.instantiatePal(
        config.getSecureDeliveryServiceUrl(),config.getClientCode(),config.getDeliveryMode(),
        config.isEnableSaveSdsConfigDataInLocal(),
        config.isSkipLocalPal());
    processMonitor.setScreenCaptureStatus(config.getDeliveryMode(), config.getClientCode());
  }
}
