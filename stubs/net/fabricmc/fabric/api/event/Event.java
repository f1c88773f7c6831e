// Stand-in for Fabric API (not served by any registry here): compiled for the build and tests only, never
// part of the mod jar. Holds only the members that the mod and the stand-in host call.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** Listeners registered in order; the invoker, built from them, calls each one. */
public class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public final T invoker() {
        return invoker;
    }
}
