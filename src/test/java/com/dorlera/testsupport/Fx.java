package com.dorlera.testsupport;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once per test JVM and runs code on its thread.
 */
public final class Fx {

    /**
     * Read and written only inside the synchronized start.
     */
    private static boolean started;

    private Fx() {
    }

    public static synchronized void start() {
        if (!started) {
            CompletableFuture<Void> ready = new CompletableFuture<>();
            // Platform.startup may run only once per JVM; join waits until the toolkit is up.
            Platform.startup(() -> ready.complete(null));
            ready.join();
            // Keeps the toolkit alive after the last window closes, so later tests can still open
            // stages.
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    public static <T> T call(Callable<T> callable) throws Exception {
        start();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(callable.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // Never call this from the FX thread: the task would queue behind the blocked caller until
        // the 30 s timeout. A failure in callable comes out as an ExecutionException.
        return result.get(30, TimeUnit.SECONDS);
    }

    public static void run(Runnable runnable) throws Exception {
        call(() -> {
            runnable.run();
            return null;
        });
    }

    /** Waits until every task queued on the FX thread before this call has run. */
    public static void flush() throws Exception {
        // runLater runs tasks in the order they were queued, so once this empty one has run, every
        // earlier one has too.
        run(() -> { });
    }
}
