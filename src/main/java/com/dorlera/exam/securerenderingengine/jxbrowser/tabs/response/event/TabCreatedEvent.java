/*
 * Pairs the TAB_CREATED event name with a TabInfo snapshot of the tab. toJsObject builds an empty
 * object in the frame, asks TabInfo for its JavaScript form in that same frame and sets it as the
 * tabInfo property, so the result carries nothing but the tab's details.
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
public class TabCreatedEvent implements TabEvent {

        private static final Logger LOG = LoggerFactory.getLogger(TabCreatedEvent.class);

        public TabInfo tabInfo;

        public TabCreatedEvent(TabInfo tabInfo) {
                this.tabInfo = tabInfo;
        }

        @Override
        public TabEventName getName() {
                return TabEventName.TAB_CREATED;
        }

        @Override
        public JsObject toJsObject(Frame frame) {
                LOG.info("Executing TabCreatedEvent");
                // The name returned by getName stays on the Java side and is not added here.
                JsObject jsObject = frame.executeJavaScript("new function() {}");
                jsObject.putProperty("tabInfo", tabInfo.toJsObject(frame));
                return jsObject;
        }
}
