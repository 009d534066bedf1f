// Stand-in for the commercial renderer's Navigation: loads documents into a browser (nothing is fetched or rendered) and keeps its history.
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.Handlers;
import com.teamdev.jxbrowser.ObjectClosedException;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.navigation.event.LoadStarted;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;
import com.teamdev.jxbrowser.net.NetError;
import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.callback.BeforeStartTransactionCallback;
import com.teamdev.jxbrowser.net.callback.BeforeUrlRequestCallback;
import com.teamdev.jxbrowser.net.callback.CanAccessFileCallback;
import com.teamdev.jxbrowser.net.callback.CanGetCookiesCallback;
import com.teamdev.jxbrowser.net.callback.ReceiveHeadersCallback;
import com.teamdev.jxbrowser.net.callback.VerifyCertificateCallback;
import com.teamdev.jxbrowser.net.event.RequestCompleted;
import com.teamdev.jxbrowser.net.tls.Certificate;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

/**
 * A load runs synchronously on the calling thread: StartNavigationCallback (IGNORE stops it),
 * NavigationStarted, LoadStarted, the engine network's request callbacks (with the certificate
 * check of an https server on this machine; a refused certificate ends in FrameLoadFailed), then
 * the commit into history and a new main frame, InjectJsCallback, NavigationFinished,
 * FrameLoadFinished, LoadFinished and the network's RequestCompleted.
 */
public final class Navigation extends Handlers {

    private final Browser browser;
    private final BiFunction<String, String, Frame> commit;
    private final List<NavigationEntry> entries = new ArrayList<>();
    private int index = -1;

    /** commit makes the browser's new main frame for a URL and its HTML (null for URL documents). */
    public Navigation(Browser browser, BiFunction<String, String, Frame> commit) {
        this.browser = browser;
        this.commit = commit;
    }

    public Browser browser() {
        return browser;
    }

    public void loadUrl(String url) {
        load(new NavigationEntry(url, null), -1);
    }

    /** The document gets a data URL holding the HTML. */
    public void loadHtml(String html) {
        String url = "data:text/html;charset=utf-8;base64,"
                + Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8));
        load(new NavigationEntry(url, html), -1);
    }

    /**
     * With no cache here, this matches reloadAndCheckForRepost: the current entry simply loads
     * again.
     */
    public void reloadIgnoringCache() {
        go(0);
    }

    /**
     * No repost prompt is shown here; the current entry just loads again.
     */
    public void reloadAndCheckForRepost() {
        go(0);
    }

    public synchronized boolean canGoBack() {
        return index > 0;
    }

    public synchronized boolean canGoForward() {
        return index < entries.size() - 1;
    }

    public void goBack() {
        go(-1);
    }

    public void goForward() {
        go(1);
    }

    public synchronized int entryCount() {
        return entries.size();
    }

    public synchronized NavigationEntry entryAtIndex(int entryIndex) {
        return entries.get(entryIndex);
    }

    /** The current entry cannot be removed. */
    public synchronized boolean removeEntryAtIndex(int entryIndex) {
        if (entryIndex < 0 || entryIndex >= entries.size() || entryIndex == index) {
            return false;
        }
        entries.remove(entryIndex);
        if (entryIndex < index) {
            index--;
        }
        return true;
    }

    private void go(int step) {
        NavigationEntry entry;
        int target;
        synchronized (this) {
            target = index + step;
            if (index < 0 || target < 0 || target >= entries.size()) {
                return;
            }
            entry = entries.get(target);
        }
        load(entry, target);
    }

    /** historyIndex is the entry being revisited, or -1 for a new entry. */
    private void load(NavigationEntry entry, int historyIndex) {
        if (browser.isClosed()) {
            throw new ObjectClosedException("Browser is closed");
        }
        String url = entry.originalUrl();
        StartNavigationCallback start = callback(StartNavigationCallback.class);
        if (start != null && start.on(new StartNavigationCallback.Params(url, true))
                == StartNavigationCallback.Response.IGNORE) {
            return;
        }
        fire(new NavigationStarted(url, true));
        fire(new LoadStarted());

        Network network = browser.engine().network();
        if (!request(network, url)) {
            fire(new FrameLoadFailed(url, NetError.CERT_INVALID, this));
            fire(new LoadFinished());
            return;
        }

        synchronized (this) {
            if (historyIndex < 0) {
                entries.subList(index + 1, entries.size()).clear();
                entries.add(entry);
                index = entries.size() - 1;
            } else {
                index = historyIndex;
            }
        }
        Frame frame = commit.apply(url, entry.html());
        InjectJsCallback inject = browser.callback(InjectJsCallback.class);
        if (inject != null) {
            inject.on(new InjectJsCallback.Params(frame));
        }
        fire(new NavigationFinished(url, true, true, this));
        fire(new FrameLoadFinished(frame, url, this));
        fire(new LoadFinished());

        String document = entry.html() == null ? url : entry.html();
        network.fire(new RequestCompleted(new UrlRequest(url, url.getBytes(StandardCharsets.UTF_8).length,
                document.getBytes(StandardCharsets.UTF_8).length)));
    }

    /** Runs the network callbacks of the document request; false when the server certificate is refused. */
    private static boolean request(Network network, String url) {
        UrlRequest request = new UrlRequest(url, 0, 0);
        String scheme = url.contains(":") ? url.substring(0, url.indexOf(':')).toLowerCase(Locale.ROOT) : "";
        BeforeUrlRequestCallback beforeUrlRequest = network.callback(BeforeUrlRequestCallback.class);
        if (beforeUrlRequest != null) {
            beforeUrlRequest.on(new BeforeUrlRequestCallback.Params(request));
        }
        CanAccessFileCallback canAccessFile = network.callback(CanAccessFileCallback.class);
        if (scheme.equals("file") && canAccessFile != null) {
            canAccessFile.on(new CanAccessFileCallback.Params());
        }
        CanGetCookiesCallback canGetCookies = network.callback(CanGetCookiesCallback.class);
        if (scheme.startsWith("http") && canGetCookies != null) {
            canGetCookies.on(new CanGetCookiesCallback.Params());
        }
        BeforeStartTransactionCallback beforeStart = network.callback(BeforeStartTransactionCallback.class);
        if (beforeStart != null) {
            beforeStart.on(new BeforeStartTransactionCallback.Params(request));
        }
        if (scheme.equals("https") && !certificateAccepted(network, url)) {
            return false;
        }
        ReceiveHeadersCallback receiveHeaders = network.callback(ReceiveHeadersCallback.class);
        if (receiveHeaders != null) {
            receiveHeaders.on(new ReceiveHeadersCallback.Params(request));
        }
        return true;
    }

    /** Only servers on this machine are asked; for others the check is skipped. */
    private static boolean certificateAccepted(Network network, String url) {
        ServerCertificate server = ServerCertificate.fetch(url);
        if (server == null) {
            return true;
        }
        VerifyCertificateCallback verify = network.callback(VerifyCertificateCallback.class);
        VerifyCertificateCallback.Response response = verify == null
                ? VerifyCertificateCallback.Response.DEFAULT
                : verify.on(new VerifyCertificateCallback.Params(new Certificate(server.certificate())));
        return response == VerifyCertificateCallback.Response.VALID
                || (response == VerifyCertificateCallback.Response.DEFAULT && server.trusted());
    }
}
