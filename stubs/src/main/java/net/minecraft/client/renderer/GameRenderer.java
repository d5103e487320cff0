// Stand-in for Minecraft's GameRenderer: holds the camera and the lighting setup; it draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Lighting;
import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final Lighting lighting = new Lighting();

    public Camera getMainCamera() { return mainCamera; }

    public Lighting getLighting() { return lighting; }
}
