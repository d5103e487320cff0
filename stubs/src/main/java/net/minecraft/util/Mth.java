// Stand-in for Minecraft's Mth: only what the mod calls, plain host behaviour.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static int floor(double v) { return (int) Math.floor(v); }
    public static int floor(float v) { return (int) Math.floor(v); }
}
