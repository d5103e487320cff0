// Stand-in for NeoForge's NeoForge: only what the mod calls, plain host behaviour.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    private NeoForge() {}

    /** The game bus (a real one): game events, as opposed to a mod's own bus. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
