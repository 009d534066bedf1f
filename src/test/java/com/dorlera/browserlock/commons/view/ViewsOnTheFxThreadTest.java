package com.dorlera.browserlock.commons.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dorlera.browserlock.commons.constants.UIConstants;
import com.dorlera.testsupport.Fx;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.lang3.time.StopWatch;
import org.junit.jupiter.api.Test;

class ViewsOnTheFxThreadTest {

    private static void awaitFx(Callable<Boolean> condition, String what) throws Exception {
        for (long end = System.nanoTime() + 20_000_000_000L; !Fx.call(condition); Thread.sleep(50)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("Not within 20 s: " + what);
            }
        }
    }

    private static DialogPane dialog(String header) throws Exception {
        Predicate<Window> match = window -> window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane
                && header.equals(pane.getHeaderText());
        awaitFx(() -> Window.getWindows().stream().anyMatch(match), "the dialog " + header);
        return Fx.call(() -> (DialogPane) Window.getWindows().stream().filter(match).findFirst().orElseThrow()
                .getScene().getRoot());
    }

    private static void pressOk(DialogPane pane) throws Exception {
        Fx.run(() -> pane.getButtonTypes().stream().filter(type -> UIConstants.BUTTON_OK.equals(type.getText()))
                .findFirst().map(type -> (Button) pane.lookupButton(type)).orElseThrow().fire());
    }

    @Test
    void loadingMessagesChangeTheNodesOnTheFxThreadAndRunAgainAfterACloseAndAShow() throws Exception {
        Fx.start();
        BrowserlockLoadingView.browserlockLoadingWatch = StopWatch.createStarted();
        List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
        BrowserlockLoadingView.TRY_AGAIN.visibleProperty()
                .addListener((property, was, is) -> onFxThread.add(Platform.isFxApplicationThread()));
        BrowserlockLoadingView view = Fx.call(BrowserlockLoadingView::getInstance);

        Fx.run(() -> view.showLoading("op", false, 120, 300));
        awaitFx(() -> !onFxThread.isEmpty(), "the first pass hiding the try-again button");
        assertEquals(List.of(true), onFxThread);

        Fx.run(() -> {
            view.closeLoading();
            view.showLoading("op", true, 120, 300);
        });
        Text message = (Text) Fx.call(() -> BrowserlockLoadingView.TRY_AGAIN.getParent().getChildrenUnmodifiable().get(3));
        awaitFx(() -> UIConstants.MESSAGE_PHASE1_DISPLAY1_PVR_LOAD_BL.equals(message.getText()), "the PVR message");
        Fx.run(view::closeLoading);
    }

    @Test
    void terminateMessageIsShownAgainAfterTheFirstIsClosed() throws Exception {
        Fx.start();
        for (String message : List.of("first message", "second message")) {
            Platform.runLater(() -> TerminateMsgView.getInstance().showMessageView(message, null, true, "win"));
            pressOk(dialog(message));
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
            DialogPane pane = dialog(header);
            assertSame(owner, Fx.call(() -> ((Stage) pane.getScene().getWindow()).getOwner()));
            pressOk(pane);
        }
    }
}
