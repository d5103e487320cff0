// Stand-in for NeoForge's ClientTickEvent: only what the mod calls, plain host behaviour.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus each client tick; Post after the client's own work. */
public abstract class ClientTickEvent extends Event {
    public static class Post extends ClientTickEvent {
    }
}
