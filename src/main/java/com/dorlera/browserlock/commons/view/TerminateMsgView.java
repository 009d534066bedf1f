package com.dorlera.browserlock.commons.view;

import com.dorlera.browserlock.commons.constants.UIConstants;

import javafx.scene.AccessibleRole;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * This class is responsible for displaying terminate message on the UI
 */
public final class TerminateMsgView {

    private static TerminateMsgView terminateMsgViewInstance;
    private static final ButtonType OK = new ButtonType(UIConstants.BUTTON_OK, ButtonBar.ButtonData.OK_DONE);
    /**
     * Created once and reused; its style and owner are set when it is created, as a dialog takes
     * them only before its first show.
     */
    private Alert alert;
    private String styleSheet;

    public static synchronized TerminateMsgView getInstance() {
        if (terminateMsgViewInstance == null) {
            terminateMsgViewInstance = new TerminateMsgView();
        }
        return terminateMsgViewInstance;
    }

    /**
     * constructor
     */
    private TerminateMsgView() {
        // DO NOT DELETE THE CONSTRUCTOR, REQUIRED FOR SINGLETON PATTERN
    }

    /**
     * set style sheet path
     *
     * @param styleSheet style sheet path
     */
    public void setStyleSheet(final String styleSheet) {
        this.styleSheet = styleSheet;
    }

    public void showMessageView(final String message, final Stage owner, final boolean attachedWithOwner, final String os) {
        start(message, owner, attachedWithOwner, os);
    }

    /**
     * to show terminate message window
     *
     * @param message message
     * @param owner   stage
     * @param attachedWithOwner whether the window is attached to the owner
     * @param os      os
     */
    private void start(final String message, final Stage owner, final boolean attachedWithOwner , final String os) {
        if (alert == null) {
            alert = new Alert(Alert.AlertType.WARNING);
            alert.initStyle(StageStyle.UNDECORATED);
            if (attachedWithOwner) {
                alert.initOwner(owner);

            }
        }
        // Only on mac does the message become the pane's accessible text; any other os value
        // leaves it unset.
        if ("mac".equalsIgnoreCase(os)) {
            alert.getDialogPane().setAccessibleRole(AccessibleRole.TEXT);
            alert.getDialogPane().setAccessibleText(message);
        }
        alert.getButtonTypes().setAll(OK);
        alert.setTitle("Terminate Message Window");
        alert.setHeaderText(message);
        if (styleSheet != null) {
            // Adds the sheet and style class on every call, so repeated calls add duplicates to
            // the lists.
            alert.getDialogPane().getStylesheets().add(styleSheet);
            alert.getDialogPane().getStyleClass().add("dialog-pane");
        }
        alert.getDialogPane().setPrefSize(520, 280);
        // Blocks until the user dismisses the dialog; must be called on the FX thread.
        alert.showAndWait();
    }

}
