// Stand-in for NeoForge's FMLClientSetupEvent: only what the mod calls, plain host behaviour.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus once the client's registries are filled. */
public class FMLClientSetupEvent extends Event implements IModBusEvent {
}
