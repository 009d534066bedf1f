// Stand-in for the commercial renderer's CanAccessFileCallback: decides whether a page may read a local file.
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.Callback;

@FunctionalInterface
public interface CanAccessFileCallback extends Callback {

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
