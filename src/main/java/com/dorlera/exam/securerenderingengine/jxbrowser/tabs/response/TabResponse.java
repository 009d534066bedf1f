/*
 * Wraps a tab identifier and returns it to page script as an object with a single ident property,
 * built by evaluating a constructor expression in the given frame.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TabResponse implements Response {

    private static final Logger LOG = LoggerFactory.getLogger(TabResponse.class);
    public String ident;

    public TabResponse(String ident) {
        this.ident = ident;
    }

    @Override
    public JsObject toJsObject(Frame frame) {
        LOG.info("Executing javascript for TabResponse");
        return frame.executeJavaScript(String.format("new function() { this.ident = '%s'; }", Response.escapeJs(ident)));
    }
}
