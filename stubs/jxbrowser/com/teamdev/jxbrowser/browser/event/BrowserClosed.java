// Stand-in for the commercial renderer's BrowserClosed browser event.
package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.Event;

public record BrowserClosed() implements Event {
}
