// Stand-in for the commercial renderer's event marker: every event type implements it.
package com.teamdev.jxbrowser;

public interface Event {
}
