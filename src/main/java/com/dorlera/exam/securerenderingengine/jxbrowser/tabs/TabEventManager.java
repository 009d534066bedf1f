/*
 * Keeps one shared registry of JavaScript callbacks keyed by tab event name and delivers each
 * published tab event to the callbacks registered for its name. TabClient registers callbacks
 * through addEventListener, and setBrowser must supply a browser before publish can deliver
 * anything. Each callback becomes its own task on a single background thread, so deliveries run
 * one at a time in submission order.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsFunction;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.TabEventName;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response.event.TabEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TabEventManager {

    private static final Logger LOG = LoggerFactory.getLogger(TabEventManager.class);

    /**
     * Created lazily by getInstance under the class lock and never replaced afterwards.
     */
    private static TabEventManager instance;

    private final Map<TabEventName, List<JsFunction>> tabEventListeners = new ConcurrentHashMap<>();

    private final ExecutorService eventExecutorService = Executors.newSingleThreadExecutor();

    /**
     * Source of the main frame used to turn each event into a JS object; while it is null, publish
     * logs an error and drops the event.
     */
    private Browser browser;

    private TabEventManager() {
    }

    public static TabEventManager getInstance() {
        synchronized (TabEventManager.class) {
            if (instance == null) {
                instance = new TabEventManager();
            }
            return instance;
        }
    }

    public void addEventListener(final TabEventName tabEventName, final JsFunction callback) {
        // The list is made atomically and copied on write, so concurrent registration for the
        // same name, or registration during publish iteration, loses no listener.
        tabEventListeners.computeIfAbsent(tabEventName, name -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /**
     * Clears every event name, so later publishes reach no callbacks until new ones are
     * registered.
     */
    public void removeAllListeners() {
        tabEventListeners.clear();
    }

    public void publish(final TabEvent tabEvent) {
        try {
            if (browser == null) {
                throw new IllegalStateException("Browser not available");
            }

            if (tabEventListeners.containsKey(tabEvent.getName())) {

                for (final JsFunction callback : tabEventListeners.get(tabEvent.getName())) {

                    // The frame is looked up inside each task, so a missing frame fails only that
                    // delivery and is logged; the callback gets null as its receiver and the event
                    // object as its sole argument.
                    eventExecutorService.submit(() -> {
                        try {
                            callback.invoke(null,
                                    tabEvent.toJsObject(browser.mainFrame()
                                            .orElseThrow(() -> new IllegalStateException("Frame not available"))));
                        } catch (final Exception e) {
                            LOG.error("Unable to deliver the event: eventName={}", tabEvent.getName(), e);
                        }
                    });
                }
            }
        } catch (final Exception e) {
            LOG.error("Unable to publish the event: eventName={}", tabEvent.getName(), e);
        }
    }

    public void setBrowser(final Browser jxBrowser) {
        this.browser = jxBrowser;
    }
}
