package com.dorlera.exam.securerenderingengine.jxbrowser.tabs;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.CreatePopupCallback;
import com.teamdev.jxbrowser.browser.callback.input.PressKeyCallback;
import com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.TabLimitBehavior;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.TabOrientation;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.TabPanePosition;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.exception.TabLimitReachedException;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.request.TabOptions;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.request.TabUIOptions;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.TabInfo;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.event.TabCreatedEvent;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.event.TabMaxLimitReachedEvent;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.event.TabNavigationBlockedEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.layout.BorderPane;
import javafx.stage.Screen;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A component that contains a navigation pane along with the browser tab view
 */
public class TabPane {
    private static final Logger LOG = LoggerFactory.getLogger(TabPane.class);
    private static final String TAB_ID_NOT_VALID_MESSAGE = "Tab ID %s is not valid.";
    private final TabUIOptions tabUIOptions;
    private final List<Tab> openTabs = new ArrayList<>();
    private final BorderPane pane;
    private Consumer<String> tabClosedConsumer;
    private Tab currentTab;
    private final NavigationBar navigationBar;
    private final Browser driverBrowser;

    /**
     * Creates an instance of a TabPane
     *
     * @param tabUIOptions the options to configure the TabPane
     * @param driverBrowser the jxBrowser instance used when creating new tabs
     */
    public TabPane(TabUIOptions tabUIOptions, Browser driverBrowser){
        this.tabUIOptions = tabUIOptions;
        this.driverBrowser = driverBrowser;
        this.navigationBar = createNavigationBar(tabUIOptions);
        this.pane = createPane(navigationBar);
    }

    private NavigationBar createNavigationBar(TabUIOptions tabUIOptions) {
        NavigationBar navigationBar = new NavigationBar(tabUIOptions, this);
        try {
            navigationBar.setOnHomeAction(event -> {
                if (currentTab != null) {
                    currentTab.goHome();
                    currentTab.focus();
                }
            });
        } catch (Exception e) {
            LOG.error("Exception occurred while navigating to home page");
        }
        try {
            navigationBar.setOnBackAction(event -> {
                if (currentTab != null) {
                    currentTab.goBack();
                    currentTab.focus();
                }
            });
        } catch (Exception e) {
            LOG.error("Exception occurred while navigating to previous page");
        }
        try {
            navigationBar.setOnForwardAction(event -> {
                if (currentTab != null) {
                    currentTab.goForward();
                    currentTab.focus();
                }
            });
        } catch (Exception e) {
            LOG.error("Exception occurred while navigating to next page");
        }
        try {
            navigationBar.setOnRefreshAction(event -> {
                if (currentTab != null) {
                    currentTab.refresh();
                    currentTab.focus();
                }
            });
        } catch (Exception e) {
            LOG.error("Exception occurred while refreshing page");
        }
        return navigationBar;
    }

    private BorderPane createPane(NavigationBar navigationBar) {
        BorderPane pane = new BorderPane();
        // Only the axis that the tab strip runs along is allowed to shrink to zero.
        if (tabUIOptions.getTabPanePosition() == TabPanePosition.LEFT || tabUIOptions.getTabPanePosition() == TabPanePosition.RIGHT) {
            pane.setMinWidth(0);
        } else {
            pane.setMinHeight(0);
        }
        pane.setPrefHeight(Screen.getPrimary().getBounds().getHeight());
        pane.setPrefWidth(Screen.getPrimary().getBounds().getWidth());
        pane.setTop(navigationBar.getNode());
        return pane;
    }

    /**
     * Primary implementation for opening a tab. Creates a new Tab with the specified tabOptions, unless there is
     * a Tab with a matching name as specified by tabOptions.name. In that case a navigation event is created in
     * the existing Tab. Note that tab limit rules still apply for replacing existing browser views.
     *
     * @param tabOptions specifies the desired tab to be opened
     * @return the Id of the TabBrowserView
     * @throws com.dorlera.exam.securerenderingengine.jxbrowser.tabs.exception.TabLimitReachedException if TabUIOptions.tabLimitBehavior is TabUIOptions.TabLimitBehavior.ERROR
     */
    public String addTab(TabOptions tabOptions) {
        return addTab(tabOptions, null);
    }

    /**
     * Primary implementation for opening a tab. Creates a new Tab with the specified tabOptions, unless there is
     * a Tab with a matching name as specified by tabOptions.name. In that case a navigation event is created in
     * the existing Tab. Note that tab limit rules still apply for replacing existing browser views.
     *
     * This method is used when attempting to preserve the parent TabBrowserView Id.
     *
     * @param tabOptions specifies the desired tab to be opened
     * @param sourceTabId the source tab that was providing interaction within the page
     * @return the tabId of the created or navigated tab
     * @throws com.dorlera.exam.securerenderingengine.jxbrowser.tabs.exception.TabLimitReachedException if TabUIOptions.tabLimitBehavior is TabUIOptions.TabLimitBehavior.ERROR
     */
    public String addTab(TabOptions tabOptions, String sourceTabId) {
        try {
            // A tab whose name matches is reused and navigated instead of creating a new one; null
            // or empty names never match, so unnamed requests always count against the limit.
            Tab tab = findTabWithName(tabOptions.getName());
            if (tab == null) {
                // Below the limit a new tab is created; with LEFT_TO_RIGHT it is appended at the
                // end, otherwise it is inserted at index 0 so the newest tab comes first.
                if (openTabs.size() < tabUIOptions.getTabLimit()) {
                    tab = createNewTab(tabOptions);
                    openTabs.add(tabUIOptions.getOrientation() == TabOrientation.LEFT_TO_RIGHT ? openTabs.size() : 0, tab);
                    navigationBar.addTabButton(tab.getTabButton());
                    try {
                        TabEventManager.getInstance().publish(new TabCreatedEvent(new TabInfo(tab.getId(), tab.getCurrentUrl(), tabOptions)));
                    } catch (Exception e) {
                        LOG.error("Exception calling TabCreatedEvent", e);
                    }
                } else if (tabUIOptions.getTabLimitBehavior() == TabLimitBehavior.REPLACE){
                    // At the limit with REPLACE, the last tab in the list is reused, so the oldest
                    // tab under RIGHT_TO_LEFT style insertion or the newest under LEFT_TO_RIGHT is
                    // overwritten.
                    tab = openTabs.get(openTabs.size() - 1);
                    tab.replace(tabOptions);
                    try {
                        TabEventManager.getInstance().publish(new TabMaxLimitReachedEvent(findTabInfo(sourceTabId), tabOptions.getStartUrl(), TabLimitBehavior.REPLACE.getValue()));
                    } catch (Exception e) {
                        LOG.error("Exception calling TabMaxLimitReachedEvent", e);
                    }
                } else {
                    // The limit event is published before the throw so listeners see it even
                    // though the caller gets an exception; sourceTabId may be null, giving a null
                    // TabInfo.
                    TabEventManager.getInstance().publish(new TabMaxLimitReachedEvent(findTabInfo(sourceTabId), tabOptions.getStartUrl(), TabLimitBehavior.ERROR.getValue()));
                    throw new TabLimitReachedException(String.format("Tab limit of %d reached, cannot open new tab.", tabUIOptions.getTabLimit()));
                }
            } else {
                tab.replace(tabOptions);
            }

            return tab.getId();
        } catch (TabLimitReachedException e) {
            throw e;
        } catch (Exception e) {
            LOG.error("Unable to create tab", e);
        }
        return null;
    }

    /**
     * Method to find {@link TabInfo} that corresponds to the provided Id
     * @param tabId the Id of the desired TabInfo
     * @return if an open tab is found with provided Id, the open tabInfo object, else return NULL
     */
    @Nullable
    private TabInfo findTabInfo(String tabId) {
        if (tabId == null) {
            return null;
        }
        return openTabs.stream().filter(tab -> tab.getId().equals(tabId)).map(Tab::getTabInfo).findFirst().orElse(null);
    }

    /**
     * Method to find Tab with the provided name
     * @param name the name of the desired tab
     * @return if an open tab is found with provided name, the open tab object, else return NULL
     */
    @Nullable
    private Tab findTabWithName(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        return openTabs.stream()
                .filter(openTab -> name.equals(openTab.getTabOptions().getName()))
                .findFirst().orElse(null);
    }

    @NotNull
    private Tab createNewTab(TabOptions tabOptions) {
        Tab newTab = new Tab(tabOptions, driverBrowser,
                tabUIOptions.getColorScheme(), tabUIOptions.getOrientation(),
                navigationBar::handleTabNavigation,
                (url, tab) -> {
                    // Links that ask for a new tab get no name and no frame name, so they always
                    // open a fresh tab rather than reusing a named one, inheriting the parent's
                    // button and navigation settings.
                    final TabOptions newTabOptions = new TabOptions(
                            null,
                            url,
                            tab.getTabOptions().getCanOpenTab(),
                            tab.getTabOptions().getShowCloseButton(),
                            null,
                            tab.getTabOptions().getDisplayedNavigation());
                    // addTab touches openTabs and JavaFX nodes, so the call is moved onto the FX
                    // thread; failures are only logged because nothing waits on this result.
                    Platform.runLater(() -> {
                        try {
                            addTab(newTabOptions, tab.getId());
                        } catch (Exception ex) {
                            LOG.error(ex.getMessage());
                        }
                    });
                }
        );

        // Start Navigation Callback
        try {
            // Every navigation, including subframes, is checked against the allow and deny lists;
            // only main-frame blocks publish an event, while blocked subframes are dropped
            // silently.
            newTab.getBrowser().navigation().set(StartNavigationCallback.class, params -> {
                if (URLVerifier.isUrlDisallowed(params.url(), tabUIOptions.getAllowedUrls(), tabUIOptions.getDisallowedUrls())) {
                    if (params.isMainFrame()) {
                        TabEventManager.getInstance().publish(new TabNavigationBlockedEvent(newTab.getTabInfo(), params.url()));
                    }
                    return StartNavigationCallback.Response.ignore();
                }
                return StartNavigationCallback.Response.start();
            });
        } catch (Exception e) {
            LOG.error("Exception occurred while starting navigation callback", e);
        }

        newTab.getBrowser().set(PressKeyCallback.class, new TabShortcutKeyPressHandler(this, newTab));
        newTab.getTabButton().setOnAction(() -> focusTab(newTab.getId()));
        newTab.getTabButton().setOnCloseAction(event -> closeTab(newTab.getId()));
        newTab.setTabPane(this);
        setPopupCallback(newTab);
        return newTab;
    }

    private void setPopupCallback(Tab tab) {
        // Popups are always suppressed; allowed ones are reopened as tabs or loaded into the
        // current tab instead of getting their own window.
        tab.getBrowser().set(CreatePopupCallback.class, params -> {
            if (URLVerifier.isUrlDisallowed(params.targetUrl(), tabUIOptions.getAllowedUrls(), tabUIOptions.getDisallowedUrls())) {
                TabEventManager.getInstance().publish(new TabNavigationBlockedEvent(tab.getTabInfo(), params.targetUrl()));
                return CreatePopupCallback.Response.suppress();
            }

            final TabOptions currentTabOptions = tab.getTabOptions();

            if (currentTabOptions.getCanOpenTab()) {
                final TabOptions tabOpenedTabOptions = new TabOptions(
                        params.targetName(),
                        params.targetUrl(),
                        currentTabOptions.getCanOpenTab(),
                        currentTabOptions.getShowCloseButton(),
                        params.targetName() /* always set frameName to targetName for provided tabs */,
                        currentTabOptions.getDisplayedNavigation());

                // addTab touches openTabs and JavaFX nodes, so it runs later on the FX thread and
                // the popup callback returns without waiting for tab creation; a limit error is
                // only logged there.
                Platform.runLater(() -> {
                    try {
                        // With REPLACE or a matching targetName this may return an existing tab's
                        // id; a null id from a failed create is passed to focusTab, which then
                        // does nothing.
                        String tabOpenedTabId = addTab(tabOpenedTabOptions, tab.getId());
                        focusTab(tabOpenedTabId);
                    } catch (TabLimitReachedException ex) {
                        LOG.error(ex.getMessage());
                    }
                });
            } else {
                // Tabs that may not open new tabs load the popup URL into the focused tab, which
                // is not necessarily the tab that raised the popup.
                if (currentTab == null) {
                    LOG.error("No tabs are currently open to navigate.");
                    throw new IllegalStateException("No tabs are currently open to navigate.");
                }

                currentTab.getBrowser().navigation().loadUrl(params.targetUrl());
            }
            return CreatePopupCallback.Response.suppress();
        });
    }

    /**
     * Focuses the tab from offset of the current focused tab
     * <br>
     * For example calling this function with offset as <pre>-1</pre> will focus
     * the tab with index <pre>(current index - 1)</pre>
     *
     * @param offset the offset from the current index of the focused tab
     */
    public void focusOffsetFromCurrent(int offset) {
        // Assumes a tab is focused; with no current tab this throws a NullPointerException.
        int currentIndex = findTabIndex(currentTab.getId());

        if (currentIndex != -1) {
            int offsetIndex = currentIndex + offset;
            // Wraps only by one step: with 3 tabs, index 0 and offset -1 gives the last tab, index
            // 2 and offset +1 gives the first.
            if (offsetIndex < 0) {
                // When offset is negative and we reach the first tab, then we focus the last tab
                focusTab(openTabs.size() - 1);
            } else if (offsetIndex >= openTabs.size()) {
                // When offset is +ve and we reach the last tab, then we focus the first tab
                focusTab(0);
            } else focusTab(offsetIndex);
        }
    }

    /**
     * Focuses a Tab by index
     *
     * @param index the index of the Tab to focus
     */
    public void focusTab(int index) {
        if (index >= 0 && index < openTabs.size()) {
            focusTab(openTabs.get(index).getId());
        }
    }

    /**
     * Focuses a Tab by Id.
     *
     * @param tabId the Id of the desired Tab
     */
    public void focusTab(String tabId) {
        // Does nothing if the id is already focused or not in openTabs, so repeated or stale calls
        // are harmless.
        if ((currentTab == null || !currentTab.getId().equals(tabId)) && openTabs.stream().anyMatch(tab -> tab.getId().equals(tabId))) {
            if (currentTab != null && currentTab.getFindBar() != null) {
                currentTab.getFindBar().hide();
            }

            // Every other tab is unfocused while the loop picks the new current tab, so only one
            // tab stays focused.
            for (Tab tab : openTabs) {
                if (tab.getId().equals(tabId)) {
                    currentTab = tab;
                } else {
                    tab.unfocus();
                }
            }

            if (currentTab != null) {
                // The view swap runs later on the FX thread, since focusTab is also called from
                // worker threads such as the popup and close handlers.
                Platform.runLater(() -> {
                    pane.setCenter(currentTab.getBrowserView());
                    currentTab.focus();
                    navigationBar.handleTabFocus();
                    if (currentTab.isFindBarVisible()) {
                        navigationBar.restoreFindBarIfVisible(currentTab);
                    }
                });
            }
        }
    }

    /**
     * Closes the Tab with the matching Id
     *
     * @param tabId the ID of the Tab to close
     */
    public void closeTab(String tabId) {
        int index = findTabIndex(tabId);
        if (index == -1) {
            throw new IllegalArgumentException(String.format(TAB_ID_NOT_VALID_MESSAGE, tabId));
        } else {
            Tab tab = openTabs.get(index);
            // Removal runs later on the FX thread, so the index is looked up again there: an
            // earlier queued close may have shifted openTabs or closed this tab already. The
            // button index must match the list index.
            Platform.runLater(() -> {
                int currentIndex = openTabs.indexOf(tab);
                if (currentIndex == -1) {
                    return;
                }
                openTabs.remove(currentIndex);
                navigationBar.removeTabButton(currentIndex);
                if (currentTab != null && currentTab.getId().equals(tabId) && !openTabs.isEmpty()) {
                    // Focus moves to the tab that slid into the closed slot, or the new last tab
                    // if the last one was closed: closing index 2 of 3 shows index 1.
                    int indexToShow = currentIndex < openTabs.size() ? currentIndex : currentIndex - 1;
                    focusTab(openTabs.get(indexToShow).getId());
                }
                // The browser is closed after focus has moved, so the pane never shows a closed
                // view; the close listener runs last.
                tab.close();
                if (tabClosedConsumer != null) {
                    tabClosedConsumer.accept(tabId);
                }
            });
        }
    }

    private int findTabIndex(String tabId) {
        int index = -1;
        for (int i = 0; i < openTabs.size(); i++) {
            if (openTabs.get(i).getId().equals(tabId)) {
                index = i;
                break;
            }
        }
        return index;
    }

    public BorderPane getPane() {
        return pane;
    }

    public List<Tab> getTabs() {
        return openTabs;
    }

    public NavigationBar getNavigationBar() {
        return navigationBar;
    }

    public int getTabCount() {
        return openTabs.size();
    }

    /**
     * Adds a consumer that will be fired when a tab is closed
     *
     * @param tabClosedConsumer the consumer to be called when a Tab is closed
     */
    public void onTabClosed(Consumer<String> tabClosedConsumer) {
        this.tabClosedConsumer = tabClosedConsumer;
    }

    /**
     * Closes all tab browser instances in all open tabs
     */
    public void closeAllTabBrowsers() {
        try {
            for (Tab tab : openTabs) {
                tab.close();
            }
        } catch (Exception e) {
            LOG.error("Unable to close all the tabs");
        }
    }

    /**
     * Returns current focused tab
     *
     * @return a current focused tab
     */
    public Tab getCurrentTab() {
        return this.currentTab;
    }
}
