// Stand-in for NeoForge's ServerStoppedEvent: only what the mod calls, plain host behaviour.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

/** Posted on the game bus once a server has stopped. */
public class ServerStoppedEvent extends Event {
}
