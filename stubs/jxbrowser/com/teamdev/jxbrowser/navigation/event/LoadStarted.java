// Stand-in for the commercial renderer's LoadStarted navigation event: a document starts loading.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.Event;

public record LoadStarted() implements Event {
}
