/*
 * Opens links in a new tab from page clicks. Either script, once run in a page, listens for
 * mouseup on anchor elements and calls window.newTabClient.newTab with the link's href. newTab,
 * marked JsAccessible, passes that URL to the consumer given at construction.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs;

import com.teamdev.jxbrowser.js.JsAccessible;

import java.util.function.Consumer;

public class NewTabObserver {

    /**
     * Because && binds tighter than ||, a link matches on a left click with Control held or on any
     * middle click; the Mac script checks Meta instead.
     */
    public static final String NEW_TAB_OBSERVER_JS = "document.addEventListener('mouseup', e => {\n" +
            "        if(e.target && e.target.tagName === 'A' &&\n" +
            "            (e.button === 0 && e.getModifierState(\"Control\") || e.button === 1)) {\n" +
            "            window.newTabClient.newTab(e.target.href);\n" +
            "        }\n" +
            "    });";

    public static final String NEW_TAB_OBSERVER_MAC_JS = "document.addEventListener('mouseup', e => {\n" +
            "        if(e.target && e.target.tagName === 'A' &&\n" +
            "            (e.button === 0 && e.getModifierState(\"Meta\") || e.button === 1)) {\n" +
            "            window.newTabClient.newTab(e.target.href);\n" +
            "        }\n" +
            "    });";

    private final Consumer<String> newTabConsumer;

    public NewTabObserver(Consumer<String> newTabConsumer) {
        this.newTabConsumer = newTabConsumer;
    }

    @JsAccessible
    public void newTab(String url) {
        newTabConsumer.accept(url);
    }

}
