/*
 * Pairs the TAB_BLUR event name with a TabInfo snapshot. toJsObject first evaluates an empty
 * constructor in the frame, then converts tabInfo in that same frame and attaches it as the
 * tabInfo property, so the page receives an object whose only property is the tab's details.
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
public class TabBlurEvent implements TabEvent {

        private static final Logger LOG = LoggerFactory.getLogger(TabBlurEvent.class);

        public TabInfo tabInfo;

        public TabBlurEvent(TabInfo tabInfo) {
                this.tabInfo = tabInfo;
        }

        @Override
        public TabEventName getName() {
                return TabEventName.TAB_BLUR;
        }

        @Override
        public JsObject toJsObject(Frame frame) {
                LOG.info("Executing TabBlurEvent");
                // The event name from getName is not written into this object.
                JsObject jsObject = frame.executeJavaScript("new function() {}");
                jsObject.putProperty("tabInfo", tabInfo.toJsObject(frame));
                return jsObject;
        }
}
