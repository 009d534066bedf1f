/*
 * Wraps one JxBrowser instance in a JavaFX window used as a locked-down exam browser, and keeps
 * every live wrapper in a shared static list. Each constructor wires the browser first, through
 * the listeners, the popup callbacks and the configurers. It then sets up the stage and registers
 * the wrapper. Stage, view and tab manager are built later in queued FX-thread tasks, so they stay
 * null just after construction. Each popup the page opens becomes its own SREBrowser with its own
 * stage and leaves the list when it closes. dispose lets a standard page run its unload hook, then
 * unregisters, closes the window and closes the browser.
 */
package com.dorlera.exam.securerenderingengine;

import com.teamdev.jxbrowser.ObjectClosedException;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.CreatePopupCallback;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.callback.OpenPopupCallback;
import com.teamdev.jxbrowser.browser.event.BrowserBecameUnresponsive;
import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.browser.event.BrowserClosing;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.view.javafx.BrowserView;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineImpl;
import com.dorlera.exam.securerenderingengine.jxbrowser.browser.BrowserConfigurerFactory;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.TabEventManager;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.TabManager;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.request.TabOptions;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.request.TabUIOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SREBrowser {

    private static final Logger LOG = LoggerFactory.getLogger(SREBrowser.class);
    /**
     * Synchronized because popups register from browser callbacks while logToAbe iterates from
     * other threads; loops run over a copy or under the list's lock, so a concurrent add/remove
     * cannot break them.
     */
    private static final List<SREBrowser> BROWSERS = Collections.synchronizedList(new ArrayList<>());
    /**
     * Window name that marks a score report popup; the popup handler matches it ignoring case,
     * while isPrimaryScoreReportWindow matches it exactly.
     */
    private static final String SCORE_REPORT_WINDOW_NAME = "scoreReport";
    /**
     * Longest time dispose blocks a non-FX caller waiting for the page's onbeforeunload; 2000 ms
     * is logged as "2 seconds".
     */
    private static final long TIMEOUT_DURATION_AFTER_ONBEFOREUNLOAD_MS = 2000;
    /**
     * Assigned only inside the queued initializeStage task, so the tab methods below need that
     * task to have run.
     */
    private TabManager tabManager;
    private Browser jxBrowser;
    private Stage stage;
    /**
     * Set on the first real dispose so later calls do nothing.
     */
    private boolean isDisposed = false;
    /**
     * logToAbe sends messages only to browsers whose flag is true.
     */
    public boolean isBrowserLoaded;
    private SREBrowserType sreBrowserType;
    /**
     * Carries the target name from CreatePopupCallback to the following OpenPopupCallback, then is
     * cleared.
     */
    private String popupTargetName;
    public BorderPane mainPane;
    private boolean markedForExit;
    private BrowserView browserView;

    /**
     * Creates its own application-modal stage on the FX thread; the constructor returns before
     * that stage exists.
     */
    public SREBrowser(Browser jxBrowser) {
        this.jxBrowser = jxBrowser;
        this.sreBrowserType = SREBrowserType.STANDARD;
        initializeJxBrowser(this);
        createAndInitStage();
        addToBrowserList();
    }

    /**
     * Uses the caller's stage, which is configured and shown in a queued FX-thread task.
     */
    public SREBrowser(Browser jxBrowser, Stage stage) {
        this.stage = stage;
        this.jxBrowser = jxBrowser;
        this.sreBrowserType = SREBrowserType.STANDARD;
        initializeJxBrowser(this);
        initializeStage();
        addToBrowserList();
    }

    /**
     * Used for popups; any exception is logged and swallowed, so a failed object may not be
     * registered in BROWSERS.
     */
    public SREBrowser(Browser jxBrowser, SREBrowserType sreBrowserType) {
        try {
            this.jxBrowser = jxBrowser;
            this.sreBrowserType = sreBrowserType;
            initializeJxBrowser(this);
            createAndInitStage();
            addToBrowserList();
        } catch (Exception e) {
            LOG.info("Unable to create SREBrowser object", e);
        }
    }

    public Browser getJxBrowser() {
        return jxBrowser;
    }

    /**
     * Returns the live synchronized list, not a copy, so callers that iterate it must hold its
     * lock or copy it.
     */
    public static List<SREBrowser> getBROWSERS() {
        return BROWSERS;
    }

    public SREBrowserType getSreBrowserType() {
        return sreBrowserType;
    }

    public void setSreBrowserType(SREBrowserType sreBrowserType) {
        this.sreBrowserType = sreBrowserType;
    }

    public boolean isMarkedForExit() {
        return markedForExit;
    }

    public void setMarkedForExit(boolean markedForExit) {
        this.markedForExit = markedForExit;
    }

    /**
     * Every new SREBrowser, popups included, passes its browser to the shared TabEventManager. Any
     * failure stops the remaining setup steps and is only logged.
     */
    private void initializeJxBrowser(SREBrowser sreBrowser) {
        try {
            //add jxbrowser in central class for reference Ex. Tab.

            TabEventManager.getInstance().setBrowser(jxBrowser);
            //Add the java script Listeners to Browser object

            addJSListeners(this);

            //Handle popup requests

            setSREPopUpHandler(jxBrowser);

            // Only the navigation configurer gets the wrapper itself; the others work on the raw
            // browser.
            BrowserConfigurerFactory.createNavigationConfigurer(sreBrowser).configure(jxBrowser);
            BrowserConfigurerFactory.createPrinterConfigurer().configure(jxBrowser);
            BrowserConfigurerFactory.createDownloadConfigurer().configure(jxBrowser);
            BrowserConfigurerFactory.createKeyHandlingConfigurer().configure(jxBrowser);
            BrowserConfigurerFactory.createPasswordConfigurer().configure(jxBrowser);
            BrowserConfigurerFactory.createConsoleLoggingConfigurer(SecureRenderingEngineImpl.getConsoleLoggingLevel())
                    .configure(jxBrowser);

            // These handlers only log, and they read the type when the event fires, so a later
            // setSreBrowserType shows up in the log.
            jxBrowser.on(BrowserBecameUnresponsive.class,
                    event -> LOG.info("Browser became unresponsive, browserType={}", getSreBrowserType().name()));
            jxBrowser.on(BrowserClosing.class,
                    event -> LOG.info("Closing SREBrowser, browserType={}", getSreBrowserType().name()));
            jxBrowser.on(BrowserClosed.class,
                    event -> LOG.info("Browser instance closed successfully, browserType={}", getSreBrowserType().name()));
        } catch (Exception e) {
            LOG.error("Unable to initialize jxBrowser", e);
        }
    }

    /**
     * Also registers the new stage with the engine, so each popup built through this path replaces
     * the engine's stage.
     */
    private void createAndInitStage() {
        Platform.runLater(() -> {
            Stage sreStage = new Stage();
            sreStage.initModality(Modality.APPLICATION_MODAL);
            this.stage = sreStage;
            initializeStage();
            SecureRenderingEngineImpl.setStage(sreStage);
        });
    }

    /**
     * The try covers only the runLater call; exceptions inside the queued task surface on the FX
     * thread instead.
     */
    private void initializeStage() {
        try {
            Platform.runLater(() -> {
                /*
                 * Responsible for rendering
                 * JXBrowser in JavaFX environment
                 */
                browserView = BrowserView.newInstance(jxBrowser);


                mainPane = new BorderPane();

                // On the createAndInitStage path the stage field is already set, because it is
                // assigned before this task is queued.
                tabManager = new TabManager(jxBrowser, browserView, stage);


                // The 1000x750 size is only initial; setStageProperties resizes the stage to the
                // full primary screen.
                final Scene scene = new Scene(mainPane, 1000, 750);
                // requireNonNull throws if fx-style.css is not found by the context class loader.
                scene.getStylesheets().add(Objects.requireNonNull(Thread.currentThread().getContextClassLoader().getResource("fx-style.css")).toExternalForm());
                stage.setScene(scene);
                stage.setFullScreenExitHint("");

                setStageProperties(stage);
                boolean isPrimaryScoreReportWindow = isPrimaryScoreReportWindow();
                LOG.info("Determining if window should be hidden. sreBrowserType={}, isShowScoreReport={}, isPrimaryScoreReportWindow={}",
                        getSreBrowserType(),
                        SecureRenderingEngineImpl.isShowScoreReport(),
                        isPrimaryScoreReportWindow);
                // Visibility rules: a SCORE_REPORT browser, or any browser whose window name is
                // exactly "scoreReport", is shown only when the engine allows score reports. Any
                // other ABE_SCORE_REPORT browser stays hidden, and everything else is shown.
                if (isPrimaryScoreReportWindow) {
                    if (SecureRenderingEngineImpl.isShowScoreReport()) {
                        stage.show();
                    } else {
                        stage.hide();
                    }
                } else if (SREBrowserType.ABE_SCORE_REPORT.equals(getSreBrowserType())) {
                    stage.hide();
                } else {
                    stage.show();
                }

                LOG.info("Send notification to Browserlock");
                // Sent for every stage set up this way, popups included.
                SecureRenderingEngineImpl.getNotifier().onRenderingEngineStarted();

                mainPane.setCenter(browserView);

                // Queued again so focus is requested after this task, when the view is already in
                // the scene.
                Platform.runLater(browserView::requestFocus);
            });
        } catch (Exception e) {
            LOG.error("Unable to initialize stage", e);
        }

    }

    /**
     * Uses the full screen bounds from the origin, which unlike visual bounds also cover areas
     * such as taskbars.
     */
    private static void setStageProperties(Stage primaryStage) {
        final Rectangle2D primaryScreenBounds = Screen.getPrimary().getBounds();

        primaryStage.setX(0.0);
        primaryStage.setY(0.0);
        primaryStage.setWidth(primaryScreenBounds.getWidth());
        primaryStage.setHeight(primaryScreenBounds.getHeight());
        // Global FX setting: closing or hiding the last window no longer ends the FX runtime.
        Platform.setImplicitExit(false);
        primaryStage.setFullScreenExitHint("");
        // NO_MATCH means no key combination leaves full screen.
        primaryStage.setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);
        primaryStage.setResizable(false);
        primaryStage.setFullScreen(false);
        // initStyle throws once a stage has been shown, hence the guard.
        if (!primaryStage.isShowing()) {
            primaryStage.initStyle(StageStyle.UNDECORATED);
        }

        // Every close request is consumed, so the window never closes this way. Only a focused
        // stage reports it to the notifier; requests on unfocused stages are dropped.
        primaryStage.setOnCloseRequest(stageCloseEvent -> {
            stageCloseEvent.consume();
            if (primaryStage.isFocused()) {
                Platform.runLater(() -> {
                    SecureRenderingEngineImpl.getNotifier().onCloseStage(primaryStage);
                });
            }
        });
    }

    /**
     * The two callbacks run in sequence for one popup and pass the target name through
     * popupTargetName.
     */
    private void setSREPopUpHandler(Browser jxBrowser) {
        jxBrowser.set(CreatePopupCallback.class, params -> {
            LOG.info("Opening popup: url=\"{}\"", params.targetUrl());
            this.popupTargetName = params.targetName();
            return CreatePopupCallback.Response.create();
        });

        jxBrowser.set(OpenPopupCallback.class, params -> {

            Browser popup = params.popupBrowser();

            SREBrowserType browserType;
            // Example: a target named "ScoreReport" matches despite the case and becomes
            // ABE_SCORE_REPORT under the ABE driver and SCORE_REPORT otherwise.
            if (SCORE_REPORT_WINDOW_NAME.equalsIgnoreCase(popupTargetName)) {
                if (DriverType.ABE.equals(SecureRenderingEngineImpl.getDriverType())) {
                    browserType = SREBrowserType.ABE_SCORE_REPORT;
                } else {
                    browserType = SREBrowserType.SCORE_REPORT;
                }
            } else {
                browserType = SREBrowserType.STANDARD;
            }
            LOG.info("Adding popup to browser list. targetName={}, type={}", popupTargetName, browserType);
            // The popup gets the full setup: listeners, configurers, its own stage and an entry in
            // BROWSERS.
            SREBrowser popupSREBrowser = new SREBrowser(popup, browserType);

            // On close, the wrapper leaves the list, drops its browser reference and closes its
            // stage on the FX thread. A later call that uses jxBrowser on that wrapper without a
            // null check throws.
            popup.on(BrowserClosed.class, event -> Platform.runLater(() -> {
                BROWSERS.remove(popupSREBrowser);
                popupSREBrowser.jxBrowser = null;
                Stage popupStage = popupSREBrowser.stage;
                LOG.info("Closing the popup!!!");
                if (popupStage != null) {
                    popupStage.close();
                    popupSREBrowser.stage = null;
                }
            }));

            // Cleared so a name from this popup cannot carry over to the next one.
            this.popupTargetName = null;

            return OpenPopupCallback.Response.proceed();
        });
    }

    /**
     * Runs once, and only while the browser is still open. Only STANDARD browsers call the page's
     * onbeforeunload, and only when the page defines m$.
     */
    public void dispose() {
        if (!isDisposed && jxBrowser != null && !jxBrowser.isClosed()) {
            isDisposed = true;

            if (SREBrowserType.STANDARD.equals(getSreBrowserType())) {
                // On the FX thread the script runs inline. Waiting on a latch here would block the
                // very thread that must run it.
                if (Platform.isFxApplicationThread()) {
                    try {
                        executeJavaScript("if(typeof m$ != \"undefined\") { onbeforeunload(); }");
                    } catch (Exception ex) {
                        LOG.error("Error during execution of onbeforeunload", ex);
                    }
                } else {
                    // Lets the calling thread wait until the queued script finishes or fails.
                    CountDownLatch latch = new CountDownLatch(1);
                    Platform.runLater(() -> {
                        try {
                            executeJavaScript("if(typeof m$ != \"undefined\") { onbeforeunload(); }");
                        } catch (Exception ex) {
                            LOG.error("Error during execution of onbeforeunload", ex);
                        } finally {
                            latch.countDown();
                        }
                    });

                    LOG.info("Waiting " + (TIMEOUT_DURATION_AFTER_ONBEFOREUNLOAD_MS / 1000) + " seconds for onbeforeunload to complete for main browser");
                    try {
                        // A timeout only logs, and disposal continues.
                        if (!latch.await(TIMEOUT_DURATION_AFTER_ONBEFOREUNLOAD_MS, TimeUnit.MILLISECONDS)) {
                            LOG.warn("Timed out waiting for onbeforeunload to complete");
                        }
                    } catch (InterruptedException ex) {
                        LOG.error("Onbeforeunload wait interrupted", ex);
                        // Restores the interrupt flag that catching InterruptedException clears.
                        Thread.currentThread().interrupt();
                    }
                }
            }

            // The browser is unregistered first, so logToAbe no longer targets it while it closes.
            removeFromBrowserList(this);
            // The stage closes later on the FX thread, while the browser closes right away on the
            // calling thread.
            Platform.runLater(() -> {
                if (stage != null) {
                    stage.close();
                }
            });
            try {
                jxBrowser.zoom().reset();
                if (!jxBrowser.isClosed()) {
                    jxBrowser.close();
                }
            } catch (Exception e) {
                LOG.info("Error during JXBrowser closure with url={}", jxBrowser.url(), e);
            }
        }
    }

    /**
     * Each frame load gets fresh Client and ABEInternal objects bound to this wrapper.
     */
    private static void addJSListeners(SREBrowser sreBrowser) {
        try {
            // Inject the Client & ABEInternal objects into every frame
            sreBrowser.getJxBrowser().set(InjectJsCallback.class, params -> {
                // Get JavaScript object "window"
                JsObject windowObj = params.frame().executeJavaScript("window");
                // executeJavaScript can return null, and then nothing is injected for that frame.
                if (windowObj != null) {
                    // Put "client" and "ABEInternal" properties into it
                    windowObj.putProperty("client", new Client(sreBrowser));
                    windowObj.putProperty("ABEInternal", new ABEInternal(sreBrowser));

                    // Prevent default drag and drop behavior in JxBrowser
                    params.frame().executeJavaScript(
                            "window.addEventListener('dragover', function(e) { e.preventDefault(); });" +
                                    "window.addEventListener('drop', function(e) { e.preventDefault(); });"
                    );
                }
                return InjectJsCallback.Response.proceed();
            });
        } catch (Exception e) {
            LOG.error("Unable to add the js listeners to the browser", e);
        }
    }

    /**
     * Runs in the main frame only. The result is cast to whatever T the caller expects, so a wrong
     * type fails at the caller. Returns null when the browser is null or closed, when there is no
     * main frame, or when execution throws.
     */
    public <T> T executeJavaScript(String javascript) {

        T result = null;
        try {
            if (jxBrowser != null && !jxBrowser.isClosed()) {
                var mainFrame = jxBrowser.mainFrame().orElse(null);
                if (mainFrame == null) {
                    LOG.info("Skipping JS execution - main frame is not available");
                    return null;
                }
                result = mainFrame.executeJavaScript(javascript);
            } else {
                LOG.info("Skipping JS execution - browser is null or closed");
            }
        } catch (ObjectClosedException e) {
            LOG.info("Skipping JS execution - browser object is closed", e);
        } catch (Exception e) {
            LOG.info("Error during JS execution", e);
        }
        return result;
    }

    public void loadURL(String url) {
        if (jxBrowser != null && !jxBrowser.isClosed()) {
            // The blank-url check runs only when the browser is open; otherwise only the closed
            // case is logged.
            if (url == null || url.isBlank()) {
                LOG.warn("Skipping loadURL - empty url");
                return;
            }
            jxBrowser.navigation().loadUrl(url);
        } else {
            LOG.info("Skipping loadURL - browser is null or closed");
        }
    }

    /**
     * Unlike loadURL, this has no null or closed check, so jxBrowser must be set.
     */
    public void loadHTML(String html) {
        jxBrowser.navigation().loadHtml(html);
    }

    /**
     * Does nothing when there is no main frame.
     */
    public void print() {
        jxBrowser.mainFrame().ifPresent(Frame::print);
    }

    public void refresh() {
        jxBrowser.navigation().reloadIgnoringCache();
    }

    /**
     * Showing takes three queued steps: show, iconify, then restore, raise and focus. Each step
     * runs only after the previous one has been processed.
     */
    public void setVisible(boolean visible) {
        Platform.runLater(() -> {
            if (visible) {
                stage.show();
                tabManager.show();
                Platform.runLater(() -> {
                    stage.setIconified(true);
                    Platform.runLater(() -> {
                        stage.setIconified(false);
                        stage.toFront();
                        stage.requestFocus();
                        if (browserView != null) {
                            browserView.requestFocus();
                        }
                    });
                });
            } else {
                // tabManager must already exist, as it must when showing.
                stage.hide();
                tabManager.hide();
            }
        });
    }

    /**
     * The lock makes check-then-add atomic. SREBrowser does not override equals, so the check
     * compares identity.
     */
    private void addToBrowserList() {
        synchronized (BROWSERS) {
            for (SREBrowser b : BROWSERS) {
                if (b.equals(this)) {
                    LOG.debug("Browser already exists, skipping add");
                    return;
                }
            }
            BROWSERS.add(this);
        }
    }

    private void removeFromBrowserList(SREBrowser sreBrowser) {
        BROWSERS.remove(sreBrowser);
    }

    /**
     * Iterates over a copy, so browsers added or removed during the loop do not disturb it. A null
     * message is concatenated as the text null.
     */
    public static void logToAbe(String message, String level) {
        for (SREBrowser browser : new ArrayList<>(BROWSERS)) {
            if (browser.isBrowserLoaded) {
                browser.executeJavaScript("if(typeof log$ !== \"undefined\" && typeof log$.log !== \"undefined\") log$.log(`"
                        + escapeForTemplateLiteral(message) + "`,`" + escapeForTemplateLiteral(level) + "`);");
            }
        }
    }

    // Keeps the text inside a JS template literal from ending it or interpolating code
    private static String escapeForTemplateLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes must be doubled first. Example: a backtick becomes \`, whereas doubling
        // afterwards would make it \\` and end the literal. Likewise, "${x}" becomes "\${x}", so
        // nothing is interpolated.
        return value.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$");
    }

    /**
     * SCORE_REPORT answers true without running script. Other types read window.name, which must
     * equal "scoreReport" exactly; a missing window or a script failure gives false.
     */
    public boolean isPrimaryScoreReportWindow() {

        if (SREBrowserType.SCORE_REPORT.equals(getSreBrowserType())) {
            return true;
        }

        try {
            JsObject windowObject = executeJavaScript("window");
            if (windowObject == null) {
                return false;
            }

            String windowName = windowObject.property("name").orElse("").toString();
            LOG.debug("Browser window name: {}", windowName);

            return SCORE_REPORT_WINDOW_NAME.equals(windowName);
        } catch (Exception ex) {
            LOG.info("Failed to determine if this window is the primary score report window.", ex);
            return false;
        }
    }

    public void startTabUI(TabUIOptions tabUIOptions, Promise promise) {
        // Delegates to tabManager, which is null until initializeStage's task has run, as are the
        // other tab methods below.
        tabManager.startTabUI(tabUIOptions, promise);
    }

    public void addTab(TabOptions tabOptions, Promise promise) {
        tabManager.addTab(tabOptions, promise);
    }

    public void endTabUI(Promise promise) {
        tabManager.endTabUI(promise);
    }

    public void getTabs(Promise promise) {
        tabManager.getTabs(promise);
    }

    public TabManager getTabManager() {
        return tabManager;
    }

    public void closeTab(String tabId, Promise promise) {
        tabManager.closeTab(tabId, promise);
    }

    public Browser getTabBrowser(String tabId) {
        return tabManager.getTabBrowser(tabId);
    }

    public void focusBrowser() {
        // stage must be set by the time the queued task runs.
        Platform.runLater(() -> stage.requestFocus());
    }
}
