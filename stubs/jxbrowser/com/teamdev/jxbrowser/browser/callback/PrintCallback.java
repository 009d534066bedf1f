// Stand-in for the commercial renderer's PrintCallback: decides what happens when a frame asks to print.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.Callback;

@FunctionalInterface
public interface PrintCallback extends Callback {

    void on(Params params, Action tell);

    record Params() {
    }

    interface Action {

        /** Goes on to printing, which asks PrintHtmlCallback for the printer. */
        void print();
    }
}
