/*
 * Shows one undecorated loading window whose texts and images change with the elapsed time of a
 * shared stop watch. Each start clears the close flag and launches two daemon threads. It then
 * builds and shows a fresh scene around the same reused nodes. The message thread wakes every
 * second, picks one of three phases from the last elapsed-seconds reading, and queues node changes
 * to the JavaFX thread with Platform.runLater. stop ends that loop through a volatile flag and
 * closes the stage, while hide only hides the stage.
 */
package com.dorlera.browserlock.commons.view;

import com.dorlera.browserlock.commons.constants.UIConstants;
import com.dorlera.browserlock.commons.wrapper.TerminateProcessViewWrapper;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.AccessibleRole;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for displaying BrowserLock loading view
 */
public final class BrowserlockLoadingView {

    /**
     * configure logger to capture application events
     */
    private static final Logger LOG = LoggerFactory.getLogger(BrowserlockLoadingView.class);

    /**
     * Static and shared, so every caller reaches the same button node; the message loop hides it
     * in the first two phases and shows it in the third.
     */
    public static final Button TRY_AGAIN = new Button(UIConstants.TRY_AGAIN);
    private static BrowserlockLoadingView browserlockLoadingViewInstance;
    public static ProgressIndicator progressIndicator = new ProgressIndicator();
    /**
     * Elapsed whole seconds, read at the end of each loop pass, so the phase chosen in a pass uses
     * the reading from the pass before; being static, a new start's first pass sees the value left
     * by the previous loop, starting from 0.
     */
    private static Long loadTime = 0L;
    /**
     * Must be assigned before the message loop's first pass ends, since the loop reads it every
     * second; a null value throws inside the task and ends the loop.
     */
    public static StopWatch browserlockLoadingWatch;
    /**
     * Created once in the constructor and reused by every start, which only replaces its scene.
     */
    private final Stage loadingStage;
    /**
     * The text and image nodes are instance fields reused across starts; each start adds them to a
     * new VBox, which moves them out of the previous one.
     */
    private final Text displayMessage1 = new Text("");
    private final Text displayMessage2 = new Text("");
    private final Text displayMessage3 = new Text("");
    private final Text displayMessage4 = new Text("");
    private final Text blankSpace = new Text("");

    /**
     * A missing resource leaves the URL null, and the image fields below then throw during
     * construction, so getInstance fails.
     */
    private final URL loadingIconURL = getClass().getResource("/hmm-icon.png");
    private final URL rollingIconURL = getClass().getResource("/rolling-2.gif");


    private final Image image = new Image(loadingIconURL.toString());
    private final Image rolling = new Image(rollingIconURL.toString());

    /**
     * imageView shows the static icon in the third phase, and rollingView shows the animated image
     * in the first two.
     */
    private final ImageView imageView = new ImageView(image);
    private final ImageView rollingView = new ImageView(rolling);
    /**
     * Read by the message thread and written by start, stop and hide; the loop ends once stop sets
     * it.
     */
    private volatile boolean isLoadingWindowClosed = false;
    /**
     * The message task of the latest start; an earlier task's loop ends when a later start
     * replaces it.
     */
    private volatile Task<Void> messageTask;
    public static boolean isTryAgainShown = false;

    private static final String TEXT_ALIGNMENT = "-fx-text-alignment: center;";


    /**
     * Lazily creates the single instance; the constructor builds a Stage, which JavaFX allows only
     * on its application thread, so the first call must come from there.
     */
    public static synchronized BrowserlockLoadingView getInstance() {
        if (browserlockLoadingViewInstance == null) {
            browserlockLoadingViewInstance = new BrowserlockLoadingView();
        }
        return browserlockLoadingViewInstance;
    }


    /**
     * Not modal and not on top, so other windows can cover the loading window.
     */
    private BrowserlockLoadingView() {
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

    public void showLoading(final String deliveryMode, final boolean isPvr, final long loadingWindowTimeLimit1, final long loadingWindowTimeLimit2) {
        start(deliveryMode, isPvr, loadingWindowTimeLimit1, loadingWindowTimeLimit2);
    }

    /**
     * Both background threads are started before the scene is shown; the message thread queues
     * its node changes to the FX thread.
     */
    public void start(final String deliveryMode, final boolean isPvr, final long loadingWindowTimeLimit1, final long loadingWindowTimeLimit2) {
        try {
            // Cleared before the threads start, so a loop launched after an earlier stop does not
            // exit on its first check.
            isLoadingWindowClosed = false;
            updateProgressIndicator();
            updateLoadingMessage(deliveryMode, isPvr, loadingWindowTimeLimit1, loadingWindowTimeLimit2);
            final VBox vBox = new VBox();
            vBox.setAlignment(Pos.CENTER);
            vBox.setPrefSize(700, 300);
            vBox.setSpacing(10);
            vBox.setPadding(new Insets(10, 15, 10, 15));
            displayMessage1.setAccessibleRole(AccessibleRole.TEXT);
            displayMessage2.setAccessibleRole(AccessibleRole.TEXT);
            displayMessage3.setAccessibleRole(AccessibleRole.TEXT);
            displayMessage4.setAccessibleRole(AccessibleRole.TEXT);
             // The loop swaps the rolling and static images by toggling managed as well as
             // visible, so a hidden node also gives up its space in this column.
             vBox.getChildren().addAll(blankSpace,rollingView,imageView, displayMessage1, displayMessage2, displayMessage3, displayMessage4, TRY_AGAIN);
            final Scene scene = new Scene(vBox, 700, 350);
            loadingStage.setScene(scene);
            loadingStage.requestFocus();
            // start runs on the JavaFX thread, so runnables queued by the message thread run only
            // after this method returns, when the new scene is already showing.
            loadingStage.show();
            scene.getRoot().requestFocus();
        } catch (Exception exception) {
            // Any failure while building or showing is logged and swallowed; threads started above
            // keep running.
            LOG.error("Error occurred in displaying loading window ={}", exception);
        }

    }

    /**
     * Sizes and positions the static indicator, then starts a thread whose task only registers a
     * change listener on the indicator's progress property and returns.
     */
    private void updateProgressIndicator() {
        progressIndicator.setMinSize(100, 100);
        progressIndicator.setLayoutX(100);
        progressIndicator.setLayoutY(100);
        // keep the progress indicator in sync with its progress property
        final Task<Void> updateProgressTask = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                progressIndicator.progressProperty().addListener(new ChangeListener<Number>() {
                    @Override
                    public void changed(final ObservableValue<? extends Number> observable, final Number oldValue, final Number newValue) {
                        progressIndicator.setProgress(newValue.doubleValue());
                    }
                });
                return null;
            }
        };
        // start the task
        final Thread updateProgressThread = new Thread(updateProgressTask);
        // Daemon, so this thread does not keep the JVM alive at exit.
        updateProgressThread.setDaemon(true);
        updateProgressThread.start();
    }

    /**
     * Phases by elapsed seconds t: phase 1 when t <= phase1TimeLimit, phase 2 when phase1TimeLimit
     * < t < phase2TimeLimit, phase 3 when t > phase2TimeLimit and no terminate view is displayed.
     * With limits 30 and 60, seconds 0 to 30 give phase 1, 31 to 59 phase 2, and 61 onward phase
     * 3. At exactly 60 no branch matches and the previous texts stay.
     */
    private void updateLoadingMessage(final String deliveryMode, final boolean isPvr, final long phase1TimeLimit, final long phase2TimeLimit) {
        // create a task that updates the loading messages every second based on the elapsed time
        final Task<Void> task = new Task<Void>() {
            // Fields of the task rather than locals, so each queued runnable reads the values they
            // hold when it runs, not a copy taken when it was queued.
            String loadingMessage1 = "";
            String loadingMessage2 = "";
            String loadingMessage3 = "";
            String loadingMessage4 = "";

            @Override
            public Void call() throws Exception {

                // Runs once per second until stop is called or a later start replaces this task;
                // after hide the flag is false again, so the loop keeps running.
                while (!isLoadingWindowClosed && messageTask == this) {

                    if (loadTime <= phase1TimeLimit) {
                        // PVR takes precedence over the delivery mode; AP and CTC match
                        // case-insensitively, and any other mode, null included, takes the else
                        // branch.
                        if (isPvr) {
                            loadingMessage1 = UIConstants.MESSAGE_PHASE1_DISPLAY1_PVR_LOAD_BL;
                            loadingMessage2 = UIConstants.MESSAGE_PHASE1_DISPLAY2_PVR_LOAD_BL;
                            loadingMessage3 = UIConstants.MESSAGE_PHASE1_DISPLAY4_LOAD_BL;
                            loadingMessage4 = "";
                        } else if ("AP".equalsIgnoreCase(deliveryMode) || "CTC".equalsIgnoreCase(deliveryMode)) {
                            loadingMessage1 = UIConstants.MESSAGE_PHASE1_DISPLAY1_LOAD_BL;
                            loadingMessage2 = UIConstants.MESSAGE_PHASE1_DISPLAY2_AP_LOAD_BL;
                            loadingMessage3 = UIConstants.MESSAGE_PHASE1_DISPLAY4_LOAD_BL;
                            loadingMessage4 = "";
                        } else {
                            loadingMessage1 = UIConstants.MESSAGE_PHASE1_DISPLAY1_LOAD_BL;
                            // The two constants are joined into one line of text.
                            loadingMessage2 = UIConstants.MESSAGE_PHASE1_DISPLAY2_OP_LOAD_BL.concat(UIConstants.MESSAGE_PHASE1_DISPLAY2_OP_LOAD_BL1);
                            loadingMessage3 = UIConstants.MESSAGE_PHASE1_DISPLAY4_LOAD_BL;
                            loadingMessage4 = "";
                        }
                        // The visibility changes, like the texts below, run on the FX thread.
                        Platform.runLater(() -> {
                            blankSpace.managedProperty().setValue(true);
                            blankSpace.setVisible(true);
                            imageView.managedProperty().setValue(false);
                            imageView.setVisible(false);
                            rollingView.managedProperty().setValue(true);
                            rollingView.setVisible(true);
                            TRY_AGAIN.setVisible(false);
                        });
                    }
                    // PVR keeps its phase 1 texts here; only the AP/CTC and other modes switch to
                    // phase 2 texts.
                    if (loadTime > phase1TimeLimit && loadTime < phase2TimeLimit) {
                        if (isPvr) {
                            loadingMessage1 = UIConstants.MESSAGE_PHASE1_DISPLAY1_PVR_LOAD_BL;
                            loadingMessage2 = UIConstants.MESSAGE_PHASE1_DISPLAY2_PVR_LOAD_BL;
                            loadingMessage3 = UIConstants.MESSAGE_PHASE1_DISPLAY4_LOAD_BL;
                            loadingMessage4 = "";
                        } else if ("AP".equalsIgnoreCase(deliveryMode) || "CTC".equalsIgnoreCase(deliveryMode)) {
                            loadingMessage1 = UIConstants.MESSAGE_PHASE2_DISPLAY1_LOAD_BL;
                            loadingMessage2 = UIConstants.MESSAGE_PHASE2_DISPLAY2_AP_LOAD_BL;
                            loadingMessage3 = UIConstants.MESSAGE_PHASE1_DISPLAY4_LOAD_BL;
                            loadingMessage4 = "";
                        } else {
                            loadingMessage1 = UIConstants.MESSAGE_PHASE2_DISPLAY1_LOAD_BL;
                            loadingMessage2 = UIConstants.MESSAGE_PHASE2_DISPLAY2_OP_LOAD_BL.concat(UIConstants.MESSAGE_PHASE2_DISPLAY2_OP_LOAD_BL1);
                            loadingMessage3 = UIConstants.MESSAGE_PHASE1_DISPLAY4_LOAD_BL;
                            loadingMessage4 = "";

                        }
                        Platform.runLater(() -> {
                            blankSpace.managedProperty().setValue(true);
                            blankSpace.setVisible(true);
                            imageView.managedProperty().setValue(false);
                            imageView.setVisible(false);
                            rollingView.managedProperty().setValue(true);
                            rollingView.setVisible(true);
                            TRY_AGAIN.setVisible(false);
                        });
                    }
                    // While the terminate view is displayed this phase is skipped, and with no
                    // branch matching, the texts and images of the last pass stay; the check
                    // repeats on every pass.
                    if (loadTime > phase2TimeLimit && !TerminateProcessViewWrapper.isIsTerminateViewDisplayed()) {
                        if (isPvr) {
                            loadingMessage1 = UIConstants.MESSAGE_PHASE3_DISPLAY1_PVR_LOAD_BL;
                            loadingMessage2 = UIConstants.MESSAGE_PHASE3_DISPLAY2_PVR_LOAD_BL;
                            loadingMessage3 = UIConstants.MESSAGE_PHASE3_DISPLAY3_PVR_LOAD_BL;
                            loadingMessage4 = "";
                        } else if ("AP".equalsIgnoreCase(deliveryMode) || "CTC".equalsIgnoreCase(deliveryMode)) {
                            // All three modes share this first-line constant; concatenating an
                            // empty string leaves the text unchanged.
                            loadingMessage1 = UIConstants.MESSAGE_PHASE3_DISPLAY1_PVR_LOAD_BL;
                            loadingMessage2 = UIConstants.MESSAGE_PHASE3_DISPLAY2_AP_LOAD_BL.concat("");
                            loadingMessage3 = UIConstants.MESSAGE_PHASE3_DISPLAY3_AP_LOAD_BL;
                            loadingMessage4 = "";
                        } else {
                            loadingMessage1 = UIConstants.MESSAGE_PHASE3_DISPLAY1_PVR_LOAD_BL;
                            loadingMessage2 = UIConstants.MESSAGE_PHASE3_DISPLAY2_OP_LOAD_BL.concat("");
                            loadingMessage3 = UIConstants.MESSAGE_PHASE3_DISPLAY3_OP_LOAD_BL;
                            loadingMessage4 = "";
                        }
                        Platform.runLater(() -> {
                            blankSpace.managedProperty().setValue(false);
                            blankSpace.setVisible(false);
                            rollingView.managedProperty().setValue(false);
                            rollingView.setVisible(false);
                            imageView.managedProperty().setValue(true);
                            imageView.setVisible(true);
                            TRY_AGAIN.setVisible(true);
                        });
                        // Set from the message thread on every third-phase pass, possibly before
                        // the queued runnable has made the button visible.
                        isTryAgainShown = true;
                    }
                    // Queued on every pass whatever the phase, so sizes, fonts and styles are
                    // reapplied each second along with the current texts.
                    Platform.runLater(() -> {
                        imageView.setFitHeight(64);
                        imageView.setFitWidth(70);
                        rollingView.setFitHeight(78);
                        rollingView.setFitWidth(78);

                        // Weight 900 resolves to the heaviest named weight, BLACK.
                        Font boldFont = Font.font("Arial", FontWeight.findByWeight(900), 18);
                        Font regularFont = Font.font("Arial", FontWeight.NORMAL, 16);
                        blankSpace.setText("");
                        blankSpace.setStyle("-fx-font-size: 36px");
                        displayMessage1.setText(loadingMessage1);
                        displayMessage1.setWrappingWidth(600);
                        displayMessage1.setFont(boldFont);
                        displayMessage1.setStyle(TEXT_ALIGNMENT);

                        displayMessage2.setText(loadingMessage2);
                        displayMessage2.setFont(regularFont);
                        displayMessage2.setStyle(TEXT_ALIGNMENT);
                        displayMessage2.setWrappingWidth(600);

                        displayMessage3.setText(loadingMessage3);
                        displayMessage3.setFont(regularFont);
                        displayMessage3.setStyle(TEXT_ALIGNMENT);
                        displayMessage3.setWrappingWidth(600);

                        displayMessage4.setText(loadingMessage4);
                        displayMessage4.setFont(regularFont);
                        displayMessage4.setStyle(TEXT_ALIGNMENT);
                        displayMessage4.setWrappingWidth(600);
                        TRY_AGAIN.setMinSize(150, 36);
                        TRY_AGAIN.setStyle("-fx-background-color: #007394; -fx-font-size: 14px; -fx-background-radius: 0; -fx-text-fill: #FFFFFF;");
                    });
                    // Seconds are truncated, so 30.9 s reads as 30 and still counts as phase 1
                    // with a limit of 30.
                    loadTime = browserlockLoadingWatch.getTime(TimeUnit.SECONDS);
                    // Because of this sleep, stop or a replacing start takes effect only after up
                    // to one second.
                    Thread.sleep(1000);
                }
                return null;
            }
        };
        // start the task
        messageTask = task;
        final Thread updateMessageThread = new Thread(task);
        updateMessageThread.setDaemon(true);
        updateMessageThread.start();
    }

    /**
     * close loading view
     */
    public void closeLoading() {
        stop();
    }

    /**
     * close loading view
     */
    private void stop() {
        // Set before the showing check, so the loop ends on its next check even when the stage is
        // already hidden.
        isLoadingWindowClosed = true;
        // Skipped when the stage is not showing, so a repeated call only sets the flag.
        if (loadingStage.isShowing()) {
            loadingStage.close();
            LOG.info("Loading view dialog is closed successfully");
        }
    }

    /**
     * hide loading view
     */
    public void hideLoading() {
        hide();
    }

    /**
     * hide loading view
     */
    private void hide() {
        isLoadingWindowClosed = false;
        loadingStage.hide();
        LOG.info("Loading view dialog is hide successfully");
    }
}
