// Stand-in for JourneyMap's event holder: mods subscribe, JourneyMap invokes.
package journeymap.api.v2.common.event.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class Event<T> {
    private final List<Consumer<T>> listeners = new ArrayList<>();

    public void subscribe(String modId, Consumer<T> listener) {
        listeners.add(listener);
    }

    public void invoke(T event) {
        listeners.forEach(listener -> listener.accept(event));
    }
}
