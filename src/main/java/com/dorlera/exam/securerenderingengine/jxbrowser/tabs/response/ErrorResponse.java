/*
 * Holds a status code and a message and rebuilds them as a JavaScript object inside a browser
 * frame.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsObject;

@JsAccessible
public class ErrorResponse implements Response {

    public String statusCode;
    public String message;

    public ErrorResponse(String statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public JsObject toJsObject(Frame frame) {
        // Both values pass through Response.escapeJs, so a quote or line break in them cannot end
        // the single-quoted literals early.
        return frame.executeJavaScript(String.format("new function() { this.statusCode = '%s';" +
                "this.message = '%s'; }", Response.escapeJs(statusCode), Response.escapeJs(message)));
    }
}
