/*
 * Splits the primary screen between the main browser window and a separate undecorated window that
 * holds a tab pane, and answers tab requests through promises. Callers must call startTabUI first,
 * which stores the options that addTab and closeTab check, and endTabUI to tear everything down.
 * addTab creates the tab pane and its window on first use; closing the last tab or ending the UI
 * restores the main window to full screen and drops the pane. Dragging the resize bar between the
 * two windows resizes both, and releasing it publishes a resize event through TabEventManager.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs;

import com.google.gson.JsonIOException;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.view.javafx.BrowserView;
import com.dorlera.exam.securerenderingengine.Promise;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.ErrorStatusCode;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.TabPanePosition;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.exception.TabLimitReachedException;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.request.TabOptions;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.request.TabUIOptions;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.ErrorResponse;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.TabResponse;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.event.TabResizedEvent;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TabManager
{

    private static final Logger LOGGER = LoggerFactory.getLogger(TabManager.class);
    /**
     * A fraction of the screen dimension, not a percent: during a drag the main window can grow to
     * at most 95% of that dimension, so the tab window keeps at least 5%.
     */
    public static final double TAB_PANE_MINIMUM_SIZE_PERCENTAGE = 0.05;

    private final Browser driverBrowser;
    private final BrowserView mainPaneContent;
    private final Stage mainStage;
    /**
     * Set only on the JavaFX thread when the tab pane is first created, and closed and set to null
     * there when the pane is dropped.
     */
    private Stage tabStage;
    /**
     * Non-null from startTabUI until endTabUI; addTab and closeTab use it to tell whether the tab
     * UI has been started.
     */
    private TabUIOptions tabUIOptions;
    /**
     * Null until the first addTab and again after the last tab closes or the UI ends, so each
     * method that uses it checks for null.
     */
    private TabPane tabsPane;
    /**
     * Set by a drag on the resize bar and cleared once the resize event is published, so a click
     * on the bar without a drag publishes nothing.
     */
    private boolean tabPaneResized;
    /**
     * True only while endTabUI runs, so startTabUI and a second endTabUI are rejected during
     * teardown.
     */
    private boolean ending;

    public TabManager(Browser driverBrowser, BrowserView mainPaneBrowserView, Stage stage)
    {
        this.driverBrowser = driverBrowser;
        this.mainPaneContent = mainPaneBrowserView;
        this.mainStage = stage;
    }

    /**
     * Rejects while teardown is running or when options are already stored. Otherwise it only
     * stores the options and resolves; no window is created until the first addTab. Any exception
     * is only logged, and the promise is then left unsettled.
     */
    public void startTabUI(TabUIOptions tabUIOptions, Promise promise)
    {
        try
        {
            if (this.ending || this.tabUIOptions != null)
            {
                promise.reject(new ErrorResponse(
                        ErrorStatusCode.ILLEGAL_STATE.getValue(),
                        this.ending ?
                                "Please wait for endTabUI to complete before starting again." :
                                "startTabUI already called, please call endTabUI before calling again."
                ));
                LOGGER.info("Starting of TabUI is rejected");
                return;
            }

            this.tabUIOptions = tabUIOptions;
            promise.resolve();
            LOGGER.info("TabUI started");
        }
        catch (Exception e)
        {
            LOGGER.error("Unable to startTabUI", e);
        }
    }

    /**
     * Checks run in order: started, then URL allowed by the stored allow and deny lists, then lazy
     * pane creation. A new tab is focused and the promise resolves with its id. When the tab limit
     * is reached the promise is rejected with TAB_LIMIT_REACHED.
     */
    public void addTab(TabOptions tabOptions, Promise promise)
    {
        if (this.tabUIOptions == null)
        {
            promise.reject(new ErrorResponse(
                    ErrorStatusCode.ILLEGAL_STATE.getValue(),
                    "startTabUI must be called before addTab"
            ));
            LOGGER.error(
                    "startTabUI must be called before addTab");
            return;
        }

        if (URLVerifier.isUrlDisallowed(tabOptions.getStartUrl(),
                this.tabUIOptions.getAllowedUrls(), this.tabUIOptions.getDisallowedUrls()))
        {
            promise.reject(new ErrorResponse(
                    ErrorStatusCode.UNSPECIFIED.getValue(),
                    String.format("URL %s is not allowed per startTabUI configuration", tabOptions.getStartUrl())));
            LOGGER.error("URL {} is not allowed per startTabUI configuration", tabOptions.getStartUrl());
            return;
        }

        if (tabsPane == null)
        {
            initializeTabsPane();
        }

        try
        {
            String tabId = tabsPane.addTab(tabOptions);

            if (StringUtils.isNotEmpty(tabId))
            {
                tabsPane.focusTab(tabId);
                promise.resolve(new TabResponse(tabId));
            }
        }
        catch (TabLimitReachedException ex)
        {
            promise.reject(new ErrorResponse(
                    ErrorStatusCode.TAB_LIMIT_REACHED.getValue(),
                    ex.getMessage()
            ));
            LOGGER.error("Tab Limit Reached", ex);
        }
    }

    /**
     * Resolves with an empty list when no pane exists; otherwise it resolves with one info object
     * per tab, in the pane's order. A JsonIOException raised while building the list becomes an
     * INVALID_OPTIONS rejection.
     */
    public void getTabs(Promise promise)
    {
        try
        {
            promise.resolve(tabsPane == null ?
                    Collections.emptyList() :
                    tabsPane.getTabs()
                            .stream()
                            .map(Tab::getTabInfo)
                            .collect(Collectors.toList()));
        }
        catch (JsonIOException ex)
        {
            promise.reject(new ErrorResponse(
                    ErrorStatusCode.INVALID_OPTIONS.getValue(),
                    ex.getMessage()
            ));
        }
    }

    /**
     * An unknown id, or a call before any tab exists, ends as an INVALID_OPTIONS rejection through
     * the IllegalArgumentException handler.
     */
    public void closeTab(String tabId, Promise promise)
    {
        if (this.tabUIOptions == null)
        {
            promise.reject(new ErrorResponse(
                    ErrorStatusCode.ILLEGAL_STATE.getValue(),
                    "startTabUI must be called before calling closeTab"
            ));
            LOGGER.error("Error attempting to close tab: startTabUI must be called before calling closeTab");
            return;
        }

        try
        {
            LOGGER.info("Closing tabs");
            // After startTabUI but before the first addTab, or after the last tab closed, there is
            // no tab pane and so no tab with this id.
            if (tabsPane == null)
            {
                throw new IllegalArgumentException(String.format("Tab ID %s is not valid.", tabId));
            }
            tabsPane.closeTab(tabId);
            promise.resolve();
        }
        catch (IllegalArgumentException ex)
        {
            promise.reject(new ErrorResponse(
                    ErrorStatusCode.INVALID_OPTIONS.getValue(),
                    ex.getMessage()));

            LOGGER.error("Error attempting to close tab ", ex);
        }
    }

    /**
     * Screen size and side are read on the calling thread; building and showing the tab window and
     * moving the main window are queued on the JavaFX thread.
     */
    private void initializeTabsPane()
    {
        this.tabsPane = new TabPane(this.tabUIOptions, driverBrowser);
        // When the last tab closes, the windows return to the full-screen layout and the pane is
        // dropped, so the next addTab builds a fresh one.
        this.tabsPane.onTabClosed(tabId -> {
            if (this.tabsPane.getTabCount() == 0)
            {
                resetFullScreen();
            }
        });

        double screenWidth = Screen.getPrimary()
                .getBounds()
                .getWidth();
        double screenHeight = Screen.getPrimary()
                .getBounds()
                .getHeight();
        boolean isLeftOrRight = this.tabUIOptions.getTabPanePosition()
                .isLeftOrRight();

        Platform.runLater(() -> {

            // The float cast applies to the integer before dividing, so the division is
            // fractional: 25 gives 0.25, not 0.
            float sizePercentage = (float) this.tabUIOptions
                    .getSizePercentage()
                    .intValue() / 100;
            double tabWindowSize = isLeftOrRight ?
                    screenWidth * sizePercentage :
                    screenHeight * sizePercentage;

            this.tabStage = initializeTabStage(tabWindowSize);
            this.tabStage.show();

            // With LEFT, 25% and a 1920-wide screen, the tab window is 480 wide, and the main
            // window moves to x = 480 with width 1440 and full height.
            this.mainStage.setX(this.tabUIOptions.getTabPanePosition()
                    .equals(TabPanePosition.LEFT) ?
                    tabWindowSize :
                    0);
            this.mainStage.setY(this.tabUIOptions.getTabPanePosition()
                    .equals(TabPanePosition.TOP) ?
                    tabWindowSize :
                    0);
            this.mainStage.setHeight((isLeftOrRight ? screenHeight : screenHeight - tabWindowSize));
            this.mainStage.setWidth((isLeftOrRight ? screenWidth - tabWindowSize : screenWidth));
        });
    }

    /**
     * Places the tab window on the screen edge named by the position. It stacks the pane and the
     * resize bar in a row for left or right and in a column for top or bottom.
     */
    private Stage initializeTabStage(double tabWindowSize)
    {
        TabPanePosition tabPanePosition = this.tabUIOptions.getTabPanePosition();
        double screenWidth = Screen.getPrimary()
                .getBounds()
                .getWidth();
        double screenHeight = Screen.getPrimary()
                .getBounds()
                .getHeight();

        Stage tabStage = new Stage();
        tabStage.setFullScreenExitHint(""); // suppress hint to press escape to exit fullscreen mode
        tabStage.initStyle(StageStyle.UNDECORATED); // Get rid of Title Bar
        tabStage.setX(tabPanePosition.equals(TabPanePosition.RIGHT) ?
                screenWidth - tabWindowSize :
                0);
        tabStage.setY(tabPanePosition.equals(TabPanePosition.BOTTOM) ?
                screenHeight - tabWindowSize :
                0);
        tabStage.setHeight((tabPanePosition.isLeftOrRight() ?
                screenHeight :
                tabWindowSize));
        tabStage.setWidth((tabPanePosition.isLeftOrRight() ?
                tabWindowSize :
                screenWidth));

        Rectangle resizeBar = createResizeBar();
        Node[] nodeOrder;
        // The bar goes on the side that faces the main window: before the pane for RIGHT or
        // BOTTOM, after it for LEFT or TOP.
        if (this.tabUIOptions.getTabPanePosition() == TabPanePosition.RIGHT ||
                this.tabUIOptions.getTabPanePosition() == TabPanePosition.BOTTOM)
        {
            nodeOrder = new Node[]{resizeBar, tabsPane.getPane()};
        }
        else
        {
            nodeOrder = new Node[]{tabsPane.getPane(), resizeBar};
        }

        Parent sceneRoot = tabPanePosition.isLeftOrRight() ?
                new HBox(nodeOrder) :
                new VBox(nodeOrder);

        // Create a new Scene
        Scene scene = new Scene(sceneRoot);
        // requireNonNull makes a missing fx-style.css resource fail here with a
        // NullPointerException instead of a later null dereference.
        scene.getStylesheets()
                .add(Objects.requireNonNull(Thread.currentThread()
                                .getContextClassLoader()
                                .getResource("fx-style.css"))
                        .toExternalForm());

        // Consume drag-over events on the main scene
        this.mainStage.getScene()
                .addEventFilter(DragEvent.DRAG_OVER, Event::consume);

        tabStage.setScene(scene);
        return tabStage;
    }

    /**
     * Returns the screen dimension along which the split runs: width for left or right panes,
     * height for top or bottom.
     */
    private double getScalingSize()
    {
        double screenWidth = Screen.getPrimary()
                .getBounds()
                .getWidth();
        double screenHeight = Screen.getPrimary()
                .getBounds()
                .getHeight();

        return this.tabUIOptions.getTabPanePosition().isLeftOrRight() ?
                screenWidth :
                screenHeight;
    }

    /**
     * Makes a 4-pixel bar that spans the whole screen length along the split. The bar gets a
     * resize cursor and drag and release handlers only when resizing is allowed.
     */
    private Rectangle createResizeBar()
    {
        Rectangle resizeBar;
        boolean isLeftOrRight = this.tabUIOptions.getTabPanePosition()
                .isLeftOrRight();
        if (isLeftOrRight)
        {
            resizeBar = new Rectangle(4, Screen.getPrimary()
                    .getBounds()
                    .getHeight(), Color.web("#cdcdcd"));
        }
        else
        {
            resizeBar = new Rectangle(Screen.getPrimary()
                    .getBounds()
                    .getWidth(), 4, Color.web("#cdcdcd"));
        }

        if (this.tabUIOptions.isAllowResize())
        {
            try
            {
                resizeBar.setStyle("-fx-cursor: " + (isLeftOrRight ? "h-resize" : "v-resize"));
                resizeBar.setOnMouseDragged(this::handleResizeMouseDrag);
                resizeBar.setOnMouseReleased((event) -> publishTabResizedEvent(isLeftOrRight));
            }
            catch (Exception e)
            {
                LOGGER.error("Exception while handling resize mouse drag", e);
            }
        }

        return resizeBar;
    }

    /**
     * Turns a drag position into new sizes for both windows and stores the tab pane's share back
     * into the options as a whole percent. For example, on a 1920-wide screen, a main window of
     * 1440 gives round(100 - 75) = 25. Window changes are queued on the JavaFX thread.
     */
    private void handleResizeMouseDrag(MouseEvent event)
    {
        try
        {
            TabPanePosition tabPanePosition = this.tabUIOptions.getTabPanePosition();
            double scalingSize = getScalingSize();
            double mainStageSize = getNewMainStageSize(event);
            Integer tabSizePercentage = Math.toIntExact(
                    Math.round(100 - ((mainStageSize / scalingSize) * 100))
            );

            this.tabUIOptions.setSizePercentage(tabSizePercentage);

            Platform.runLater(() -> {
                if (tabPanePosition.isLeftOrRight())
                {
                    // The two windows always add up to the full dimension. The window on the far
                    // side is moved so that it starts where the other one ends.
                    this.mainStage.setWidth(mainStageSize);
                    this.tabStage.setWidth(scalingSize - mainStageSize);
                    if (TabPanePosition.RIGHT.equals(tabPanePosition))
                    {
                        this.tabStage.setX(mainStageSize);
                    }
                    else
                    {
                        this.mainStage.setX(scalingSize - mainStageSize);
                    }
                }
                else
                {
                    this.mainStage.setHeight(mainStageSize);
                    this.tabStage.setHeight(scalingSize - mainStageSize);
                    if (TabPanePosition.BOTTOM.equals(tabPanePosition))
                    {
                        this.tabStage.setY(mainStageSize);
                    }
                    else
                    {
                        this.mainStage.setY(scalingSize - mainStageSize);
                    }
                }
            });

            this.tabPaneResized = true;
        }
        catch (Exception e)
        {
            LOGGER.error("Exception while handling tab resize using mouse drag", e);
        }
    }

    /**
     * Computes the main window's size from the cursor's screen coordinate. The result is clamped
     * between the minimum driver percentage and 95% of the screen dimension.
     */
    private double getNewMainStageSize(MouseEvent event)
    {
        double scalingSize = getScalingSize();
        double splitPosition = this.tabUIOptions.getTabPanePosition()
                .isLeftOrRight() ?
                event.getScreenX() :
                event.getScreenY();
        double mainStageMinWidth = (scalingSize * this.tabUIOptions.getMinDriverSizePercentage()
                .intValue() / 100);
        double mainStageMaxWidth = scalingSize - (scalingSize * TAB_PANE_MINIMUM_SIZE_PERCENTAGE);
        // For RIGHT or BOTTOM the main window runs from 0 to the cursor; for LEFT or TOP it runs
        // from the cursor to the far edge. For example, LEFT on a 1920 screen with the cursor at
        // 400 gives 1520, which the clamp leaves alone with a 50% minimum (960) and a maximum of
        // 1824.
        double candidateWidth = this.tabUIOptions.getTabPanePosition() == TabPanePosition.RIGHT ||
                this.tabUIOptions.getTabPanePosition() == TabPanePosition.BOTTOM ?
                splitPosition :
                scalingSize - splitPosition;

        return Math.min(
                Math.max(
                        candidateWidth,
                        mainStageMinWidth
                ),
                mainStageMaxWidth
        );
    }

    /**
     * Derives the tab pane's size from the screen dimension minus the main window's current size.
     * It attaches the current tab's info, or null when no tab is current.
     */
    private void publishTabResizedEvent(boolean isLeftOrRight)
    {
        if (this.tabPaneResized)
        {
            double newTabPaneSize;
            if (isLeftOrRight)
            {
                newTabPaneSize = Screen.getPrimary()
                        .getBounds()
                        .getWidth() - this.mainStage.getWidth();
            }
            else
            {
                newTabPaneSize = Screen.getPrimary()
                        .getBounds()
                        .getHeight() - this.mainStage.getHeight();
            }

            TabEventManager.getInstance()
                    .publish(
                            new TabResizedEvent(
                                    newTabPaneSize,
                                    this.tabsPane.getCurrentTab() == null ?
                                            null :
                                            this.tabsPane.getCurrentTab()
                                                    .getTabInfo()
                            )
                    );
            this.tabPaneResized = false;
        }
    }

    /**
     * Setting tabsPane to null happens right away, but the window changes and the closing of the
     * tab window run later on the JavaFX thread.
     */
    private void resetFullScreen()
    {
        try
        {
            if (this.tabsPane != null)
            {
                Platform.runLater(() -> {
                    this.mainStage.setWidth(Screen.getPrimary()
                            .getBounds()
                            .getWidth());
                    this.mainStage.setHeight(Screen.getPrimary()
                            .getBounds()
                            .getHeight());
                    this.mainStage.setX(0);
                    this.mainStage.setY(0);
                    this.tabStage.close();
                    this.tabStage = null;
                });
                this.tabsPane = null;
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Unable to reset full screen", e);
        }
    }

    /**
     * Keeps a reference to the pane because resetFullScreen sets the field to null, yet that
     * pane's tab browsers still need closing afterward. Clearing the options makes later addTab
     * and closeTab calls reject until startTabUI is called again.
     */
    public void endTabUI(Promise promise)
    {
        try
        {
            if (this.ending)
            {
                promise.reject(new ErrorResponse(
                        ErrorStatusCode.ILLEGAL_STATE.getValue(),
                        "Tab UI is already ending."
                ));
                LOGGER.info("Tab UI is already ending.");
                return;
            }

            this.ending = true;
            TabPane tempTabPane = this.tabsPane;
            resetFullScreen();
            this.tabUIOptions = null;
            if (tempTabPane != null)
            {
                tempTabPane.closeAllTabBrowsers();
            }

            // All listeners registered with TabEventManager are removed, so listeners do not carry
            // over into a later tab UI session.
            TabEventManager.getInstance()
                    .removeAllListeners();

            this.ending = false;
            LOGGER.info("TabUI ended");
            promise.resolve();
        }
        catch (Exception e)
        {
            LOGGER.error("Unable to endTabUI", e);
        }
    }

    public TabPane getTabsPane()
    {
        return this.tabsPane;
    }

    public TabUIOptions getTabUIOptions()
    {
        return this.tabUIOptions;
    }

    /**
     * Returns the browser of the first tab whose id equals the given one. The id must not be null
     * if any tab exists, because equals is called on each tab's id.
     */
    public Browser getTabBrowser(String tabId)
    {
        if (tabsPane == null)
        {
            return null;
        }

        Optional<Tab> matchingTab = tabsPane.getTabs()
                .stream()
                .filter(tab -> tab.getId()
                        .equals(tabId))
                .findFirst();

        // Returns null instead of throwing when no tab matches
        return matchingTab.map(Tab::getBrowser)
                .orElse(null);
    }

    /**
     * Does nothing when no tab window exists, for example before the first addTab or after the
     * last tab has closed.
     */
    public void show()
    {
        if (Objects.nonNull(this.tabStage))
        {
            this.tabStage.show();
        }
    }

    public void hide()
    {
        if (Objects.nonNull(this.tabStage))
        {
            this.tabStage.hide();
        }
    }

}
