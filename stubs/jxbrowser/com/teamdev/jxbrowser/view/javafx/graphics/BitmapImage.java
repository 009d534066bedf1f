// Stand-in for the commercial renderer's BitmapImage: turns a bitmap into a JavaFX image (blank, as the stand-in draws nothing).
package com.teamdev.jxbrowser.view.javafx.graphics;

import com.teamdev.jxbrowser.ui.Bitmap;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

public final class BitmapImage {

    private BitmapImage() {
    }

    public static Image toToolkit(Bitmap bitmap) {
        return new WritableImage(1, 1);
    }
}
