// Stand-in for the commercial renderer's ConsoleMessage: one message a page wrote to its console.
package com.teamdev.jxbrowser.js;

public record ConsoleMessage(ConsoleMessageLevel level, String message, String source, int lineNumber) {
}
