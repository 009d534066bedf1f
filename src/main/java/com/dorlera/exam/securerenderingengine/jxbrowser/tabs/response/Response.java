/*
 * Declares the one conversion each response implements, building a JsObject in a given frame, and
 * the escaper used for values spliced into script.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsObject;

@FunctionalInterface
public interface Response {

    JsObject toJsObject(Frame frame);

    // Escapes a value for use inside a quoted JavaScript string literal.
    static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for the later characters are not
        // doubled again.
        return value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

}
