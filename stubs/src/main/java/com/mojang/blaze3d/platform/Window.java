// Stand-in for Blaze3D's Window: a fixed 854x480 window at GUI scale 1, and the keys held down.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class Window {
    private final int width = 854, height = 480;
    /** GLFW key codes held down, set by the console's key input. */
    public final Set<Integer> keysDown = new HashSet<>();

    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public int getGuiScaledWidth() { return width; }
    public int getGuiScaledHeight() { return height; }
}
