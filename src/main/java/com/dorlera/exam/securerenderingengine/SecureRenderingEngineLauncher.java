package com.dorlera.exam.securerenderingengine;

import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineImpl;
import com.dorlera.exam.securerenderingengine.jxbrowser.engine.EngineConfigurerFactory;
import com.dorlera.exam.securerenderingengine.listener.RenderingEngineError;
import com.dorlera.exam.securerenderingengine.util.SecretPropertiesUtil;
import com.teamdev.jxbrowser.engine.Engine;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts and stops the rendering engine: creates the engine and the main browser on a stage, loads
 * the delivery URI, opens score-report browsers and disposes everything on stop.
 */
public final class SecureRenderingEngineLauncher {

    private static final Logger LOG = LoggerFactory.getLogger(SecureRenderingEngineLauncher.class);
    /**
     * volatile so threads that skip the lock in getInstance see a fully built instance.
     */
    private static volatile SecureRenderingEngineLauncher instance;

    private Engine engine;
    private SREBrowser mainBrowser;
    private NetworkDataUsageMonitor networkDataUsageMonitor;
    private volatile SREShutdownState sreShutdownState = SREShutdownState.NOT_TRIGGERED;
    private CompletableFuture<Void> stopFuture;

    /**
     * Touches neither JavaFX nor the engine, so it can be made before the FX toolkit starts.
     */
    private SecureRenderingEngineLauncher() {
    }

    public static SecureRenderingEngineLauncher getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists yet.
        if (instance == null) {
            synchronized (SecureRenderingEngineLauncher.class) {
                if (instance == null) {
                    instance = new SecureRenderingEngineLauncher();
                }
            }
        }
        return instance;
    }

    /**
     * Standalone start: launches JavaFX, whose application start calls {@link #start(Stage)}.
     */
    public static void launchSRE() {
        new SecureRenderingEngineApplication().launchSRE();
    }

    /**
     * Embedded start on an FX runtime that already runs.
     */
    public static void launchSRE(Stage stage) {
        getInstance().start(stage);
    }

    public synchronized void start(Stage stage) {
        try {
            SecureRenderingEngineImpl sre = SecureRenderingEngineImpl.getInstance();
            // Resets the stop state so that a start after an earlier stop can be stopped again.
            stopFuture = null;
            sreShutdownState = SREShutdownState.NOT_TRIGGERED;
            // The engine must exist before the configurers below are applied to it.
            engine = Engine.newInstance(SecretPropertiesUtil.getLicenseKey());
            EngineConfigurerFactory.createNetworkConfigurer().configure(engine);
            EngineConfigurerFactory.createPermissionConfigurer().configure(engine);
            EngineConfigurerFactory.createProxyConfigurer(sre.getProxyConfig(), sre.getNoProxyUrls()).configure(engine);
            // The first stage set is kept, and a later start does not replace it.
            if (SecureRenderingEngineImpl.getStage() == null) {
                SecureRenderingEngineImpl.setStage(stage);
            }
            mainBrowser = new SREBrowser(engine.newBrowser(), stage);
            networkDataUsageMonitor = new NetworkDataUsageMonitor(mainBrowser);
            networkDataUsageMonitor.startMonitor();
            loadURL();
        } catch (Exception e) {
            LOG.error("Unable to start the rendering engine", e);
            SecureRenderingEngineImpl.getNotifier().onRenderingEngineError(
                    new RenderingEngineError("ENGINE_START_FAILED", e.getMessage()));
        }
    }

    /**
     * Loads the delivery URI into the main browser on the FX thread, after the stage is set up.
     */
    public void loadURL() {
        // Copied to a local so the FX task uses the browser current at call time, not one a later
        // start assigns.
        SREBrowser browser = mainBrowser;
        if (browser != null && SecureRenderingEngineImpl.getDeliveryURI() != null) {
            Platform.runLater(() -> browser.loadURL(SecureRenderingEngineImpl.getDeliveryURI().toString()));
        }
    }

    /**
     * Disposes every browser, stops the monitor, closes the engine and ends the FX runtime. Safe to
     * call again and when nothing started: a stop in progress hands back its own future.
     */
    public synchronized CompletableFuture<Void> stop() {
        // A stop still running is shared. Once it has completed, clean or not, a new call runs the
        // whole shutdown again.
        if (stopFuture != null && sreShutdownState == SREShutdownState.IN_PROGRESS) {
            return stopFuture;
        }
        sreShutdownState = SREShutdownState.IN_PROGRESS;
        // The work runs on the common pool after this method returns, so the lock is not held
        // during disposal.
        stopFuture = CompletableFuture.runAsync(() -> {
            boolean clean = true;
            // Iterates a copy so that changes to the shared list during disposal do not disturb
            // the loop.
            for (SREBrowser browser : new ArrayList<>(SREBrowser.getBROWSERS())) {
                try {
                    browser.dispose();
                } catch (Exception e) {
                    LOG.error("Unable to dispose a browser", e);
                    // One failing browser does not stop the others; the stop is only marked
                    // unclean.
                    clean = false;
                }
            }
            if (networkDataUsageMonitor != null) {
                networkDataUsageMonitor.stopMonitor();
            }
            try {
                if (engine != null) {
                    engine.close();
                }
            } catch (Exception e) {
                LOG.error("Unable to close the engine", e);
                clean = false;
            }
            sreShutdownState = clean ? SREShutdownState.COMPLETE_CLEAN : SREShutdownState.COMPLETE_UNCLEAN;
            LOG.info("Rendering engine stopped. sreShutdownState={}", sreShutdownState);
            // Ends the FX runtime only after every browser and the engine have been closed.
            Platform.exit();
        });
        return stopFuture;
    }

    public SREShutdownState getSreShutdownState() {
        return sreShutdownState;
    }

    public void refresh() {
        if (mainBrowser != null) {
            mainBrowser.refresh();
        }
    }

    public void logABEMessage(String logMessage) {
        SREBrowser.logToAbe(logMessage, "INFO");
    }

    /**
     * Opens the url in a new score-report browser; a report queued for the ABE driver gets the ABE
     * score-report handling.
     */
    public void printScoreReport(String url, boolean printUri) {
        // ABE score-report handling applies only when the url is not a print URI and the driver is
        // ABE.
        boolean abe = !printUri && DriverType.ABE.equals(SecureRenderingEngineImpl.getDriverType());
        // Needs a started engine, because engine is read when the FX task runs.
        Platform.runLater(() -> new SREBrowser(engine.newBrowser(),
                abe ? SREBrowserType.ABE_SCORE_REPORT : SREBrowserType.SCORE_REPORT).loadURL(url));
    }

    public void setVisible(boolean visible) {
        if (mainBrowser != null) {
            mainBrowser.setVisible(visible);
        }
    }

    public static void closeScoreReport() {
        // Closes every browser except STANDARD ones, iterating a copy of the shared list.
        for (SREBrowser browser : new ArrayList<>(SREBrowser.getBROWSERS())) {
            if (browser.getSreBrowserType() != SREBrowserType.STANDARD) {
                browser.dispose();
            }
        }
    }

    public void printCurrentPage() {
        // Boolean.TRUE.equals treats a null setting as disabled.
        if (mainBrowser != null && Boolean.TRUE.equals(SecureRenderingEngineImpl.isPrintingEnabled())) {
            mainBrowser.print();
        }
    }
}
