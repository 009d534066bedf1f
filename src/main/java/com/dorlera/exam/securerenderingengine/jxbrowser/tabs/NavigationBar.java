/*
 * Builds and updates the JavaFX header of a tabbed browser view: a row of tab buttons with an
 * overflow menu, a row of back, forward, refresh and home buttons, and a slot for a find bar,
 * stacked in one VBox that getNode returns. The constructor reads TabUIOptions once, so
 * orientation, colors and single-tab hiding stay fixed for the instance. addTabButton,
 * removeTabButton and width changes all call hideOverflowTabs, which works out which tab buttons
 * fit around the focused tab and moves the rest into the overflow menu. Most scene changes are
 * queued with Platform.runLater, while tab counts and widths are read at call time.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs;

import com.teamdev.jxbrowser.navigation.Navigation;
import com.dorlera.exam.securerenderingengine.jxbrowser.browser.FindBar;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.DisplayedNavigation;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.SvgIconName;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.TabOrientation;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.request.ColorScheme;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.request.TabUIOptions;

import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.ColorHelper.isDark;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.ColorHelper.toBackgroundColorStyle;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.SvgIconFactory.createSvgIcon;
import static com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.SvgIconName.*;
import static java.lang.Math.floor;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static javafx.application.Platform.runLater;
import static javafx.scene.layout.BorderPane.setMargin;

public class NavigationBar {

	private static final Logger LOG = LoggerFactory.getLogger(NavigationBar.class);

	private static final String NAVIGATION_BAR_CLASS = "navigation-bar";

	private static final String TAB_BUTTONS_BAR_CLASS = "tab-buttons-bar";
	private static final int TAB_BUTTONS_BAR_SPACING = 4;
	/**
	 * Width allowed for each tab button in hideOverflowTabs: a 300 px row fits floor((300 - 8) /
	 * 68) = 4 buttons.
	 */
	private static final int WIDTH_PER_TAB_BUTTON = 68;

	private static final String NAVIGATION_BUTTONS_BAR_CLASS = "navigation-buttons-bar";
	private static final int NAVIGATION_BUTTONS_SPACING = 4;
	private static final int NAVIGATION_BUTTON_HEIGHT = 16;
	private static final String HOME_BUTTON_TOOLTIP = "Home";
	private static final String BACK_BUTTON_TOOLTIP = "Go back";
	private static final String FORWARD_BUTTON_TOOLTIP = "Go forward";
	private static final String REFRESH_BUTTON_TOOLTIP = "Refresh";

	private static final String LIGHT_STYLE_CLASS = "light";

	/**
	 * Height of the overflow chevron icon; hideOverflowTabs also subtracts this value from the row
	 * width before counting buttons.
	 */
	private static final int OVERFLOW_SVG_HEIGHT = 8;
	private static final Insets OVERFLOW_BUTTON_MARGIN = new Insets(10, 4, 0, 0);
	public static final String OVERFLOW_BUTTON_TOOLTIP = "More tabs";

	private final HBox tabButtonsContainer;
	private final HBox navigationButtons;
	private final Button homeButton;
	private final Button backButton;
	private final Button forwardButton;
	private final Button refreshButton;

	private final VBox node;

	/**
	 * When true, the tab row and the overflow button are hidden while there is at most one tab.
	 */
	private final boolean hideTabBarForSingleTab;
	private final TabOrientation orientation;

	private final MenuButton overflowButton;
	private final TabPane tabPane;

	/**
	 * Holds at most one find bar at a time, because both find bar methods replace its children
	 * with setAll.
	 */
	private final HBox findBarContainer = new HBox();

	/**
	 * The buttons are created before createNavigationButtonsBar because that method reads the four
	 * button fields.
	 */
	public NavigationBar(TabUIOptions tabUIOptions, TabPane tabPane) {
		hideTabBarForSingleTab = tabUIOptions.isHideTabBarForSingleTab();
		orientation = tabUIOptions.getOrientation();
		this.tabPane = tabPane;
		ColorScheme colorScheme = tabUIOptions.getColorScheme();
		tabButtonsContainer = createTabsButtonBar(colorScheme, tabUIOptions.getOrientation());
		homeButton = createNavigationButton(HOME, HOME_BUTTON_TOOLTIP, colorScheme);
		homeButton.setMaxWidth(32);
		// Back and forward arrows swap with orientation, so back points left in LEFT_TO_RIGHT and
		// right otherwise. The max widths cap each button, and the empty ellipsis string set in
		// createNavigationButton cuts the label text without drawing an ellipsis.
		backButton = createNavigationButton(tabUIOptions.getOrientation() == TabOrientation.LEFT_TO_RIGHT ? LEFT_ARROW : RIGHT_ARROW, BACK_BUTTON_TOOLTIP, colorScheme);
		backButton.setMaxWidth(36);
		forwardButton = createNavigationButton(tabUIOptions.getOrientation() == TabOrientation.LEFT_TO_RIGHT ? RIGHT_ARROW : LEFT_ARROW, FORWARD_BUTTON_TOOLTIP, colorScheme);
		forwardButton.setMaxWidth(36);
		refreshButton = createNavigationButton(REFRESH, REFRESH_BUTTON_TOOLTIP, colorScheme);
		refreshButton.setMaxWidth(32);

		navigationButtons = createNavigationButtonsBar(colorScheme, orientation);

		// Every width change of the tab row re-runs the overflow calculation, so resizing
		// reshuffles which tab buttons are shown.
		tabButtonsContainer.widthProperty().addListener(invalid -> hideOverflowTabs());
		overflowButton = createOverflowButton(colorScheme);

		final BorderPane navigationButtonsPane = new BorderPane();
		navigationButtonsPane.setCenter(tabButtonsContainer);
        // The overflow menu sits at the trailing edge of the tab row: right for LEFT_TO_RIGHT,
        // left otherwise.
        if (orientation == TabOrientation.LEFT_TO_RIGHT) {
            navigationButtonsPane.setRight(overflowButton);
        } else {
            navigationButtonsPane.setLeft(overflowButton);
        }
		navigationButtonsPane.setStyle(toBackgroundColorStyle(colorScheme.getBackgroundColor()));

		node = new VBox(navigationButtonsPane, navigationButtons, findBarContainer);
		node.getStyleClass().add(NAVIGATION_BAR_CLASS);
	}

	private MenuButton createOverflowButton(ColorScheme colorScheme) {
		LOG.info("Creating overflow button");
		final MenuButton overflowButton = new MenuButton(OVERFLOW_BUTTON_TOOLTIP, SvgIconFactory.createSvgIcon(CHEVRON_DOWN, colorScheme.getTabTextColor(), OVERFLOW_SVG_HEIGHT));
		overflowButton.setTooltip(new Tooltip(OVERFLOW_BUTTON_TOOLTIP));
		overflowButton.setEllipsisString("");
		// Binding managed to visible means the hidden overflow button takes no layout space.
		overflowButton.managedProperty().bind(overflowButton.visibleProperty());
		// The light style class is chosen from the background color here. Navigation buttons test
		// the foreground color instead, because their bar is painted with the foreground color.
		if (isDark(colorScheme.getBackgroundColor())) overflowButton.getStyleClass().add(LIGHT_STYLE_CLASS);
		setMargin(overflowButton, OVERFLOW_BUTTON_MARGIN);
		return overflowButton;
	}

	private HBox createTabsButtonBar(ColorScheme colorScheme, TabOrientation orientation) {
		LOG.info("Creating tabs button bar");
		final HBox tabButtons = new HBox();
		tabButtons.getStyleClass().add(TAB_BUTTONS_BAR_CLASS);
		tabButtons.setSpacing(TAB_BUTTONS_BAR_SPACING);
		tabButtons.setStyle(toBackgroundColorStyle(colorScheme.getBackgroundColor()));
		tabButtons.managedProperty().bind(tabButtons.visibleProperty());
		// Starts hidden and unmanaged; addTabButton shows it once the single-tab rule allows, and
		// removeTabButton can hide it again.
		tabButtons.setVisible(false);
		// A zero minimum width lets the BorderPane shrink the row below the total width of its
		// buttons. Its width then reflects the space available, which the width listener uses.
		tabButtons.setMinWidth(0);
		if (orientation == TabOrientation.RIGHT_TO_LEFT) {
			tabButtons.setAlignment(Pos.TOP_RIGHT);
        }
		return tabButtons;
	}

	private Button createNavigationButton(final SvgIconName svgIconName, String tooltipText, ColorScheme colorScheme) {
		final Region icon = createSvgIcon(svgIconName, colorScheme.getTabTextColor(), NAVIGATION_BUTTON_HEIGHT);
		final Button button = new Button(tooltipText, icon);
		button.setEllipsisString("");
		button.managedProperty().bind(button.visibleProperty());
		// Buttons start hidden; handleTabNavigation shows each one only when its
		// DisplayedNavigation value is in the list it receives.
		button.setVisible(false);
		button.setTooltip(new Tooltip(tooltipText));
		if (isDark(colorScheme.getForegroundColor())) button.getStyleClass().add(LIGHT_STYLE_CLASS);
		return button;
	}

	private HBox createNavigationButtonsBar(ColorScheme colorScheme, TabOrientation orientation) {
		LOG.info("Creating navigation button bar");
		final HBox navigationButtonsBar;
        // For RIGHT_TO_LEFT the button order is mirrored and the bar is right-aligned, so back
        // stays at the leading edge in reading order.
        if (orientation == TabOrientation.LEFT_TO_RIGHT) {
            navigationButtonsBar = new HBox(backButton, forwardButton, refreshButton, homeButton);
        } else {
            navigationButtonsBar = new HBox(homeButton, refreshButton, forwardButton, backButton);
        }
		navigationButtonsBar.getStyleClass().add(NAVIGATION_BUTTONS_BAR_CLASS);
		navigationButtonsBar.setSpacing(NAVIGATION_BUTTONS_SPACING);
		navigationButtonsBar.setStyle(toBackgroundColorStyle(colorScheme.getForegroundColor()));
		navigationButtonsBar.managedProperty().bind(navigationButtonsBar.visibleProperty());
		if (orientation == TabOrientation.RIGHT_TO_LEFT) {
			navigationButtonsBar.setAlignment(Pos.TOP_RIGHT);
		}
        return navigationButtonsBar;
    }

	public void setOnHomeAction(EventHandler<ActionEvent> value) {
		homeButton.setOnAction(value);
	}

	public void setOnBackAction(EventHandler<ActionEvent> value) {
		backButton.setOnAction(value);
	}

	public void setOnForwardAction(EventHandler<ActionEvent> value) {
		forwardButton.setOnAction(value);
	}

	public void setOnRefreshAction(EventHandler<ActionEvent> value) {
		refreshButton.setOnAction(value);
	}

	public Node getNode() {
		return node;
	}

	public void addTabButton(TabButton tabButton) {
		LOG.info("Adding new tab");
		try {
			// The index is evaluated when the queued task runs. LEFT_TO_RIGHT appends at the end
			// and RIGHT_TO_LEFT inserts at index 0, so the newest button lands at the trailing
			// edge either way.
			runLater(() -> tabButtonsContainer.getChildren().add(orientation == TabOrientation.LEFT_TO_RIGHT ? tabButtonsContainer.getChildren().size() : 0, tabButton.getButtonNode()));
			hideOverflowTabs();
			// The row is shown when it is hidden and either single-tab hiding is off or the tab
			// pane already has more than one tab. With hiding on, a lone first tab leaves it
			// hidden.
			if (!tabButtonsContainer.isVisible() && (!hideTabBarForSingleTab || tabPane.getTabCount() > 1)) {
				runLater(() -> tabButtonsContainer.setVisible(true));
			}
		} catch (Exception e) {
			LOG.error("Exception while adding the tab button", e);
		}
	}

	public void removeTabButton(int index) {
		LOG.info("Remove tab button");
		try {
			// index refers to the tab row's child list as it is when the queued removal runs, not
			// at call time.
			runLater(() -> tabButtonsContainer.getChildren().remove(index));
			hideOverflowTabs();
			// Hides the row once one tab or none is left and single-tab hiding is on.
			if (tabPane.getTabCount() <= 1 && hideTabBarForSingleTab) {
				runLater(() -> tabButtonsContainer.setVisible(false));
			}
		} catch (Exception e) {
			LOG.error("Exception while remove the tab button", e);
		}
	}

	/**
	 * Button visibility comes from the list, and the back and forward enabled states come from
	 * canGoBack and canGoForward. All of them are applied together on the JavaFX thread.
	 */
	public void handleTabNavigation(final Navigation navigation, final List<DisplayedNavigation> displayedNavigationList) {
		try {
			runLater(() -> {
				homeButton.setVisible(displayedNavigationList.contains(DisplayedNavigation.HOME));
				backButton.setVisible(displayedNavigationList.contains(DisplayedNavigation.BACK));
				backButton.setDisable(!navigation.canGoBack());
				forwardButton.setVisible(displayedNavigationList.contains(DisplayedNavigation.FORWARD));
				forwardButton.setDisable(!navigation.canGoForward());
				refreshButton.setVisible(displayedNavigationList.contains(DisplayedNavigation.REFRESH));
				// The whole row is hidden only when the list is empty, single-tab hiding is on and
				// the tab row has at most one button. For example, an empty list with two tab
				// buttons leaves an empty row visible.
				navigationButtons.setVisible(!(displayedNavigationList.isEmpty() && hideTabBarForSingleTab && tabButtonsContainer.getChildren().size() <= 1));
			});
		} catch (Exception e) {
			LOG.error("Exception while handling tab navigation", e);
		}
	}

	/**
	 * Clears the find bar slot and re-runs the overflow layout only when the focused tab's button
	 * is hidden, which brings it into the visible range. With no focused tab, getFocusedIndex
	 * gives -1, so get throws and the exception is logged.
	 */
	public void handleTabFocus() {
		try {
			var tab = tabPane.getTabs().get(getFocusedIndex());
			if (!tab.getTabButton().isVisible()) {
				findBarContainer.getChildren().clear();
				hideOverflowTabs();
			}
		} catch (Exception e) {
			LOG.error("Exception handling tab focus", e);
		}
	}

	private void hideOverflowTabs() {
		try {
			// With single-tab hiding on and at most one tab, only the overflow button is hidden
			// and tab button visibility is left as it is.
			if (hideTabBarForSingleTab && tabPane.getTabs().size() <= 1) {
				overflowButton.setVisible(false);
				return;
			}
			List<Tab> tabs = tabPane.getTabs();
			double width = tabButtonsContainer.getWidth();
			int focusedIndex = getFocusedIndex();
			// Show as many tabs as fit the bar width, in a range that ends no earlier than the focused tab
			int maxTabsShowable = (int)floor((width - OVERFLOW_SVG_HEIGHT) / WIDTH_PER_TAB_BUTTON);
			// Example with width 300 and 10 tabs: maxTabsShowable = floor(292 / 68) = 4. Focused
			// index 6 gives minIndex = 3 and maxIndex = min(9, 6) = 6, so tabs 3 to 6 show.
			// Focused index 1 or -1 gives minIndex 0, so tabs 0 to 3 show.
			int minIndex = max(0, focusedIndex - maxTabsShowable + 1);
			// Below a width of 8, such as 0 before layout, maxTabsShowable is negative and
			// maxIndex falls below minIndex. Every tab then goes to the menu until a width change
			// runs this again.
			int maxIndex = min(tabs.size() - 1, minIndex + maxTabsShowable - 1);
			// The range is computed now but applied on the JavaFX thread. The menu is rebuilt each
			// time, so it lists exactly the hidden tabs in tab order.
			runLater(() -> {
				boolean tabHidden = false;
				overflowButton.getItems().clear();
				for (int i = 0; i < tabs.size(); i++) {
					boolean tabVisible = i >= minIndex && i <= maxIndex;
					final Tab tab = tabs.get(i);
					tab.getTabButton().setVisible(tabVisible);
					if (!tabVisible) {
						tabHidden = true;
						final MenuItem overflowItem = new MenuItem(tab.getTabButton().getTitle());
						// Each item keeps its Tab and focuses it by id when chosen.
						overflowItem.setOnAction(event -> tabPane.focusTab(tab.getId()));
						overflowButton.getItems().add(overflowItem);
					}
				}
				overflowButton.setVisible(tabHidden);
			});
		} catch (Exception e) {
			LOG.error("Exception while handling overflow tabs", e);
		}
	}

	/**
	 * Returns the index of the first tab whose isFocused is true, or -1 if none is.
	 */
	private int getFocusedIndex() {
		int focusedIndex = -1;
		for (int i = 0; i < tabPane.getTabs().size(); i++) {
			if (tabPane.getTabs().get(i).isFocused()) {
				focusedIndex = i;
				break;
			}
		}
		return focusedIndex;
	}

	/**
	 * Does nothing for a null tab. Otherwise it shows the slot and the tab's find bar, replaces
	 * any find bar already in the slot and calls show with the tab.
	 */
	public void showFindBarForFocusedTab(final Tab tab) {
		if (tab != null) {
			findBarContainer.setVisible(true);
			final FindBar findBar = tab.getFindBar();
			findBar.setVisible(true);
			findBarContainer.getChildren().setAll(findBar);
			findBar.show(tab);
		}
	}

	/**
	 * Puts the tab's find bar into the slot only when the tab reports it visible. A null find bar
	 * is skipped, but tab itself is dereferenced and must not be null.
	 */
	public void restoreFindBarIfVisible(Tab tab) {
		final FindBar findBar = tab.getFindBar();
		if (findBar != null && tab.isFindBarVisible()) {
			findBarContainer.getChildren().setAll(findBar);
			findBar.show(tab);
		}
	}
}
