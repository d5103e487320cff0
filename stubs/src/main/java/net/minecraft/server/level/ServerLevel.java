// Stand-in for Minecraft's ServerLevel: only what the mod calls, plain host behaviour.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A level on the server side: it holds the entities added to it; particles sent are printed. */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    protected final List<Entity> entities = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator) {
        super(dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, generator);
    }

    public ServerChunkCache getChunkSource() { return chunkSource; }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }

    @Override public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers().stream().filter(p -> p.level() == this).toList();
    }

    public <T extends ParticleOptions> int sendParticles(T options, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        System.out.printf("[particles] %s x%d at %.2f %.2f %.2f%n", options, count, x, y, z);
        return count;
    }
}
