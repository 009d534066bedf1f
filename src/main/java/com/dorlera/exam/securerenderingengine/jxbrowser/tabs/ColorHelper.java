/*
 * Converts JavaFX colours to hex strings and CSS style declarations, and derives a contrasting
 * shade by darkening bright colours and brightening dark ones, judged by a weighted brightness
 * against a fixed threshold.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs;

import javafx.scene.paint.Color;

public final class ColorHelper {
    private ColorHelper() {}


    /**
     * Colours whose weighted brightness is at or below this value count as dark in both isDark and
     * shade.
     */
    public static final double DARK_COLOR_THRESHOLD = 0.25;

    /**
     * Opacity is appended as a fourth byte, so opaque white yields "#ffffffff".
     */
    public static String toHexString(Color value) {
        return "#" +
                hexFormat(value.getRed()) +
                hexFormat(value.getGreen()) +
                hexFormat(value.getBlue()) +
                hexFormat(value.getOpacity());
    }

    private static String hexFormat(double val) {
        // A channel in 0..1 is scaled to 0..255 and padded to two hex digits; 0.5 gives
        // round(127.5) = 128, which is "80".
        String formatted = Integer.toHexString((int) Math.round(val * 255));
        return formatted.length() == 1 ? "0" + formatted : formatted;
    }

    public static String shade(String color) {
        Color parsedColor = Color.web(color);
        double brightness = calculateBrightness(parsedColor);

        if (brightness > DARK_COLOR_THRESHOLD) {
            return toHexString(parsedColor.darker());
        } else {
            Color brighterColor = parsedColor.brighter();
            // If one brightening step raises brightness by no more than 0.1, the colour is
            // brightened a second time.
            if (calculateBrightness(brighterColor) - brightness > 0.1) {
                return toHexString(brighterColor);
            } else {
                return toHexString(brighterColor.brighter());
            }
        }
    }

    public static String toBackgroundColorStyle(String color) {
        return String.format("-fx-background-color: %s", color);
    }

    public static String toTextColorStyle(String color) {
        return String.format("-fx-text-fill: %s", color);
    }

    public static boolean isDark(String color) {
        return calculateBrightness(Color.web(color)) <= DARK_COLOR_THRESHOLD;
    }

    private static double calculateBrightness(Color color) {
        // These weights are the Rec. 601 luma coefficients, and opacity is ignored.
        return 0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue();
    }
}
