// Stand-in for the commercial renderer's NavigationFinished navigation event.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.Event;
import com.teamdev.jxbrowser.navigation.Navigation;

public record NavigationFinished(String url, boolean isInMainFrame, boolean hasCommitted, Navigation navigation) implements Event {
}
