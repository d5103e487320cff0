// Stand-in for Minecraft's SectionPos: only what the mod calls, plain host behaviour.
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {}

    // packed layout: x in the top 22 bits, z in the next 22, y in the low 20
    public static long asLong(int x, int y, int z) {
        return (x & 0x3FFFFFL) << 42 | (z & 0x3FFFFFL) << 20 | (y & 0xFFFFFL);
    }
    public static int x(long p) { return (int) (p >> 42); }
    public static int y(long p) { return (int) (p << 44 >> 44); }
    public static int z(long p) { return (int) (p << 22 >> 42); }
}
