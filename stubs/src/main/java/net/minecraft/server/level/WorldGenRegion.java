// Stand-in for Minecraft's WorldGenRegion: only what the mod calls, plain host behaviour.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The chunks around one being generated, as features see them: the 3x3 around the centre are writable. */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkPos center;

    public WorldGenRegion(ServerLevel level, ChunkPos center) { this.level = level; this.center = center; }

    public ChunkPos getCenter() { return center; }
    public ServerLevel getLevel() { return level; }

    @Override public RegistryAccess registryAccess() { return level.registryAccess(); }
    @Override public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
    @Override public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean require) { return level.getChunk(x, z, status, require); }
    @Override public boolean hasChunk(int x, int z) { return level.hasChunk(x, z); }

    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (Math.abs((pos.getX() >> 4) - center.x()) > 1 || Math.abs((pos.getZ() >> 4) - center.z()) > 1) return false;
        return level.setBlock(pos, state, flags);
    }
}
