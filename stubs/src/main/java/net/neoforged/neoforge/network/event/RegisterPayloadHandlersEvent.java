// Stand-in for NeoForge's RegisterPayloadHandlersEvent: posted on the mod bus to collect payload registrations.
package net.neoforged.neoforge.network.event;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    private final List<PayloadRegistrar.Registration<?>> registrations = new ArrayList<>();

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(registrations);
    }

    public List<PayloadRegistrar.Registration<?>> registrations() {
        return registrations;
    }
}
