package net.jaltator.wood.client.texture;

import net.jaltator.wood.tree.TextureParams;

/**
 * The shape of one leaf beyond its size and colour: outline, serration, bend and roughness, plus how leaves are
 * scattered on the card and whether accents are sown.
 */
public record LeafStyle(
        float belly,
        float taper,
        float serration,
        int teeth,
        float bend,
        float roughness,
        float density,
        float spread,
        float disorder,
        float sizeJitter,
        boolean sowAccents) {

    /** This style with accent sowing turned off. */
    public LeafStyle withoutSowing() {
        // Returns this style unchanged when sowing is already off.
        return sowAccents ? new LeafStyle(belly, taper, serration, teeth, bend, roughness, density, spread, disorder, sizeJitter, false) : this;
    }

    /** The default style, with spread and disorder taken from {@link TextureParams}. */
    public static LeafStyle fromGlobals() {
        return new LeafStyle(
                0.42f, 0.35f, 0.0f, 5, 0.0f, 0.0f, 1.0f, TextureParams.leafSpread, TextureParams.leafDisorder, 0.25f, false);
    }

    /** Exponents of the s^p·(1−s)^q outline; belly places the widest point, taper sets how sharply the ends narrow. */
    public float p() {
        // Belly is clamped away from 0 and 1 to keep p finite and positive. p = q·b/(1−b) puts the
        // widest point p/(p+q) exactly at b; the defaults give q 1.375, p ≈ 0.996 and a peak at
        // 0.42.
        float b = clamp(belly, 0.05f, 0.95f);
        return q() * b / (1f - b);
    }

    public float q() {
        // Taper 0..1 maps q to 0.5..3.
        return 0.5f + 2.5f * clamp(taper, 0f, 1f);
    }

    /** Half-width at fraction {@code s} of the length, 0..1, leaf-local, normalised so the widest point is 1. */
    public float width(float s, float seedA, float seedB) {
        if (s <= 0f || s >= 1f) return 0f;
        float p = p(), q = q();
        float peak = p / (p + q);
        float max = (float) (Math.pow(peak, p) * Math.pow(1f - peak, q));
        float w = (float) (Math.pow(s, p) * Math.pow(1f - s, q)) / Math.max(max, 1e-5f);

        // Serrated edge first, then roughness on top of it.
        if (serration > 0.001f && teeth > 0) {
            // sv runs 0..2, so the width is full at every 1/teeth step and dips to 1 − serration
            // halfway between.
            float sv = 1f - (float) Math.cos(2 * Math.PI * teeth * s);
            w *= 1f - serration * 0.5f * sv;
        }
        if (roughness > 0.001f) {
            float n = (float) (Math.sin(seedA + 7.3f * s) * Math.cos(seedB + 4.1f * s));
            w *= 1f + roughness * 0.45f * n;
        }
        // Strong serration or roughness can push the factor negative, so the width is floored at
        // 0.
        return Math.max(0f, w);
    }

    /** Signed lateral offset of the midrib at fraction {@code s} of the length. */
    public float axis(float s) {
        // The offset is zero at both ends and equals bend at the middle.
        return bend == 0f ? 0f : bend * (float) Math.sin(Math.PI * s);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}
