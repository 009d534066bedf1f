package com.dorlera.browserlock.win.process.terminate;

import com.dorlera.browserlock.commons.constants.UIConstants;
import com.dorlera.browserlock.commons.view.ViewController;
import com.dorlera.browserlock.win.WinBrowserLockFacade;
import com.dorlera.browserlock.win.process.ProcessMonitor;
import com.dorlera.browserlock.win.process.wrapper.WinTerminateProcessViewWrapper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

/**
 * Terminates processes automatically, running the termination loop on a background thread
 * so that it can be stopped through {@link #awaitCompletion()}.
 */
public class WinAutomatedProcessTerminator extends WinTerminateProcessViewWrapper {

    private static final int PROCESS_CHECK_INTERVAL_MS = 100;
    private static final int APPROX_MAX_WAIT_MS = 500;
    /**
     * 500 / 100 gives 5 polls, so the loop waits about half a second (plus the time reload()
     * takes) before giving up.
     */
    private static final int PROCESS_CHECK_COUNT = APPROX_MAX_WAIT_MS / PROCESS_CHECK_INTERVAL_MS;

    /** Set to true by awaitCompletion() before interrupting so the poll loop stops even if
     *  the interrupt does not reach Thread.sleep. */
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * Replaced on every execute(), so awaitCompletion() only waits for the most recent run.
     */
    private CompletableFuture<Void> asyncFuture;
    /** Thread running the poll loop — stored so awaitCompletion() can interrupt it directly.
     *  CompletableFuture.cancel(true) only sets the future state and does NOT interrupt the
     *  thread, so we must hold a direct reference and call interrupt() on it. */
    private volatile Thread asyncThread;

    public WinAutomatedProcessTerminator(ProcessMonitor processMonitor, Stage stage) {
        super(processMonitor, stage, true, false,
                UIConstants.MESSAGE_AUTOMATIC_TERMINATION1.concat("\n\n")
                        .concat(UIConstants.MESSAGE_AUTOMATIC_TERMINATION2));
    }

    @Override
    public void execute() {
        // Clear the flag left by an earlier awaitCompletion(); otherwise a new run would exit
        // after its first sleep.
        stopped.set(false);
        // The loading window is displayed while this is asynchronously terminating processes.
        ViewController viewController = new ViewController(WinBrowserLockFacade.getWinBrowserLockConfig().getOperatingSystem());
        // The loading view is a JavaFX node, so it is shown on the FX thread; the termination work
        // below runs elsewhere.
        Platform.runLater(() ->
                viewController.showLoadingView(WinBrowserLockFacade.getWinBrowserLockConfig().getDeliveryMode(),
                        WinBrowserLockFacade.getWinBrowserLockConfig().isPvr(),
                        WinBrowserLockFacade.getWinBrowserLockConfig().getLoadingWindowDisplayTimePhase1(),
                        WinBrowserLockFacade.getWinBrowserLockConfig().getLoadingWindowDisplayTimePhase2())
        );
        // Runs on the common fork-join pool so execute() returns at once and the caller is not
        // blocked.
        asyncFuture = CompletableFuture.runAsync(() -> {
            // Capture this thread so awaitCompletion() can interrupt it even if CompletableFuture.cancel is a no-op.
            asyncThread = Thread.currentThread();
            // One termination pass comes first; the loop below only re-evaluates and never
            // terminates again itself.
            processMonitor.terminateProcesses();

            int numAttempts = 0;
            // The sleep comes before each check, giving terminated processes time to exit before
            // reload() re-scans.
            do {
                try {
                    Thread.sleep(PROCESS_CHECK_INTERVAL_MS);
                } catch (InterruptedException ignored) {
                    // Restore the interrupt flag that sleep cleared, so the pool thread still sees
                    // it.
                    Thread.currentThread().interrupt();
                    // Interrupted while waiting: abort immediately.
                    return;
                }
                // ── If stopped is set, exit ────
                if (stopped.get()) {
                    return;
                }
                // Rebuilds the monitor's terminate list, so isSatisfied() reflects the processes
                // still running.
                reload();
                numAttempts++;
            } while (!isSatisfied() && numAttempts < PROCESS_CHECK_COUNT && !stopped.get());
        });
    }

    /** Blocks (up to 10 seconds) until the async loop honours the stop signal.
     *
     *  The AtomicBoolean {@code stopped} is the primary signal; {@code interrupt()} is a
     *  secondary signal that works when the thread happens to be sleeping at the time. */
    @Override
    public void awaitCompletion() {
        // Set before the interrupt so that a loop woken by it sees the flag and returns.
        stopped.set(true);           // <== primary: polled in each iteration
        Thread t = this.asyncThread;
        // A finished loop's pool thread may be running another task by now, so it is left alone.
        if (t != null && asyncFuture != null && !asyncFuture.isDone()) {
            t.interrupt();           // <== secondary: fast path if thread is in Thread.sleep
        }
        // Never started or already finished: there is nothing to wait for.
        if (asyncFuture != null && !asyncFuture.isDone()) {
            try {
                // A finite wait keeps shutdown from hanging if reload() blocks inside the loop.
                asyncFuture.get(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The waiting thread itself was interrupted — stop waiting.
                Thread.currentThread().interrupt();
            } catch (Exception ignored) {
                // Timed out, cancelled or failed — nothing more to do.
            }
        }
    }

    @Override
    public Alert.AlertType getAlertType() {
        // Confirmation type, matching the cancelable, non-fatal automatic flow.
        return Alert.AlertType.CONFIRMATION;
    }

    @Override
    public boolean isSatisfied() {
        // Satisfied once the last reload() left no process marked for termination.
        return !processMonitor.hasTerminateProcesses();
    }

    @Override
    public boolean isFatal() {
        return false;
    }
}
