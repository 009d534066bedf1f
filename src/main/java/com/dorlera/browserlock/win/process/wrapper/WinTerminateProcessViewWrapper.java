/*
 * Base for the Windows process-termination wrappers: it hands the facade's shared view controller
 * and the cancel, recurring and message settings to the common wrapper, and keeps the process
 * monitor for subclasses.
 */
package com.dorlera.browserlock.win.process.wrapper;

import com.dorlera.browserlock.commons.wrapper.TerminateProcessViewWrapper;
import com.dorlera.browserlock.win.WinBrowserLockFacade;
import com.dorlera.browserlock.win.process.ProcessMonitor;

import javafx.stage.Stage;

public abstract class WinTerminateProcessViewWrapper extends TerminateProcessViewWrapper {

    protected final ProcessMonitor processMonitor;

    public WinTerminateProcessViewWrapper(ProcessMonitor processMonitor,
                                          Stage stage,
                                          boolean cancelable,
                                          boolean recurring,
                                          String description) {
        super(WinBrowserLockFacade.getViewController(), stage, cancelable, recurring, description);
        this.processMonitor = processMonitor;
    }

    /**
     * Starts a variant's termination step; awaitCompletion() is where callers wait for any work it
     * leaves running.
     */
    public abstract void execute();

    /** Blocks until any async work has finished. Does nothing by default. */
    public void awaitCompletion() {
        // No-op by default — only implementations with async work override this.
    }

    /**
     * Resets the terminate list before evaluation refills it, then suspends on the fresh state;
     * the automated terminator calls this between polls.
     */
    public void reload() {
        processMonitor.resetTerminateProcesses();
        processMonitor.evaluateProcesses();
        processMonitor.suspendProcesses();
    }
}
