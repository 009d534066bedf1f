// Stand-in for the commercial renderer's PressKeyCallback: sees each key press on the browser view before the page does.
package com.teamdev.jxbrowser.browser.callback.input;

import com.teamdev.jxbrowser.Callback;
import com.teamdev.jxbrowser.ui.event.KeyPressed;

@FunctionalInterface
public interface PressKeyCallback extends Callback {

    Response on(Params params);

    record Params(KeyPressed event) {
    }

    /** SUPPRESS keeps the key from the page (the view consumes the key event). */
    enum Response {
        PROCEED, SUPPRESS;

        public static Response proceed() {
            return PROCEED;
        }

        public static Response suppress() {
            return SUPPRESS;
        }
    }
}
