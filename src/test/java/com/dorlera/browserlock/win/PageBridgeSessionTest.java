package com.dorlera.browserlock.win;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlera.browserlock.commons.constants.UIConstants;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.browserlock.win.config.WinBrowserLockVersionConfig;
import com.dorlera.browserlock.win.listener.WinRenderingEngineListenerImpl;
import com.dorlera.browserlock.win.natives.NativeProxy;
import com.dorlera.browserlock.win.natives.ProcessProxy;
import com.dorlera.exam.securerenderingengine.Client;
import com.dorlera.exam.securerenderingengine.SREBrowser;
import com.dorlera.exam.securerenderingengine.SREBrowserType;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngine;
import com.dorlera.testsupport.Fx;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import javafx.scene.control.DialogPane;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The page's side of a running session: the test calls the objects the engine put into the page's window, as the
 * page's script would, and the program, joined by the facade, answers with its views and exit codes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PageBridgeSessionTest {

    @TempDir
    static Path dir;

    private static WinBrowserLockConfig config;
    private static SREBrowser main;
    /**
     * Numbers each extra lock's exit file (ovexit-1.dat, ovexit-2.dat, ...), so no run reads an
     * exit code another run wrote.
     */
    private static final AtomicInteger STOPS = new AtomicInteger();

    @BeforeAll
    static void startTheSession() throws Exception {
        config = ExamSession.config(dir);
        main = ExamSession.start(config);
    }

    /**
     * The listener's answer to a driver code, with a WinBrowserLock of its own whose engine notes the exit code
     * it was stopped with (the engine's stop ends the FX runtime, and with it launch()). Null when it did not stop.
     */
    private static Integer exitCodeAtEngineStop(int driverCode, BiConsumer<WinBrowserLockConfig, Boolean> flag)
            throws Exception {
        WinBrowserLockConfig own = ExamSession.config(dir);
        // Its own exit file keeps these throwaway locks from writing into the shared session's
        // file.
        own.setOvexitFileLocation(dir.resolve("ovexit-" + STOPS.incrementAndGet() + ".dat").toString());
        flag.accept(own, true);
        AtomicReference<Integer> atStop = new AtomicReference<>();
        // A one-element array, so the proxy's lambda can reach the lock that is only built after
        // the proxy.
        WinBrowserLock[] lock = new WinBrowserLock[1];
        SecureRenderingEngine engine = (SecureRenderingEngine) Proxy.newProxyInstance(PageBridgeSessionTest.class
                .getClassLoader(), new Class<?>[] {SecureRenderingEngine.class}, (proxy, method, args) -> {
            if ("stop".equals(method.getName())) {
                // Records the exit code at the moment the engine is told to stop; the assertions
                // compare against this value.
                atStop.set(lock[0].getExitCode());
            }
            // Boolean methods must get a non-null answer, since unboxing null into a primitive
            // boolean throws; every other method gets null.
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
        lock[0] = new WinBrowserLock(own, new WinBrowserLockVersionConfig(), engine,
                WinBrowserLockFacade.getViewController(), WinBrowserLockFacade.getLockDown(), Executors.newSingleThreadExecutor());
        new WinRenderingEngineListenerImpl(engine, WinBrowserLockFacade.getViewController(), lock[0],
                new WinBrowserLockVersionConfig(), own, null).onCloseWindow(driverCode);
        // Lets work queued on the FX thread run before atStop is read.
        Fx.flush();
        return atStop.get();
    }

    @Test
    @Order(1)
    void driverCodesMapToExitCodesAsTheListenerAndConfigurationSay() throws Exception {
        BiConsumer<WinBrowserLockConfig, Boolean> none = (c, on) -> { };
        // Codes 0, 23 and 30 stop the session with the same number as their exit code.
        assertEquals(0, exitCodeAtEngineStop(0, none));
        assertEquals(23, exitCodeAtEngineStop(23, none));
        assertEquals(30, exitCodeAtEngineStop(30, none));
        // Codes 20 and 7 never reach the engine's stop, so no exit code is recorded.
        assertNull(exitCodeAtEngineStop(20, none));
        assertNull(exitCodeAtEngineStop(7, none));
        // Each of these codes stops the session only when its own config flag is set.
        Map<Integer, BiConsumer<WinBrowserLockConfig, Boolean>> gated = Map.of(
                18, WinBrowserLockConfig::setEnableStoppingOnOnvueHashMismatch,
                19, WinBrowserLockConfig::setEnableStoppingOnMachineGuidMismatch,
                21, WinBrowserLockConfig::setEnableStoppingOnOnvueSessionInvalid,
                29, WinBrowserLockConfig::setEnableStoppingOnDriverTokenValidation);
        for (Map.Entry<Integer, BiConsumer<WinBrowserLockConfig, Boolean>> code : gated.entrySet()) {
            // The no-op consumer leaves the flag at its default, so this asserts the default is
            // off.
            assertNull(exitCodeAtEngineStop(code.getKey(), none), "code " + code.getKey() + " with its flag off");
            assertEquals(code.getKey(), exitCodeAtEngineStop(code.getKey(), code.getValue()));
        }
    }

    /** An assistive program that the page's accommodations list (codes match without case) is allowed. */
    @Test
    @Order(2)
    void listedAccommodationAllowsItsRunningProgram() throws Exception {
        // Reports process id 4242 for "nvda.exe" and -1 (not running) for any other name, and
        // forwards every other call to the native proxy.
        AccommodationController.setProcessProxy((ProcessProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ProcessProxy.class}, (proxy, method, args) -> "getProcessIdFromName".equals(method.getName())
                        ? ("nvda.exe".equals(args[0]) ? 4242L : -1L) : method.invoke(NativeProxy.getInstance(), args)));
        try {
            ExamSession.<Client>page(main, "client").handleAccommodations("{\"nvda (tts)\": \"on\"}");
            Fx.flush();
            // No window with a DialogPane root means no dialog was raised for the running program.
            assertTrue(Fx.call(() -> Window.getWindows().stream().noneMatch(w -> w.getScene().getRoot() instanceof DialogPane)));
            // 90 is the exit code the session holds while it runs; other tests assert the same
            // value before their stop.
            assertEquals(90, WinBrowserLockFacade.getWinBrowserLock().getExitCode(), "the session goes on");
        } finally {
            // Cleared in finally, so an assertion failure still leaves no proxy for later tests.
            AccommodationController.setProcessProxy(null);
        }
    }

    /** A page popup named scoreReport opens the score-report browser; its print finds no printer: the error view. */
    @Test
    @Order(3)
    void scoreReportPopupPrintsToThePrinterErrorView() throws Exception {
        String reportUrl = "https://exam.delivery.example/score/1";
        // window.open with the target name scoreReport, as the page's script would call it.
        ExamSession.window(main.getJxBrowser()).call("open", reportUrl, "scoreReport");
        SREBrowser report = ExamSession.built(SREBrowser.getBROWSERS().stream()
                .filter(browser -> browser.getSreBrowserType() == SREBrowserType.SCORE_REPORT).findFirst().orElseThrow());
        assertEquals(reportUrl, report.getJxBrowser().url());

        // What the score-report page's script calls when it holds a report.
        ExamSession.<Client>page(report, "client").nativePrint();
        DialogPane error = AppLaunch.dialog(pane -> UIConstants.MESSAGE_ERROR_PRINTING.equals(pane.getContentText()));
        AppLaunch.press(error, UIConstants.BUTTON_OK);
        // The next test closes main, so this one must end with main as the only browser.
        AppLaunch.await(() -> SREBrowser.getBROWSERS().equals(List.of(main)), "the score report closed");
    }

    /**
     * Must run last, because closing the page's window ends the session the earlier tests share.
     */
    @Test
    @Order(4)
    void pageCloseWindowEndsTheSessionWith0() throws Exception {
        ExamSession.<Client>page(main, "client").closeWindow();

        assertEquals(0, WinBrowserLockFacade.getWinBrowserLock().getExitCode());
        // The exit file holds the code as a JSON string, not a number.
        assertEquals("{\"exitCode\":\"0\"}", AppLaunch.exitFile(config));
    }
}
