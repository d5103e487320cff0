// Stand-in for Blaze3D's InputConstants: only what the mod calls, plain host behaviour.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static boolean isKeyDown(Window window, int key) { return window.keysDown.contains(key); }
}
