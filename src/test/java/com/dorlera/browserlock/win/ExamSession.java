package com.dorlera.browserlock.win;

import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.exam.securerenderingengine.SREBrowser;
import com.dorlera.testsupport.Fx;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.stage.Stage;

/**
 * An exam session as lockAndStart leaves it: the facade joined on a config and its WinBrowserLock started on a stage,
 * the engine showing the exam URL. The page's objects are read from its window, as the page's script reads them.
 */
final class ExamSession {

    /**
     * The page the engine must be showing before start returns.
     */
    static final String URL = "https://exam.delivery.example/launch";

    static {
        // A stop with 0 deletes the local SDS cache under user.home; this keeps it to the test's own folder.
        try {
            // This runs on the class's first use, before any session can stop with 0 and delete
            // the cache.
            System.setProperty("user.home", Files.createTempDirectory("session-home").toString());
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private ExamSession() {
    }

    /**
     * The smallest config a session runs with: URL, OS, no excluded processes and an exit file in
     * dir.
     */
    static WinBrowserLockConfig config(Path dir) {
        WinBrowserLockConfig config = new WinBrowserLockConfig();
        config.setUrl(URL);
        config.setOperatingSystem("win");
        config.setExcludeProcessNames(List.of());
        config.setOvexitFileLocation(dir.resolve("ovexit.dat").toString());
        return config;
    }

    /** Joins the facade on the config (its first use in the JVM) and starts the session; answers the exam's browser. */
    static SREBrowser start(WinBrowserLockConfig config) throws Exception {
        // The application is made on the FX thread before the facade is joined, as in every test
        // here.
        Fx.call(WinBrowserLockApplication::new);
        WinBrowserLockFacade.initialize(config);
        Stage stage = Fx.call(Stage::new);
        Fx.call(() -> {
            // Started on the FX thread because the stage belongs to it.
            WinBrowserLockFacade.getWinBrowserLock().start(stage);
            return null;
        });
        // The first listed browser is the exam's. It counts only once its URL is the exam URL.
        AppLaunch.await(() -> !SREBrowser.getBROWSERS().isEmpty()
                && URL.equals(SREBrowser.getBROWSERS().getFirst().getJxBrowser().url()), "the exam URL");
        return SREBrowser.getBROWSERS().getFirst();
    }

    static JsObject window(Browser browser) {
        // Throws if the browser has no main frame.
        return browser.mainFrame().orElseThrow().executeJavaScript("window");
    }

    /**
     * A popup's browser once its window is built: the browser is listed before its stage is made and given its scene
     * in two later steps on the FX thread, and its page's script runs only once the page is in that window.
     */
    static SREBrowser built(SREBrowser browser) throws InterruptedException {
        // Checked on the FX thread, where mainPane and its scene are set.
        AppLaunch.awaitFx(() -> browser.mainPane != null && browser.mainPane.getScene() != null,
                "the window of " + browser.getJxBrowser().url());
        return browser;
    }

    /**
     * An object the engine put into the page's window, e.g. "client" or "ABEInternal", waited for as the page's own
     * script runs only after it is there: the browser's URL is the new one before the objects are injected.
     */
    @SuppressWarnings("unchecked")
    static <T> T page(SREBrowser browser, String name) throws InterruptedException {
        // Waits for the object first, then reads it for the caller.
        AppLaunch.await(() -> window(browser.getJxBrowser()).property(name).isPresent(), name + " in the page's window");
        return (T) window(browser.getJxBrowser()).property(name).orElseThrow();
    }
}
