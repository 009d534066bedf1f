/*
 * Runs one lockdown session from start to teardown. start() looks up the machine identifiers on a
 * worker thread while it sets the icon and runs the VPN check, then passes the identifier, the
 * clipboard token and the config values to the rendering engine. lock() either only evaluates
 * processes (reporting or termination mode) or runs the full lockdown, in both cases after waiting
 * for the PAL load. Both stop overloads run the same prechecks, store and write the exit code,
 * then tear down. The show*View methods post to the FX thread and then call stop with their own
 * shutdown code.
 */
package com.dorlera.browserlock.win;

import com.dorlera.browserlock.commons.constants.ConfigurationConstants;
import com.dorlera.browserlock.commons.constants.UIConstants;
import com.dorlera.browserlock.commons.enums.ShutdownCode;
import com.dorlera.browserlock.commons.executor.MachineGuidExtractor;
import com.dorlera.browserlock.commons.http.HttpClientUtility;
import com.dorlera.browserlock.commons.listener.LifecycleListener;
import com.dorlera.browserlock.commons.process.ProcessLog;
import com.dorlera.browserlock.commons.service.ProcessLogService;
import com.dorlera.browserlock.commons.util.ClipBoardRetriever;
import com.dorlera.browserlock.commons.util.LocalSDSConfigUtility;
import com.dorlera.browserlock.commons.util.OvExitFileUtil;
import com.dorlera.browserlock.commons.util.PortLoggingUtil;
import com.dorlera.browserlock.commons.util.ReportProcessesUtil;
import com.dorlera.browserlock.commons.util.VPNDetectionUtil;
import com.dorlera.browserlock.commons.view.BrowserlockLoadingView;
import com.dorlera.browserlock.commons.view.ViewController;
import com.dorlera.browserlock.commons.wrapper.PublicKeyPinningWrapper;
import com.dorlera.browserlock.commons.wrapper.TerminateProcessViewWrapper;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.browserlock.win.config.WinBrowserLockVersionConfig;
import com.dorlera.browserlock.win.monitor.LockDown;
import com.dorlera.browserlock.win.natives.NativeProxy;
import com.dorlera.browserlock.win.process.ProcessMonitor;
import com.dorlera.browserlock.win.process.WinProcessIntegrityLogger;
import com.dorlera.browserlock.win.process.executor.WinVueProcessCheckExecutor;
import com.dorlera.browserlock.win.util.ThreeFingerGestureUtil;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngine;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineImpl;

import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinBrowserLock implements LifecycleListener {

  private static final Logger LOG = LoggerFactory.getLogger(WinBrowserLock.class);
  private final WinBrowserLockVersionConfig winBrowserLockVersionConfig;
  private final WinBrowserLockConfig winBrowserLockConfig;
  private final SecureRenderingEngine secureRenderingEngine;
  private final ViewController viewController;
  private final LockDown lockDown;
  /**
   * Executor service that is shut down on unlock.
   */
  private final ExecutorService executorService;
  /**
   * Starts as ERROR_DEFAULT, so getExitCode reports an error code until a stop overload stores a
   * real one.
   */
  private Integer exitCode = ShutdownCode.ERROR_DEFAULT.getNumVal();
  /**
   * Static, so it is shared by every instance. Only the prechecks set it to true, in reporting or
   * termination mode, and nothing in this class sets it back to false. start, lock, the prechecks
   * and stopBrowserLock read it to skip UI and reporting work.
   */
  private static boolean isBLRunningInBackgroundMode;
  /**
   * lock skips the SDS public key check when the configured SDS URL equals this literal.
   */
  private static final String DUMMY_URL = "DUMMY_URL";
  /**
   * Clipboard token handed to SRE on start, then cleared.
   */
  private volatile String startupClipboardToken = "";
  /** Last wall-clock time when user was shown the Ctrl+Alt+Del notification. */
  private static volatile long lastCtrlAltDeleteNotificationMillis;
  /**
   * Example: a second Ctrl+Alt+Del event 400 ms after the first gives 400 < 1000, so it is
   * dropped; one at 1200 ms is shown.
   */
  private static final long CTRL_ALT_DELETE_DEBOUNCE_MILLIS = 1_000L;

  /**
   * Set only by checkSDSPublicKey; lock then returns INVALID_PUBLIC_KEY instead of starting the
   * lockdown.
   */
  public boolean isPublicKeyMismatch;
  /**
   * Set true in start and false only in stop(ShutdownCode); the Integer overload leaves it
   * unchanged.
   */
  public boolean started;

  private ExecutorService executorServiceUuid;

  public WinBrowserLock(
      WinBrowserLockConfig winBrowserLockConfig,
      WinBrowserLockVersionConfig winBrowserLockVersionConfig,
      SecureRenderingEngine secureRenderingEngine,
      ViewController viewController,
      LockDown lockDown,
      ExecutorService executorService) {
    this.winBrowserLockConfig = winBrowserLockConfig;
    this.winBrowserLockVersionConfig = winBrowserLockVersionConfig;
    this.secureRenderingEngine = secureRenderingEngine;
    this.viewController = viewController;
    this.lockDown = lockDown;
    this.executorService = executorService;
  }

  @Override
  public void start(final Stage primaryStage) throws Exception {
    this.started = true;
    // A new single-thread executor is made on each start call, only for the machine identifier
    // lookup below.
    executorServiceUuid = Executors.newSingleThreadExecutor();
    Callable<String[]> machineIdentifiersTask =
        () -> {
          String machineGuid = MachineGuidExtractor.getMachineGuid();
          String machineUuid = MachineGuidExtractor.getMachineUuid();
          LOG.info("MachineGuid={}", machineGuid);
          LOG.info("MachineUuid={}", machineUuid);
          return new String[] {machineGuid, machineUuid};
        };
    Future<String[]> future = executorServiceUuid.submit(machineIdentifiersTask);
    // This only stops new submissions: the lookup task still runs, and the thread ends after it
    // even when start() throws below.
    executorServiceUuid.shutdown();

    setIcon(primaryStage);
    // In background mode the progress bar and the VPN check are skipped.
    if (!isBLRunningInBackgroundMode) {
      BrowserlockLoadingView.progressIndicator.setProgress(1);
      VPNDetectionUtil.isVPNConnected(
          winBrowserLockConfig.isPvr(),
          winBrowserLockConfig.isEnableVpnDetection(),
          false);
    }
    // Blocks until the lookup finishes; if the lookup throws, get throws ExecutionException and
    // start fails before the engine starts.
    String[] machineIdentifiers = future.get();
    String machineGuidValue = machineIdentifiers[0];
    String machineUuidValue = machineIdentifiers[1];
    String machineIdentifierValue =
        resolveMachineIdentifier(machineGuidValue, machineUuidValue);

    LOG.info("Sending clipboard token to SRE");
    // The token is cleared once it has been passed on, so a later start sends it again only if
    // setStartupClipboardToken is called again.
    String clipboardContent = startupClipboardToken;
    if (ClipBoardRetriever.hasUsableClipboardToken(clipboardContent)) {
      LOG.info("clipboardToken retrieved in BL");
      secureRenderingEngine.setClipboardToken(clipboardContent);
    } else {
      LOG.info("No clipboard token provided/empty, unable to send to SRE");
    }
    startupClipboardToken = "";

    // A malformed config URL makes the URI constructor throw URISyntaxException out of start,
    // after the token has already been sent and cleared.
    secureRenderingEngine.start(
        new URI(winBrowserLockConfig.getUrl()),
        winBrowserLockConfig.getAppName(),
        winBrowserLockVersionConfig.getVersion(),
        machineIdentifierValue,
        true,
        winBrowserLockConfig.isSecure(),
        winBrowserLockConfig.isTestAutomation(),
        winBrowserLockConfig.isEnableShowScoreReport(),
        primaryStage);
    if (winBrowserLockConfig.isEnableDynamicPortsLogging()) {
      PortLoggingUtil.startContinuousMonitoring();
    }
  }

  /**
   * Resolves the machine identifier sent to SRE: MachineUuid when UUID mismatch is enabled,
   * otherwise MachineGuid, upper-cased.
   */
  private String resolveMachineIdentifier(String machineGuidValue, String machineUuidValue) {
    // Example: with UUID mismatch enabled and a UUID of "ab-12", the engine gets "AB-12". A null
    // value is passed on as null. Locale.ROOT keeps the case change the same whatever the default
    // locale is.
    String machineIdentifierValue =
        winBrowserLockConfig.isEnableMachineUUIDMismatch()
            ? machineUuidValue
            : machineGuidValue;
    if (machineIdentifierValue != null) {
      machineIdentifierValue = machineIdentifierValue.toUpperCase(Locale.ROOT);
    }
    LOG.info("Resolved machine identifier being sent to SRE: machineIdentifier={}",
        machineIdentifierValue);
    return machineIdentifierValue;
  }

  /**
   * Normal shutdown.
   */
  @Override
  public void stop(ShutdownCode exitCode) {
    try {
      this.started = false;
      // Runs before the stopping guard, so in OP mode a listed exit code deletes the local config
      // even when a stop is already in progress.
      if ("OP".equalsIgnoreCase(winBrowserLockConfig.getDeliveryMode())
          && Arrays.stream(ConfigurationConstants.DELETE_CONFIG_EXIT_CODES)
              .anyMatch(code -> code.intValue() == exitCode.getNumVal())) {
        LocalSDSConfigUtility.deleteLocalConfig("BROWSERLOCKWIN", null);
      }

      // The prechecks set the stopping flag first, so any later stop call on either overload is
      // ignored.
      if (!winBrowserLockConfig.isBrowserLockStopping()) {
        stopBrowserLockPrechecks();
        // The exit code is stored and written to the ovexit file before the teardown: stopping the
        // rendering engine ends the FX runtime, and main() exits with the stored code as soon as
        // launch() returns, which can be before a stop called off the FX thread gets further.
        this.exitCode = exitCode.getNumVal();
        OvExitFileUtil.writeExitCode(getExitCode(), winBrowserLockConfig.getOvexitFileLocation());
        stopBrowserLock();
      }
    } catch (Exception e) {
      // Any failure writes ERROR_EXCEPTION to the ovexit file and ends the JVM at once.
      // System.exit does not return.
      LOG.error("Error occurred while stopping BrowserLock", e);
      OvExitFileUtil.writeExitCode(
          ShutdownCode.ERROR_EXCEPTION.getNumVal(), winBrowserLockConfig.getOvexitFileLocation());
      System.exit(ShutdownCode.ERROR_EXCEPTION.getNumVal());
    }
  }

  @Override
  public void stop(Integer exitCode) {
    try {
      if (!winBrowserLockConfig.isBrowserLockStopping()) {
        stopBrowserLockPrechecks();
        this.exitCode = exitCode;
        OvExitFileUtil.writeExitCode(getExitCode(), winBrowserLockConfig.getOvexitFileLocation());
        stopBrowserLock();
      }
    } catch (Exception e) {
      LOG.error("Error occurred while stopping BrowserLock with Integer exit code", e);
      OvExitFileUtil.writeExitCode(
          ShutdownCode.ERROR_EXCEPTION.getNumVal(), winBrowserLockConfig.getOvexitFileLocation());
      System.exit(ShutdownCode.ERROR_EXCEPTION.getNumVal());
    }
  }

  private void stopBrowserLockPrechecks() {
    try {
      // Set before anything else, so that stop calls and checkSDSPublicKey made at the same time
      // see that a shutdown has begun.
      winBrowserLockConfig.setBrowserLockStopping(true);
      if (winBrowserLockConfig.isEnableDynamicPortsLogging()) {
        PortLoggingUtil.stopContinuousMonitoring();
      }
      if (winBrowserLockConfig.isRunInReportingMode()
          || winBrowserLockConfig.isRunInTerminationMode()) {
        isBLRunningInBackgroundMode = true;
      }

      // Run async delete stored certificates method asynchronously
      CompletableFuture.runAsync(() -> {
        PublicKeyPinningWrapper publicKeyPinningWrapper = new PublicKeyPinningWrapper();
        publicKeyPinningWrapper.deleteStoredCertificates();
      });

      // Hash calculation runs first, process logging and reporting follow it
      CompletableFuture<Void> hashCalculation =
          CompletableFuture.runAsync(
              () -> {
                // Hashes are computed only when the retry button is hidden, no hash has been
                // computed yet, the app is in the foreground and the registration and delivery
                // mode pass the scenario check.
                if (!BrowserlockLoadingView.TRY_AGAIN.isVisible()
                    && !ProcessMonitor.calculateHash
                    && !isBLRunningInBackgroundMode
                    && (ReportProcessesUtil.validateScenarioCalculateHash(
                        winBrowserLockConfig.getRegistrationId(),
                        winBrowserLockConfig.getDeliveryMode()))) {
                  calculateProcessHash();
                }
              });

      // thenRun makes the snapshot and report use the hashes just computed. If hashing throws,
      // this stage is skipped and join below throws a CompletionException, which reaches the
      // catch.
      CompletableFuture<Void> processReporting =
          hashCalculation.thenRun(
              () -> {
                // logging the process snapshot
                if (!winBrowserLockConfig.isPvr()
                    && !TerminateProcessViewWrapper.isIsTerminateViewDisplayed()
                    && !isBLRunningInBackgroundMode) {
                  WinProcessIntegrityLogger.logForSnapshot(
                      ProcessLogService.getProcessLog(), NativeProxy.getInstance());
                  // Report the processes while stopping BrowserLock
                  ReportProcessesUtil.reportProcessesOnStop(
                      winBrowserLockConfig.getRegistrationId(), "BROWSERLOCKWIN");
                }
              });
      // Blocks the calling thread, which is the FX thread when a view method calls stop, until
      // hashing and reporting are done.
      processReporting.join();
    } catch (Exception e) {
      LOG.error("Error occurred while stopping BrowserLock prechecks", e);
      OvExitFileUtil.writeExitCode(
          ShutdownCode.ERROR_EXCEPTION.getNumVal(), winBrowserLockConfig.getOvexitFileLocation());
      System.exit(ShutdownCode.ERROR_EXCEPTION.getNumVal());
    } finally {
      // clearing the started flag of process logging
      ProcessLogService.setStarted(false);
    }
  }

  private void stopBrowserLock() {
    try {
      // Only queues the view closing. unlock and the steps after it go on without waiting for the
      // FX thread.
      Platform.runLater(
          () -> {
            if (!isBLRunningInBackgroundMode) {
              viewController.closeLoadingView();
              viewController.closeTerminateView();
            }
          });
      // Order of teardown: stop the executor and the lockdown, restore the gesture setting, stop
      // the engine, then stop the shutdown-file listener.
      unlock();
      ThreeFingerGestureUtil.restore();
      secureRenderingEngine.stop();
      WinBrowserLockFacade.getShutdownFileListener().stop();
    } catch (Exception e) {
      LOG.error("Error occurred during unlock", e);
      OvExitFileUtil.writeExitCode(
          ShutdownCode.ERROR_EXCEPTION.getNumVal(), winBrowserLockConfig.getOvexitFileLocation());
      System.exit(ShutdownCode.ERROR_EXCEPTION.getNumVal());
    }
  }

  /** Loading PAL processes in background. */
  public void loadPalProcessesInBackground() {
    try {
      // A failure is only logged; lock later waits on the application's PAL future, not on this
      // call.
      lockDown.fetchInstantiatedPal();
    } catch (Exception e) {
      LOG.error("Error occurred while fetching instantiated PAL", e);
    }
  }

  /** Kick off system level lockdown and browser process lockdown flow. */
  public LockDown.Result lock() {
    if (!isBLRunningInBackgroundMode) {
      BrowserlockLoadingView.progressIndicator.setProgress(0.6);
    }
    /*In reporting or termination mode only the processes are evaluated*/
    if (winBrowserLockConfig.isRunInReportingMode() || winBrowserLockConfig.isRunInTerminationMode()) {
      // An invalid SDS key with pinning enabled is marked in the ovexit state and reported as a
      // successful background run, without any evaluation.
      if(winBrowserLockConfig.isEnablePublicKeyPinningSDS() && HttpClientUtility.isInvalidSdsPublicKey()){
        OvExitFileUtil.setInvalidPublicKey(true);
        return LockDown.Result.BACKGROUND_FLOW_SUCCESS;
      }
      if(WinBrowserLockApplication.loadPalFuture != null){
        // Ensure PAL is loaded before proceeding with evaluation in background mode
        try{
          // Waits for the PAL fetch. A failure or cancellation is logged and evaluation goes on
          // with whatever PAL is loaded.
          WinBrowserLockApplication.loadPalFuture.join();
        }catch (CancellationException | CompletionException e) {
          LOG.error("Error while waiting for PAL fetch to complete in background mode", e);
        }
      }else{
        LOG.warn("loadPalFuture is null; PAL may not be available before process evaluation in background mode");
      }
      LOG.info("Evalute the processes in background mode");

      return lockDown.evaluateProcesses();
    }
    // The key check needs a non-empty SDS URL that is not the dummy marker.
    if(StringUtils.isNotEmpty(winBrowserLockConfig.getSecureDeliveryServiceUrl()) && !DUMMY_URL.equals(winBrowserLockConfig.getSecureDeliveryServiceUrl())){
      if(!winBrowserLockConfig.isRunInReportingMode() && !winBrowserLockConfig.isRunInTerminationMode()){
        checkSDSPublicKey();
      }
    }
    try{
      // Waits for the PAL fetch. A CompletionException is logged with its cause and the lockdown
      // still goes on.
      WinBrowserLockApplication.loadPalFuture.join();
    }catch (CompletionException e) {
      LOG.error("Error while waiting for fetchPal to complete: ", e.getCause());
    }
    // Checked only after the PAL wait, so a key mismatch still waits for the fetch to finish.
    if (isPublicKeyMismatch) {
      return LockDown.Result.INVALID_PUBLIC_KEY;
    }
    LOG.info("Do system lockdown and evaluate the processes");
    return lockDown.start();

  }

  /**
   * Unlock system level monitoring.
   */
  public void unlock() {
    try {
      // This shuts down the executor passed in by the constructor, before the lockdown monitoring
      // stops.
      executorService.shutdown();
      lockDown.stop();
    } catch (Exception e) {
      LOG.error("Error occurred in unlock block", e);
    }
  }

  /**
   * For opening blocked app view on top of the browser lock UI.
   *
   * @param terminateProcesses pal processes violated to block the system
   */
  public void showTerminateProcessView(List<String> terminateProcesses, boolean hasOwner) {
    // The view is shown first and stop runs right after, both on the FX thread, so the prechecks
    // block that thread until reporting is done.
    Platform.runLater(
        () -> {
          viewController.showTerminateProcessView(
              terminateProcesses,
              "op".equalsIgnoreCase(
                      WinBrowserLockFacade.getWinBrowserLockConfig().getDeliveryMode())
                  ? UIConstants.MESSAGE_FATAL_TERMINATION_OP
                  : UIConstants.MESSAGE_FATAL_TERMINATION_AP,
              SecureRenderingEngineImpl.getStage(),
              hasOwner,
              false);
          stop(ShutdownCode.UNALLOWED_PROCESS_RUNNING);
        });
  }

  public void showTerminateMessageView(String message, boolean hasOwner) {
    Platform.runLater(
        () -> {
          viewController.showTerminateMessageView(
              message, SecureRenderingEngineImpl.getStage(), hasOwner);
          stop(ShutdownCode.UNALLOWED_PROCESS_RUNNING_NO_ACCOM);
        });
  }

  /** Open the quit confirmation view. */
  public void showQuitView() {
    // stop runs only when the quit view returns true; a cancelled quit leaves the session running,
    // with the loading view hidden.
    Platform.runLater(
        () -> {
          viewController.hideLoadingView();
          setIcon(SecureRenderingEngineImpl.getStage());
          boolean isQuit = viewController.showQuitView(SecureRenderingEngineImpl.getStage());
          if (isQuit) {
            stop(ShutdownCode.ALT_F4_OR_CMD_Q);
          }
        });
  }

  /** Show Ctrl+Alt+Del acknowledgment view; duplicate events within debounce window are ignored. */
  public synchronized void showCtrlAltDelView() {
    long now = System.currentTimeMillis();
    if (now - lastCtrlAltDeleteNotificationMillis < CTRL_ALT_DELETE_DEBOUNCE_MILLIS) {
      return;
    }
    lastCtrlAltDeleteNotificationMillis = now;
    Platform.runLater(
        () -> {
          setIcon(SecureRenderingEngineImpl.getStage());
          viewController.showCtrlAltDelQuitView(SecureRenderingEngineImpl.getStage());
          stop(ShutdownCode.CTRL_ALT_DEL);
        });
  }

  public Integer getExitCode() {
    return exitCode;
  }

  public void setStartupClipboardToken(String startupClipboardToken) {
    // defaultString turns null into an empty string, so start always has a non-null token to
    // check.
    this.startupClipboardToken = StringUtils.defaultString(startupClipboardToken);
  }


  public void printCurrentPage() {
    secureRenderingEngine.printCurrentPage();
  }

  private void calculateProcessHash() {
    Set<ProcessLog> processLogs = ProcessLogService.getProcessLog();
    // An empty log set skips hashing but still sets the flag below.
    if (!processLogs.isEmpty()) {
      try {
        // An exception from any process ends the loop; logs that were not reached keep their old
        // hash value.
        processLogs
            .stream()
            .forEach(
                process -> {
                  process.setHashCode(
                      WinVueProcessCheckExecutor.computeFileHash(process.getFolderName()));
                });
      } catch (Exception e) {
        LOG.error(
            "Unable to iterate the processes and calculate the hash while stopping BrowserLock", e);
      }
    }
    // Set even after a failure, so the prechecks never try hashing a second time.
    ProcessMonitor.calculateHash = true;
  }

  public void checkSDSPublicKey() {
    // All four conditions must hold: not PVR, not stopping, the SDS key is invalid and SDS pinning
    // is enabled.
    if (!winBrowserLockConfig.isPvr()
        && !winBrowserLockConfig.isBrowserLockStopping()
        && HttpClientUtility.isInvalidSdsPublicKey()
        && winBrowserLockConfig.isEnablePublicKeyPinningSDS()) {
      LOG.info("Browser Lock is running with invalid public key");
      isPublicKeyMismatch = true;
    }
  }

  private void setIcon(Stage stage) {
    // The icon is looked up at the classpath root. When it is missing, the error is logged and the
    // stage keeps its icons.
    URL iconURL = getClass().getResource("/Browser_Lock.png");
    if (iconURL == null) {
      LOG.error("Icon not found!");
    } else {
      stage.getIcons().add(new Image(iconURL.toString()));
    }
  }
}
