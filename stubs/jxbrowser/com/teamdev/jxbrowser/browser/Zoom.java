// Stand-in for the commercial renderer's zoom service of a browser: keeps the zoom level in steps (nothing is rendered).
package com.teamdev.jxbrowser.browser;

public final class Zoom {

    private volatile int level;

    Zoom() {
    }

    public void in() {
        level++;
    }

    public void out() {
        level--;
    }

    public void reset() {
        level = 0;
    }

    /** Steps in (positive) or out (negative) from the default zoom. */
    public int level() {
        return level;
    }
}
