// Stand-in for Minecraft's IntegratedServer: the server a singleplayer client runs in-process.
package net.minecraft.client.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(RegistryAccess registryAccess, String levelName) { super(registryAccess, levelName); }

    /**
     * Opens the world saved in folder, or makes it: a flat overworld (dirt 60-62, grass 63; with trees,
     * tree features in new chunks), the vanilla tree features registered. The mods add their commands,
     * and the player joins where it left, or at spawn; the chunks around it load.
     */
    public static IntegratedServer open(String name, Path folder, boolean trees) {
        Registry<ConfiguredFeature<?, ?>> features = new Registry<>(Registries.CONFIGURED_FEATURE, null);
        TreeFeature.VANILLA.forEach((id, f) -> Registry.register(features, id, f));
        IntegratedServer server = new IntegratedServer(new RegistryAccess(List.of(features)), name);
        server.folder = folder;
        FlatLevelGeneratorSettings flat = new FlatLevelGeneratorSettings(Optional.empty(), null, List.of()).withBiomeAndLayers(
                List.of(new FlatLayerInfo(3, Blocks.DIRT), new FlatLayerInfo(1, Blocks.GRASS_BLOCK)), Optional.empty(), null);
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD, new FlatLevelSource(flat), folder, trees);
        server.addLevel(level);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ServerPlayer player = new ServerPlayer(level);
        player.snapTo(0.5, 64, 0.5, 0, 0);
        try {
            Files.createDirectories(folder);
            Path saved = folder.resolve("player.json");
            if (Files.isRegularFile(saved)) {
                JsonObject p = JsonParser.parseString(Files.readString(saved)).getAsJsonObject();
                player.snapTo(p.get("x").getAsDouble(), p.get("y").getAsDouble(), p.get("z").getAsDouble(),
                        p.get("yaw").getAsFloat(), p.get("pitch").getAsFloat());
                player.setGameMode(GameType.valueOf(p.get("mode").getAsString()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.getPlayerList().getPlayers().add(player);
        level.updateChunks();
        return server;
    }
}
