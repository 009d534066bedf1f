package com.dorlera.exam.securerenderingengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineBuilder;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineImpl;
import com.dorlera.exam.securerenderingengine.listener.RenderingEngineError;
import com.dorlera.exam.securerenderingengine.listener.RenderingEngineListener;
import com.dorlera.exam.securerenderingengine.scorereports.ScoreReportEvent;
import com.dorlera.testsupport.Fx;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * Builds its own engine with a default builder and starts it on a fresh stage, without the shared
 * harness.
 */
class SecureRenderingEngineStartTest {

    @Test
    void engineStartsOnStageLoadsUrlsAndStopsClean() throws Exception {
        URI examUri = URI.create("https://exam.delivery.example/launch");
        URI nextUri = URI.create("https://exam.delivery.example/section-2");
        CountDownLatch started = new CountDownLatch(1);
        // An engine error completes this exceptionally, so the get below fails at once rather than
        // timing out.
        CompletableFuture<URI> uriChange = new CompletableFuture<>();
        SecureRenderingEngineImpl sre = new SecureRenderingEngineBuilder().build();
        sre.addRenderingEngineListener(new RenderingEngineListener() {
            @Override public void onRenderingEngineStarted() { started.countDown(); }
            @Override public void onURIChange(URI newURI) { uriChange.complete(newURI); }
            @Override public void onExitURI() { }
            @Override public void onErrorURI() { }
            @Override public void onEndAssessmentResumableURI() { }
            @Override public void onScoreReportEvent(ScoreReportEvent event) { }
            @Override public void onCloseWindow() { }
            @Override public void onHandleAccommodations(String accommodationsJSON) { }
            @Override public void onCreateTokenForDriver(String driverTypeName) { }
            @Override public void logRegistration(String registrationID) { }
            @Override public void onStartBreak() { }
            @Override public void onRenderingEngineError(RenderingEngineError errorInfo) { uriChange.completeExceptionally(new AssertionError(errorInfo.getMessage())); }
            @Override public void onCloseStage(Stage primaryStage) { }
            @Override public void onReceiveProductivityIncrementDecrement(long prodIncDec) { }
            @Override public void onReceiveRunningMode(String runningMode) { }
        });
        // A JavaFX Stage must be created on the FX application thread.
        Stage stage = Fx.call(Stage::new);

        sre.start(examUri, "BrowserLockWin", "1.0.0", "release-1", true, true, false, false, stage);

        assertTrue(started.await(20, TimeUnit.SECONDS));
        assertTrue(Fx.call(stage::isShowing));
        // Runs queued FX work so the first load has been applied before the URL is read.
        Fx.flush();
        SREBrowser main = SREBrowser.getBROWSERS().getFirst();
        assertEquals(examUri.toString(), main.getJxBrowser().url());
        sre.loadSREWithURL(nextUri);
        assertEquals(nextUri, uriChange.get(20, TimeUnit.SECONDS));
        assertTrue(sre.stop(20, TimeUnit.SECONDS));
        // The browser list is static, so a clean stop must leave it empty for any later engine.
        assertTrue(SREBrowser.getBROWSERS().isEmpty());
    }
}
