// Stand-in for Minecraft's IntegratedServer: the server a singleplayer client runs in-process.
package net.minecraft.client.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(RegistryAccess registryAccess, String levelName) { super(registryAccess, levelName); }
}
