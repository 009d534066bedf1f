/*
 * Pairs TAB_MAX_LIMIT_REACHED with the tab's TabInfo, a destination URL and an action string.
 * toJsObject evaluates a constructor that sets destinationUrl and action as escaped single-quoted
 * strings, then converts tabInfo in the same frame and attaches it under tabInfo.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.event;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsObject;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.TabEventName;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.Response;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.TabInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsAccessible
public class TabMaxLimitReachedEvent implements TabEvent {

    private static final Logger LOG = LoggerFactory.getLogger(TabMaxLimitReachedEvent.class);

    public TabInfo tabInfo;
    public String destinationUrl;
    public String action;

    public TabMaxLimitReachedEvent(TabInfo tabInfo, String destinationUrl, String action) {
        this.tabInfo = tabInfo;
        this.destinationUrl = destinationUrl;
        this.action = action;
    }

    @Override
    public TabEventName getName() {
        return TabEventName.TAB_MAX_LIMIT_REACHED;
    }

    @Override
    public JsObject toJsObject(Frame frame) {
        LOG.info("Executing TabMaxLimitReachedEvent");
        JsObject jsObject = frame
                .executeJavaScript(
                        String.format("new function() {this.destinationUrl = '%s';this.action = '%s';}",
                                Response.escapeJs(destinationUrl), Response.escapeJs(action))
                );
        // tabInfo is attached only after the outer object exists, because it is a separate
        // JsObject made by its own script evaluation; a null tabInfo throws NullPointerException
        // here.
        jsObject.putProperty("tabInfo", tabInfo.toJsObject(frame));
        return jsObject;
    }
}
