package com.dorlera.browserlock.commons.view;

import com.dorlera.browserlock.commons.constants.UIConstants;
import com.dorlera.browserlock.commons.wrapper.TerminateProcessViewWrapper;

import java.net.URL;
import java.util.Collection;

import javafx.application.Platform;
import javafx.scene.AccessibleRole;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TerminateProcessView {

  private static final Logger LOG = LoggerFactory.getLogger(TerminateProcessView.class);
  private static TerminateProcessView terminateProcessViewInstance;
  private final Alert alert = new Alert(Alert.AlertType.WARNING);
  private double xOffset;
  private double yOffset;
  /**
   * A dialog takes an owner only before its first show, and only one that has a scene, so the
   * owner is attached on the first show alone.
   */
  private boolean shownOnce;
  private static final ButtonType CANCEL = new ButtonType(UIConstants.BUTTON_CANCEL,
      ButtonBar.ButtonData.CANCEL_CLOSE);
  private static final ButtonType OK = new ButtonType(UIConstants.BUTTON_OK,
      ButtonBar.ButtonData.OK_DONE);

  /**
   * Synchronized lazy creation gives one shared dialog, so state set by one call such as buttons
   * and stylesheets carries into the next.
   */
  public static synchronized TerminateProcessView getInstance() {
    if (terminateProcessViewInstance == null) {
      terminateProcessViewInstance = new TerminateProcessView();
    }
    return terminateProcessViewInstance;
  }

  /**
   * initializing a dialog window to display the processes which has to be
   * restricted.
   */
  private TerminateProcessView() {
    alert.initStyle(StageStyle.UNDECORATED);
    // The stock OK is swapped for the custom OK at index 0 so its label comes from UIConstants.
    alert.getButtonTypes().removeAll(ButtonType.OK);
    alert.getButtonTypes().add(0, OK);
    allowDragging();
    // The window may not exist yet, so the always-on-top and icon settings are applied only when
    // it does.
    if ((alert.getDialogPane().getScene() != null)
        && (alert.getDialogPane().getScene().getWindow() != null)) {
      final Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
      stage.setAlwaysOnTop(true);
      final URL iconURL = getClass().getResource("/Browser_Lock.png");
      if (iconURL != null) {
        stage.getIcons().add(new Image(iconURL.toString()));
      }
    }
  }

  /**
   * This reflects the button chosen in the most recent dialog.
   */
  public ButtonType getResult() {
    return alert.getResult();
  }

  public void setStyleSheet(final String styleSheet) {
    if (styleSheet != null) {
      alert.getDialogPane().getStylesheets().add(styleSheet);
      // The style class is added only alongside a stylesheet; a null stylesheet changes nothing.
      alert.getDialogPane().getStyleClass().add("dialog-pane");
    }
  }

  /**
   * Showing the alert message listing the restricted processes and waiting
   * for the user's response.
   *
   * @param alertType - type of alert message
   * @param processes - processes list which are going to restricted
   * @param headerText - alert message header text
   * @param owner - main application window
   * @param attachedWithOwner - boolean value to specify if the alert window is to be attached to
   *        window
   * @param addCancelButton - boolean value to add cancel button in the alert box
   * @param os - underlying os
   */
  public void showAlert(Alert.AlertType alertType, Collection<String> processes, String headerText,
      Stage owner, boolean attachedWithOwner, boolean addCancelButton, String os) {
    if (addCancelButton) {
      LOG.info("Processes added in termination dialog during browserlock pre-check are: {}",
          processes);
    } else {
      LOG.info("Processes added in termination dialog after browserlock launched are: {}",
          processes);
    }
    alert.setAlertType(alertType);
    alert.setTitle("TerminateProcessWindow");
    alert.setHeaderText(headerText);
    // On mac the pane is exposed as text carrying the header so a screen reader announces it.
    if ("mac".equalsIgnoreCase(os)) {
      alert.getDialogPane().setAccessibleRole(AccessibleRole.TEXT);
      alert.getDialogPane().setAccessibleText(headerText);
    }
    // The same alert is reused for every call, so the contains check keeps repeated calls from
    // adding a second Cancel; index 0 places it before OK.
    if (addCancelButton && !alert.getButtonTypes().contains(CANCEL)) {
      alert.getButtonTypes().add(0, CANCEL);
    } else if (!addCancelButton) {
      alert.getButtonTypes().remove(CANCEL);
    }
    if (attachedWithOwner && !shownOnce && (owner != null) && (owner.getScene() != null)) {
      alert.initOwner(owner);
      owner.setAlwaysOnTop(true);
      owner.requestFocus();
    } else if ((alert.getDialogPane().getScene() != null)
        && (alert.getDialogPane().getScene().getWindow() != null)) {
      Platform.runLater(() -> {
        final Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.setAlwaysOnTop(true);
        stage.requestFocus();
      });
    }
    final StringBuilder processText = new StringBuilder();
    // Each process goes on its own line; an empty collection leaves the text area blank, and a
    // null collection fails here.
    for (final String process : processes) {
      processText.append(process).append("\n");
    }
    final TextArea textArea = new TextArea(processText.toString());
    textArea.setEditable(false);
    textArea.setWrapText(true);
    textArea.setMaxWidth(Double.MAX_VALUE);
    textArea.setMaxHeight(Double.MAX_VALUE);
    GridPane.setVgrow(textArea, Priority.ALWAYS);
    GridPane.setHgrow(textArea, Priority.ALWAYS);
    final GridPane expContent = new GridPane();
    expContent.setMaxWidth(Double.MAX_VALUE);
    expContent.setMinHeight(200.0);
    // The list sits in row 1, and the optional cancel hint takes rows 2 and 3 below it.
    expContent.add(textArea, 0, 1);

    if (addCancelButton) {
      final Label separator = new Label();
      final Text cancelHint = new Text(UIConstants.MESSAGE_CANCEL_TO_QUIT);
      cancelHint.setWrappingWidth(460.0);
      expContent.add(separator, 0, 2);
      expContent.add(cancelHint, 0, 3);
    }
    // Default-button status is cleared so Enter no longer always fires OK; each button fires
    // itself on Enter only when it holds focus.
    alert.getButtonTypes().forEach(bt -> {
      final Button button = (Button) alert.getDialogPane().lookupButton(bt);
      button.setDefaultButton(false);
      button.setOnKeyPressed(event -> {
        if (event.getCode() == KeyCode.ENTER) {
          button.fire();
        }
      });
    });
    // Deferred so focus moves to OK once the dialog is on screen, because showAndWait below blocks
    // this thread until the dialog closes.
    Platform.runLater(() -> alert.getDialogPane().lookupButton(OK).requestFocus());
    alert.getDialogPane().setContent(expContent);
    alert.getDialogPane().setPrefSize(490.0, 280.0);
    // The flag is set before showAndWait because that call does not return until the dialog is
    // dismissed.
    TerminateProcessViewWrapper.setIsTerminateViewDisplayed(true);
    shownOnce = true;
    alert.showAndWait();
  }

  /**
   * Different response type when ok or cancel button is pressed from alert message
   */
  public enum Response {
    PENDING, ERRORED, OK, CANCEL
  }

  /**
   * Allow the user to move the alert by dragging the alert.
   */
  private void allowDragging() {
    alert.getDialogPane().setOnMousePressed(event -> {
      // Records where the press landed inside the dialog so dragging keeps that point under the
      // cursor.
      xOffset = event.getSceneX();
      yOffset = event.getSceneY();
    });
    alert.getDialogPane().setOnMouseDragged(event -> {
      // With a press at sceneX 30 and the cursor at screenX 500, the dialog moves to x 470.
      alert.setX(event.getScreenX() - xOffset);
      alert.setY(event.getScreenY() - yOffset);
    });
  }

  public void closeTerminateProcessView() {
    if ((alert.getDialogPane().getScene() != null)
        && (alert.getDialogPane().getScene().getWindow() != null)) {
      final Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
      // A close is attempted only while the dialog is showing, so repeated calls are harmless.
      if (stage.isShowing()) {
        stage.close();
        LOG.info("Terminate process view dialog is closed successfully");
      }
    }
  }
}
