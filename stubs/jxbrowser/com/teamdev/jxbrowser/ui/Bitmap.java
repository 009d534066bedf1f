// Stand-in for the commercial renderer's bitmap (such as a favicon); the stand-in draws nothing, so it holds no pixels.
package com.teamdev.jxbrowser.ui;

public final class Bitmap {
}
