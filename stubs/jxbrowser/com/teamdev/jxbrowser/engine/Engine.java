// Stand-in for the commercial renderer's Engine: makes browsers and holds the shared network, media, permission and proxy settings.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.ObjectClosedException;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.media.MediaDevices;
import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.net.proxy.Proxy;
import com.teamdev.jxbrowser.permission.Permissions;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Engine {

    private final Network network = new Network();
    private final MediaDevices mediaDevices = new MediaDevices();
    private final Permissions permissions = new Permissions();
    private final Proxy proxy = new Proxy();
    private final List<Browser> browsers = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    private Engine() {
    }

    /** The key is neither required nor checked; it may be null. */
    public static Engine newInstance(String licenseKey) {
        return new Engine();
    }

    public Browser newBrowser() {
        if (closed) {
            throw new ObjectClosedException("Engine is closed");
        }
        Browser browser = new Browser(this);
        browsers.add(browser);
        browser.on(BrowserClosed.class, event -> browsers.remove(browser));
        return browser;
    }

    public Network network() {
        return network;
    }

    public MediaDevices mediaDevices() {
        return mediaDevices;
    }

    public Permissions permissions() {
        return permissions;
    }

    public Proxy proxy() {
        return proxy;
    }

    /** Closes every browser this engine made that is still open. */
    public void close() {
        closed = true;
        browsers.forEach(Browser::close);
    }

    public boolean isClosed() {
        return closed;
    }
}
