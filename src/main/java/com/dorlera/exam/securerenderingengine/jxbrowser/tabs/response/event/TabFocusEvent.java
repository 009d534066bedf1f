/*
 * Pairs the TAB_FOCUS event name with a TabInfo snapshot. The JavaScript form is made in two
 * evaluations on the same frame: an empty object, then the tab's details from TabInfo, which are
 * set on it as tabInfo before it is returned.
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
public class TabFocusEvent implements TabEvent {

        private static final Logger LOG = LoggerFactory.getLogger(TabFocusEvent.class);

        public TabInfo tabInfo;

        public TabFocusEvent(TabInfo tabInfo) {
                this.tabInfo = tabInfo;
        }

        @Override
        public TabEventName getName() {
                return TabEventName.TAB_FOCUS;
        }

        @Override
        public JsObject toJsObject(Frame frame) {
                LOG.info("Executing TabFocusEvent");
                JsObject jsObject = frame.executeJavaScript("new function() {}");
                // tabInfo is converted at this call, so the values it holds now are the ones the
                // page sees.
                jsObject.putProperty("tabInfo", tabInfo.toJsObject(frame));
                return jsObject;
        }
}
