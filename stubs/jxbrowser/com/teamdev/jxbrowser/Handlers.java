// Stand-in for the commercial renderer's callback and event registry shared by browser, navigation, network and the rest.
package com.teamdev.jxbrowser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds one callback per callback type (a later set replaces the earlier one) and any number of
 * listeners per event type. Callbacks and events run synchronously on the thread that causes them.
 */
public class Handlers {

    private static final System.Logger LOG = System.getLogger(Handlers.class.getName());

    private final Map<Class<?>, Callback> callbacks = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<Listener<?>>> listeners = new ConcurrentHashMap<>();

    public <C extends Callback> void set(Class<C> type, C callback) {
        if (callback == null) {
            callbacks.remove(type);
        } else {
            callbacks.put(type, callback);
        }
    }

    /**
     * Returns nothing that can remove the listener, unlike JxBrowser, whose on gives a
     * Subscription for that.
     */
    public <E extends Event> void on(Class<E> type, Listener<? super E> listener) {
        listeners.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** The callback registered for the type, or null. */
    public <C extends Callback> C callback(Class<C> type) {
        return type.cast(callbacks.get(type));
    }

    /** Runs the listeners registered for the event's type; one failing listener does not stop the others. */
    @SuppressWarnings("unchecked")
    public void fire(Event event) {
        for (Listener<?> listener : listeners.getOrDefault(event.getClass(), List.of())) {
            try {
                ((Listener<Event>) listener).on(event);
            } catch (RuntimeException e) {
                LOG.log(System.Logger.Level.WARNING, "Listener of " + event.getClass().getSimpleName() + " failed", e);
            }
        }
    }
}
