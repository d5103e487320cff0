// Stand-in for NeoForge's RegisterPayloadHandlersEvent: only what the mod calls, plain host behaviour.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Posted on the mod bus at start: the mod declares its payloads and their handlers. */
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    public PayloadRegistrar registrar(String version) { return new PayloadRegistrar(); }
}
