// Stand-in for the commercial renderer's KeyPressed event of the browser view.
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.KeyModifiers;

public record KeyPressed(KeyCode keyCode, KeyModifiers keyModifiers) {
}
