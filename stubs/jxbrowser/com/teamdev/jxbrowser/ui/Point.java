// Stand-in for the commercial renderer's Point: a position in the browser view, in pixels.
package com.teamdev.jxbrowser.ui;

public record Point(int x, int y) {
}
