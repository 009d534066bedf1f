/*
 * Defines the fatal variant of the Windows process-termination wrapper, built not cancelable and
 * not recurring. It terminates nothing itself, shows an error alert and reports itself as fatal,
 * while isSatisfied() still follows the process monitor.
 */
package com.dorlera.browserlock.win.process.terminate;

import com.dorlera.browserlock.commons.constants.UIConstants;
import com.dorlera.browserlock.win.WinBrowserLockFacade;
import com.dorlera.browserlock.win.process.ProcessMonitor;
import com.dorlera.browserlock.win.process.wrapper.WinTerminateProcessViewWrapper;

import javafx.scene.control.Alert;
import javafx.stage.Stage;

public class WinFatalStateProcessTerminator extends WinTerminateProcessViewWrapper {

    public WinFatalStateProcessTerminator(ProcessMonitor processMonitor, Stage stage) {
        // A delivery mode of "op" in any letter case selects the OP message; any other value,
        // including null, selects the AP message.
        super(processMonitor,
                stage,
                false,
                false,
                ("op".equalsIgnoreCase(WinBrowserLockFacade.getWinBrowserLockConfig().getDeliveryMode()) ? UIConstants.MESSAGE_FATAL_TERMINATION_OP :
                        UIConstants.MESSAGE_FATAL_TERMINATION_AP));
    }

    @Override
    public void execute() {
        //  no-op
    }

    @Override
    public Alert.AlertType getAlertType() {
        return Alert.AlertType.ERROR;
    }

    @Override
    public boolean isSatisfied() {
        return !processMonitor.hasTerminateProcesses();
    }

    @Override
    public boolean isFatal() {
        return true;
    }
}
