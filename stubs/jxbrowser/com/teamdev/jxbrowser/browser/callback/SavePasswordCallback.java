// Stand-in for the commercial renderer's SavePasswordCallback: asked whether to offer saving a typed password.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.Callback;

@FunctionalInterface
public interface SavePasswordCallback extends Callback {

    void on(Params params, Action dialog);

    record Params() {
    }

    interface Action {

        void ignore();
    }
}
