// Stand-in for the commercial renderer's StartDownloadCallback: asked before a download starts.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.Callback;

@FunctionalInterface
public interface StartDownloadCallback extends Callback {

    void on(Params params, Action tell);

    record Params() {
    }

    interface Action {

        void cancel();
    }
}
