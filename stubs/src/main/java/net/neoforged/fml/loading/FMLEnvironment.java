// Stand-in for NeoForge's FMLEnvironment: only what the mod calls, plain host behaviour.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {}

    /** The stand-in game is always a client. */
    public static Dist getDist() { return Dist.CLIENT; }
}
