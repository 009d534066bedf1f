// Stand-in for the commercial renderer's PrintJob: the settings and completion event of one print.
package com.teamdev.jxbrowser.print;

import com.teamdev.jxbrowser.Event;
import com.teamdev.jxbrowser.Listener;

public interface PrintJob<S> {

    S settings();

    <E extends Event> void on(Class<E> type, Listener<? super E> listener);
}
