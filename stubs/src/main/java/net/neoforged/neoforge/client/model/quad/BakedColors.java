// Stand-in for NeoForge's BakedColors: only what the mod calls, plain host behaviour.
package net.neoforged.neoforge.client.model.quad;

/** A quad's per-corner colours (ARGB); DEFAULT is opaque white. */
public record BakedColors(int color0, int color1, int color2, int color3) {
    public static final BakedColors DEFAULT = of(-1, -1, -1, -1);

    public static BakedColors of(int color0, int color1, int color2, int color3) {
        return new BakedColors(color0, color1, color2, color3);
    }
}
