// Stand-in for the commercial renderer's FaviconChanged browser event (no page is fetched, so it never fires).
package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.Event;
import com.teamdev.jxbrowser.ui.Bitmap;

public record FaviconChanged(Bitmap favicon) implements Event {
}
