package net.jaltator.wood.tree;

/** Tunable knobs for the leaf textures, regenerated when resources reload. */
public final class TextureParams {

    private TextureParams() {}

    /** Use the transformed texture; off shows the pack's own. */
    public static boolean painted = true;
    /** Texture resolution as a multiple of 16. */
    public static int upscale = 4;

    // Filter chain, used when the leaves are not drawn.
    /** Blur radius over opaque neighbours (source texels). */
    public static float blur = 1.0f;
    /** Pull of the colours toward the texture's mean. */
    public static float flatten = 0.3f;
    public static float brightness = 1.1f;
    /** Negative erodes the edges, positive fills the holes. */
    public static float silhouette = 0.0f;

    /** Redraw the leaves instead of filtering the texture. */
    public static boolean drawn = true;
    /** Discrete brightness levels of the drawn leaves. */
    public static int leafLevels = 3;
    /** Brightness of the top level; keep close to 1. */
    public static float leafBrightness = 0.95f;
    /** How much each species keeps its own brightness. */
    public static float leafValueIdentity = 0.5f;
    /** How far the back level drops below the top one. */
    public static float leafDepth = 0.5f;
    /** Leaf size as a multiple of the species' measured size. */
    public static float leafScale = 1.0f;
    /** Multiplies the leaf count read from the measured coverage. */
    public static float leafDensity = 1.0f;
    /** Spread of the tuft over its card. */
    public static float leafSpread = 0.7f;
    /** 0 keeps the species' measured leaf direction, 1 points leaves anywhere. */
    public static float leafDisorder = 0.3f;
    /** Place the leaves inside the texture's alpha rather than a generic disc. */
    public static boolean leafSilhouette = true;
}
