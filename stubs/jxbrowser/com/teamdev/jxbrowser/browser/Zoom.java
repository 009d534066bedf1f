// Stand-in for the commercial renderer's zoom service of a browser (nothing is rendered, so zooming changes nothing).
package com.teamdev.jxbrowser.browser;

public final class Zoom {

    Zoom() {
    }

    public void in() {
    }

    public void out() {
    }

    public void reset() {
    }
}
