// Stand-in for the commercial renderer's ReleaseKeyCallback: sees each key release on the browser view before the page does.
package com.teamdev.jxbrowser.browser.callback.input;

import com.teamdev.jxbrowser.Callback;
import com.teamdev.jxbrowser.ui.event.KeyReleased;

@FunctionalInterface
public interface ReleaseKeyCallback extends Callback {

    Response on(Params params);

    record Params(KeyReleased event) {
    }

    enum Response {
        PROCEED;

        public static Response proceed() {
            return PROCEED;
        }
    }
}
