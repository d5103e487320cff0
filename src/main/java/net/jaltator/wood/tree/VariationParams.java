package net.jaltator.wood.tree;

/** Tunable knobs for the visual variation axes: curve (bend), size (girth), color. */
public final class VariationParams {

    private VariationParams() {}

    /** Visual variation master switch. */
    public static boolean variationEnabled = true;
    /** Global variation intensity. */
    public static float variationAmount = 0.2f;

    /** Macro curve range. */
    public static float curveMin = 0.0f;
    /**
     * curveMin 0 allows unbent trunks.
     */
    public static float curveMax = 1.2f;
    /** Macro-curve wavelength (blocks). */
    public static float curveWavelength = 14.0f;

    /** Girth multiplier range. */
    public static float sizeThin = 1.0f;
    /**
     * With thin and thick both 1.0, girth does not vary by default.
     */
    public static float sizeThick = 1.0f;

    /** Overall color variation scale. */
    public static float colorVariation = 1.0f;
    /** Max hue shift (degrees). */
    public static float colorHue = 30.0f;
    /** Max saturation multiplier. */
    public static float colorSat = 0.12f;
    /** Max value (brightness) multiplier. */
    public static float colorVal = 0.16f;
    /** Bark recolor strength. */
    public static float colorBark = 0.4f;
}
