// Stand-in for Minecraft's Level: only what the mod calls, plain host behaviour.
package net.minecraft.world.level;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * A level is a map of chunks, made on first need. Server and client levels subclass it: the server
 * generates chunks in loadChunk and passes block changes on from sendBlockUpdated.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "dimension")),
            Identifier.fromNamespaceAndPath("minecraft", "overworld"));

    /** Loaded chunks by ChunkPos.pack; safe to read from other threads, as the client's chunk storage is. */
    protected final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    protected final RandomSource random = RandomSource.create();
    protected long gameTime;
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return clientSide; }
    public long getGameTime() { return gameTime; }
    public RandomSource getRandom() { return random; }
    public int getMinSectionY() { return ChunkAccess.MIN_SECTION_Y; }
    /** The highest y a block can be at. */
    public int getMaxY() { return ((ChunkAccess.MIN_SECTION_Y + ChunkAccess.SECTION_COUNT) << 4) - 1; }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean require) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(x, z));
        return chunk != null || !require ? chunk : loadChunk(x, z);
    }

    @Override public LevelChunk getChunk(int x, int z) { return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, true); }
    @Override public boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.pack(x, z)); }

    /** The loaded chunks, as a copy. */
    public List<LevelChunk> loadedChunks() { return List.copyOf(chunks.values()); }

    /** Makes and keeps the chunk at x, z; all air here. */
    protected LevelChunk loadChunk(int x, int z) {
        LevelChunk chunk = new LevelChunk(new ChunkPos(x, z));
        chunks.put(ChunkPos.pack(x, z), chunk);
        return chunk;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state);
        if (old == null) return false;
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos.immutable(), old, state, flags);
        return true;
    }

    /** After a change made with Block.UPDATE_CLIENTS; nothing to tell here. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    /** Sounds are printed, one line each. */
    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        System.out.printf("[sound] %s at %.2f %.2f %.2f%n", sound, x, y, z);
    }

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    /** A sound only this side hears. */
    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        playSound(null, pos, sound, source, volume, pitch);
    }

    /** Only a level that runs entities takes them. */
    public boolean addFreshEntity(Entity entity) { return false; }
}
