// Stand-in for Minecraft's ClientLevel: the client's copy of the level it plays in.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.MixinHandlers;

public class ClientLevel extends Level implements BlockAndTintGetter {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

    public ClientChunkCache getChunkSource() { return chunkSource; }
    public void setGameTime(long time) { gameTime = time; }

    /** Takes a copy of the blocks of a chunk the server sent, in place of what the client held there. */
    public LevelChunk receiveChunk(ChunkAccess from) {
        LevelChunk c = new LevelChunk(from.getPos());
        for (int i = 0; i < ChunkAccess.SECTION_COUNT; i++) {
            LevelChunkSection s = from.getSection(i);
            if (!s.hasOnlyAir())
                for (int n = 0; n < 4096; n++)
                    c.getSection(i).setBlockState(n & 15, n >> 8, (n >> 4) & 15, s.getBlockState(n & 15, n >> 8, (n >> 4) & 15));
        }
        chunks.put(ChunkPos.pack(from.getPos().x(), from.getPos().z()), c);
        return c;
    }

    /** The sections holding the changed block and its neighbours are rebuilt at the next frame; then the mixins at TAIL. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        for (int i = 0; i < 27; i++)
            Minecraft.getInstance().levelRenderer.setSectionDirty((pos.getX() + i % 3 - 1) >> 4, (pos.getY() + i / 3 % 3 - 1) >> 4,
                    (pos.getZ() + i / 9 - 1) >> 4);
        MixinHandlers.inject(ClientLevel.class, "sendBlockUpdated", "TAIL", pos, oldState, newState, flags);
    }

    /** Forgets a chunk the server no longer sends. */
    public void dropChunk(int x, int z) { chunks.remove(ChunkPos.pack(x, z)); }
}
