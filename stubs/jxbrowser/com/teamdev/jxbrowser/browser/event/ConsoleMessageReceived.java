// Stand-in for the commercial renderer's ConsoleMessageReceived browser event (fired by Browser.consoleMessage).
package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.Event;
import com.teamdev.jxbrowser.js.ConsoleMessage;

public record ConsoleMessageReceived(ConsoleMessage consoleMessage) implements Event {
}
