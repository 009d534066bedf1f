// Stand-in for the commercial renderer's InjectJsCallback: runs when a frame's new document is created, before page script.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.Callback;
import com.teamdev.jxbrowser.frame.Frame;

@FunctionalInterface
public interface InjectJsCallback extends Callback {

    Response on(Params params);

    record Params(Frame frame) {
    }

    enum Response {
        PROCEED;

        public static Response proceed() {
            return PROCEED;
        }
    }
}
