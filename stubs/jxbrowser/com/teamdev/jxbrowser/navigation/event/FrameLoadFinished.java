// Stand-in for the commercial renderer's FrameLoadFinished navigation event.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.Event;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;

public record FrameLoadFinished(Frame frame, String url, Navigation navigation) implements Event {
}
