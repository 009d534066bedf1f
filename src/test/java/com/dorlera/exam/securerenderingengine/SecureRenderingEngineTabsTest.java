package com.dorlera.exam.securerenderingengine;

import static com.dorlera.exam.securerenderingengine.SreHarness.fn;
import static com.dorlera.exam.securerenderingengine.SreHarness.main;
import static com.dorlera.exam.securerenderingengine.SreHarness.mouse;
import static com.dorlera.exam.securerenderingengine.SreHarness.mouseEvent;
import static com.dorlera.exam.securerenderingengine.SreHarness.obj;
import static com.dorlera.exam.securerenderingengine.SreHarness.page;
import static com.dorlera.exam.securerenderingengine.SreHarness.press;
import static com.dorlera.exam.securerenderingengine.SreHarness.prop;
import static com.dorlera.exam.securerenderingengine.SreHarness.rejected;
import static com.dorlera.exam.securerenderingengine.SreHarness.release;
import static com.dorlera.exam.securerenderingengine.SreHarness.resolved;
import static com.dorlera.exam.securerenderingengine.SreHarness.until;
import static com.dorlera.exam.securerenderingengine.SreHarness.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineBuilder;
import com.dorlera.exam.securerenderingengine.jxbrowser.WindowWrapper;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.NewTabObserver;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.Tab;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.TabPane;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.TitleMutationObserver;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.TabEventName;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.request.TabOptions;
import com.dorlera.testsupport.Fx;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.js.JsPromise;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The tab API as the exam page drives it through window.client, with the tab pages' own objects,
 * the navigation and find bars and the keyboard shortcuts; one engine for the class.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SecureRenderingEngineTabsTest {

    /**
     * Tab URLs live under tabs.example, which the URL rules test allows with *.tabs.example.
     */
    private static final String T = "https://www.tabs.example/";
    /**
     * Shared by all tests and cleared each time the tab UI starts.
     */
    private static final List<String> TAB_EVENTS = new CopyOnWriteArrayList<>();
    /**
     * Primary screen size, read once on the FX thread; the expected stage bounds are fractions of
     * it.
     */
    private static double W;
    private static double H;

    @BeforeAll
    static void startEngine() throws Exception {
        SreHarness.start(new SecureRenderingEngineBuilder(), "https://driver.exam.example/", null);
        W = Fx.call(() -> Screen.getPrimary().getBounds().getWidth());
        H = Fx.call(() -> Screen.getPrimary().getBounds().getHeight());
    }

    /** A failed test leaves no tab UI behind for the next one. */
    @AfterEach
    void endLeftoverTabUI() throws Exception {
        // Non-null options mean the tab UI is still on.
        if (main.getTabManager().getTabUIOptions() != null) {
            endTabUI();
        }
    }

    private static Client client() throws Exception {
        return page(main.getJxBrowser(), "client");
    }

    private static JsObject opts(String body) {
        return obj(main.getJxBrowser(), body);
    }

    /** Starts the tab UI and registers a page function for every tab event. */
    private static void startTabUI(String options) throws Exception {
        // Listeners are added only after the start resolves and the list is cleared, so no event
        // from an earlier tab UI is counted.
        resolved(client().startTabUI(opts(options)));
        TAB_EVENTS.clear();
        for (TabEventName name : TabEventName.values()) {
            client().addTabEventListener(name.getName(), fn(args -> {
                JsObject info = (JsObject) prop(args[0], "tabInfo");
                Object destination = prop(args[0], "destinationUrl");
                TAB_EVENTS.add(name.getName() + " " + (info == null ? null : prop(info, "ident")) + " "
                        + (destination == null ? prop(info, "currentUrl") : "-> " + destination + " " + prop(args[0], "action")));
            }));
        }
    }

    private static void awaitTab(String prefix) throws Exception {
        // A prefix is enough, so a trailing action or URL may differ. Only the first match is
        // removed, so a repeated event can be awaited again.
        until(() -> TAB_EVENTS.stream().anyMatch(e -> e.startsWith(prefix)), prefix + " in " + TAB_EVENTS);
        TAB_EVENTS.remove(TAB_EVENTS.stream().filter(e -> e.startsWith(prefix)).findFirst().orElseThrow());
    }

    private static String addTab(String options) throws Exception {
        return (String) prop(resolved(client().addTab(opts(options))), "ident");
    }

    private static TabPane pane() {
        return main.getTabManager().getTabsPane();
    }

    private static Tab tab(String id) {
        return pane().getTabs().stream().filter(t -> t.getId().equals(id)).findFirst().orElseThrow();
    }

    private static void focused(String id) throws Exception {
        // Waits for both the pane's current tab and the tab's own focus, then lets FX work settle.
        until(() -> pane().getCurrentTab().getId().equals(id) && tab(id).isFocused(), "tab " + id + " focused");
        Fx.flush();
    }

    private static Stage tabStage() throws Exception {
        until(() -> Fx.call(() -> pane().getPane().getScene() != null && pane().getPane().getScene().getWindow().isShowing()), "the tab stage");
        return Fx.call(() -> (Stage) pane().getPane().getScene().getWindow());
    }

    private static List<Double> bounds(Stage stage) throws Exception {
        return Fx.call(() -> List.of(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight()));
    }

    /**
     * Compares each bound within half a pixel.
     */
    private static void assertBounds(List<Double> expected, Stage stage) throws Exception {
        List<Double> actual = bounds(stage);
        for (int i = 0; i < 4; i++) {
            assertEquals(expected.get(i), actual.get(i), 0.5, () -> "bounds " + actual);
        }
    }

    private static void endTabUI() throws Exception {
        resolved(client().endTabUI());
        // The promise can resolve before the driver is back, so the wait is for the driver at x 0
        // with the full width.
        until(() -> Fx.call(() -> SreHarness.stage.getX() == 0 && SreHarness.stage.getWidth() == W), "the driver back on the full screen");
    }

    @Test
    @Order(1)
    void invalidTabRequestsAnswerTheirErrorStatusCodes() throws Exception {
        Client client = client();
        // Before startTabUI, addTab and closeTab are illegal_state. A blank id is rejected as
        // invalid_options even then.
        assertEquals("illegal_state", rejected(client.addTab(opts("this.startUrl = '" + T + "';")), "startTabUI must be called"));
        assertEquals("illegal_state", rejected(client.closeTab("x"), "startTabUI must be called"));
        assertEquals("invalid_options", rejected(client.closeTab(" "), "TabId was null"));
        String valid = "this.sizePercentage = 30; this.minDriverSizePercentage = 50;";
        // Each row holds options and a fragment of the expected message. The sizes must add up to
        // at most 100: 30 + 50 passes, while 60 + 50 = 110 fails. Percentages 4 and 96 are out of
        // range, a tabLimit of 0 is refused, and a string size is a type error. Empty options lack
        // sizePercentage.
        for (String[] invalid : new String[][] {
                {"", "sizePercentage"}, {"this.sizePercentage = 4; this.minDriverSizePercentage = 50;", "sizePercentage"},
                {"this.sizePercentage = 30; this.minDriverSizePercentage = 96;", "minDriverSizePercentage"},
                {"this.sizePercentage = 60; this.minDriverSizePercentage = 50;", "must add up"},
                {valid + "this.tabPanePosition = 'middle';", "tabPanePosition"},
                {valid + "this.orientation = 'up';", "orientation"}, {valid + "this.tabLimit = 0;", "tabLimit"},
                {valid + "this.tabLimitBehavior = 'drop';", "tabLimitBehavior"},
                {"this.sizePercentage = 'wide';", "Invalid type for 'sizePercentage'"}}) {
            assertEquals("invalid_options", rejected(client.startTabUI(opts(invalid[0])), invalid[1]), invalid[0]);
        }
        resolved(client.startTabUI(opts(valid)));
        // Once started, an unknown id is invalid_options, and a second start is illegal_state.
        assertEquals("invalid_options", rejected(client.closeTab("x"), "Tab ID x is not valid"));
        assertEquals("illegal_state", rejected(client.startTabUI(opts(valid)), "startTabUI already called"));
        assertEquals("invalid_options", rejected(client.addTab(opts("this.title = 'x';")), "startUrl"));
        assertEquals("invalid_options", rejected(client.addTab(opts("this.startUrl = '" + T + "'; this.displayedNavigation = ['sideways'];")),
                "displayedNavigation"));
        endTabUI();
    }

    @Test
    @Order(2)
    void tabApiOpensReusesFocusesListsMessagesResizesAndClosesTabs() throws Exception {
        startTabUI("this.sizePercentage = 30; this.minDriverSizePercentage = 50; this.tabPanePosition = 'left'; this.tabLimit = 2;");
        Client client = client();
        String one = addTab("this.startUrl = '" + T + "one'; this.name = 'one';");
        // The four events of a first tab. Each only needs to be present; the order in which they
        // are awaited is not enforced.
        for (String event : List.of("TabNavigation " + one + " -> " + T + "one", "TabUrlLoaded " + one + " " + T + "one",
                "TabCreated " + one + " " + T + "one", "TabFocus " + one)) {
            awaitTab(event);
        }
        // On a 1920-pixel screen the left tab stage is 576 wide at x 0, and the driver is 1344
        // wide at x 576.
        double side = W * 0.3;
        assertBounds(List.of(0.0, 0.0, side, H), tabStage());
        assertBounds(List.of(side, 0.0, W - side, H), SreHarness.stage);

        // A tab with the same name is reused: same id, new URL.
        assertEquals(one, addTab("this.startUrl = '" + T + "one-b'; this.name = 'one';"));
        awaitTab("TabUrlLoaded " + one + " " + T + "one-b");
        String two = addTab("this.startUrl = '" + T + "two';");
        awaitTab("TabCreated " + two);
        awaitTab("TabBlur " + one);
        focused(two);
        // At the limit of 2, addTab is rejected. window.open from a tab returns null and reports
        // TabMaxLimitReached with action error.
        assertEquals("tab_limit_reached", rejected(client.addTab(opts("this.startUrl = '" + T + "three';")), "Tab limit of 2"));
        assertNull(window(main.getTabBrowser(two)).call("open", T + "four", "four"));
        awaitTab("TabMaxLimitReached " + two + " -> " + T + "four error");

        mouse(tab(one).getTabButton().getButtonNode(), MouseEvent.MOUSE_CLICKED, 0, 0);
        awaitTab("TabFocus " + one);
        awaitTab("TabBlur " + two);
        List<?> tabs = (List<?>) resolved(client.getTabs());
        // getTabs lists tabs in creation order.
        assertEquals(List.of(one, two), tabs.stream().map(info -> prop(info, "ident")).toList());

        List<Object> atDriver = new CopyOnWriteArrayList<>();
        List<Object> atTab = new CopyOnWriteArrayList<>();
        window(main.getJxBrowser()).putProperty("onmessage", fn(args -> atDriver.add(prop(args[0], "data"))));
        window(main.getTabBrowser(one)).putProperty("onmessage", fn(args -> atTab.add(prop(args[0], "data"))));
        client.postMessage(one, "from the driver", "*");
        JsObject answer = obj(main.getTabBrowser(one), "this.kind = 'answer'; this.value = 42; this.note = null;");
        answer.putProperty("callback", fn(args -> { }));
        WindowWrapper parent = page(main.getTabBrowser(one), "customParent");
        parent.postMessage(answer, "*");
        assertEquals(List.of("from the driver"), atTab);
        // The callback function is not carried over: the driver's copy holds only kind, value and
        // note, with the number 42 as a double.
        assertEquals(List.of(List.of("kind", "value", "note"), "answer", 42.0), List.of(List.copyOf(((JsObject) atDriver.getFirst()).ownPropertyNames()),
                prop(atDriver.getFirst(), "kind"), prop(atDriver.getFirst(), "value")));

        Stage tabStage = tabStage();
        // The second child of the tab stage's root is the node dragged to resize.
        Node bar = Fx.call(() -> ((Parent) tabStage.getScene().getRoot()).getChildrenUnmodifiable().get(1));
        List<Object> sizes = new CopyOnWriteArrayList<>();
        client.addTabEventListener(TabEventName.TAB_RESIZED.getName(), fn(args -> sizes.add(prop(args[0], "size"))));
        Locale locale = Locale.getDefault();
        // German formats 500.5 as "500,5", so the reported size must come through without locale
        // formatting.
        Locale.setDefault(Locale.GERMANY);
        try {
            // The button comes up as the main stage takes the dragged width, before the window
            // system reports a width of its own: under GTK a stage that is not resizable keeps its
            // width, and a resizable one is rounded to whole pixels.
            double dragged = W - 500.5;
            Fx.run(() -> SreHarness.stage.widthProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> width, Number before, Number now) {
                    // The release is fired only on the exact dragged width, and the listener
                    // removes itself so it fires once.
                    if (now.doubleValue() == dragged) {
                        width.removeListener(this);
                        Event.fireEvent(bar, mouseEvent(MouseEvent.MOUSE_RELEASED, 500.5, 10));
                    }
                }
            }));
            mouse(bar, MouseEvent.MOUSE_DRAGGED, 500.5, 10);
            awaitTab("TabResized " + one);
            until(() -> !sizes.isEmpty(), "the resized size");
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(List.of(500.5), sizes);
        // Under GTK a stage that is not resizable keeps its width, so only the driver's move is checked.
        assertEquals(500.5, bounds(SreHarness.stage).get(0), 0.5);
        assertEquals(500.5, bounds(tabStage).get(2), 0.5);

        assertEquals("invalid_options", rejected(client.closeTab("no-such-tab"), "Tab ID no-such-tab is not valid"));
        resolved(client.closeTab(two));
        awaitTab("TabClosed " + two);
        until(() -> main.getTabBrowser(two) == null && pane().getTabCount() == 1, "tab two gone");

        // With tab two closed there is room under the limit, so the page's link opens a new tab.
        NewTabObserver links = page(main.getTabBrowser(one), "newTabClient");
        links.newTab(T + "linked");
        awaitTab("TabCreated");
        TitleMutationObserver title = page(main.getTabBrowser(one), "client");
        title.titleChanged("Results");
        until(() -> Fx.call(() -> tab(one).getTabButton().getTitle().equals("Results")), "the page title on the tab");

        // Kept before endTabUI, which closes it and drops the tab from the pane.
        Browser first = main.getTabBrowser(one);
        endTabUI();
        until(first::isClosed, "the tab browsers to close");
        assertFalse(Fx.call(tabStage::isShowing));
        assertNull(main.getTabManager().getTabsPane());
    }

    @Test
    @Order(3)
    void urlRulesHoldAtAddTabTabNavigationAndPopups() throws Exception {
        startTabUI("this.sizePercentage = 25; this.minDriverSizePercentage = 50; this.tabPanePosition = 'right'; this.tabLimit = 2;"
                + "this.tabLimitBehavior = 'replace'; this.allowedUrls = ['https://*.tabs.example/*'];"
                + "this.disallowedUrls = ['https://bad.tabs.example/*'];");
        Client client = client();
        // The disallowed pattern wins over the allowed wildcard. A host that matches neither is
        // refused too; both come back as unspecified.
        assertEquals("unspecified", rejected(client.addTab(opts("this.startUrl = 'https://bad.tabs.example/x';")), "is not allowed"));
        assertEquals("unspecified", rejected(client.addTab(opts("this.startUrl = 'https://other.example/';")), "is not allowed"));
        String first = addTab("this.startUrl = '" + T + "a';");
        // On the right at 25%: on a 1920-pixel screen that is x 1440, width 480.
        assertBounds(List.of(W * 0.75, 0.0, W * 0.25, H), tabStage());
        Browser browser = main.getTabBrowser(first);

        browser.navigation().loadUrl("https://bad.tabs.example/y");
        awaitTab("TabNavigationBlocked " + first + " -> https://bad.tabs.example/y");
        browser.navigation().loadUrl(T + "b");
        assertEquals(T + "b", browser.url());
        // window.open from a tab always returns null here. A URL that is not allowed is reported
        // as a blocked navigation.
        assertNull(window(browser).call("open", "https://other.example/p", "p"));
        awaitTab("TabNavigationBlocked " + first + " -> https://other.example/p");

        // An allowed popup becomes a tab, titled with the window name.
        assertNull(window(browser).call("open", T + "help", "Help"));
        Fx.flush();
        // The flush is needed because the tab is made on the FX thread.
        assertEquals(2, pane().getTabCount(), "the popup as a tab, made on the FX thread");
        Tab help = pane().getTabs().get(1);
        until(() -> Fx.call(() -> help.getTabButton().getTitle().equals("Help")), "the popup's name as the tab's title");
        assertEquals(T + "help", help.getBrowser().url());
        assertNull(window(browser).call("open", T + "more", "More"));
        // The limit is reached with replace, so the last tab loads the new URL instead of a tab
        // being added.
        awaitTab("TabMaxLimitReached " + first + " -> " + T + "more replace");
        until(() -> help.getBrowser().url().equals(T + "more"), "the last tab replaced");
        // addTab at the limit also reuses the last tab and returns its id.
        assertEquals(help.getId(), addTab("this.startUrl = '" + T + "again';"));
        assertEquals(2, pane().getTabCount());
        endTabUI();
    }

    private static Button navigationButton(String text) throws Exception {
        return Fx.call(() -> (Button) pane().getNavigationBar().getNode().lookupAll(".button").stream()
                .filter(node -> node instanceof Button button && text.equals(button.getText())).findFirst().orElseThrow());
    }

    @Test
    @Order(4)
    void navigationBarOverflowMenuAndFindBar() throws Exception {
        startTabUI("this.sizePercentage = 10; this.minDriverSizePercentage = 50; this.tabPanePosition = 'left'; this.tabLimit = 4;");
        // The find step below expects three matches of "abc" on this page.
        String start = T + "find/abc/abc/abc";
        String nav = addTab("this.startUrl = '" + start + "'; this.displayedNavigation = ['back', 'forward', 'refresh', 'home'];");
        Browser browser = main.getTabBrowser(nav);
        browser.navigation().loadUrl(T + "page2");
        Button back = navigationButton("Go back");
        Button forward = navigationButton("Go forward");
        until(() -> Fx.call(() -> back.isVisible() && !back.isDisabled()), "back enabled");
        Fx.run(back::fire);
        assertEquals(start, browser.url());
        Fx.run(forward::fire);
        assertEquals(T + "page2", browser.url());
        Fx.run(navigationButton("Home")::fire);
        assertEquals(start, browser.url());
        // Cleared so that the Refresh navigation is the one awaited.
        TAB_EVENTS.clear();
        Fx.run(navigationButton("Refresh")::fire);
        awaitTab("TabNavigation " + nav + " -> " + start);

        String plain = addTab("this.startUrl = '" + T + "plain';");
        focused(plain);
        // Navigation buttons belong to each tab; the plain tab shows none.
        until(() -> Fx.call(() -> !back.isVisible() && !forward.isVisible()), "no navigation buttons for a tab without them");
        addTab("this.startUrl = '" + T + "third';");
        MenuButton overflow = Fx.call(() -> (MenuButton) pane().getNavigationBar().getNode().lookup(".menu-button"));
        until(() -> Fx.call(() -> overflow.isVisible() && !overflow.getItems().isEmpty()), "the overflow menu");
        // The overflow menu lists tabs by URL; picking one focuses that tab.
        Fx.run(() -> overflow.getItems().stream().filter(item -> item.getText().equals(start)).findFirst().orElseThrow().fire());
        focused(nav);

        press(tab(nav).getBrowserView(), KeyCode.F, true, false, false);
        // As used below: 0 is the search field, 1 the "n of m" label, 2 previous, 3 next and 4
        // close.
        List<Node> find = Fx.call(() -> tab(nav).getFindBar().getChildren());
        until(() -> Fx.call(() -> tab(nav).getFindBar().isVisible() && tab(nav).isFindBarVisible()), "the find bar");
        Fx.run(() -> ((TextField) find.get(0)).setText("abc"));
        until(() -> Fx.call(() -> ((Label) find.get(1)).getText().equals("1 of 3")), "the first match");
        Fx.run(((Button) find.get(3))::fire);
        until(() -> Fx.call(() -> ((Label) find.get(1)).getText().equals("2 of 3")), "the next match");
        Fx.run(((Button) find.get(2))::fire);
        until(() -> Fx.call(() -> ((Label) find.get(1)).getText().equals("1 of 3")), "the previous match");
        Fx.run(((Button) find.get(4))::fire);
        assertFalse(Fx.call(() -> tab(nav).getFindBar().isVisible() || tab(nav).isFindBarVisible()));
        endTabUI();
    }

    @Test
    @Order(5)
    void shortcutsSwitchCloseNavigateZoomAndLeaveFullScreen() throws Exception {
        startTabUI("this.sizePercentage = 20; this.minDriverSizePercentage = 50; this.tabPanePosition = 'top'; this.tabLimit = 3;");
        String all = "this.displayedNavigation = ['back', 'forward', 'refresh', 'home'];";
        String a = addTab("this.startUrl = '" + T + "a/1';" + all);
        String b = addTab("this.startUrl = '" + T + "b'; this.showCloseButton = false;");
        String c = addTab("this.startUrl = '" + T + "c';");
        focused(c);
        // Each row holds the tab pressed on, the key, the ctrl and shift flags, and the expected
        // tab. Tab and Page keys wrap from c to a and from a to c. Ctrl+9 goes to the last tab, c,
        // not a ninth one. Ctrl+Numpad2 goes to the second tab.
        Object[][] switches = {{c, KeyCode.TAB, true, false, a}, {a, KeyCode.TAB, true, true, c}, {c, KeyCode.PAGE_UP, true, false, b},
                {b, KeyCode.PAGE_DOWN, true, false, c}, {c, KeyCode.DIGIT1, true, false, a}, {a, KeyCode.DIGIT9, true, false, c},
                {c, KeyCode.NUMPAD2, true, false, b}};
        for (Object[] key : switches) {
            press(tab((String) key[0]).getBrowserView(), (KeyCode) key[1], (boolean) key[2], (boolean) key[3], false);
            focused((String) key[4]);
        }

        Browser browser = tab(a).getBrowser();
        browser.navigation().loadUrl(T + "a/2");
        Node view = tab(a).getBrowserView();
        // With the third modifier flag, Left goes back, Right forward and Home to the start URL.
        press(view, KeyCode.LEFT, false, false, true);
        assertEquals(T + "a/1", browser.url());
        press(view, KeyCode.RIGHT, false, false, true);
        assertEquals(T + "a/2", browser.url());
        press(view, KeyCode.HOME, false, false, true);
        assertEquals(T + "a/1", browser.url());
        TAB_EVENTS.clear();
        press(view, KeyCode.F5, false, false, false);
        awaitTab("TabNavigation " + a + " -> " + T + "a/1");
        tab(b).getBrowser().navigation().loadUrl(T + "b/2");
        // Tab b was added without navigation buttons, so the back shortcut does nothing there.
        press(tab(b).getBrowserView(), KeyCode.LEFT, false, false, true);
        assertEquals(T + "b/2", tab(b).getBrowser().url());

        List<KeyCode> toPage = new CopyOnWriteArrayList<>();
        // Records only keys that reach the pane, meaning keys not taken as shortcuts.
        Fx.run(() -> pane().getPane().addEventHandler(KeyEvent.KEY_PRESSED, event -> toPage.add(event.getCode())));
        press(tab(b).getBrowserView(), KeyCode.W, true, false, false);
        press(tab(b).getBrowserView(), KeyCode.F4, false, false, false);
        assertEquals(List.of(KeyCode.F4), toPage, "Ctrl+W taken as a shortcut, plain F4 left to the page");
        // Tab b has no close button, so Ctrl+W on it was taken but b stays; Ctrl+F4 and Ctrl+W
        // close c and a.
        press(tab(c).getBrowserView(), KeyCode.F4, true, false, false);
        awaitTab("TabClosed " + c);
        press(view, KeyCode.W, true, false, false);
        awaitTab("TabClosed " + a);
        assertEquals(List.of(b), pane().getTabs().stream().map(Tab::getId).toList());
        endTabUI();

        Browser driver = main.getJxBrowser();
        Node driverView = main.mainPane.getCenter();
        List<Integer> zoom = new CopyOnWriteArrayList<>();
        for (KeyCode key : List.of(KeyCode.EQUALS, KeyCode.ADD, KeyCode.MINUS, KeyCode.DIGIT0, KeyCode.SUBTRACT, KeyCode.NUMPAD0)) {
            release(driverView, key, true);
            zoom.add(driver.zoom().level());
        }
        release(driverView, KeyCode.EQUALS, false);
        // = and + zoom in, - and numpad minus zoom out, and 0 and numpad 0 reset, giving 1, 2, 1,
        // 0, -1, 0. The release without the flag leaves the level at 0.
        assertEquals(List.of(1, 2, 1, 0, -1, 0, 0), List.of(zoom.get(0), zoom.get(1), zoom.get(2), zoom.get(3), zoom.get(4), zoom.get(5),
                driver.zoom().level()));
        List<String> fullScreen = new CopyOnWriteArrayList<>();
        JsObject document = obj(driver, "");
        document.putProperty("exitFullscreen", fn(args -> fullScreen.add("exit")));
        // A stub document with exitFullscreen, which Escape on the driver must call.
        window(driver).putProperty("document", document);
        release(driverView, KeyCode.ESCAPE, false);
        Fx.flush();
        assertEquals(List.of("exit"), fullScreen);
    }

    @Test
    @Order(6)
    void closesQueuedTogetherOrBeforeAnyFocusCloseTheirOwnTabs() throws Exception {
        startTabUI("this.sizePercentage = 20; this.minDriverSizePercentage = 50; this.tabLimit = 3;");
        String a = addTab("this.startUrl = '" + T + "a';");
        String b = addTab("this.startUrl = '" + T + "b';");
        String c = addTab("this.startUrl = '" + T + "c';");
        focused(c);
        // Both closes run in one FX task before any focus change, and each must close its own tab;
        // only c is left.
        Fx.run(() -> {
            pane().closeTab(a);
            pane().closeTab(b);
        });
        awaitTab("TabClosed " + b);
        assertEquals(List.of(c), pane().getTabs().stream().map(Tab::getId).toList());

        // A pane that is never shown or focused must still close its tab's browser and report the
        // close.
        TabPane unfocused = Fx.call(() -> new TabPane(main.getTabManager().getTabUIOptions(), main.getJxBrowser()));
        String d = unfocused.addTab(new TabOptions(null, T + "d", false, true, null, List.of()));
        Browser browser = unfocused.getTabs().getFirst().getBrowser();
        List<String> closed = new CopyOnWriteArrayList<>();
        unfocused.onTabClosed(closed::add);
        unfocused.closeTab(d);
        until(() -> closed.equals(List.of(d)) && browser.isClosed(), "the unfocused tab closed");
        endTabUI();
    }
}
