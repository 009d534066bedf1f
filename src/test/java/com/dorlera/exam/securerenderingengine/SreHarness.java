package com.dorlera.exam.securerenderingengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineBuilder;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineImpl;
import com.dorlera.exam.securerenderingengine.listener.RenderingEngineError;
import com.dorlera.exam.securerenderingengine.listener.RenderingEngineListener;
import com.dorlera.exam.securerenderingengine.scorereports.ScoreReportEvent;
import com.dorlera.testsupport.Fx;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsFunction;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.js.JsPromise;

import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.slf4j.event.Level;

/**
 * Starts the rendering engine once per test JVM the way BrowserLock does (builder, listener,
 * start on a stage) and plays the page: reads the window's objects, builds page objects and
 * functions, and gives the view the user's keys and clicks.
 */
final class SreHarness {

    /** What the engine told its listener, as "name" or "name:argument". */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    /**
     * Set by start and shared by every test in the JVM that uses this harness.
     */
    static SecureRenderingEngineImpl sre;
    static Stage stage;
    static SREBrowser main;

    private SreHarness() {
    }

    static void start(SecureRenderingEngineBuilder builder, String url, Level consoleLevel) throws Exception {
        sre = builder.build();
        sre.addRenderingEngineListener(new Recorder());
        stage = Fx.call(Stage::new);
        // The stage must exist before start, so it is made on the FX thread first.
        sre.start(URI.create(url), "BrowserLockWin", "9.1", "rel-7", true, true, false, false, stage, consoleLevel);
        // Taking "started" off the list keeps a later awaitEvent("started") from seeing this one.
        awaitEvent("started");
        // The first browser in the list is the delivery page; the test waits for its loaded flag,
        // not just for it to exist.
        until(() -> !SREBrowser.getBROWSERS().isEmpty() && SREBrowser.getBROWSERS().getFirst().isBrowserLoaded,
                "the delivery page loaded");
        main = SREBrowser.getBROWSERS().getFirst();
        // Lets FX tasks already queued by the load run before the URL is checked.
        Fx.flush();
        assertEquals(url, main.getJxBrowser().url());
    }

    static void until(Callable<Boolean> condition, String what) throws Exception {
        until(condition, what, 10_000);
    }

    static void until(Callable<Boolean> condition, String what, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // A null from the condition counts as false, so the loop keeps waiting.
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which is what ends the loop on timeout.
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the event and takes it off the list. */
    static void awaitEvent(String event) throws Exception {
        until(() -> EVENTS.contains(event), "event " + event + " in " + EVENTS);
        // remove(Object) takes only the first copy, so a repeated event stays on the list for the
        // next wait.
        EVENTS.remove(event);
    }

    static JsObject window(Browser browser) {
        return browser.mainFrame().orElseThrow().executeJavaScript("window");
    }

    /** An object the engine put into the page's window, waited for: a new document has its URL before its objects. */
    @SuppressWarnings("unchecked")
    static <T> T page(Browser browser, String name) throws Exception {
        // Each window(browser) call evaluates "window" again, so the check and the read both see
        // the current document.
        until(() -> window(browser).property(name).isPresent(), name + " in the page's window");
        return (T) window(browser).property(name).orElseThrow();
    }

    /** A page object literal, e.g. obj(b, "this.a = 1; this.b = ['x'];"). */
    static JsObject obj(Browser browser, String body) {
        // Running the body as a constructor binds "this" to a new object, and that object is what
        // comes back.
        return browser.mainFrame().orElseThrow().executeJavaScript("new function() { " + body + " }");
    }

    static JsFunction fn(Consumer<Object[]> body) {
        return new JsFunction(args -> {
            body.accept(args);
            return null;
        });
    }

    static JsPromise.State settle(JsPromise promise) throws Exception {
        until(() -> promise.state() != JsPromise.State.PENDING, "the promise to settle");
        return promise.state();
    }

    static Object resolved(JsPromise promise) throws Exception {
        // The message supplier runs only on failure; prop casts, so the rejection value must be a
        // JsObject.
        assertEquals(JsPromise.State.FULFILLED, settle(promise), () -> "rejected: " + prop(promise.value(), "message"));
        return promise.value();
    }

    /** The status code the promise was rejected with, the message checked to hold the text. */
    static String rejected(JsPromise promise, String messagePart) throws Exception {
        assertEquals(JsPromise.State.REJECTED, settle(promise));
        assertTrue(prop(promise.value(), "message").toString().contains(messagePart), () -> prop(promise.value(), "message").toString());
        // The rejection value must carry both message and statusCode; a missing one comes back as
        // null and toString throws.
        return prop(promise.value(), "statusCode").toString();
    }

    static Object prop(Object jsObject, String name) {
        // jsObject must be a JsObject or the cast throws; a missing property gives null.
        return ((JsObject) jsObject).property(name).orElse(null);
    }

    static void press(Node view, KeyCode code, boolean ctrl, boolean shift, boolean alt) throws Exception {
        // KeyEvent takes shift before ctrl, the reverse of this method's parameters; meta is
        // always false.
        Fx.run(() -> view.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, ctrl, alt, false)));
        Fx.flush();
    }

    static void release(Node view, KeyCode code, boolean ctrl) throws Exception {
        // Only ctrl is carried on release; shift, alt and meta are always false.
        Fx.run(() -> view.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, false, ctrl, false, false)));
        Fx.flush();
    }

    static void mouse(Node node, javafx.event.EventType<MouseEvent> type, double screenX, double screenY) throws Exception {
        Fx.run(() -> Event.fireEvent(node, mouseEvent(type, screenX, screenY)));
        Fx.flush();
    }

    static MouseEvent mouseEvent(javafx.event.EventType<MouseEvent> type, double screenX, double screenY) {
        // The scene position is fixed at 1,1 and only the screen position varies. No modifiers,
        // primary button down, not synthesized, no popup trigger, stillSincePress true, no pick
        // result.
        return new MouseEvent(type, 1, 1, screenX, screenY, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, true, null);
    }

    /**
     * Tests match these exact strings, so changing a format breaks every wait on it.
     */
    private static final class Recorder implements RenderingEngineListener {
        @Override public void onRenderingEngineStarted() { EVENTS.add("started"); }
        @Override public void onURIChange(URI newURI) { EVENTS.add("uri:" + newURI); }
        @Override public void onExitURI() { EVENTS.add("exit"); }
        @Override public void onErrorURI() { EVENTS.add("error"); }
        @Override public void onEndAssessmentResumableURI() { EVENTS.add("resumable"); }
        @Override public void onScoreReportEvent(ScoreReportEvent event) { EVENTS.add("score:" + event.getEventType() + ":" + event.getUrl()); }
        @Override public void onCloseWindow() { EVENTS.add("closeWindow"); }
        @Override public void onHandleAccommodations(String accommodationsJSON) { EVENTS.add("accommodations:" + accommodationsJSON); }
        @Override public void onCreateTokenForDriver(String driverTypeName) { EVENTS.add("token:" + driverTypeName); }
        @Override public void logRegistration(String registrationID) { EVENTS.add("registration:" + registrationID); }
        @Override public void onStartBreak() { EVENTS.add("break"); }
        @Override public void onRenderingEngineError(RenderingEngineError errorInfo) { EVENTS.add("engineError:" + errorInfo.getMessage()); }
        @Override public void onCloseStage(Stage primaryStage) { EVENTS.add("closeStage"); }
        @Override public void onReceiveProductivityIncrementDecrement(long prodIncDec) { EVENTS.add("productivity:" + prodIncDec); }
        @Override public void onReceiveRunningMode(String runningMode) { EVENTS.add("runningMode:" + runningMode); }
    }
}
