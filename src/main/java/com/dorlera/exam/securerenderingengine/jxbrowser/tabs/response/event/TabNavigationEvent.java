/*
 * Carries TAB_NAVIGATION, the tab's TabInfo and a destination URL, and builds the page-side object
 * in two evaluations: one sets destinationUrl, and the other, run by TabInfo, produces the nested
 * object stored under tabInfo.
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
public class TabNavigationEvent implements TabEvent {

        private static final Logger LOG = LoggerFactory.getLogger(TabNavigationEvent.class);

        public TabInfo tabInfo;
        public String destinationUrl;

        public TabNavigationEvent(TabInfo tabInfo, String destinationUrl) {
                this.tabInfo = tabInfo;
                this.destinationUrl = destinationUrl;
        }

        @Override
        public TabEventName getName() {
                return TabEventName.TAB_NAVIGATION;
        }

        @Override
        public JsObject toJsObject(Frame frame) {
                LOG.info("Executing TabNavigationEvent");
                JsObject jsObject = frame
                        .executeJavaScript(
                                String.format("new function() {this.destinationUrl = '%s';}", Response.escapeJs(destinationUrl))
                        );
                // tabInfo is converted only at this point, and the event's fields are public and
                // non-final, so any reassignment made before this call changes what the page
                // receives.
                jsObject.putProperty("tabInfo", tabInfo.toJsObject(frame));
                return jsObject;
        }
}
