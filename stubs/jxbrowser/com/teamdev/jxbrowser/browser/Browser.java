// Stand-in for the commercial renderer's Browser: one page context with its navigation, main frame and callbacks; it renders nothing.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.Handlers;
import com.teamdev.jxbrowser.browser.callback.SavePasswordCallback;
import com.teamdev.jxbrowser.browser.callback.StartDownloadCallback;
import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.browser.event.BrowserClosing;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.ConsoleMessage;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.search.TextFinder;

import java.util.Optional;

/**
 * Starts on an empty "about:blank" document. Each committed navigation makes a new main frame
 * (with a fresh window object that keeps the window name).
 */
public final class Browser extends Handlers {

    private final Engine engine;
    private final Navigation navigation;
    private final Zoom zoom = new Zoom();
    private final TextFinder textFinder;
    private volatile Frame frame;
    private volatile String url = "about:blank";
    private volatile String html;
    private volatile boolean closing;
    private volatile boolean closed;

    public Browser(Engine engine) {
        this.engine = engine;
        this.frame = newFrame(null, "");
        this.navigation = new Navigation(this, this::commit);
        this.textFinder = new TextFinder(this::documentText);
    }

    private Frame newFrame(String html, Object windowName) {
        Frame next = new Frame(this, html);
        next.<JsObject>executeJavaScript("window").putProperty("name", windowName);
        return next;
    }

    private Frame commit(String url, String html) {
        Object windowName = frame.<JsObject>executeJavaScript("window").property("name").orElse("");
        Frame next = newFrame(html, windowName);
        this.url = url;
        this.html = html;
        this.frame = next;
        return next;
    }

    /** The loaded HTML without tags, or the URL when the document came from loadUrl. */
    private String documentText() {
        String source = html;
        if (source == null) {
            return url;
        }
        return source.replaceAll("(?is)<(script|style)\\b.*?</\\1\\s*>", " ")
                .replaceAll("(?s)<[^>]*>", " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    public Engine engine() {
        return engine;
    }

    public Navigation navigation() {
        return navigation;
    }

    /**
     * Never empty in this stub, unlike JxBrowser, which gives an empty Optional while no main
     * frame is available.
     */
    public Optional<Frame> mainFrame() {
        return Optional.of(frame);
    }

    /**
     * Always the main frame here, unlike JxBrowser, which gives an empty Optional when no frame
     * has focus.
     */
    public Optional<Frame> focusedFrame() {
        return Optional.of(frame);
    }

    public String url() {
        return url;
    }

    public String title() {
        return closed ? "" : frame.executeJavaScript("document.title");
    }

    public Zoom zoom() {
        return zoom;
    }

    public TextFinder textFinder() {
        return textFinder;
    }

    /** The page starts a download: StartDownloadCallback decides; true when the download goes on. */
    public boolean startDownload() {
        StartDownloadCallback callback = callback(StartDownloadCallback.class);
        boolean[] cancelled = {false};
        if (callback != null) {
            callback.on(new StartDownloadCallback.Params(), () -> cancelled[0] = true);
        }
        return !cancelled[0];
    }

    /** The page submits a login form: SavePasswordCallback decides; true when the save prompt shows. */
    public boolean submitPasswordForm() {
        SavePasswordCallback callback = callback(SavePasswordCallback.class);
        boolean[] ignored = {false};
        if (callback != null) {
            callback.on(new SavePasswordCallback.Params(), () -> ignored[0] = true);
        }
        return !ignored[0];
    }

    /** The page writes a message to its console. */
    public void consoleMessage(ConsoleMessage message) {
        fire(new ConsoleMessageReceived(message));
    }

    /** Nothing to focus: the stand-in has no page. */
    public void focus() {
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        synchronized (this) {
            if (closing) {
                return;
            }
            closing = true;
        }
        fire(new BrowserClosing());
        closed = true;
        fire(new BrowserClosed());
    }
}
