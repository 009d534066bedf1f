/*
 * Connects the Help-menu monitor's callbacks to Windows. Detection queries go to
 * AccommodationController, warning and termination views are posted to the JavaFX application
 * thread with Platform.runLater, and Help processes are ended through NativeProxy by looking up a
 * PID from an executable name. The warning's OK callback closes the Help menus first and only then
 * runs the supplied Runnable.
 */
package com.dorlera.browserlock.win.monitor;

import com.dorlera.browserlock.commons.constants.UIConstants;
import com.dorlera.browserlock.commons.enums.ShutdownCode;
import com.dorlera.browserlock.win.AccommodationController;
import com.dorlera.browserlock.win.WinBrowserLockFacade;
import com.dorlera.browserlock.win.natives.NativeProxy;
import com.dorlera.exam.securerenderingengine.engine.SecureRenderingEngineImpl;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinZoomTextHelpMenuGateway implements ZoomTextHelpMenuMonitor.Gateway {

    private static final Logger LOG = LoggerFactory.getLogger(WinZoomTextHelpMenuGateway.class);
    public static final String ZOOM_TEXT_HELP_PROCESS = "ZtHelp.exe";
    public static final String JAWS_HELP_PROCESS = "hh.exe";

    /**
     * Either ZoomText or JAWS running is enough to count as an active accommodation.
     */
    public boolean isAccommodationRunning() {
        return AccommodationController.isZoomTextRunning() || AccommodationController.isJawsRunning();
    }

    public boolean isHelpMenuOpen() {
        return AccommodationController.isAssistiveHelpMenuWindowOpen();
    }

    /**
     * Both steps run on the FX thread after the candidate acknowledges the warning. The close is
     * attempted before onGraceStart runs, so the grace period begins only after the Help menus
     * have been closed.
     */
    public void showWarning(Runnable onGraceStart) {
        Platform.runLater(() -> WinBrowserLockFacade.getViewController()
                .showZoomTextHelpMenuWarningView(UIConstants.MESSAGE_ZOOMTEXT_HELP_MENU_WARNING, () -> {
                    closeHelpMenu();
                    onGraceStart.run();
                }));
    }

    public void dismissWarning() {
        Platform.runLater(() -> WinBrowserLockFacade.getViewController().closeZoomTextHelpMenuWarningView());
    }

    public void terminate(String reason) {
        Platform.runLater(() -> {
            WinBrowserLockFacade.getViewController().closeZoomTextHelpMenuWarningView();
            // The warning view is closed before the termination view opens. A delivery mode equal
            // to "op", ignoring case, selects the OP message; any other value, including null,
            // selects the AP message.
            WinBrowserLockFacade.getViewController().showTerminateProcessView(Alert.AlertType.ERROR,
                    buildHelpMenuDisplayNames(),
                    "op".equalsIgnoreCase(
                            WinBrowserLockFacade.getWinBrowserLockConfig().getDeliveryMode())
                            ? UIConstants.MESSAGE_FATAL_TERMINATION_OP
                            : UIConstants.MESSAGE_FATAL_TERMINATION_AP,
                    SecureRenderingEngineImpl.getStage(), true, false);
            // Shutdown happens in the same FX task, after the termination view has been shown.
            WinBrowserLockFacade.getWinBrowserLock().stop(ShutdownCode.UNALLOWED_PROCESS_RUNNING);
        });
    }

    private List<String> buildHelpMenuDisplayNames() {
        List<String> names = new ArrayList<>();
        if (AccommodationController.isZoomTextHelpMenuWindowOpen()) {
            names.add(ZOOM_TEXT_HELP_PROCESS);
        }
        // The JAWS Help entry is listed only while JAWS itself is running.
        if (AccommodationController.isJawsRunning() && AccommodationController.isJawsHelpMenuWindowOpen()) {
            names.add(JAWS_HELP_PROCESS);
        }
        // Falls back to the ZoomText Help name, so the termination view never gets an empty list,
        // for example when the menu closed between detection and this call.
        if (names.isEmpty()) {
            names.add(ZOOM_TEXT_HELP_PROCESS);
        }
        return names;
    }

    public void closeHelpMenu() {
        closeProcess(ZOOM_TEXT_HELP_PROCESS, "ZoomText");
        // The ZoomText Help process is always targeted, while the JAWS Help process is closed only
        // while JAWS is running.
        if (AccommodationController.isJawsRunning()) {
            closeProcess(JAWS_HELP_PROCESS, "JAWS");
        }
    }

    private void closeProcess(String processName, String label) {
        // silently terminate the Help menu process (best effort, no warning)
        long pid = NativeProxy.getInstance().getProcessIdFromName(processName);
        // A PID of zero or less is treated as not found, and nothing is terminated. The result of
        // the terminate call is only logged.
        if (pid > 0) {
            boolean terminated = NativeProxy.getInstance().terminateProcess(pid);
            LOG.warn("Closing {} Help menu process at startup: process={}, pid={}, terminated={}",
                    label, processName, pid, terminated);
        }
    }
}
