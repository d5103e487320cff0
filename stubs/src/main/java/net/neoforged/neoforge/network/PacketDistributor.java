// Stand-in for NeoForge's PacketDistributor: only what the mod calls, plain host behaviour.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** The one client tracks the chunk when its level holds it. */
    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos pos, CustomPacketPayload payload,
                                                  CustomPacketPayload... more) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !mc.level.hasChunk(pos.x(), pos.z())) return;
        PayloadRegistrar.sendToClient(payload, mc::execute);
        for (CustomPacketPayload p : more) PayloadRegistrar.sendToClient(p, mc::execute);
    }
}
