// Stand-in for the commercial renderer's BrowserBecameUnresponsive browser event.
package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.Event;

public record BrowserBecameUnresponsive() implements Event {
}
