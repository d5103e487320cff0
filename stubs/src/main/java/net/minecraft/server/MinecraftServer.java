// Stand-in for Minecraft's MinecraftServer: only what the mod calls, plain host behaviour.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.JsonValues;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** The server: its levels (the first added is the overworld), players, commands and queued tasks. */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final RegistryAccess registryAccess;
    private final WorldData worldData;
    /** Work handed over by execute, run by the game loop on the server thread. */
    protected final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    protected int tickCount;
    /** The world's folder, where the player is saved (the levels save themselves); null: not saved. */
    protected Path folder;

    public MinecraftServer(RegistryAccess registryAccess, String levelName) {
        this.registryAccess = registryAccess;
        this.worldData = new WorldData(levelName);
    }

    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }

    public void execute(Runnable task) { tasks.add(task); }

    public ServerLevel overworld() { return levels.values().iterator().next(); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public RegistryAccess registryAccess() { return registryAccess; }
    public int getTickCount() { return tickCount; }
    public WorldData getWorldData() { return worldData; }

    /** A console source in the overworld at op level 4; replies are printed. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(c -> System.out.println("[server] " + c.getString()), overworld(), null, 4);
    }

    /** One tick: ServerTickEvent.Pre, the queued tasks, each level (chunks, entities), ServerTickEvent.Post. */
    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        // the tasks queued so far; what they queue runs next tick
        for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
        for (ServerLevel level : levels.values()) level.tick(() -> true);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Saves the levels, and the player (where it stands, its game mode and inventory), to the world's folder. */
    public void saveEverything() {
        for (ServerLevel level : levels.values()) level.save();
        if (folder == null || playerList.getPlayers().isEmpty()) return;
        JsonValues player = new JsonValues();
        playerList.getPlayers().get(0).saveWithoutId(player);
        try {
            Files.writeString(folder.resolve("player.json"), player.json().toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Saves, unloads the levels' chunks, then tells the mods the server stopped. */
    public void stopServer() {
        saveEverything();
        for (ServerLevel level : levels.values()) level.unloadAll();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
    }

    public static final class WorldData {
        private final String levelName;

        public WorldData(String levelName) { this.levelName = levelName; }

        public String getLevelName() { return levelName; }
    }
}
