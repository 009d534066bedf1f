package com.dorlera.browserlock.commons.view;

import com.dorlera.browserlock.commons.constants.UIConstants;

import javafx.application.Platform;
import javafx.scene.AccessibleRole;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Singleton class for generate alert pop up for block exam launch
 */
public final class BlockLaunchMsgView {

    private static final Logger LOG = LoggerFactory.getLogger(BlockLaunchMsgView.class);
    /**
     * Lazily created in getInstance; one alert is reused for every message.
     */
    private static BlockLaunchMsgView blockLaunchViewInstance;

    private final Alert alert = new Alert(Alert.AlertType.WARNING);
    private String styleSheet;

    // Custom 'OK' button type replacing the default one
    private static final ButtonType OK = new ButtonType(UIConstants.BUTTON_OK);

    /**
     * Synchronized, so two threads cannot each create an instance.
     */
    public static synchronized BlockLaunchMsgView getInstance(){
        if( blockLaunchViewInstance == null ){
            blockLaunchViewInstance = new BlockLaunchMsgView();
        }
        return blockLaunchViewInstance;
    }

    private BlockLaunchMsgView() { // Singleton
        alert.initStyle(StageStyle.UNDECORATED);
        // The stock OK is swapped for a custom type at index 0 so the label comes from
        // UIConstants.
        alert.getButtonTypes().removeAll( ButtonType.OK );
        alert.getButtonTypes().add(0,OK);

        // Keep the alert dialog always on top, if its scene and window exist
        if (alert.getDialogPane().getScene() != null && alert.getDialogPane().getScene().getWindow() != null) {
            var stage = (Stage) alert.getDialogPane().getScene().getWindow();
            stage.setAlwaysOnTop(true);
            var iconURL = getClass().getResource("/Browser_Lock.png");
            if (iconURL != null) {
                stage.getIcons().add(new Image(iconURL.toString()));
            }
        }
    }

    public ButtonType getResult(){
        return alert.getResult();
    }

    public void setStyleSheet(String styleSheet) {
        this.styleSheet = styleSheet;
    }

    public void showMessageView(String launchMsg, String os) {
        start(launchMsg, os);
    }

    private void start(String launchMsg, String os){
        alert.setTitle("Block Pearson VUE Browser Lock launch");
        // The message goes in the header, so one call replaces the previous text.
        alert.setHeaderText(launchMsg);

        if("mac".equalsIgnoreCase(os)){
            // On mac the pane is exposed as text so screen readers announce the message.
            alert.getDialogPane().setAccessibleRole(AccessibleRole.TEXT);
            alert.getDialogPane().setAccessibleText(launchMsg);
        }

        // Initialize stylesheet only if it has been provided
        if (styleSheet != null) {
            // Runs on every call, so repeated calls add the same stylesheet and style class again.
            alert.getDialogPane().getStylesheets().add(styleSheet);
            alert.getDialogPane().getStyleClass().add("dialog-pane");
        }

        // Handle Enter and Escape key events in dialogue window
        alert.getButtonTypes().forEach( bt -> {
            Button button = ( Button ) alert.getDialogPane().lookupButton( bt );
            // Default-button handling is off, so Enter works only through this handler on the
            // focused button.
            button.setDefaultButton( false );
            button.setOnKeyPressed( event -> {
                if( event.getCode() == KeyCode.ENTER ) {
                    button.fire();
                }
                // On Escape key, fire the button as well.
                if( event.getCode() == KeyCode.ESCAPE ) {
                    LOG.info("ESC key is pressed at dialogue window and exam is quitting." );
                    button.fire();
                }
            } );
        } );

        // Sets focus on 'OK' button
        Platform.runLater(() -> alert.getDialogPane().lookupButton( OK ).requestFocus());
        
        // Size the alert dialog to fit its content.
        alert.getDialogPane().setPrefSize(460, 80);

        // Blocks until a button is pressed; getResult then returns the chosen type.
        alert.showAndWait();
    }
}
