// Stand-in for the commercial renderer's BrowserClosing browser event.
package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.Event;

public record BrowserClosing() implements Event {
}
