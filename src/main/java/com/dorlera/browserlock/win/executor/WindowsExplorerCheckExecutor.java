/*
 * A Runnable wrapper that calls AccommodationController.checkIfFileExplorerIsOpen on every run,
 * for use by an executor.
 */
package com.dorlera.browserlock.win.executor;

import com.dorlera.browserlock.win.AccommodationController;

public final class WindowsExplorerCheckExecutor implements Runnable {

    @Override
    public void run() {
        AccommodationController.checkIfFileExplorerIsOpen();
    }
}
