/*
 * Adds an event name to Response, so each tab event reports a TabEventName besides converting
 * itself.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.event;

import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.TabEventName;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.Response;

public interface TabEvent extends Response {
    TabEventName getName();
}
