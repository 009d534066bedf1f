// Stand-in for the commercial renderer's ConsoleMessageLevel of a page console message.
package com.teamdev.jxbrowser.js;

public enum ConsoleMessageLevel {
    DEBUG, LOG, WARNING, LEVEL_ERROR, VERBOSE
}
