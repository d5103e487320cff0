// Stand-in for Minecraft's WorldDataConfiguration: only what the mod calls, plain host behaviour.
package net.minecraft.world.level;

/** The data packs and features a world enables; the stand-in has only the default. */
public final class WorldDataConfiguration {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();

    private WorldDataConfiguration() {}
}
