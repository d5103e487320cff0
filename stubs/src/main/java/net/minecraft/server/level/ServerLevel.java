// Stand-in for Minecraft's ServerLevel: only what the mod calls, plain host behaviour.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.storage.JsonValues;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * A level on the server side. A chunk comes from memory, else from the level's folder, else is generated:
 * the generator's terrain, then (in a level with trees) a few tree features placed through a
 * WorldGenRegion. A chunk is loaded (ChunkEvent.Load, new only at its first generation) once it and its
 * 8 neighbours have their features; those within the view distance of a player stay loaded. Block changes
 * meant for clients are kept for the client's copy; particles sent are printed. The day clock and the
 * weather run on unless a game rule stops them; the level's data (clocks, weather, rules, dropped stacks and
 * entities of a registered type) and its chunks are saved to its folder.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    /** How long /weather's spell, and each spell the weather cycle brings, lasts. */
    private static final int WEATHER_TICKS = 6000;
    /** The id a dropped stack is saved under. */
    private static final Identifier ITEM = Identifier.fromNamespaceAndPath("minecraft", "item");

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    protected final List<Entity> entities = new ArrayList<>();
    /** Where chunks and the level's data are saved; null: nowhere. */
    private final Path folder;
    private final long seed;
    private final boolean trees;
    /** Chunks in memory but not loaded (generated around loaded ones, or unloaded); saved with the rest. */
    private final Map<Long, LevelChunk> unloaded = new HashMap<>();
    /** Chunks that got their features, and chunks that were ever loaded. */
    private final Set<Long> decorated = new HashSet<>(), loadedOnce = new HashSet<>();
    /** Blocks changed with UPDATE_CLIENTS since the client last copied them. */
    private final Set<BlockPos> changed = new LinkedHashSet<>();
    private long dayTime;
    private boolean raining;
    /** Ticks until the weather cycle turns the weather. */
    private int weatherTime = WEATHER_TICKS;
    /** The game rules set, by name; a rule not set is on. */
    private final Map<String, Boolean> rules = new HashMap<>();

    /** A level saved in folder: its data is read back from there, or it is new (with trees if asked). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, Path folder, boolean trees) {
        // a level made without a dimension is the overworld
        super(dimension == null ? OVERWORLD : dimension, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, generator);
        this.folder = folder;
        JsonObject data = folder == null ? null : readJson(folder.resolve("level.json"));
        this.seed = data == null ? (folder == null ? 0 : folder.getFileName().toString().hashCode()) : data.get("seed").getAsLong();
        this.trees = data == null ? trees : data.get("trees").getAsBoolean();
        if (data == null) return;
        gameTime = data.get("time").getAsLong();
        dayTime = data.get("day_time").getAsLong();
        raining = data.get("raining").getAsBoolean();
        weatherTime = data.get("weather_time").getAsInt();
        data.getAsJsonObject("rules").entrySet().forEach(e -> rules.put(e.getKey(), e.getValue().getAsBoolean()));
        for (JsonElement e : data.getAsJsonArray("entities")) {
            JsonObject saved = e.getAsJsonObject();
            Identifier id = Identifier.parse(saved.get("id").getAsString());
            Entity entity = id.equals(ITEM) ? new ItemEntity(this, 0, 0, 0, ItemEntity.stackOf(new JsonValues(saved)))
                    : BuiltInRegistries.ENTITY_TYPE.getValue(id).create(this);
            entity.load(new JsonValues(saved));
            entities.add(entity);
        }
    }

    public MinecraftServer getServer() { return server; }
    public List<Entity> getAllEntities() { return List.copyOf(entities); }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    @Override public RegistryAccess registryAccess() { return server.registryAccess(); }

    public void setDayTime(long time) { dayTime = time; }

    /** Rain or clear weather for the next WEATHER_TICKS. */
    public void setWeather(boolean raining) {
        this.raining = raining;
        weatherTime = WEATHER_TICKS;
    }

    private boolean getRule(String name) { return rules.getOrDefault(name, true); }
    public void setRule(String name, boolean value) { rules.put(name, value); }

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

    /** One tick: the clocks and weather (as the rules let them run), the chunks around the players, the
     *  entities, then what each player touches. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        if (getRule("advance_time")) dayTime++;
        if (getRule("advance_weather") && --weatherTime <= 0) setWeather(!raining);
        updateChunks();
        for (Entity e : List.copyOf(entities)) if (!e.isRemoved()) e.tick();
        for (ServerPlayer p : players())
            for (Entity e : List.copyOf(entities)) if (!e.isRemoved() && touches(p, e)) e.playerTouch(p);
        entities.removeIf(Entity::isRemoved);
    }

    /** The player's box, grown by a block sideways and half a block up and down, overlaps the entity's. */
    private static boolean touches(ServerPlayer p, Entity e) {
        double reach = (p.getBbWidth() + e.getBbWidth()) / 2 + 1;
        return Math.abs(p.getX() - e.getX()) < reach && Math.abs(p.getZ() - e.getZ()) < reach
                && e.getY() < p.getY() + p.getBbHeight() + 0.5 && e.getY() + e.getBbHeight() > p.getY() - 0.5;
    }

    /** Loads the chunks within the view distance of a player and unloads the others. */
    public void updateChunks() {
        Set<Long> near = new LinkedHashSet<>();
        int r = server.getPlayerList().getViewDistance();
        for (ServerPlayer p : players())
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++)
                    near.add(ChunkPos.pack((p.getBlockX() >> 4) + dx, (p.getBlockZ() >> 4) + dz));
        for (LevelChunk c : loadedChunks()) if (!near.contains(ChunkPos.pack(c.getPos().x(), c.getPos().z()))) unload(c);
        for (long k : near) getChunk((int) k, (int) (k >> 32));
    }

    /** Unloads every chunk, as the server stops. */
    public void unloadAll() { for (LevelChunk c : loadedChunks()) unload(c); }

    private void unload(LevelChunk c) {
        long k = ChunkPos.pack(c.getPos().x(), c.getPos().z());
        chunks.remove(k);
        unloaded.put(k, c);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(c, this));
    }

    @Override
    protected LevelChunk loadChunk(int x, int z) {
        // features first, here and around, so no neighbour's tree lands in the chunk once it is loaded
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) decorate(x + dx, z + dz);
        long k = ChunkPos.pack(x, z);
        LevelChunk chunk = unloaded.remove(k);
        chunks.put(k, chunk);
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this, loadedOnce.add(k)));
        return chunk;
    }

    /** The chunk at x, z, loaded or not: from memory, else from its file, else new terrain. */
    LevelChunk proto(int x, int z) {
        long k = ChunkPos.pack(x, z);
        LevelChunk c = chunks.get(k);
        if (c == null) c = unloaded.get(k);
        if (c != null) return c;
        c = new LevelChunk(new ChunkPos(x, z));
        JsonObject saved = folder == null ? null : readJson(chunkFile(x, z));
        if (saved != null) {
            SerializableChunkData.read(saved, c);
            if (saved.get("decorated").getAsBoolean()) decorated.add(k);
            if (saved.get("loaded").getAsBoolean()) loadedOnce.add(k);
        } else if (chunkSource.getGenerator() != null) {
            chunkSource.getGenerator().buildSurface(c);
        }
        unloaded.put(k, c);
        return c;
    }

    /** In a level with trees: 0 to 2 of the registered tree features, each at a random spot of the chunk's ground. */
    private void decorate(int x, int z) {
        LevelChunk chunk = proto(x, z);
        if (!decorated.add(ChunkPos.pack(x, z)) || !trees || registryAccess() == null) return;
        Registry<ConfiguredFeature<?, ?>> features = registryAccess().lookup(Registries.CONFIGURED_FEATURE).orElse(null);
        if (features == null) return;
        List<ConfiguredFeature<?, ?>> all = new ArrayList<>();
        features.forEach(all::add);
        Random r = new Random(seed ^ ChunkPos.pack(x, z) * 0x9E3779B97F4A7C15L);
        WorldGenRegion region = new WorldGenRegion(this, new ChunkPos(x, z));
        for (int n = r.nextInt(3); n > 0; n--) {
            int lx = r.nextInt(16), lz = r.nextInt(16);
            BlockPos origin = new BlockPos((x << 4) + lx, chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, lx, lz) + 1, (z << 4) + lz);
            all.get(r.nextInt(all.size())).place(region, chunkSource.getGenerator(), RandomSource.create(r.nextLong()), origin);
        }
    }

    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) { changed.add(pos); }

    /** The blocks changed for clients since the last call. */
    public List<BlockPos> takeChanged() {
        List<BlockPos> out = List.copyOf(changed);
        changed.clear();
        return out;
    }

    /** Writes the level's data (with its dropped stacks and its entities of a registered type) and every chunk in memory to its folder. */
    public void save() {
        if (folder == null) return;
        try {
            Files.createDirectories(folder.resolve("chunks"));
            JsonObject data = new JsonObject();
            data.addProperty("seed", seed);
            data.addProperty("trees", trees);
            data.addProperty("time", gameTime);
            data.addProperty("day_time", dayTime);
            data.addProperty("raining", raining);
            data.addProperty("weather_time", weatherTime);
            JsonObject set = new JsonObject();
            rules.forEach(set::addProperty);
            data.add("rules", set);
            JsonArray saved = new JsonArray();
            for (Entity e : entities) {
                Identifier id = e instanceof ItemEntity ? ITEM : BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
                if (id == null || e.isRemoved()) continue;
                JsonValues values = new JsonValues();
                values.putString("id", id.toString());
                e.saveWithoutId(values);
                saved.add(values.json());
            }
            data.add("entities", saved);
            Files.writeString(folder.resolve("level.json"), data.toString());
            List<LevelChunk> all = new ArrayList<>(chunks.values());
            all.addAll(unloaded.values());
            for (LevelChunk c : all) {
                long k = ChunkPos.pack(c.getPos().x(), c.getPos().z());
                JsonObject json = SerializableChunkData.write(c);
                json.addProperty("decorated", decorated.contains(k));
                json.addProperty("loaded", loadedOnce.contains(k));
                Files.writeString(chunkFile(c.getPos().x(), c.getPos().z()), json.toString());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path chunkFile(int x, int z) { return folder.resolve("chunks").resolve(x + "." + z + ".json"); }

    /** The JSON object in the file, or null when there is no such file. */
    public static JsonObject readJson(Path file) {
        try {
            return Files.isRegularFile(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
