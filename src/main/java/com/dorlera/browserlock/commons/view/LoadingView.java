/*
 * Shows and closes one reused, undecorated, non-modal window holding a single line of text.
 * showLoading replaces the stage's scene with a padded HBox around the text, and closeLoading
 * closes the stage if it is showing. A style sheet set beforehand with setStyleSheet is added to
 * each later show together with the dialog-pane style class.
 */
package com.dorlera.browserlock.commons.view;

import java.net.URL;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for displaying/closing Loading window
 */
public final class LoadingView {

    /**
     * configure logger to capture application events
     */
    private static final Logger LOG = LoggerFactory.getLogger(LoadingView.class);

    private static LoadingView loadingViewInstance;
    /**
     * Null until setStyleSheet is called; read at each show, so a change takes effect from the
     * next show.
     */
    private String styleSheet;
    private final Stage loadingStage;

    /**
     * Lazily created and reused; the constructor builds a Stage, so the first call must come from
     * the JavaFX application thread.
     */
    public static synchronized LoadingView getInstance() {
        if (loadingViewInstance == null) {
            loadingViewInstance = new LoadingView();
        }
        return loadingViewInstance;
    }

    /**
     * constructor
     */
    private LoadingView() {
        loadingStage = new Stage();
        loadingStage.initStyle(StageStyle.UNDECORATED);
        loadingStage.setResizable(false);
        loadingStage.setAlwaysOnTop(false);
        loadingStage.initModality(Modality.NONE);
        final URL iconURL = getClass().getResource("/Browser_Lock.png");
        if (iconURL != null) {
            loadingStage.getIcons().add(new Image(iconURL.toString()));
        }
    }

    /**
     * set style sheet path
     *
     * @param styleSheet style sheet path
     */
    public void setStyleSheet(final String styleSheet) {
        this.styleSheet = styleSheet;
    }

    /**
     * show loading view
     *
     * @param loadingText loading view text
     */
    public void showLoading(final String loadingText) {
        start(loadingText);
    }

    /**
     * close loading view
     */
    public void closeLoading() {
        stop();
    }

    /**
     * to show loading view containing the loading text
     *
     * @param loadingText loading text
     */
    private void start(final String loadingText) {
        final HBox hbox = new HBox(new Text(loadingText));
        hbox.setAlignment(Pos.TOP_CENTER);
        hbox.setPadding(new Insets(15));
        if (styleSheet != null) {
            hbox.getStyleClass().add("dialog-pane");
            hbox.getStylesheets().add(styleSheet);
        }
        // Created without a size, so the scene takes the HBox's preferred size, which follows the
        // length of the text.
        final Scene scene = new Scene(hbox);
        loadingStage.setTitle(loadingText);
        loadingStage.setScene(scene);
        loadingStage.show();
        LOG.info("Loading view dialog is displayed successfully");
    }

    /**
     * to dispose loading view
     */
    private void stop() {
        // Closing is skipped when nothing is showing, so a second call neither closes nor logs.
        if (loadingStage.isShowing()) {
            loadingStage.close();
            LOG.info("Loading view dialog is closed successfully");
        }
    }
}
