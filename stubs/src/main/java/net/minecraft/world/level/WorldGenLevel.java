// Stand-in for Minecraft's WorldGenLevel: only what the mod calls, plain host behaviour.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;

/** What world generation writes to: a server level, or a region of chunks being generated. */
public interface WorldGenLevel extends LevelAccessor {
    RegistryAccess registryAccess();
}
