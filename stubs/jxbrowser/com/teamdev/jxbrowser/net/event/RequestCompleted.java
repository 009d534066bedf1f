// Stand-in for the commercial renderer's RequestCompleted network event.
package com.teamdev.jxbrowser.net.event;

import com.teamdev.jxbrowser.Event;
import com.teamdev.jxbrowser.net.UrlRequest;

public record RequestCompleted(UrlRequest urlRequest) implements Event {
}
