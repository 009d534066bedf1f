// Stand-in for the commercial renderer's ShowContextMenuCallback: asked to show a page's context menu.
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.Callback;
import com.teamdev.jxbrowser.ui.Point;

@FunctionalInterface
public interface ShowContextMenuCallback extends Callback {

    void on(Params params, Action tell);

    record Params(String linkUrl, Point location) {
    }

    interface Action {

        boolean isClosed();

        void close();
    }
}
