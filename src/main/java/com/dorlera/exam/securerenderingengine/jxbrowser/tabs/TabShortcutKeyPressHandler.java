/*
 * Turns key presses inside a browser into tab actions: the find bar, cycling tabs, jumping to a
 * tab by number, closing, and back, forward, home and refresh. on() handles the find shortcut
 * first, then tries each check in a fixed order and stops at the first that matches; a matched key
 * is suppressed so the page never sees it, and any other key proceeds. ON_MAC picks Cmd bindings
 * on macOS and Ctrl or Alt bindings elsewhere. A handler built without a tab only handles
 * pane-wide shortcuts, because the find, close and browser-navigation checks all require a tab.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs;

import com.teamdev.jxbrowser.browser.callback.input.PressKeyCallback;
import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.event.KeyPressed;

import java.util.Locale;

import javafx.application.Platform;

/**
 * The keyboard shortcut handler for the TabPane
 *
 */
public class TabShortcutKeyPressHandler implements PressKeyCallback {
    /**
     * Computed once when the class loads; lower-casing with Locale.US lets a name like "Mac OS X"
     * match regardless of the default locale.
     */
    private static final boolean ON_MAC = System.getProperty("os.name").toLowerCase(Locale.US).contains("mac");

    private final TabPane tabsPane;
    /**
     * Null for the pane-level handler, which switches off every tab-specific shortcut below.
     */
    private final Tab tab;

    /**
     * Constructor that will be used for navigating tabs using Ctrl/Cmd + Tab The tab passed here will be null for this
     * instance
     *
     * @param tabPane the tabPane
     */
    public TabShortcutKeyPressHandler(TabPane tabPane) {
        this.tabsPane = tabPane;
        this.tab = null;
    }

    /**
     * Constructor used for capturing shortcut keys in individual tabs
     *
     * @param tabPane the tabPane
     * @param tab the tab
     */
    public TabShortcutKeyPressHandler(TabPane tabPane, Tab tab) {
        this.tabsPane = tabPane;
        this.tab = tab;
    }

    /**
     * Verifies if a keyPressed event should be captured
     *
     * @param callbackParams the callback params
     * @return suppress if the key press was captured as a shortcut, otherwise proceed
     */
    @Override
    public Response on(Params callbackParams) {
        if (callbackParams.event() instanceof KeyPressed) {
            KeyPressed event = (KeyPressed) callbackParams.event();
            boolean captured = false;

            // Either Ctrl or Cmd counts here, and other modifiers are not excluded, so
            // Ctrl+Shift+F also opens the find bar.
            boolean isCtrlOrCommandDown = event.keyModifiers().isControlDown() || event.keyModifiers().isMetaDown();
            if (tab != null && isCtrlOrCommandDown && event.keyCode() == KeyCode.KEY_CODE_F) {
                // The find bar is shown later on the FX thread, while suppress is returned at
                // once.
                Platform.runLater(() -> {
                    NavigationBar navigationBar = tabsPane.getNavigationBar();
                    if (navigationBar != null) {
                        navigationBar.showFindBarForFocusedTab(tab);
                    }
                });
                return Response.suppress();
            } else {
                // Order decides which action wins when combinations overlap. Page Up/Down cycling
                // is tried only off macOS, and Cmd+Shift+bracket cycling only on macOS.
                captured = checkForNextOrPreviousUsingTabKey(event);
                if (!captured) {
                    captured = checkForNumberSelection(event);
                }
                if (!captured) {
                    captured = checkForCloseTab(event);
                }
                if (!captured && !ON_MAC) {
                    captured = checkForNextOrPreviousUsingPageUpAndDown(event);
                }
                if (!captured && ON_MAC) {
                    captured = checkForNextOrPreviousUsingSquareBrackets(event);
                }
                if (!captured) {
                    captured = checkForBrowserNavigation(event);
                }

                return captured ? Response.suppress() : Response.proceed();
            }
        }

        return Response.proceed();
    }

    private boolean checkForNextOrPreviousUsingTabKey(KeyPressed event) {
        boolean captured = false;
        // Control+Tab is used on every platform, even macOS. focusOffsetFromCurrent wraps around:
        // with 3 tabs and index 2 focused, +1 gives 3, which is out of range, so index 0 is
        // focused.
        if (isOnlyControlDown(event) && event.keyCode() == KeyCode.KEY_CODE_TAB) {
            captured = true;
            tabsPane.focusOffsetFromCurrent(1);
        } else if (isOnlyControlShiftDown(event) && event.keyCode() == KeyCode.KEY_CODE_TAB) {
            captured = true;
            tabsPane.focusOffsetFromCurrent(-1);
        }
        return captured;
    }

    private boolean checkForCloseTab(KeyPressed event) {
        boolean captured = false;
        // W and F4 both need the close modifier: Ctrl alone, or Cmd alone on macOS.
        if (tab != null
                && ((!ON_MAC && isOnlyControlDown(event)) || (ON_MAC && isOnlyMetaDown(event)))
                && (event.keyCode() == KeyCode.KEY_CODE_W || event.keyCode() == KeyCode.KEY_CODE_F4)) {
            captured = true;
            if (tab.getTabOptions().getShowCloseButton()) {
                // closeTab runs on a separate thread. It throws IllegalArgumentException if the id
                // is no longer open; otherwise it queues the removal on the FX thread itself.
                new Thread(() -> tabsPane.closeTab(tab.getId())).start();
            }
        }
        return captured;
    }

    private boolean checkForNextOrPreviousUsingPageUpAndDown(KeyPressed event) {
        boolean captured = false;
        if (isOnlyControlDown(event)) {
            // NEXT and PRIOR are the Page Down and Page Up keys; Ctrl+Page Down moves right,
            // Ctrl+Page Up moves left.
            if (event.keyCode() == KeyCode.KEY_CODE_NEXT) {
                captured = true;
                tabsPane.focusOffsetFromCurrent(1);
            } else if (event.keyCode() == KeyCode.KEY_CODE_PRIOR) {
                captured = true;
                tabsPane.focusOffsetFromCurrent(-1);
            }
        }
        return captured;
    }

    private boolean checkForNextOrPreviousUsingSquareBrackets(KeyPressed event) {
        boolean captured = false;
        if (isOnlyMetaShiftDown(event)) {
            // OEM_6 and OEM_4 are the right and left square bracket keys on a US layout, so
            // Cmd+Shift+] goes to the next tab and Cmd+Shift+[ to the previous one.
            if (event.keyCode() == KeyCode.KEY_CODE_OEM_6) {
                captured = true;
                tabsPane.focusOffsetFromCurrent(1);
            } else if (event.keyCode() == KeyCode.KEY_CODE_OEM_4) {
                captured = true;
                tabsPane.focusOffsetFromCurrent(-1);
            }
        }
        return captured;
    }

    /**
     * Only one navigation action can fire per key press; the first shortcut that matches is taken.
     */
    private boolean checkForBrowserNavigation(KeyPressed event) {
        boolean captured = false;
        if (tab != null) {
            if (isHomeKeyShortcut(event)) {
                captured = true;
                tab.goHome();
            } else if (isGoBackShortcut(event)) {
                captured = true;
                tab.goBack();
            } else if (isGoForwardShortcut(event)) {
                captured = true;
                tab.goForward();
            } else if (isRefreshShortcut(event)) {
                captured = true;
                tab.refresh();
            }
        }
        return captured;
    }

    /**
     * Home is Cmd+Shift+H on macOS and Alt+Home elsewhere.
     */
    private boolean isHomeKeyShortcut(KeyPressed event) {
        return (ON_MAC
                && isOnlyMetaShiftDown(event)
                && event.keyCode() == KeyCode.KEY_CODE_H)
                || (!ON_MAC
                && isOnlyAltDown(event)
                && event.keyCode() == KeyCode.KEY_CODE_HOME);
    }

    private boolean isGoBackShortcut(KeyPressed event) {
        return ((ON_MAC && isOnlyMetaDown(event)) || (!ON_MAC && isOnlyAltDown(event)))
                && event.keyCode() == KeyCode.KEY_CODE_LEFT;
    }

    private boolean isGoForwardShortcut(KeyPressed event) {
        return ((ON_MAC && isOnlyMetaDown(event)) || (!ON_MAC && isOnlyAltDown(event)))
                && event.keyCode() == KeyCode.KEY_CODE_RIGHT;
    }

    /**
     * Off macOS, F5 refreshes with any modifiers held, because no modifier check is made; on macOS
     * only Cmd+R with no other modifier refreshes.
     */
    private boolean isRefreshShortcut(KeyPressed event) {
        return (ON_MAC
                && isOnlyMetaDown(event)
                && event.keyCode() == KeyCode.KEY_CODE_R)
                || (!ON_MAC
                && event.keyCode() == KeyCode.KEY_CODE_F5);
    }

    /**
     * Digits 1–8 and their numpad keys select tab indexes 0–7, and 9 always selects the last tab.
     * An index with no tab, such as Ctrl+5 when 3 tabs are open, is ignored by focusTab(int), but
     * the key is still captured. With no tabs, 9 gives index -1, which is also ignored.
     */
    private boolean checkForNumberSelection(KeyPressed event) {
        boolean captured = false;
        if ((!ON_MAC && isOnlyControlDown(event)) || (ON_MAC && isOnlyMetaDown(event))) {
            switch (event.keyCode()) {
                case KEY_CODE_1:
                case KEY_CODE_NUMPAD1:
                    captured = true;
                    tabsPane.focusTab(0);
                    break;
                case KEY_CODE_2:
                case KEY_CODE_NUMPAD2:
                    captured = true;
                    tabsPane.focusTab(1);
                    break;
                case KEY_CODE_3:
                case KEY_CODE_NUMPAD3:
                    captured = true;
                    tabsPane.focusTab(2);
                    break;
                case KEY_CODE_4:
                case KEY_CODE_NUMPAD4:
                    captured = true;
                    tabsPane.focusTab(3);
                    break;
                case KEY_CODE_5:
                case KEY_CODE_NUMPAD5:
                    captured = true;
                    tabsPane.focusTab(4);
                    break;
                case KEY_CODE_6:
                case KEY_CODE_NUMPAD6:
                    captured = true;
                    tabsPane.focusTab(5);
                    break;
                case KEY_CODE_7:
                case KEY_CODE_NUMPAD7:
                    captured = true;
                    tabsPane.focusTab(6);
                    break;
                case KEY_CODE_8:
                case KEY_CODE_NUMPAD8:
                    captured = true;
                    tabsPane.focusTab(7);
                    break;
                case KEY_CODE_9:
                case KEY_CODE_NUMPAD9:
                    captured = true;
                    tabsPane.focusTab(tabsPane.getTabCount() - 1);
                    break;
                default:
                    // do nothing
            }
        }
        return captured;
    }

    /**
     * The isOnly* helpers require exactly the named modifiers, so holding an extra one, for
     * example Alt with Cmd, makes a shortcut fail to match and the key reaches the page.
     */
    private boolean isOnlyMetaDown(KeyPressed event) {
        return event.keyModifiers().isControlDown() == false
                && event.keyModifiers().isAltDown() == false
                && event.keyModifiers().isShiftDown() == false
                && event.keyModifiers().isMetaDown();
    }

    private boolean isOnlyMetaShiftDown(KeyPressed event) {
        return event.keyModifiers().isControlDown() == false
                && event.keyModifiers().isAltDown() == false
                && event.keyModifiers().isShiftDown()
                && event.keyModifiers().isMetaDown();
    }

    private boolean isOnlyControlDown(KeyPressed event) {
        return event.keyModifiers().isControlDown()
                && event.keyModifiers().isAltDown() == false
                && event.keyModifiers().isShiftDown() == false
                && event.keyModifiers().isMetaDown() == false;
    }

    private boolean isOnlyControlShiftDown(KeyPressed event) {
        return event.keyModifiers().isControlDown()
                && event.keyModifiers().isAltDown() == false
                && event.keyModifiers().isShiftDown()
                && event.keyModifiers().isMetaDown() == false;
    }

    private boolean isOnlyAltDown(KeyPressed event) {
        return event.keyModifiers().isControlDown() == false
                && event.keyModifiers().isAltDown()
                && event.keyModifiers().isShiftDown() == false
                && event.keyModifiers().isMetaDown() == false;
    }
}
