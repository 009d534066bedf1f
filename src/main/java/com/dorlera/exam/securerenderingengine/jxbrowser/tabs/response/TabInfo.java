/*
 * Snapshots a tab's identifier, current address and display options into public final fields, then
 * rebuilds them as a JavaScript object in a frame. The constructor copies values out of TabOptions
 * and maps each navigation constant to its string value. toJsObject places the strings, escaped,
 * in single-quoted literals, the two flags as bare booleans and the navigation values as an array
 * literal.
 */
package com.dorlera.exam.securerenderingengine.jxbrowser.tabs.response;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsObject;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.constants.DisplayedNavigation;
import com.dorlera.exam.securerenderingengine.jxbrowser.tabs.request.TabOptions;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsAccessible
public class TabInfo implements Response {

    private static final Logger LOG = LoggerFactory.getLogger(TabInfo.class);

    public final String ident;
    public final String currentUrl;
    public final String title;
    public final boolean canOpenTab;
    public final boolean showCloseButton;
    public final String startUrl;
    public final List<String> displayedNavigation;

    public TabInfo(String ident, String currentUrl, TabOptions tabOptions) {
        this.ident = ident;
        this.currentUrl = currentUrl;
        this.title = tabOptions.getTitle();
        this.canOpenTab = tabOptions.getCanOpenTab();
        this.showCloseButton = tabOptions.getShowCloseButton();
        this.startUrl = tabOptions.getStartUrl();

        // Collecting into a new list means later changes to the options' list do not reach this
        // snapshot.
        this.displayedNavigation = tabOptions.getDisplayedNavigation()
                .stream().map(DisplayedNavigation::getValue)
                .collect(Collectors.toList());
    }

    @Override
    public JsObject toJsObject(Frame frame) {
        // %b prints true or false without quotes, and each navigation value is wrapped in double
        // quotes and joined by commas, so values a and b give ["a","b"] and an empty list gives
        // [].
        return frame.executeJavaScript(String.format("new function() { \n" +
                        "this.ident = '%s';\n" +
                        "this.currentUrl = '%s';\n" +
                        "this.title = '%s';\n" +
                        "this.canOpenTab = %b;\n" +
                        "this.showCloseButton = %b;\n" +
                        "this.startUrl = '%s';\n" +
                        "this.displayedNavigation = [%s];\n" +
                        " }",
                Response.escapeJs(ident),
                Response.escapeJs(currentUrl),
                Response.escapeJs(title),
                canOpenTab,
                showCloseButton,
                Response.escapeJs(startUrl),
                this.displayedNavigation.stream().map(value -> "\"" + value + "\"").collect(Collectors.joining(","))
        ));
    }
}
