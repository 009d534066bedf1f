/*
 * Runs one browser tab: it creates its own JxBrowser Browser on the driver browser's engine, a
 * JavaFX BrowserView and a TabButton. The constructor wires callbacks and listeners onto the new
 * browser before loading the start URL, so JavaScript bridges, title tracking, the loading
 * indicator and favicon updates are in place for the first page. Committed main-frame navigations
 * update currentUrl and publish events through TabEventManager, and while focused the tab also
 * hands its Navigation to the navigation consumer. The browser callbacks read the focused flag,
 * tabOptions and isTitleDynamic when they fire, so focus, unfocus and replace change how later
 * events are handled.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.callback.ShowContextMenuCallback;
import com.teamdev.jxbrowser.browser.callback.input.PressMouseCallback;
import com.teamdev.jxbrowser.browser.event.FaviconChanged;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadStarted;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;
import com.teamdev.jxbrowser.ui.Point;
import com.teamdev.jxbrowser.view.javafx.BrowserView;
import com.teamdev.jxbrowser.view.javafx.graphics.BitmapImage;
import com.dorlera.exam.securerenderingengine.jxbrowser.WindowWrapper;
import com.dorlera.exam.securerenderingengine.jxbrowser.browser.BrowserConfigurerFactory;
import com.dorlera.exam.securerenderingengine.jxbrowser.browser.FindBar;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.DisplayedNavigation;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.TabOrientation;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.request.ColorScheme;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.request.TabOptions;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.TabInfo;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.event.TabBlurEvent;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.event.TabClosedEvent;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.event.TabFocusEvent;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.event.TabNavigationEvent;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.event.TabUrlLoadedEvent;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiConsumer;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tab {
  private static final Logger LOG = LoggerFactory.getLogger(Tab.class);
  public static final String ABOUT_BLANK = "about:blank";
  public static final String DOCUMENT_TITLE_JS = "document.title";
  /**
   * Random UUID generated per instance; it goes into every TabInfo so published events can be
   * matched to this tab.
   */
  private final String id;
  private final TabButton tabButton;
  private final Browser browser;
  private final BrowserView browserView;
  /**
   * Receives the browser's Navigation and the navigation buttons to display; called from focus and
   * from committed main-frame navigations while focused.
   */
  private final BiConsumer<Navigation, List<DisplayedNavigation>> navigationConsumer;
  /**
   * Receives a link URL plus this tab as the source; called from the context menu item and from
   * the page's newTabClient bridge.
   */
  private final BiConsumer<String, Tab> newTabConsumer;
  private TabOptions tabOptions;
  /**
   * Starts as the start URL, is overwritten on each committed main-frame navigation and is reset
   * by replace.
   */
  private String currentUrl;
  private boolean focused;
  /**
   * True when the options title is null or blank; then the button shows the URL first and page
   * titles afterwards, otherwise the fixed title is kept.
   */
  private boolean isTitleDynamic;
  /**
   * Holds the most recently built context menu so a later mouse press in the page can hide it.
   */
  private ContextMenu contextMenu;
  private final FindBar findBar;
  private boolean findBarVisible;

  private TabPane tabPane;  // not final, so that it can be set later

  /**
   * Sets the tab's TabPane
   * @param tabPane the TabPane that holds this tab
   */
  public void setTabPane(TabPane tabPane) {
    this.tabPane = tabPane;
  }

  /**
   * Gets the tab's current TabPane
   * @return the TabPane, or null if it has not been set
   */
  public TabPane getTabPane() {
    return tabPane;
  }


  /**
   * Returns the tab's FindBar
   * @return FindBar
   */
  public FindBar getFindBar() {
    return findBar;
  }
  
  /**
   * Tells whether the FindBar is showing
   * @return true if the FindBar is showing, false if not
   */
  public boolean isFindBarVisible() {
    return findBarVisible;
  }
  
  /**
   * Sets whether the FindBar is showing
   * @param visible true to show it, false to hide it
   */
  public void setFindBarVisible(boolean visible) {
    this.findBarVisible = visible;
  }

  /**
   * The browser and browserView are built before the context menu handler, whose lambda uses
   * browserView, and loadUrl comes last so every listener is registered before the first load; for
   * example a title of "  " makes the button start with the start URL.
   */
  public Tab(final TabOptions tabOptions,
      final Browser driverBrowser,
      final ColorScheme colorScheme,
      final TabOrientation orientation,
      BiConsumer<Navigation, List<DisplayedNavigation>> navigationFinishedConsumer,
      final BiConsumer<String, Tab> newTabConsumer) {
    this.newTabConsumer = newTabConsumer;
    id = UUID.randomUUID().toString();
    currentUrl = tabOptions.getStartUrl();
    this.tabOptions = tabOptions;
    navigationConsumer = navigationFinishedConsumer;
    isTitleDynamic = tabOptions.getTitle() == null || tabOptions.getTitle().trim().isEmpty();
    browser = initializeTabBrowser(driverBrowser, navigationFinishedConsumer);
    if (isTitleDynamic) {
      tabButton = new TabButton(currentUrl, tabOptions.getShowCloseButton(), orientation, colorScheme);
    } else {
      tabButton = new TabButton(tabOptions.getTitle(), tabOptions.getShowCloseButton(), orientation, colorScheme);
    }
    browserView = BrowserView.newInstance(browser);

    setContextMenuHandler(newTabConsumer);
    findBar = new FindBar(this);
    browser.navigation().loadUrl(currentUrl);
  }

  private void setContextMenuHandler(BiConsumer<String, Tab> newTabConsumer) {
    try {
      // Any mouse press in the page hides an open context menu on the JavaFX thread and always
      // lets the press proceed.
      browser.set(PressMouseCallback.class, params -> {
        if (contextMenu != null && contextMenu.isShowing()) {
          Platform.runLater(() -> contextMenu.hide());
        }
        return PressMouseCallback.Response.proceed();
      });
    } catch (Exception e) {
      LOG.error("Exception occurred while calling PressMouseCallback", e);
    }

    try {
      // A menu is shown only when tabs may be opened and the click was on a non-empty link;
      // otherwise the request is closed at once, so no menu appears.
      browser.set(ShowContextMenuCallback.class, (params, tell) -> {
        Platform.runLater(() -> {
          if (tabOptions.getCanOpenTab() && params.linkUrl() != null && !params.linkUrl().isEmpty()) {
            contextMenu = new ContextMenu();
            contextMenu.setAutoHide(true);

            contextMenu.setOnHidden(event -> {
              // Choosing the item closes the request and the menu then hides, so this check keeps
              // it from being closed a second time; dismissing the menu without a choice closes it
              // here.
              if (!tell.isClosed()) {
                tell.close();
              }
            });

            MenuItem openNewTab = new MenuItem("Open link in new tab");
            openNewTab.setOnAction(event -> {
              newTabConsumer.accept(params.linkUrl(), this);
              tell.close();
            });

            contextMenu.getItems().add(openNewTab);

            Point location = params.location();
            // ContextMenu.show takes screen coordinates, so the view-local click point is
            // converted; a click at (10, 20) in a view whose origin is at screen (100, 200), with
            // no transform, shows the menu at (110, 220).
            Point2D locationOnScreen = browserView.localToScreen(location.x(), location.y());

            contextMenu.show(browserView, locationOnScreen.getX(), locationOnScreen.getY());
          } else {
            tell.close();
          }
        });
      });
    } catch (Exception e) {
      LOG.error("Exception occurred while calling ShowContextMenuCallback", e);
    }
  }

  /**
   * Evaluates document.title in the main frame and throws IllegalStateException when there is no
   * main frame.
   */
  private String getDocumentTitle() {
    return browser.mainFrame().orElseThrow(IllegalStateException::new)
        .executeJavaScript(DOCUMENT_TITLE_JS);
  }

  /**
   * The new browser shares the driver's engine; the local variable shadows the browser field,
   * which is not yet assigned while these listeners are registered.
   */
  private Browser initializeTabBrowser(final Browser driverBrowser,
      BiConsumer<Navigation, List<DisplayedNavigation>> navigationConsumer) {

    Browser browser = driverBrowser.engine().newBrowser();
    BrowserConfigurerFactory.createDownloadConfigurer().configure(browser);
    BrowserConfigurerFactory.createKeyHandlingConfigurer().configure(browser);
    BrowserConfigurerFactory.createPasswordConfigurer().configure(browser);
    configureJsCallbacks(driverBrowser, browser);
    configureLoadingEvents(browser);
    configureFaviconChanged(browser);
    configureNavigationEvents(navigationConsumer, browser);
    configureFrameLoadFinish(browser);
    return browser;
  }

  private void configureFaviconChanged(final Browser browser) {
    try {
      browser.on(FaviconChanged.class, event -> {
        // Each favicon change is converted to a JavaFX Image and set on the tab button.
        Image image = BitmapImage.toToolkit(event.favicon());
        tabButton.setFavicon(image);
      });
    } catch (Exception e) {
      LOG.error("Exception occurred while calling Favicon changed", e);
    }
  }

  private void configureJsCallbacks(final Browser driverBrowser, final Browser browser) {
    try {
      // Runs for each frame before its scripts, exposing customParent, optionally newTabClient,
      // and client, which pushes title changes to the button.
      browser.set(InjectJsCallback.class, params -> {
        JsObject window = params.frame().executeJavaScript("window");
        if (window != null) {
          window.putProperty("customParent", new WindowWrapper(driverBrowser));
          if (tabOptions.getCanOpenTab()) {
            window.putProperty("newTabClient", new NewTabObserver(url -> newTabConsumer.accept(url, this)));
          }
          window.putProperty("client", new TitleMutationObserver(title -> {
            // Read when each title arrives, so a fixed title set through replace stops these
            // updates.
            if (isTitleDynamic) {
              tabButton.replace(title, tabOptions.getShowCloseButton());
            }
          }));
        }
        return InjectJsCallback.Response.proceed();
      });
    } catch (Exception e) {
      LOG.error("Exception occurred while calling InjectJsCallback", e);
    }
  }

  private void configureFrameLoadFinish(final Browser browser) {
    try {
      browser.navigation().on(FrameLoadFinished.class, event -> {
        // Only the main frame installs the observers and drives the button title; subframe loads
        // are ignored.
        if (event.frame().isMain()) {
          // Watch the document title and report every change to window.client
          event.frame().executeJavaScript(TitleMutationObserver.TITLE_MUTATION_OBSERVER_JS);

          if (isTitleDynamic) {
            // Reads the title once after the load so a title the page already has is shown; a
            // blank title leaves the previous label in place.
            String documentTitle = getDocumentTitle();
            if (documentTitle != null && !documentTitle.trim().isEmpty()) {
              tabButton.replace(documentTitle, tabOptions.getShowCloseButton());
            }
          }

          if (tabOptions.getCanOpenTab()) {
            // The os.name system property picks the script variant, so macOS gets its own new-tab
            // observer.
            if (System.getProperty("os.name").toLowerCase(Locale.US).contains("mac")) {
              // newTabClient is defined in configureJsCallbacks
              event.frame().executeJavaScript(NewTabObserver.NEW_TAB_OBSERVER_MAC_JS);
            } else {
              event.frame().executeJavaScript(NewTabObserver.NEW_TAB_OBSERVER_JS);
            }
          }
        }
      });
    } catch (Exception e) {
      LOG.error("Exception occurred while calling FrameLoadFinished", e);
    }
  }

  private void configureLoadingEvents(Browser browser) {
    try {
      // The loading indicator starts on LoadStarted and stops on LoadFinished.
      browser.navigation().on(LoadStarted.class, event -> tabButton.startLoading());
    } catch (Exception e) {
      LOG.error("Exception occurred while calling LoadStarted event", e);
    }

    try {
      browser.navigation().on(LoadFinished.class, event -> tabButton.stopLoading());
    } catch (Exception e) {
      LOG.error("Exception occurred while calling LoadFinished event", e);
    }
  }

  private void configureNavigationEvents(BiConsumer<Navigation, List<DisplayedNavigation>> navigationConsumer, Browser browser) {
    try {
      browser.navigation().on(NavigationStarted.class, event -> {
        if (event.isInMainFrame()) {
          // Published before currentUrl changes, so the TabInfo still carries the previous URL
          // while the event carries the target URL.
          TabEventManager.getInstance().publish(
              new TabNavigationEvent(getTabInfo(),
                  event.url()));
        }
      });
    } catch (Exception e) {
      LOG.error("Exception occurred while calling NavigationStarted event", e);
    }

    try {
      browser.navigation().on(NavigationFinished.class, event -> {
        // Drop the initial about:blank history entry so the back button never returns to it
        if (event.navigation().entryCount() > 1 && ABOUT_BLANK.equals(event.navigation().entryAtIndex(0).originalUrl())) {
          event.navigation().removeEntryAtIndex(0);
        }

        // Subframe navigations and navigations that did not commit leave currentUrl and the
        // navigation consumer untouched.
        if (event.isInMainFrame() && event.hasCommitted()) {
          if (focused) {
            navigationConsumer.accept(event.navigation(), tabOptions.getDisplayedNavigation());
          }
          // Updated before publishing so the TabUrlLoadedEvent's TabInfo carries the new URL.
          currentUrl = event.url();
          TabEventManager.getInstance().publish(
              new TabUrlLoadedEvent(getTabInfo()));
        }
      });
    } catch (Exception e) {
      LOG.error("Exception occurred while calling NavigationFinished event", e);
    }
  }

  public String getId() {
    return id;
  }

  public String getCurrentUrl() {
    return currentUrl;
  }

  /**
   * Only changes the stored value; nothing is loaded.
   */
  public void setCurrentUrl(String currentUrl) {
    this.currentUrl = currentUrl;
  }

  public TabOptions getTabOptions() {
    return tabOptions;
  }

  /**
   * Unlike replace, this neither recomputes isTitleDynamic nor loads a URL.
   */
  public void setTabOptions(TabOptions tabOptions) {
    this.tabOptions = tabOptions;
  }

  public BrowserView getBrowserView() {
    return browserView;
  }

  public TabButton getTabButton() {
    return tabButton;
  }

  /**
   * Returns immediately; the browser is closed on a new thread started from the JavaFX thread, and
   * TabClosedEvent is published only after close returns.
   */
  public void close() {
    try {
      Platform.runLater(() -> new Thread(() -> {
        browser.close();
        TabEventManager.getInstance().publish(new TabClosedEvent(getTabInfo()));
      }).start());
    } catch (Exception e) {
      LOG.error("Unable to close the tab", e);
    }
  }

  /**
   * Resets the tab in place: options, title mode and URL are replaced, the new start URL is loaded
   * and the button label is rebuilt.
   */
  public void replace(TabOptions tabOptions) {
    this.tabOptions = tabOptions;
    isTitleDynamic = tabOptions.getTitle() == null || tabOptions.getTitle().trim().isEmpty();
    currentUrl = tabOptions.getStartUrl();
    browser.navigation().loadUrl(currentUrl);

    String tabTitle;
    if (isTitleDynamic) {
      tabTitle = tabOptions.getStartUrl(); // the page title replaces this once it is known
    } else {
      tabTitle = tabOptions.getTitle();
    }

    tabButton.replace(tabTitle, tabOptions.getShowCloseButton());

  }

  public Browser getBrowser() {
    return browser;
  }

  /**
   * The flag is set first so NavigationFinished events start reaching the consumer; a focus event
   * is published even when the tab was already focused.
   */
  public void focus() {
    focused = true;
    tabButton.focus();
    navigationConsumer.accept(browser.navigation(), tabOptions.getDisplayedNavigation());
    // View and browser focus and the find bar are handled later on the JavaFX thread, so they may
    // apply after TabFocusEvent has been published.
    Platform.runLater(() -> {
      browserView.requestFocus();
      browser.focus();
      // When the tab is focused, the find bar is shown only if this tab has its find bar open
      if (tabPane != null && tabPane.getNavigationBar() != null && findBarVisible) {
        tabPane.getNavigationBar().showFindBarForFocusedTab(this);
      }
    });
    TabEventManager.getInstance().publish(new TabFocusEvent(getTabInfo()));
  }

  /**
   * Guarded by the flag, so a tab that is already unfocused publishes no TabBlurEvent.
   */
  public void unfocus() {
    if (focused) {
      focused = false;
      tabButton.unfocus();
      TabEventManager.getInstance().publish(new TabBlurEvent(getTabInfo()));
    }
  }

  /**
   * Builds a fresh snapshot on each call from the current id, URL and options.
   */
  public TabInfo getTabInfo() {
    return new TabInfo(id, currentUrl, tabOptions);
  }

  public boolean isFocused() {
    return focused;
  }

  /**
   * Loads the start URL of the current options only when HOME is among the displayed buttons.
   */
  public void goHome() {
    if (tabOptions.getDisplayedNavigation().contains(DisplayedNavigation.HOME)) {
      LOG.info("Navigating to Home page");
      browser.navigation().loadUrl(tabOptions.getStartUrl());
    }
  }

  public void goBack() {
    // Both conditions must hold: history must allow going back and the BACK button must be
    // displayed.
    if (browser.navigation().canGoBack() && tabOptions.getDisplayedNavigation().contains(DisplayedNavigation.BACK)) {
      LOG.info("Navigating to the previous page");
      browser.navigation().goBack();
    }
  }

  public void goForward() {
    // Requires available forward history and a displayed FORWARD button.
    if (browser.navigation().canGoForward() && tabOptions.getDisplayedNavigation().contains(DisplayedNavigation.FORWARD)) {
      LOG.info("Navigating to the next page");
      browser.navigation().goForward();
    }
  }

  public void refresh() {
    // Reloads only when the REFRESH button is displayed, using JxBrowser's reload that checks for
    // a form repost.
    if (tabOptions.getDisplayedNavigation().contains(DisplayedNavigation.REFRESH)) {
      LOG.info("Refreshing the browser page");
      browser.navigation().reloadAndCheckForRepost();
    }
  }
}
