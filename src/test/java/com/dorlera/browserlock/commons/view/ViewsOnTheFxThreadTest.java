package com.dorlera.browserlock.commons.view;

import static com.dorlera.browserlock.win.AppLaunch.awaitFx;
import static com.dorlera.browserlock.win.AppLaunch.dialog;
import static com.dorlera.browserlock.win.AppLaunch.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dorlera.browserlock.commons.constants.UIConstants;
import com.dorlera.testsupport.Fx;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.DialogPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.commons.lang3.time.StopWatch;
import org.junit.jupiter.api.Test;

/**
 * The loading, terminate-message and terminate-process views are single instances. Each test shows
 * one twice, to check that a show after a close still works.
 */
class ViewsOnTheFxThreadTest {

    @Test
    void loadingMessagesChangeTheNodesOnTheFxThreadAndRunAgainAfterACloseAndAShow() throws Exception {
        Fx.start();
        BrowserlockLoadingView.browserlockLoadingWatch = StopWatch.createStarted();
        List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
        // The listener records the thread that changes the button's visibility. A change made off
        // the FX thread would add false.
        BrowserlockLoadingView.TRY_AGAIN.visibleProperty()
                .addListener((property, was, is) -> onFxThread.add(Platform.isFxApplicationThread()));
        BrowserlockLoadingView view = Fx.call(BrowserlockLoadingView::getInstance);

        Fx.run(() -> view.showLoading("op", false, 120, 300));
        awaitFx(() -> !onFxThread.isEmpty(), "the first pass hiding the try-again button");
        assertEquals(List.of(true), onFxThread);

        // One FX task holds both calls, so nothing else runs between the close and the second
        // show.
        Fx.run(() -> {
            view.closeLoading();
            view.showLoading("op", true, 120, 300);
        });
        // The message is taken as the fourth child of the button's parent, so a change to that
        // layout breaks this lookup.
        Text message = (Text) Fx.call(() -> BrowserlockLoadingView.TRY_AGAIN.getParent().getChildrenUnmodifiable().get(3));
        awaitFx(() -> UIConstants.MESSAGE_PHASE1_DISPLAY1_PVR_LOAD_BL.equals(message.getText()), "the PVR message");
        Fx.run(view::closeLoading);
    }

    @Test
    void terminateMessageIsShownAgainAfterTheFirstIsClosed() throws Exception {
        Fx.start();
        for (String message : List.of("first message", "second message")) {
            // Queued with runLater so that the test thread stays free to find the dialog and press
            // OK while it is showing.
            Platform.runLater(() -> TerminateMsgView.getInstance().showMessageView(message, null, true, "win"));
            press(dialog(pane -> message.equals(pane.getHeaderText())), UIConstants.BUTTON_OK);
        }
    }

    @Test
    void terminateProcessViewIsAttachedToItsOwnerAndShownAgain() throws Exception {
        Stage owner = Fx.call(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new Group()));
            stage.show();
            return stage;
        });
        for (String header : List.of("first list", "second list")) {
            Platform.runLater(() -> TerminateProcessView.getInstance().showAlert(Alert.AlertType.WARNING,
                    List.of("xeyes"), header, owner, true, false, "win"));
            DialogPane pane = dialog(shown -> header.equals(shown.getHeaderText()));
            // The dialog's window must be owned by the stage that was passed in, on the second
            // show as well as the first.
            assertSame(owner, Fx.call(() -> ((Stage) pane.getScene().getWindow()).getOwner()));
            press(pane, UIConstants.BUTTON_OK);
        }
    }
}
