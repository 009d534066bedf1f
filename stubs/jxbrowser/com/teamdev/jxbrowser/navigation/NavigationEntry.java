// Stand-in for the commercial renderer's navigation history entry.
package com.teamdev.jxbrowser.navigation;

public final class NavigationEntry {

    private final String originalUrl;
    private final String html;

    NavigationEntry(String originalUrl, String html) {
        this.originalUrl = originalUrl;
        this.html = html;
    }

    public String originalUrl() {
        return originalUrl;
    }

    String html() {
        return html;
    }
}
