// Stand-in for Minecraft's LevelStem: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.dimension;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A dimension of a world: its type and its terrain. */
public record LevelStem(Holder<DimensionType> type, ChunkGenerator generator) {
    public static final ResourceKey<LevelStem> OVERWORLD = ResourceKey.create(
            ResourceKey.<LevelStem>createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "dimension")),
            Identifier.fromNamespaceAndPath("minecraft", "overworld"));
}
