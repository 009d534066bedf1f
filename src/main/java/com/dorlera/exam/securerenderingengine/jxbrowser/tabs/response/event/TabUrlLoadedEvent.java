/*
 * Pairs TAB_URL_LOADED with the loaded tab's TabInfo. toJsObject creates an empty object in the
 * frame, then lets TabInfo build its own object there and stores it as tabInfo, so the current
 * address travels inside that nested object.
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
public class TabUrlLoadedEvent implements TabEvent {

        private static final Logger LOG = LoggerFactory.getLogger(TabUrlLoadedEvent.class);

        public TabInfo tabInfo;

        public TabUrlLoadedEvent(TabInfo tabInfo) {
                this.tabInfo = tabInfo;
        }

        @Override
        public TabEventName getName() {
                return TabEventName.TAB_URL_LOADED;
        }

        @Override
        public JsObject toJsObject(Frame frame) {
                LOG.info("Executing TabUrlLoadedEvent");
                // The empty constructor only supplies a target object to put the nested tabInfo
                // onto.
                JsObject jsObject = frame.executeJavaScript("new function() {}");
                jsObject.putProperty("tabInfo", tabInfo.toJsObject(frame));
                return jsObject;
        }
}
