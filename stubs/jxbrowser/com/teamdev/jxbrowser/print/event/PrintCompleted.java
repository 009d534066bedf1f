// Stand-in for the commercial renderer's PrintCompleted print-job event.
package com.teamdev.jxbrowser.print.event;

import com.teamdev.jxbrowser.Event;

public record PrintCompleted(boolean isSuccess) implements Event {
}
