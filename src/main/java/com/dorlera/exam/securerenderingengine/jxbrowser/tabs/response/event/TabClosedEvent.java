/*
 * Pairs the TAB_CLOSED event name with the TabInfo of the tab concerned. Conversion takes two
 * script evaluations in one frame: an empty object is created, then TabInfo builds its own object,
 * which is stored under the tabInfo property and returned.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.event;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsObject;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.TabEventName;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.TabInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsAccessible
public class TabClosedEvent implements TabEvent {

        private static final Logger LOG = LoggerFactory.getLogger(TabClosedEvent.class);

        public TabInfo tabInfo;

        public TabClosedEvent(TabInfo tabInfo) {
                this.tabInfo = tabInfo;
        }

        @Override
        public TabEventName getName() {
                return TabEventName.TAB_CLOSED;
        }

        @Override
        public JsObject toJsObject(Frame frame) {
                LOG.info("Executing TabClosedEvent");
                JsObject jsObject = frame.executeJavaScript("new function() {}");
                // A null tabInfo throws NullPointerException here, after the outer object was
                // created.
                jsObject.putProperty("tabInfo", tabInfo.toJsObject(frame));
                return jsObject;
        }
}
