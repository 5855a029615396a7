// Stand-in for Fabric API's Event (not served by any registry): listeners in order of
// registration, called through one invoker.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private static final List<Event<?>> ALL = new ArrayList<>();
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
        ALL.add(this);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }

    /** Host side: forgets every listener of every event, for a fresh boot. */
    public static void clearAll() {
        ALL.forEach(event -> event.listeners.clear());
    }
}
