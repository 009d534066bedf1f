// Stand-in for the commercial renderer's PressMouseCallback: sees each mouse press on the browser view before the page does.
package com.teamdev.jxbrowser.browser.callback.input;

import com.teamdev.jxbrowser.Callback;

@FunctionalInterface
public interface PressMouseCallback extends Callback {

    Response on(Params params);

    record Params() {
    }

    enum Response {
        PROCEED;

        public static Response proceed() {
            return PROCEED;
        }
    }
}
