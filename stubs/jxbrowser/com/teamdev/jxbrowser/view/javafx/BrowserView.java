// Stand-in for the commercial renderer's JavaFX BrowserView: shows the browser's current URL as text and passes key presses to the browser.
package com.teamdev.jxbrowser.view.javafx;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.input.PressKeyCallback;
import com.teamdev.jxbrowser.browser.callback.input.PressMouseCallback;
import com.teamdev.jxbrowser.browser.callback.input.ReleaseKeyCallback;
import com.teamdev.jxbrowser.navigation.event.NavigationFinished;
import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.KeyModifiers;
import com.teamdev.jxbrowser.ui.event.KeyPressed;
import com.teamdev.jxbrowser.ui.event.KeyReleased;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.control.Label;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

/**
 * Key presses and releases go to the browser's PressKeyCallback and ReleaseKeyCallback (a
 * suppressed press is consumed); mouse presses focus the view and go to PressMouseCallback.
 */
public final class BrowserView extends Region {

    private final Browser browser;
    private final Label url = new Label();

    private BrowserView(Browser browser) {
        this.browser = browser;
        url.setText(browser.url());
        getChildren().add(url);
        setPadding(new Insets(8));
        setFocusTraversable(true);
        browser.navigation().on(NavigationFinished.class, event -> showUrl(event.url()));
        addEventHandler(KeyEvent.KEY_PRESSED, this::keyPressed);
        addEventHandler(KeyEvent.KEY_RELEASED, this::keyReleased);
        addEventHandler(MouseEvent.MOUSE_PRESSED, this::mousePressed);
    }

    public static BrowserView newInstance(Browser browser) {
        return new BrowserView(browser);
    }

    @Override
    protected void layoutChildren() {
        layoutInArea(url, snappedLeftInset(), snappedTopInset(),
                getWidth() - snappedLeftInset() - snappedRightInset(),
                getHeight() - snappedTopInset() - snappedBottomInset(),
                0, HPos.LEFT, VPos.TOP);
    }

    private void showUrl(String text) {
        if (Platform.isFxApplicationThread()) {
            url.setText(text);
        } else {
            Platform.runLater(() -> url.setText(text));
        }
    }

    private void keyPressed(KeyEvent event) {
        PressKeyCallback callback = browser.callback(PressKeyCallback.class);
        if (callback != null && callback.on(new PressKeyCallback.Params(new KeyPressed(keyCode(event), modifiers(event))))
                == PressKeyCallback.Response.SUPPRESS) {
            event.consume();
        }
    }

    private void keyReleased(KeyEvent event) {
        ReleaseKeyCallback callback = browser.callback(ReleaseKeyCallback.class);
        if (callback != null) {
            callback.on(new ReleaseKeyCallback.Params(new KeyReleased(keyCode(event), modifiers(event))));
        }
    }

    private void mousePressed(MouseEvent event) {
        requestFocus();
        PressMouseCallback callback = browser.callback(PressMouseCallback.class);
        if (callback != null) {
            callback.on(new PressMouseCallback.Params());
        }
    }

    private static KeyModifiers modifiers(KeyEvent event) {
        return new KeyModifiers(event.isControlDown(), event.isAltDown(), event.isShiftDown(), event.isMetaDown());
    }

    private static KeyCode keyCode(KeyEvent event) {
        return switch (event.getCode()) {
            case TAB -> KeyCode.KEY_CODE_TAB;
            case ESCAPE -> KeyCode.KEY_CODE_ESCAPE;
            case PAGE_UP -> KeyCode.KEY_CODE_PRIOR;
            case PAGE_DOWN -> KeyCode.KEY_CODE_NEXT;
            case HOME -> KeyCode.KEY_CODE_HOME;
            case LEFT -> KeyCode.KEY_CODE_LEFT;
            case RIGHT -> KeyCode.KEY_CODE_RIGHT;
            case F4 -> KeyCode.KEY_CODE_F4;
            case F5 -> KeyCode.KEY_CODE_F5;
            case F -> KeyCode.KEY_CODE_F;
            case H -> KeyCode.KEY_CODE_H;
            case R -> KeyCode.KEY_CODE_R;
            case W -> KeyCode.KEY_CODE_W;
            case DIGIT0 -> KeyCode.KEY_CODE_0;
            case DIGIT1 -> KeyCode.KEY_CODE_1;
            case DIGIT2 -> KeyCode.KEY_CODE_2;
            case DIGIT3 -> KeyCode.KEY_CODE_3;
            case DIGIT4 -> KeyCode.KEY_CODE_4;
            case DIGIT5 -> KeyCode.KEY_CODE_5;
            case DIGIT6 -> KeyCode.KEY_CODE_6;
            case DIGIT7 -> KeyCode.KEY_CODE_7;
            case DIGIT8 -> KeyCode.KEY_CODE_8;
            case DIGIT9 -> KeyCode.KEY_CODE_9;
            case NUMPAD0 -> KeyCode.KEY_CODE_NUMPAD0;
            case NUMPAD1 -> KeyCode.KEY_CODE_NUMPAD1;
            case NUMPAD2 -> KeyCode.KEY_CODE_NUMPAD2;
            case NUMPAD3 -> KeyCode.KEY_CODE_NUMPAD3;
            case NUMPAD4 -> KeyCode.KEY_CODE_NUMPAD4;
            case NUMPAD5 -> KeyCode.KEY_CODE_NUMPAD5;
            case NUMPAD6 -> KeyCode.KEY_CODE_NUMPAD6;
            case NUMPAD7 -> KeyCode.KEY_CODE_NUMPAD7;
            case NUMPAD8 -> KeyCode.KEY_CODE_NUMPAD8;
            case NUMPAD9 -> KeyCode.KEY_CODE_NUMPAD9;
            case ADD -> KeyCode.KEY_CODE_ADD;
            case SUBTRACT -> KeyCode.KEY_CODE_SUBTRACT;
            case PLUS, EQUALS -> KeyCode.KEY_CODE_OEM_PLUS;
            case MINUS -> KeyCode.KEY_CODE_OEM_MINUS;
            case OPEN_BRACKET -> KeyCode.KEY_CODE_OEM_4;
            case CLOSE_BRACKET -> KeyCode.KEY_CODE_OEM_6;
            default -> KeyCode.KEY_CODE_UNKNOWN;
        };
    }
}
