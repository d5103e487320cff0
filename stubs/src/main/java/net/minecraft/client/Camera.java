// Stand-in for Minecraft's Camera: first person, at the player's eyes.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

public class Camera {
    public Vec3 position() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p == null ? new Vec3(0, 0, 0) : new Vec3(p.getX(), p.getY() + p.getEyeHeight(), p.getZ());
    }
}
