// Stand-in for the commercial renderer's event observer: what on(EventType.class, ...) receives.
package com.teamdev.jxbrowser;

@FunctionalInterface
public interface Listener<E> {

    void on(E event);
}
