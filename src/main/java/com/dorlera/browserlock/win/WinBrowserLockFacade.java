/*
 * Builds, once per JVM, the full set of objects a lockdown session needs, and keeps them in static
 * fields that the rest of the program reads through static getters. initialize creates the single
 * instance; its constructor builds the engine, views, lockdown, key pinning, the session object,
 * the engine listener and the shutdown-file listener, in the order their constructor arguments
 * require. One scheduled executor is shared by the stats task and the session, which shuts it down
 * on unlock. All getters return null until initialize has run.
 */
package com.dorlera.browserlock.win;

import com.dorlera.browserlock.commons.listener.ShutdownFileListener;
import com.dorlera.browserlock.commons.stats.StatsCapture;
import com.dorlera.browserlock.commons.view.ViewController;
import com.dorlera.browserlock.commons.wrapper.BrowserLockBaseWrapper;
import com.dorlera.browserlock.commons.wrapper.PublicKeyPinningWrapper;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.browserlock.win.config.WinBrowserLockVersionConfig;
import com.dorlera.browserlock.win.listener.WinRenderingEngineListenerImpl;
import com.dorlera.browserlock.win.monitor.LockDown;
import com.dorlera.browserlock.win.natives.NativeProxy;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngine;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineBuilder;
import com.dorlera.exam.securerenderingengine.listener.RenderingEngineListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for initializing the components required for Browser Lock.
 */
public final class WinBrowserLockFacade extends BrowserLockBaseWrapper {

  private static WinBrowserLockFacade winBrowserLockFacadeInstance;
  private static WinBrowserLockConfig winBrowserLockConfig;
  private static WinBrowserLockVersionConfig winBrowserLockVersionConfig;
  private static SecureRenderingEngine secureRenderingEngine;
  private static WinBrowserLock winBrowserLock;
  private static ViewController viewController;
  private static LockDown lockDown;
  private static RenderingEngineListener renderingEngineListener;
  private static ShutdownFileListener shutdownFileListener;
  private static PublicKeyPinningWrapper publicKeyPinningWrapper;
  /**
   * The same executor is handed to WinBrowserLock, whose unlock shuts it down. By default, a JDK
   * scheduled executor still runs a delayed task that is already queued when it is shut down.
   */
  private final ScheduledExecutorService scheduledExecutorService;

  private WinBrowserLockFacade(WinBrowserLockConfig winBrowserLockConfig) {
    super(winBrowserLockConfig);
    this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    // The constructor writes class-wide static fields; the getters below read them from anywhere
    // in the program.
    WinBrowserLockFacade.winBrowserLockConfig = winBrowserLockConfig;
    winBrowserLockVersionConfig = new WinBrowserLockVersionConfig();
    secureRenderingEngine = new SecureRenderingEngineBuilder()
        .addWhiteListUrls(WinBrowserLockFacade.winBrowserLockConfig.getWhiteListUrls()).build();
    viewController = new ViewController(WinBrowserLockFacade.winBrowserLockConfig.getOperatingSystem());
    lockDown = new LockDown(WinBrowserLockFacade.winBrowserLockConfig);
    publicKeyPinningWrapper  = new PublicKeyPinningWrapper(
        winBrowserLockConfig.getPreviousPublicKeysAndDomains(), winBrowserLockConfig.getCurrentPublicKeysAndDomains(),
        winBrowserLockConfig.isEnablePublicKeyPinningSDS(), winBrowserLockConfig.getSdsPreviousPublicKey(),
        winBrowserLockConfig.getSdsCurrentPublicKey(), winBrowserLockConfig.getValidateCertExpiryDays(),
        winBrowserLockConfig.getFullHostUrl());
    // Created before the engine listener and the shutdown-file listener, because both take this
    // session object.
    winBrowserLock =
        new WinBrowserLock(
            winBrowserLockConfig,
            winBrowserLockVersionConfig,
            secureRenderingEngine,
            viewController,
            lockDown,
            this.scheduledExecutorService);
    renderingEngineListener = new WinRenderingEngineListenerImpl(
        secureRenderingEngine, viewController, winBrowserLock, winBrowserLockVersionConfig, winBrowserLockConfig, publicKeyPinningWrapper);
    shutdownFileListener = new ShutdownFileListener(winBrowserLock, winBrowserLockConfig);
    // schedule runs the stats capture once, one minute after construction, using the native CIMV2
    // query; it does not repeat.
    this.scheduledExecutorService.schedule(
        new StatsCapture(NativeProxy.getInstance()::queryCIMV2Object), 1, TimeUnit.MINUTES);
  }

  /**
   * This method is used to initialize the component required for Browser Lock.
   *
   * @param winBrowserLockConfig User specified configuration that is required for Browser Lock.
   */
  public static void initialize(WinBrowserLockConfig winBrowserLockConfig) {
    // Double-checked so that only the first call builds the facade. A later call with a different
    // config is ignored, and the first config stays in use.
    if (winBrowserLockFacadeInstance == null) {
      synchronized (WinBrowserLockFacade.class) {
        if (winBrowserLockFacadeInstance == null) {
          winBrowserLockFacadeInstance = new WinBrowserLockFacade(winBrowserLockConfig);
        }
      }
    }
  }

  /**
   * Returns null if initialize has not been called yet.
   */
  public static WinBrowserLockConfig getWinBrowserLockConfig() {
    return winBrowserLockConfig;
  }

  public static WinBrowserLock getWinBrowserLock() {
    return winBrowserLock;
  }

  public static ViewController getViewController() {
    return viewController;
  }

  public static LockDown getLockDown() {
    return lockDown;
  }

  public static RenderingEngineListener getRenderingEngineListener() {
    return renderingEngineListener;
  }

  public static WinBrowserLockVersionConfig getWinBrowserLockVersionConfig() {
    return winBrowserLockVersionConfig;
  }

  public static SecureRenderingEngine getSecureRenderingEngine() {
    return secureRenderingEngine;
  }

  public static ShutdownFileListener getShutdownFileListener() {
    return shutdownFileListener;
  }
}
