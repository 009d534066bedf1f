// Stand-in for the commercial renderer's FrameLoadFailed navigation event.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.Event;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.net.NetError;

public record FrameLoadFailed(String url, NetError error, Navigation navigation) implements Event {
}
