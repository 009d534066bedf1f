/*
 * Builds and shows the application's JavaFX dialogs: quit and Ctrl+Alt+Del confirmations,
 * invalid-argument and error alerts, a non-blocking ZoomText warning, and a family of
 * launch-blocking messages that all pass through blockBrowserLaunch. Other dialogs are delegated
 * to view classes obtained through getInstance, and this controller hands them its stylesheet and
 * operating-system string. Both values are fixed per instance: the constructor resolves
 * modal-dialog.css once, and an operationSystem equal to "mac" (ignoring case) makes dialogs
 * expose their message as accessible text. Alerts built here are centred on the primary screen by
 * centerAlertOnScreen, and several show methods raise public static flags recording that a
 * detection dialog appeared.
 */
package com.dorlera.browserlock.commons.view;

import com.dorlera.browserlock.commons.constants.UIConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collection;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.AccessibleRole;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.input.KeyCode;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewController {

    private static final Logger LOG = LoggerFactory.getLogger(ViewController.class);

    /**
     * Added to a dialog pane's style classes only together with the stylesheet, so rules in
     * modal-dialog.css can target the pane; when the stylesheet was not found, neither is applied.
     */
    public static final String STYLE_CLASS = "dialog-pane";

    /**
     * Shared by every getLicenseText call on this instance and only ever appended to, so each call
     * returns everything read so far rather than just the requested file.
     */
    private final StringBuilder licenseText = new StringBuilder();

    /**
     * External-form URL of modal-dialog.css, or null when that resource is not on the context
     * class path; set once by setStylesheetPath during construction.
     */
    private String styleSheet;

    /**
     * Stays null with the no-argument constructor; it is only compared to "mac" ignoring case, so
     * null simply turns off the macOS accessibility settings.
     */
    private String operationSystem;

    public static final String OSX_LICENSE_FILENAME = "osx-license.txt";

    public static final String WIN_LICENSE_FILENAME = "win-license.txt";

    /**
     * Public and static, like the four flags below, so it is shared by every ViewController and
     * readable elsewhere; this class only sets it to true, in showUsbDeviceAttachedView.
     */
    public static boolean isUSBDetectionViewDisplayed = false;

    /**
     * Set to true only by showMultiMonitorView, before its message is shown.
     */
    public static boolean isMultiMonitorViewDisplayed = false;

    /**
     * Set to true only by showVPNConnectedView, before its message is shown.
     */
    public static boolean isVPNDetectionViewDisplayed = false;

    /**
     * Set to true only by showScreenSharedView, before its message is shown.
     */
    public static boolean isScreenSharedViewDisplayed = false;

    /**
     * Set to true only by showRDPConnectedView, before its message is shown.
     */
    public static boolean isRDPDetectionViewDisplayed = false;

    /**
     * The ZoomText warning while it may be on screen; used to ignore repeat requests and to close
     * it from outside, and reset to null whenever this class closes it.
     */
    private Alert zoomTextHelpMenuWarningAlert;

    /**
     * Chooses which license template showLicenseView formats; each constant also carries the
     * class-path file name of its license text.
     */
    public enum LicenseType {
        OSX_LICENSE_TYPE(OSX_LICENSE_FILENAME),
        WIN_LICENSE_TYPE(WIN_LICENSE_FILENAME);

        private String fileName;

        LicenseType(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }

    /**
     * operationSystem stays null here, so this instance never applies the macOS-only accessibility
     * settings.
     */
    public ViewController() {
        setStylesheetPath();
    }

    public ViewController(String operationSystem) {
        this.operationSystem = operationSystem;
        setStylesheetPath();
    }

    public String getWinLicenseText() throws IOException {
        return getLicenseText(ViewController.WIN_LICENSE_FILENAME);
    }

    public String getOsxLicenseText() throws IOException {
        return getLicenseText(ViewController.OSX_LICENSE_FILENAME);
    }

    /**
     * Reads the whole resource in 1024-byte chunks into memory and decodes it as UTF-8 only after
     * every byte is in, so a multi-byte character split across two chunks still decodes intact;
     * try-with-resources closes the stream even when a read throws.
     */
    private String getLicenseText(String licenseFileName) throws IOException {
        try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(licenseFileName)) {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            // Appending rather than replacing means that, for example, asking for the Windows text
            // after the macOS text returns both texts joined.
            licenseText.append(result.toString("UTF-8"));
        }

        return licenseText.toString();
    }

    /**
     * Any value other than OSX_LICENSE_TYPE, null included, takes the Windows branch.
     */
    public void showLicenseView(LicenseType licenseType, Stage licenseStage) throws IOException {
        LicenseView licenseView = LicenseView.getInstance();

        if (licenseType == LicenseType.OSX_LICENSE_TYPE) {
            // The year is passed as a String because MessageFormat renders a number argument with
            // locale grouping, for example 1234 as "1,234".
            licenseView.showLicense(MessageFormat.format(UIConstants.OSX_LICENSE, String.valueOf(UIConstants.OSX_LICENSE_YEAR)), licenseStage);
        } else {
            licenseView.showLicense(MessageFormat.format(UIConstants.WIN_LICENSE, String.valueOf(UIConstants.WIN_LICENSE_YEAR)), licenseStage);
        }
    }

    /**
     * show Alert window for terminating processes
     *
     * @param processes process list
     * @param headerText header message
     * @param primaryStage primary stage {@link Stage}
     * @param attachedWithOwner true: alert window will be attached with primary stage owner
     * @param addCancelButton add cancel button to alert window
     */
    public TerminateProcessView showTerminateProcessView(Collection<String> processes, String headerText, Stage primaryStage, boolean attachedWithOwner, boolean addCancelButton) {
        // Same as the full overload, with the alert type fixed to WARNING.
        return showTerminateProcessView(Alert.AlertType.WARNING, processes, headerText, primaryStage, attachedWithOwner, addCancelButton);
    }

    public TerminateProcessView showTerminateProcessView(Alert.AlertType alertType, Collection<String> processes, String headerText, Stage primaryStage, boolean attachedWithOwner, boolean addCancelButton) {
        LOG.info("Terminate processes found: processes=\"{}\"", processes);
        TerminateProcessView terminateProcessView = TerminateProcessView.getInstance();
        // The stylesheet is handed over before showAlert and may be null when modal-dialog.css was
        // not found.
        terminateProcessView.setStyleSheet(styleSheet);
        terminateProcessView.showAlert(alertType, processes, headerText, primaryStage, attachedWithOwner, addCancelButton, operationSystem);
        return terminateProcessView;
    }

    public TerminateMsgView showTerminateMessageView(String message, Stage primaryStage, boolean attachedWithOwner) {
        LOG.info("Terminate message view called: message=\"{}\"", message);
        TerminateMsgView terminateMsgView = TerminateMsgView.getInstance();
        terminateMsgView.setStyleSheet(styleSheet);
        terminateMsgView.showMessageView(message, primaryStage, attachedWithOwner, operationSystem);
        return terminateMsgView;
    }

    /**
     * Blocks in showAndWait until a button is chosen, then returns true only when the chosen
     * button's text equals BUTTON_YES ignoring case.
     */
    public boolean showQuitView(Stage primaryStage) {
        LOG.info("Application quit message received");
        ButtonType yes = new ButtonType(UIConstants.BUTTON_YES);
        ButtonType no = new ButtonType(UIConstants.BUTTON_NO);
        Alert quitAlert = new Alert(Alert.AlertType.CONFIRMATION, UIConstants.MESSAGE_SHUTDOWN_BL_CONFIRMATION, yes, no);
        quitAlert.setTitle(UIConstants.CONFIRMATION);
        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the pane's minimum height equals
        // its preferred height and the message is not cut off.
        quitAlert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);

        // Must run before showAndWait, because centring happens in a WINDOW_SHOWN handler, once
        // the window's real size is known.
        centerAlertOnScreen(quitAlert);
        quitAlert.initOwner(primaryStage);
        quitAlert.setHeaderText(null);
        // On macOS the pane itself is announced as text carrying the full message.
        if ("mac".equalsIgnoreCase(operationSystem)) {
            quitAlert.getDialogPane().setAccessibleRole(AccessibleRole.TEXT);
            quitAlert.getDialogPane().setAccessibleText(UIConstants.MESSAGE_SHUTDOWN_BL_CONFIRMATION);
        }

        // Each button commits its own result when Enter is released while it has focus, so Enter
        // answers with whichever button is focused.
        Button yesBtn = (Button) quitAlert.getDialogPane().lookupButton(yes);
        Button noBtn = (Button) quitAlert.getDialogPane().lookupButton(no);
        yesBtn.setOnKeyReleased(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                quitAlert.setResult(yes);
            }
        });
        noBtn.setOnKeyReleased(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                quitAlert.setResult(no);
            }
        });
        // Deferred with runLater so Yes takes focus once the dialog is up; Enter then means yes
        // unless the user moves focus to No.
        Platform.runLater(() -> yesBtn.requestFocus());
        quitAlert.showAndWait();

        // The answer is compared by button text, not by ButtonType identity.
        String text = quitAlert.getResult().getText();
        quitAlert.close();
        return UIConstants.BUTTON_YES.equalsIgnoreCase(text);
    }

    /**
     * Shows a single OK acknowledgement and blocks until it is dismissed; nothing is returned, so
     * the caller decides what happens next.
     */
    public void showCtrlAltDelQuitView(Stage primaryStage) {
        LOG.info("Ctrl+Alt+Del was pressed");
        ButtonType ok = new ButtonType(UIConstants.BUTTON_OK);
        // AlertType.NONE brings no icon and no buttons of its own, so ok is the only button; the
        // two message constants are joined by a newline.
        Alert quitAlert = new Alert(Alert.AlertType.NONE, UIConstants.MESSAGE_CTR_ATL_DEL_BL_TERMINATION
                .concat("\n")
                .concat(UIConstants.MESSAGE_CTR_ATL_DEL_BL_TERMINATION1), ok);
        centerAlertOnScreen(quitAlert);
        quitAlert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);

        quitAlert.initOwner(primaryStage);
        quitAlert.setHeaderText(null);
        quitAlert.setTitle(UIConstants.SECURITY);
        if ("mac".equalsIgnoreCase(operationSystem)) {
            quitAlert.getDialogPane().setAccessibleRole(AccessibleRole.TEXT);
            quitAlert.getDialogPane().setAccessibleText(
                    UIConstants.MESSAGE_CTR_ATL_DEL_BL_TERMINATION
                    .concat("\n")
                    .concat(UIConstants.MESSAGE_CTR_ATL_DEL_BL_TERMINATION1));
        }

        Button defaultBtn = (Button) quitAlert.getDialogPane().lookupButton(ok);
        // With OK as the default button, Enter dismisses the dialog.
        defaultBtn.setDefaultButton(true);

        quitAlert.showAndWait();
        quitAlert.close();
    }

    /**
     * show Invalid argument alert
     *
     * @return Invalid argument Alert {@link Alert}
     */
    public Alert showInvalidArgView() {
        // Undecorated, with a title used only to identify the window, and styled only when the
        // stylesheet exists; the alert is returned after showAndWait has come back, so it is no
        // longer on screen.
        ButtonType ok = new ButtonType(UIConstants.BUTTON_OK);

        Alert invalidArgumentAlert = new Alert(Alert.AlertType.NONE, UIConstants.MESSAGE_INVALID_BL_ARGS, ok);
        centerAlertOnScreen(invalidArgumentAlert);
        invalidArgumentAlert.initStyle(StageStyle.UNDECORATED);
        invalidArgumentAlert.setTitle("InvalidArgumentWindow");
        invalidArgumentAlert.setHeaderText(null);
        if (styleSheet != null) {
            invalidArgumentAlert.getDialogPane().getStylesheets().add(styleSheet);
            invalidArgumentAlert.getDialogPane().getStyleClass().add(ViewController.STYLE_CLASS);
        }
        if ("mac".equalsIgnoreCase(operationSystem)) {
            invalidArgumentAlert.getDialogPane().setAccessibleRole(AccessibleRole.TEXT);
            invalidArgumentAlert.getDialogPane().setAccessibleText(UIConstants.MESSAGE_INVALID_BL_ARGS);
        }
        // A fixed preferred size of 350 by 120 sets the layout of the undecorated pane instead of
        // sizing it to the text.
        invalidArgumentAlert.getDialogPane().setPrefSize(350, 120);
        Button defaultBtn = (Button) invalidArgumentAlert.getDialogPane().lookupButton(ok);
        defaultBtn.setDefaultButton(true);

        invalidArgumentAlert.showAndWait();
        return invalidArgumentAlert;
    }

    /**
     * Works like showInvalidArgView, but takes a caller-supplied message, an optional owner and a
     * 380 by 140 pane, and returns nothing.
     */
    public void showErrorView(String message, Stage owner) {
        ButtonType ok = new ButtonType(UIConstants.BUTTON_OK);

        Alert errorAlert = new Alert(Alert.AlertType.NONE, message, ok);
        centerAlertOnScreen(errorAlert);
        errorAlert.initStyle(StageStyle.UNDECORATED);
        errorAlert.setTitle("ErrorWindow");
        errorAlert.setHeaderText(null);

        // A null owner is accepted and leaves the alert without an owner window.
        if (owner != null) {
            errorAlert.initOwner(owner);
        }

        if (styleSheet != null) {
            errorAlert.getDialogPane().getStylesheets().add(styleSheet);
            errorAlert.getDialogPane().getStyleClass().add(ViewController.STYLE_CLASS);
        }

        if ("mac".equalsIgnoreCase(operationSystem)) {
            errorAlert.getDialogPane().setAccessibleRole(AccessibleRole.TEXT);
            errorAlert.getDialogPane().setAccessibleText(message);
        }
        errorAlert.getDialogPane().setPrefSize(380, 140);

        Button defaultBtn = (Button) errorAlert.getDialogPane().lookupButton(ok);
        defaultBtn.setDefaultButton(true);

        errorAlert.showAndWait();
    }

    /**
     * Show browser loading message
     */
    public void showLoadingView(String deliveryMode, boolean isPvr, long phase1timeLimit, long phase2timeLimit) {
        // Passes the delivery mode, PVR flag and both phase time limits straight to the loading
        // view; nothing is interpreted here.
        LOG.info("Displaying Browser Loading dialog");
        BrowserlockLoadingView browserlockLoadingView = BrowserlockLoadingView.getInstance();
        browserlockLoadingView.showLoading(deliveryMode, isPvr, phase1timeLimit, phase2timeLimit);
    }

    /**
     * Show browserlock running on vm
     */
    public String showVMRunningView(String blRunningOnVm) {
        LOG.info("Displaying browserlock running on vm message dialog");
        // Like every launch-blocking message below, returns the text of the button the user chose.
        return blockBrowserLaunch(blRunningOnVm);
    }

    /**
     * Show minimum browserlock version message dialog
     */
    public String showMinimumVersionView(String blRunningOnOlderVer) {
        LOG.info("Displaying minimum version message dialog");
        return blockBrowserLaunch(blRunningOnOlderVer);
    }

    /**
     * Show minimum browserlock version verification failed due to SDS down
     */
    public String showMinimumVersionSdsDownView(String minVersionSdsDown) {
        LOG.info("Displaying message dialog for minimum version verification failed due to SDS down");
        return blockBrowserLaunch(minVersionSdsDown);
    }

    /**
     * Show Browserlock multiple Monitor message dialog
     */
    public String showMultiMonitorView(String blRunningOnMMVer) {
        LOG.info("Displaying Multiple Monitor message dialog");
        // The flag is raised before the dialog is shown, so it is already true while the message
        // is on screen.
        isMultiMonitorViewDisplayed = true;
        return blockBrowserLaunch(blRunningOnMMVer);
    }

    public void closeLoadingView() {
        LOG.info("Closing Browser Loading dialog");
        BrowserlockLoadingView browserlockLoadingView = BrowserlockLoadingView.getInstance();
        // Calls closeLoading, unlike hideLoadingView, which calls hideLoading on the same view.
        browserlockLoadingView.closeLoading();
    }

    /**
     * Show USB attached message dialog
     */
    public String showUsbDeviceAttachedView(String blLaunchedWithUsbAttached) {
        LOG.info("Displaying USB attached message dialog");
        isUSBDetectionViewDisplayed = true;
        return blockBrowserLaunch(blLaunchedWithUsbAttached);
    }

    /**
     * Show VPN Connected message dialog
     */
    public String showVPNConnectedView(String blLaunchedWithVpnConnected) {
        LOG.info("Displaying VPN Connected message dialog");
        isVPNDetectionViewDisplayed = true;
        return blockBrowserLaunch(blLaunchedWithVpnConnected);
    }

    /**
     * Show RDP Connected message dialog
     */
    public String showRDPConnectedView(String blLaunchedWithRdpConnected) {
        LOG.info("Displaying RDP Connected message dialog");
        isRDPDetectionViewDisplayed = true;
        return blockBrowserLaunch(blLaunchedWithRdpConnected);
    }

    /**
     * Show Screen is Shared message dialog
     */
    public String showScreenSharedView(String blLaunchedWithScreenShared) {
        LOG.info("Displaying Screen is Shared message dialog");
        isScreenSharedViewDisplayed = true;
        return blockBrowserLaunch(blLaunchedWithScreenShared);
    }

    /**
     * Show Low Process Count message dialog
     */
    public String showLowProcessCountView(String lowProcessCountMessage) {
        LOG.info("Displaying low process count message dialog");
        return blockBrowserLaunch(lowProcessCountMessage);
    }

    /**
     * Message dialog for Block Browser launch
     */
    private String blockBrowserLaunch(String blockerMessage) {
        // Shared path for every launch-blocking message: style the view, show the message with the
        // operating-system string, and read the text of the button stored as its result. Reading
        // the result assumes showMessageView has finished with a chosen button.
        BlockLaunchMsgView blockLaunchMsgView = BlockLaunchMsgView.getInstance();
        blockLaunchMsgView.setStyleSheet(styleSheet);
        blockLaunchMsgView.showMessageView(blockerMessage, operationSystem);
        return blockLaunchMsgView.getResult().getText();
    }

    /**
     * Show Browserlock public key mismatch message dialog
     */
    public String showPublicKeyMismatchView(String publicKeyMismatchMessage) {
        LOG.info("Displaying Public Key Mismatch message dialog");
        return blockBrowserLaunch(publicKeyMismatchMessage);
    }

    public void closeTerminateView() {
        // Only forwards the close to the terminate-process view; nothing is tracked here.
        TerminateProcessView terminateProcessView = TerminateProcessView.getInstance();
        terminateProcessView.closeTerminateProcessView();
    }

    /**
     * Message dialog for Block Browser launch
     */
    public String showWindowsSystemSettingsRunningView(String windowsSystemSettingsRunningOnBL) {
        LOG.info("Displaying windows system settings running on browserlock message dialog");
        return blockBrowserLaunch(windowsSystemSettingsRunningOnBL);
    }

    /**
     * show Windows File explorer message dialog
     */
    public String showFileExplorerFocusView(String blRunningWithFileExpFocus) {
        LOG.info("Displaying Windows file explorer message dialog");
        return blockBrowserLaunch(blRunningWithFileExpFocus);
    }

    /**
     * show non-terminating warning for ZoomText Help menu detection. If a warning
     * dialog is already visible, this call is ignored.
     *
     * @param message the warning message
     * @param onOkAction action to run when the user acknowledges the dialog
     */
    public void showZoomTextHelpMenuWarningView(String message, Runnable onOkAction) {
        // Checks isShowing as well as null, so a reference left over from a dialog closed some
        // other way does not block a new one.
        if (zoomTextHelpMenuWarningAlert != null && zoomTextHelpMenuWarningAlert.isShowing()) {
            return;
        }
        LOG.warn("Displaying ZoomText Help menu warning dialog (non-terminating)");
        ButtonType ok = new ButtonType(UIConstants.BUTTON_OK);
        Alert warningAlert = new Alert(Alert.AlertType.WARNING);
        centerAlertOnScreen(warningAlert);
        warningAlert.initStyle(StageStyle.UNDECORATED);
        warningAlert.setTitle(UIConstants.SECURITY);
        warningAlert.setHeaderText(UIConstants.MESSAGE_ZOOMTEXT_HELP_MENU_WARNING_TITLE);
        warningAlert.setContentText(message);
        // setAll replaces the WARNING type's default buttons with the single ok button.
        warningAlert.getButtonTypes().setAll(ok);
        warningAlert.getDialogPane().setMinWidth(420);
        warningAlert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
        if (styleSheet != null) {
            warningAlert.getDialogPane().getStylesheets().add(styleSheet);
            warningAlert.getDialogPane().getStyleClass().add(ViewController.STYLE_CLASS);
        }
        // Unlike the other alerts, this accessible text is set on every operating system, and
        // title and message are read as one phrase in the form "title. message".
        warningAlert.getDialogPane().setAccessibleRole(AccessibleRole.TEXT);
        warningAlert.getDialogPane().setAccessibleText(UIConstants.MESSAGE_ZOOMTEXT_HELP_MENU_WARNING_TITLE + ". " + message);

        Button defaultBtn = (Button) warningAlert.getDialogPane().lookupButton(ok);
        defaultBtn.setDefaultButton(true);
        // run onOkAction before closing the dialog
        defaultBtn.setOnAction(e -> {
            if (onOkAction != null) {
                onOkAction.run();
            }
            warningAlert.close();
            zoomTextHelpMenuWarningAlert = null;
        });

        // Stored before showing, so a call that arrives while this dialog is up is ignored by the
        // guard above.
        zoomTextHelpMenuWarningAlert = warningAlert;
        // non-blocking show
        warningAlert.show();

        // keep the dialog on top and focused
        javafx.stage.Window window = warningAlert.getDialogPane().getScene().getWindow();
        // The window is looked up only after show, and the instanceof check is needed because
        // getWindow is typed as a plain Window.
        if (window instanceof javafx.stage.Stage) {
            javafx.stage.Stage stage = (javafx.stage.Stage) window;
            stage.setAlwaysOnTop(true);
            // The leading slash resolves from the class-path root; a missing icon is skipped
            // rather than failing the dialog.
            java.net.URL iconURL = this.getClass().getResource("/Browser_Lock.png");
            if (iconURL != null) {
                stage.getIcons().add(new javafx.scene.image.Image(iconURL.toString()));
            }
            stage.toFront();
            stage.requestFocus();
        }
    }

    /**
     * Close the ZoomText Help menu warning dialog if it is currently showing.
     */
    public void closeZoomTextHelpMenuWarningView() {
        // Closing through here does not run onOkAction, which only the OK button triggers.
        if (zoomTextHelpMenuWarningAlert != null) {
            LOG.info("Dismissing ZoomText Help menu warning dialog");
            zoomTextHelpMenuWarningAlert.close();
            zoomTextHelpMenuWarningAlert = null;
        }
    }

    /**
     * Centres the alert on the primary screen's visual bounds once its window is shown. For minX
     * 60, width 1860 and a 400-wide window, x is 60 + (1860 - 400) / 2 = 790; y is worked out the
     * same way from minY and height.
     */
    private void centerAlertOnScreen(Alert alert) {
        Window window = alert.getDialogPane().getScene().getWindow();
        // addEventHandler leaves any other shown handler in place, and this handler stays
        // registered, so the window is centred again each time it is shown.
        window.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> {
            Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
            // Offset by the visual area's minX/minY, so a bar at the top or left is left clear.
            window.setX(screenBounds.getMinX() + (screenBounds.getWidth() - window.getWidth()) / 2);
            window.setY(screenBounds.getMinY() + (screenBounds.getHeight() - window.getHeight()) / 2);
        });
    }

    /**
     * Keeps an existing value, so a repeat call does not change it; any exception is logged and
     * swallowed, so construction does not fail and styleSheet stays null.
     */
    private void setStylesheetPath() {
        try {
            if (styleSheet == null) {
                URL cssFile = Thread.currentThread().getContextClassLoader().getResource("modal-dialog.css");
                if (cssFile != null) {
                    styleSheet = cssFile.toExternalForm();
                }
            }
        } catch (Exception e) {
            LOG.error("Unable to load stylesheet", e);
        }
    }

    /**
     * Hide browser loading message
     */
    public void hideLoadingView() {
        // Calls hideLoading, unlike closeLoadingView, which calls closeLoading on the same view.
        LOG.info("Hiding Browser Loading dialog");
        BrowserlockLoadingView browserlockLoadingView = BrowserlockLoadingView.getInstance();
        browserlockLoadingView.hideLoading();
    }

}
