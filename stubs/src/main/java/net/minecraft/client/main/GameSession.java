// Stand-in for the client's side of a singleplayer game (joining a world, what the server sends the client): the world the console plays.
package net.minecraft.client.main;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * The world the console plays: its integrated server and the client's copy of it. After each server
 * tick the client level gets the server's loaded chunks (ChunkEvent.Load/Unload on the client side),
 * the blocks changed for clients and the synced attachments that were set (through their StreamCodec
 * over a netty buffer) and the game time; the local player takes the server player's place, game mode
 * and inventory, and the crosshair target is picked (again after each server command). Chat commands
 * the client's tree does not take go to the server.
 */
final class GameSession {
    private static GameSession current;

    private final IntegratedServer server;
    private final ServerPlayer player;

    private GameSession(IntegratedServer server) {
        this.server = server;
        this.player = server.getPlayerList().getPlayers().get(0);
    }

    /** Opens (or creates) saves/NAME and joins it; a world already played is saved and left first. */
    static void open(String name, boolean trees) {
        close();
        Minecraft mc = Minecraft.getInstance();
        Path folder = mc.getLevelSource().getLevelPath(name);
        boolean exists = Files.isRegularFile(folder.resolve("level.json"));
        IntegratedServer server = IntegratedServer.open(name, folder, trees);
        mc.singleplayerServer = server;
        mc.level = new ClientLevel(server.overworld().dimension());
        mc.player = new LocalPlayer(mc.level);
        mc.gameMode = new MultiPlayerGameMode(new ServerPlayerGameMode(server.getPlayerList().getPlayers().get(0)));
        current = new GameSession(server);
        current.sync();
        mc.setScreen(null);
        ServerPlayer p = current.player;
        System.out.printf("%s world %s; player at %.1f %.1f %.1f%n", exists ? "opened" : "created", name, p.getX(), p.getY(), p.getZ());
    }

    /** One game tick's server part and what it sends the client; nothing outside a world. */
    static void tick() {
        if (current == null) return;
        current.server.tickServer();
        current.sync();
    }

    /** A chat command (no slash) the client's command tree did not take: the server runs it as the player. */
    static void serverCommand(String command) {
        if (current == null) System.out.println("not in a world: /" + command);
        else {
            current.server.getCommands().performPrefixedCommand(current.player.createCommandSourceStack(), command);
            current.mirrorPlayer();
        }
    }

    /** Saves and stops the server and empties the client's level (the world closer). */
    static void close() {
        if (current == null) return;
        Minecraft mc = Minecraft.getInstance();
        current.server.stopServer();
        for (LevelChunk c : mc.level.loadedChunks()) {
            mc.level.dropChunk(c.getPos().x(), c.getPos().z());
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(c, mc.level));
        }
        System.out.println("saved world " + current.server.getWorldData().getLevelName());
        current = null;
        mc.singleplayerServer = null;
        mc.level = null;
        mc.player = null;
        mc.gameMode = null;
        mc.hitResult = null;
    }

    /** What the server sends the client after a tick, then the crosshair target. */
    private void sync() {
        Minecraft mc = Minecraft.getInstance();
        ServerLevel level = server.overworld();
        ClientLevel client = mc.level;
        Set<Long> sent = new HashSet<>();
        for (LevelChunk c : level.loadedChunks()) {
            int x = c.getPos().x(), z = c.getPos().z();
            sent.add(ChunkPos.pack(x, z));
            boolean fresh = !client.hasChunk(x, z);
            LevelChunk copy = fresh ? client.receiveChunk(c) : client.getChunk(x, z);
            for (AttachmentType<?> type : fresh ? c.attachments().keySet() : c.changedData) send(c, copy, type);
            c.changedData.clear();
            if (fresh) NeoForge.EVENT_BUS.post(new ChunkEvent.Load(copy, client, false));
        }
        for (LevelChunk c : client.loadedChunks()) {
            if (sent.contains(ChunkPos.pack(c.getPos().x(), c.getPos().z()))) continue;
            client.dropChunk(c.getPos().x(), c.getPos().z());
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(c, client));
        }
        for (BlockPos p : level.takeChanged())
            if (client.hasChunk(p.getX() >> 4, p.getZ() >> 4)) client.setBlock(p, level.getBlockState(p), Block.UPDATE_ALL);
        client.setGameTime(level.getGameTime());
        mirrorPlayer();
    }

    /** The local player takes the server player's place, game mode and inventory (printed when it changed); then the crosshair target. */
    private void mirrorPlayer() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;
        me.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        me.setGameMode(player.gameMode());
        String held = me.getInventory().toString();
        me.getInventory().replaceWith(player.getInventory());
        if (!held.equals(me.getInventory().toString())) System.out.println("[inventory] " + me.getInventory());
        mc.hitResult = me.pick(me.isCreative() ? 5.0 : 4.5, 1f, false);
    }

    /** A synced attachment, written by its stream codec and read back on the client's chunk. */
    private static <T> void send(ChunkAccess from, ChunkAccess to, AttachmentType<T> type) {
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = type.syncCodec();
        @SuppressWarnings("unchecked") T value = (T) from.attachments().get(type);
        if (codec == null || value == null) return;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        try {
            codec.encode(buf, value);
            to.setData(() -> type, codec.decode(buf));
        } finally {
            buf.release();
        }
    }
}
