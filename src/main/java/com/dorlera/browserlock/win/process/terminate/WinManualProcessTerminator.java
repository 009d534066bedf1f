/*
 * Defines the manual variant of the Windows process-termination wrapper, built cancelable and
 * recurring with a two-part message joined by a blank line. Its execute() only schedules the
 * loading view and terminates nothing itself, so the listed processes must be closed by the user.
 * isSatisfied() then checks whether the process monitor still holds any to terminate.
 */
package com.dorlera.browserlock.win.process.terminate;

import com.dorlera.browserlock.commons.constants.UIConstants;
import com.dorlera.browserlock.commons.view.ViewController;
import com.dorlera.browserlock.win.WinBrowserLockFacade;
import com.dorlera.browserlock.win.process.ProcessMonitor;
import com.dorlera.browserlock.win.process.wrapper.WinTerminateProcessViewWrapper;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

public class WinManualProcessTerminator extends WinTerminateProcessViewWrapper {

    public WinManualProcessTerminator(ProcessMonitor processMonitor, Stage stage) {
        super(processMonitor,
                stage,
                true,
                true,
                UIConstants.MESSAGE_MANUAL_TERMINATION1.concat("\n\n")
                        .concat(UIConstants.MESSAGE_MANUAL_TERMINATION2));
    }

    @Override
    public void execute() {
        // Show the loading window.
        ViewController viewController = new ViewController(WinBrowserLockFacade.getWinBrowserLockConfig().getOperatingSystem());
        // JavaFX views must be shown on the FX application thread, so the view is queued there;
        // the config values inside the lambda are read when it runs, not when execute() is called.
        Platform.runLater(() ->
                viewController.showLoadingView(WinBrowserLockFacade.getWinBrowserLockConfig().getDeliveryMode(),
                        WinBrowserLockFacade.getWinBrowserLockConfig().isPvr(),
                        WinBrowserLockFacade.getWinBrowserLockConfig().getLoadingWindowDisplayTimePhase1(),
                        WinBrowserLockFacade.getWinBrowserLockConfig().getLoadingWindowDisplayTimePhase2())
        );
    }

    @Override
    public Alert.AlertType getAlertType() {
        // WARNING here, against ERROR for the fatal variant and CONFIRMATION for the automated
        // one.
        return Alert.AlertType.WARNING;
    }

    @Override
    public boolean isSatisfied() {
        return !processMonitor.hasTerminateProcesses();
    }

    @Override
    public boolean isFatal() {
        return false;
    }
}
