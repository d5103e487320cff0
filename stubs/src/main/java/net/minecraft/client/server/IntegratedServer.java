// Stand-in for Minecraft's IntegratedServer: the server a singleplayer client runs in-process.
package net.minecraft.client.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.storage.JsonValues;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public class IntegratedServer extends MinecraftServer {
    /** Set at start: the data packs (the mods' data/ folders, then the folder given). */
    public static ResourceManager dataPacks;

    public IntegratedServer(RegistryAccess registryAccess, String levelName) { super(registryAccess, levelName); }

    /**
     * Opens the world saved in folder, or makes it (a flat overworld: dirt 60-62, grass 63; with trees,
     * tree features in new chunks). Its level.dat gives the overworld's generator and the game mode a new
     * player gets. The mods add their commands, and the player joins as it was saved (where it left, its
     * game mode and inventory), or at spawn; the chunks around it load.
     */
    public static IntegratedServer open(String name, Path folder, boolean trees) {
        RegistryAccess registries = registries();
        IntegratedServer server = new IntegratedServer(registries, name);
        server.folder = folder;
        Path dat = folder.resolve("level.dat");
        if (!Files.isRegularFile(dat)) {
            FlatLevelGeneratorSettings flat = new FlatLevelGeneratorSettings(Optional.empty(), null, List.of()).withBiomeAndLayers(
                    List.of(new FlatLayerInfo(3, Blocks.DIRT), new FlatLayerInfo(1, Blocks.GRASS_BLOCK)), Optional.empty(), null);
            writeLevelDat(folder, new LevelSettings(name, GameType.SURVIVAL, null, true, null), new LevelStem(null, new FlatLevelSource(flat)));
        }
        JsonObject data = ServerLevel.readJson(dat);
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD, generator(data, registries), folder, trees);
        server.addLevel(level);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ServerPlayer player = new ServerPlayer(level);
        player.snapTo(0.5, 64, 0.5, 0, 0);
        player.setGameMode(GameType.valueOf(data.get("game_type").getAsString()));
        JsonObject p = ServerLevel.readJson(folder.resolve("player.json"));
        if (p != null) player.load(new JsonValues(p));
        server.getPlayerList().getPlayers().add(player);
        level.updateChunks();
        return server;
    }

    /** The registries a world loads: the vanilla tree features, and the data packs' biomes and dimension types. */
    public static RegistryAccess registries() {
        Registry<ConfiguredFeature<?, ?>> features = new Registry<>(Registries.CONFIGURED_FEATURE, null);
        TreeFeature.VANILLA.forEach((id, f) -> Registry.register(features, id, f));
        Registry<Biome> biomes = new Registry<>(Registries.BIOME, null);
        Registry<DimensionType> types = new Registry<>(Registries.DIMENSION_TYPE, null);
        // the stand-in places no biome features: a biome's own feature lists are not read
        for (Identifier id : entries("worldgen/biome")) Registry.register(biomes, id, new Biome(new BiomeGenerationSettings(List.of())));
        for (Identifier id : entries("dimension_type")) Registry.register(types, id, new DimensionType());
        return new RegistryAccess(List.of(features, biomes, types));
    }

    /** The ids of the data packs' JSON files under dir (each read, so a broken one fails the world). */
    private static List<Identifier> entries(String dir) {
        List<Identifier> ids = new ArrayList<>();
        if (dataPacks == null) return ids;
        dataPacks.listResources(dir, f -> f.getPath().endsWith(".json")).forEach((file, res) -> {
            try (var in = new java.io.InputStreamReader(res.open())) {
                JsonParser.parseReader(in).getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            String path = file.getPath();
            ids.add(Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring(dir.length() + 1, path.length() - 5)));
        });
        return ids;
    }

    /** Writes a new world's level.dat: the game mode a new player gets, its overworld's dimension type and flat generator. */
    public static void writeLevelDat(Path folder, LevelSettings settings, LevelStem overworld) {
        if (!(overworld.generator() instanceof FlatLevelSource source)) throw new IllegalArgumentException("only flat worlds");
        FlatLevelGeneratorSettings flat = source.settings();
        JsonObject dat = new JsonObject();
        dat.addProperty("game_type", settings.gameType().name());
        if (overworld.type() instanceof Holder.Reference<DimensionType> type) dat.addProperty("dimension_type", type.key().identifier().toString());
        JsonObject gen = new JsonObject();
        gen.addProperty("type", "minecraft:flat");
        if (flat.getBiome() instanceof Holder.Reference<Biome> biome) gen.addProperty("biome", biome.key().identifier().toString());
        JsonArray layers = new JsonArray();
        for (FlatLayerInfo l : flat.getLayersInfo()) {
            JsonObject layer = new JsonObject();
            layer.addProperty("block", BuiltInRegistries.BLOCK.getKey(l.block()).toString());
            layer.addProperty("height", l.height());
            layers.add(layer);
        }
        gen.add("layers", layers);
        dat.add("generator", gen);
        try {
            Files.createDirectories(folder);
            Files.writeString(folder.resolve("level.dat"), dat.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The overworld's generator from level.dat; its biome and dimension type must be in the registries. */
    private static FlatLevelSource generator(JsonObject dat, RegistryAccess registries) {
        if (dat.has("dimension_type"))
            registries.lookupOrThrow(Registries.DIMENSION_TYPE).getOrThrow(ResourceKey.create(Registries.DIMENSION_TYPE, Identifier.parse(dat.get("dimension_type").getAsString())));
        JsonObject gen = dat.getAsJsonObject("generator");
        Holder<Biome> biome = gen.has("biome") ? registries.lookupOrThrow(Registries.BIOME)
                .getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.parse(gen.get("biome").getAsString()))) : null;
        List<FlatLayerInfo> layers = new ArrayList<>();
        for (var e : gen.getAsJsonArray("layers")) {
            JsonObject l = e.getAsJsonObject();
            layers.add(new FlatLayerInfo(l.get("height").getAsInt(), BuiltInRegistries.BLOCK.getValue(Identifier.parse(l.get("block").getAsString()))));
        }
        return new FlatLevelSource(new FlatLevelGeneratorSettings(Optional.empty(), biome, List.of()).withBiomeAndLayers(layers, Optional.empty(), biome));
    }
}
