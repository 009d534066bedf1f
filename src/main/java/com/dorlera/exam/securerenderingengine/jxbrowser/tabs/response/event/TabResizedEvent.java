/*
 * Pairs TAB_RESIZED with a numeric size and a TabInfo snapshot. toJsObject evaluates a constructor
 * that sets size as a bare number, then attaches the tab's details, converted in the same frame,
 * as the tabInfo property.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.event;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsObject;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.TabEventName;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.TabInfo;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsAccessible
public class TabResizedEvent implements TabEvent {

        private static final Logger LOG = LoggerFactory.getLogger(TabResizedEvent.class);

        public double size;
        public TabInfo tabInfo;

        /**
         * size is stored as given, with no range check, so a negative or fractional value reaches
         * the page unchanged apart from the formatting to six decimals.
         */
        public TabResizedEvent(double size, TabInfo tabInfo) {
                this.size = size;
                this.tabInfo = tabInfo;
        }

        @Override
        public TabEventName getName() {
                return TabEventName.TAB_RESIZED;
        }

        @Override
        public JsObject toJsObject(Frame frame) {
                LOG.info("Executing TabResizedEvent");
                // The size is written with %f in the root locale, giving six decimals and a point;
                // for example, 1.5 becomes 1.500000. tabInfo is then attached as a nested object.
                JsObject jsObject = frame.executeJavaScript(String.format(Locale.ROOT, "new function() { this.size = %f; }", size));
                jsObject.putProperty("tabInfo", tabInfo.toJsObject(frame));
                return jsObject;
        }
}
