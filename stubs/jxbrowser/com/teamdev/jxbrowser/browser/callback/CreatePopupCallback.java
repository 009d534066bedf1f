// Stand-in for the commercial renderer's CreatePopupCallback: decides whether window.open makes a popup browser.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.Callback;

@FunctionalInterface
public interface CreatePopupCallback extends Callback {

    Response on(Params params);

    record Params(String targetUrl, String targetName) {
    }

    enum Response {
        CREATE, SUPPRESS;

        public static Response create() {
            return CREATE;
        }

        public static Response suppress() {
            return SUPPRESS;
        }
    }
}
