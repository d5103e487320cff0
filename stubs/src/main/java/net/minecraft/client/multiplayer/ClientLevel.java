// Stand-in for Minecraft's ClientLevel: the client's copy of the level it plays in.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level implements BlockAndTintGetter {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

    public ClientChunkCache getChunkSource() { return chunkSource; }
}
