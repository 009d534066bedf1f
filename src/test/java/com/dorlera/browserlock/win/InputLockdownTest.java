package com.dorlera.browserlock.win;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlera.browserlock.commons.constants.UIConstants;
import com.dorlera.browserlock.win.config.WinBrowserLockConfig;
import com.dorlera.browserlock.win.monitor.InputMonitor;
import com.dorlera.browserlock.win.monitor.KeyBoardLocked;
import com.dorlera.browserlock.win.monitor.KeyBoardUnlocked;
import com.dorlera.browserlock.win.natives.NativeProxy;
import com.dorlera.exam.securerenderingengine.Client;
import com.dorlera.exam.securerenderingengine.SREBrowser;
import com.dorlera.testsupport.Fx;

import java.lang.reflect.Field;
import java.nio.file.Path;

import javafx.scene.control.DialogPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import org.jnativehook.NativeInputEvent;
import org.jnativehook.keyboard.NativeKeyEvent;
import org.jnativehook.keyboard.NativeKeyListener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The clipboard and the keys while the program holds the machine, with the program joined by the facade. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InputLockdownTest {

    /**
     * Any fixed string will do. It must come out unchanged in the page's client object.
     */
    private static final String TOKEN = "token-7f3a";

    @TempDir
    static Path dir;

    private static WinBrowserLockConfig config;

    @BeforeAll
    static void joinTheProgram() throws Exception {
        // ExamSession.config also moves user.home to a temp folder on first use.
        config = ExamSession.config(dir);
        Fx.call(WinBrowserLockApplication::new);
        WinBrowserLockFacade.initialize(config);
    }

    /** Presses (and releases) the keys in order on the listener; answers whether the last press was consumed. */
    private static boolean consumed(NativeKeyListener listener, int... keyCodes) throws Exception {
        // A consumed event shows as its private "reserved" field set to 1, read here by
        // reflection.
        Field reserved = NativeInputEvent.class.getDeclaredField("reserved");
        reserved.setAccessible(true);
        boolean consumed = false;
        for (int keyCode : keyCodes) {
            NativeKeyEvent press = new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_PRESSED, 0, 0, keyCode,
                    NativeKeyEvent.CHAR_UNDEFINED, NativeKeyEvent.KEY_LOCATION_STANDARD);
            listener.nativeKeyPressed(press);
            // Only the last press's answer is kept. For Alt+Tab it is Tab's.
            consumed = reserved.getShort(press) == 1;
        }
        // Released in reverse order, so modifiers go last, as in a real chord.
        for (int i = keyCodes.length - 1; i >= 0; i--) {
            listener.nativeKeyReleased(new NativeKeyEvent(NativeKeyEvent.NATIVE_KEY_RELEASED, 0, 0, keyCodes[i],
                    NativeKeyEvent.CHAR_UNDEFINED, NativeKeyEvent.KEY_LOCATION_STANDARD));
        }
        return consumed;
    }

    /** A token on the clipboard before the start reaches the engine; the lockdown's input step clears the clipboard. */
    @Test
    @Order(1)
    void clipboardTokenReachesTheEngineAndTheLockdownClearsTheClipboard() throws Exception {
        Fx.run(() -> {
            ClipboardContent content = new ClipboardContent();
            content.putString(TOKEN);
            Clipboard.getSystemClipboard().setContent(content);
        });
        // lockAndStart: the token is read, then the lockdown runs, then the session starts with the token.
        String token = Fx.call(WinBrowserLockApplication::new).fetchClipboardToken(NativeProxy.getInstance()::getClipboardText);
        assertEquals(TOKEN, token);
        // Stored before the lockdown clears the clipboard, so the session still receives it.
        WinBrowserLockFacade.getWinBrowserLock().setStartupClipboardToken(token);
        InputMonitor input = new InputMonitor();
        // True means the input step succeeded.
        assertTrue(input.start(true));
        assertEquals("", NativeProxy.getInstance().getClipboardText());
        input.stop(false);

        // The session starts after the clipboard is cleared and still hands the stored token to
        // the page.
        SREBrowser main = ExamSession.start(config);
        assertEquals(TOKEN, ExamSession.<Client>page(main, "client").getClipboardToken());
    }

    /** Ctrl+P prints the page through the engine (no printer: its error view); Alt+F4 opens the quit view, Yes ends with 11. */
    @Test
    @Order(2)
    void keysPrintConsumeAndQuit() throws Exception {
        // Input monitoring off (-i): Ctrl+P prints the current page.
        assertEquals(false, consumed(new KeyBoardUnlocked(), NativeKeyEvent.VC_CONTROL, NativeKeyEvent.VC_P));
        // No printer is available, so printing ends in the error view, which must be dismissed
        // before the next keys.
        AppLaunch.press(AppLaunch.dialog(pane -> UIConstants.MESSAGE_ERROR_PRINTING.equals(pane.getContentText())),
                UIConstants.BUTTON_OK);

        KeyBoardLocked locked = new KeyBoardLocked();
        assertTrue(consumed(locked, NativeKeyEvent.VC_ALT, NativeKeyEvent.VC_TAB));
        assertTrue(consumed(locked, NativeKeyEvent.VC_PRINTSCREEN));
        // Escape alone is not consumed and passes through to the page.
        assertEquals(false, consumed(locked, NativeKeyEvent.VC_ESCAPE), "Escape alone reaches the page");
        assertTrue(consumed(locked, NativeKeyEvent.VC_ALT, NativeKeyEvent.VC_F4));
        DialogPane quit = AppLaunch.dialog(pane -> UIConstants.MESSAGE_SHUTDOWN_BL_CONFIRMATION.equals(pane.getContentText()));
        AppLaunch.press(quit, UIConstants.BUTTON_YES);

        // Yes in the quit view writes exit code 11.
        assertEquals("{\"exitCode\":\"11\"}", AppLaunch.exitFile(config));
        assertEquals(11, WinBrowserLockFacade.getWinBrowserLock().getExitCode());
    }
}
