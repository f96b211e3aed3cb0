// Stand-in for NeoForge's RegisterPayloadHandlersEvent, fired on a mod's bus for the side it runs on.
package net.neoforged.neoforge.network.event;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    private final PayloadRegistrar.Registry registry;
    private final Dist side;

    public RegisterPayloadHandlersEvent(PayloadRegistrar.Registry registry, Dist side) {
        this.registry = registry;
        this.side = side;
    }

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(registry, side);
    }
}
