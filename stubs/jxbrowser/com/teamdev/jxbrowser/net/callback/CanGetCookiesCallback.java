// Stand-in for the commercial renderer's CanGetCookiesCallback: decides whether a request may carry cookies.
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.Callback;

@FunctionalInterface
public interface CanGetCookiesCallback extends Callback {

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
