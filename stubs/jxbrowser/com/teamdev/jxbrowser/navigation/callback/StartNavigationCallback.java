// Stand-in for the commercial renderer's StartNavigationCallback: decides whether a navigation may start.
package com.teamdev.jxbrowser.navigation.callback;

import com.teamdev.jxbrowser.Callback;

@FunctionalInterface
public interface StartNavigationCallback extends Callback {

    Response on(Params params);

    record Params(String url, boolean isMainFrame) {
    }

    enum Response {
        START, IGNORE;

        public static Response start() {
            return START;
        }

        public static Response ignore() {
            return IGNORE;
        }
    }
}
