// Stand-in for the commercial renderer's NavigationStarted navigation event.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.Event;

public record NavigationStarted(String url, boolean isInMainFrame) implements Event {
}
