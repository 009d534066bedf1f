// Stand-in for the commercial renderer's LoadFinished navigation event: a document finished loading, or failed to.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.Event;

public record LoadFinished() implements Event {
}
