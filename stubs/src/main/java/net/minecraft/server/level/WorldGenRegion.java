// Stand-in for Minecraft's WorldGenRegion: only what the mod calls, plain host behaviour.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * The chunks around one being generated, as its features see them, loaded or not: those within 2 of the
 * centre are there to read and hold data, the 3x3 around the centre are writable.
 */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkPos center;

    public WorldGenRegion(ServerLevel level, ChunkPos center) { this.level = level; this.center = center; }

    public ChunkPos getCenter() { return center; }
    public ServerLevel getLevel() { return level; }

    @Override public RegistryAccess registryAccess() { return level.registryAccess(); }
    @Override public BlockState getBlockState(BlockPos pos) { return level.proto(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos); }
    @Override public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean require) { return level.proto(x, z); }
    @Override public boolean hasChunk(int x, int z) { return Math.abs(x - center.x()) <= 2 && Math.abs(z - center.z()) <= 2; }

    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        int x = pos.getX() >> 4, z = pos.getZ() >> 4;
        if (Math.abs(x - center.x()) > 1 || Math.abs(z - center.z()) > 1) return false;
        // a loaded chunk hears of it as any change; the others are written as they are being made
        return level.hasChunk(x, z) ? level.setBlock(pos, state, flags) : level.proto(x, z).setBlockState(pos, state) != null;
    }
}
