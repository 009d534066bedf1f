// Stand-in for the commercial renderer's key modifiers of a key event.
package com.teamdev.jxbrowser.ui;

public record KeyModifiers(boolean isControlDown, boolean isAltDown, boolean isShiftDown, boolean isMetaDown) {
}
