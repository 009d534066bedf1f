// Stand-in for the commercial renderer's CanSetCookieCallback: decides whether a response may set a cookie.
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.Callback;

@FunctionalInterface
public interface CanSetCookieCallback extends Callback {

    Response on(Params params);

    record Params() {
    }

    enum Response {
        CAN;

        public static Response can() {
            return CAN;
        }
    }
}
