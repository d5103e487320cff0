package net.jaltator.wood.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.jaltator.wood.tree.DetectedTree;
import net.jaltator.wood.tree.GrowthParams;
import net.jaltator.wood.tree.VariationParams;

/**
 * Variation de TEINTE par arbre : décalage HSV déterministe (clé = stump de l'arbre) et
 * multiplicateur d'écorce, plus la saturation et l'ombrage de canopée des feuilles.
 */
public final class WoodColorVariation {

    private WoodColorVariation() {}

    /**
     * Décalage de teinte : rotation de {@code dh} en TEINTE (degrés), mise à l'échelle de la
     * saturation ({@code ds}) et de la luminosité ({@code dv}, positif = plus lumineux).
     * {@code barkMul} = multiplicateur de l'écorce. 1 = neutre.
     */
    public record Tint(float dh, float ds, float dv, float barkMul) {}

    /** Teinte par position (posKey -> décalage). */
    private static final Map<Long, Tint> BY_POS = new ConcurrentHashMap<>();
    /** Génération des teintes, incrémentée par {@link #bumpGeneration()}. */
    private static volatile int generation;

    public static int generation() { return generation; }

    public static void bumpGeneration() {
        generation++;
    }

    /**
     * Teinte déterministe d'un arbre (graine = premier bloc de son stump), ou {@code null} si
     * la variation est désactivée ou le stump vide. Chaque dimension tire un indice distinct
     * de {@code WoodSectionIndex.hash01}.
     */
    static Tint tintFor(DetectedTree tree) {
        float mask = VariationParams.colorVariation;
        // A mask of 0 or below disables variation entirely. Without a stump there is no seed.
        if (mask <= 0.0F || tree.stump.isEmpty()) return null;
        // The seed comes from the first stump position, so the same stump position always yields
        // the same tint.
        long seed = tree.stump.iterator().next().asLong();
        // (h - 0.5) * 2 maps a hash in [0, 1] to [-1, 1]. For example, a hash of 0.75 with
        // colorHue 20 and a mask of 1 gives dh = +10 degrees. Salts 70 to 73 give each channel a
        // separate draw.
        float dh = (WoodSectionIndex.hash01(seed, 70) - 0.5F) * 2.0F * VariationParams.colorHue * mask;
        float ds = (WoodSectionIndex.hash01(seed, 71) - 0.5F) * 2.0F * VariationParams.colorSat * mask;
        float dv = (WoodSectionIndex.hash01(seed, 72) - 0.5F) * 2.0F * VariationParams.colorVal * mask;
        // The bark multiplier is centred on 1, so a hash of 0.5 leaves the bark unchanged.
        float barkMul = 1.0F + (WoodSectionIndex.hash01(seed, 73) - 0.5F) * 2.0F * VariationParams.colorBark * mask;
        return new Tint(dh, ds, dv, barkMul);
    }

    /**
     * Registers posKey -> tint. No generation++ here.
     */
    static void register(long posKey, Tint tint) {
        BY_POS.put(posKey, tint);
    }

    /** Vrai une fois l'ombrage par sommet marqué comme disponible. */
    private static volatile boolean perVertexProven;

    /** Marque l'ombrage par sommet comme disponible. */
    public static void markPerVertexProven() { perVertexProven = true; }

    /**
     * Ombrage par sommet actif : marqué disponible ET activé ({@code GrowthParams.canopyPerVertex}).
     */
    public static boolean isPerVertexActive() {
        return perVertexProven && GrowthParams.canopyPerVertex;
    }

    /** Taille de la table (debug). */
    static int debugSize() { return BY_POS.size(); }

    /** Retire la teinte associée à posKey. */
    static void unregister(long posKey) {
        BY_POS.remove(posKey);
    }

    /** Vide toutes les teintes. */
    static void clear() {
        BY_POS.clear();
    }

    /**
     * Applique la teinte de la feuille indexée (sinon celle de la position), puis, pour les
     * feuilles « fluffy », la saturation et l'ombrage de canopée par bloc quand l'ombrage par
     * sommet n'est pas actif.
     */
    public static int tint(int argb, BlockPos pos) {
        long key = pos.asLong();
        // Teinte portée par la donnée de feuille en priorité, sinon la table par position.
        WoodCanopyShade.Shade leaf = WoodSectionIndex.leafData(key);
        // A tint carried by the indexed leaf data overrides the per-position table.
        Tint t = (leaf != null && leaf.tint() != null) ? leaf.tint() : BY_POS.get(key);
        int out = t == null ? argb : shift(argb, t);
        if (GrowthParams.leafFluffy && GrowthParams.leafSaturation != 1.0F) {
            out = saturate(out, GrowthParams.leafSaturation);
        }
        // Ombrage de canopée par bloc (niveau négatif = pas d'ombrage).
        if (GrowthParams.leafFluffy && !(GrowthParams.canopyGradient <= 0.0F) && !isPerVertexActive()) {
            float level = WoodCanopyShade.blockLevel(key, pos);
            // A negative level means the block gets no shade.
            return level < 0.0F ? out : scale(out, WoodCanopyShade.shade(level));
        }
        return out;
    }

    /** Saturation RGB autour de la luminance BT.601 (alpha conservé). */
    private static int saturate(int argb, float sat) {
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        // A saturation of 0 gives grey at this luminance, and values above 1 push channels away
        // from it. For example, (200, 100, 50) has lum 124.2, and sat 1.5 gives a red of 237.9,
        // rounded to 238.
        float lum = 0.299F * r + 0.587F * g + 0.114F * b;
        // "<<" binds tighter than "|", so each clamped channel is shifted before being combined.
        return (argb & 0xFF000000) | ch(lum + (r - lum) * sat) << 16 | ch(lum + (g - lum) * sat) << 8 | ch(lum + (b - lum) * sat);
    }

    private static int ch(float v) {
        return v < 0.0F ? 0 : (v > 255.0F ? 255 : Math.round(v));
    }

    /** Multiplie RGB (alpha intact). Identité si mul ≥ 0.999. */
    private static int scale(int argb, float mul) {
        // Multipliers of 0.999 or more return the colour unchanged, avoiding rounding drift.
        if (mul >= 0.999F) {
            return argb;
        }
        int r = Math.round(((argb >> 16) & 0xFF) * mul);
        int g = Math.round(((argb >> 8) & 0xFF) * mul);
        int b = Math.round((argb & 0xFF) * mul);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Multiplicateur d'écorce pour posKey (1 si aucune teinte). */
    public static float barkMul(long posKey) {
        // Bark reads only the per-position table and never the leaf data.
        Tint t = BY_POS.get(posKey);
        return t == null ? 1.0F : t.barkMul();
    }

    /** Décale la teinte HSV du RGB (alpha conservé). */
    private static int shift(int argb, Tint t) {
        float r = ((argb >> 16) & 0xFF) / 255.0F;
        float g = ((argb >> 8) & 0xFF) / 255.0F;
        float b = (argb & 0xFF) / 255.0F;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float d = max - min;
        float h;
        // An achromatic colour has no defined hue, so 0 is used.
        if (d <= 1.0E-6F) {
            h = 0.0F;
        } else if (max == r) {
            // Adding 6 before the modulo keeps the red-sector hue non-negative.
            h = ((g - b) / d + 6.0F) % 6.0F;
        } else if (max == g) {
            h = (b - r) / d + 2.0F;
        } else {
            h = (r - g) / d + 4.0F;
        }
        // Adding 360 before the modulo wraps negative results. For example, 350 + 20 gives 10.
        // This holds while dh is above -360.
        h = (h * 60.0F + t.dh() + 360.0F) % 360.0F;
        // ds = -1 removes all saturation. The result is clamped to [0, 1].
        float s = max <= 0.0F ? 0.0F : clamp01((d / max) * (1.0F + t.ds()));
        float v = clamp01(max * (1.0F + t.dv()));

        // HSV -> RGB
        float c = v * s;
        float x = c * (1.0F - Math.abs((h / 60.0F) % 2.0F - 1.0F));
        float m = v - c;
        float rr;
        float gg;
        float bb;
        // Because h is below 360, the sector is 0 to 5, and default covers sector 5.
        switch ((int) (h / 60.0F)) {
            case 0 -> { rr = c; gg = x; bb = 0; }
            case 1 -> { rr = x; gg = c; bb = 0; }
            case 2 -> { rr = 0; gg = c; bb = x; }
            case 3 -> { rr = 0; gg = x; bb = c; }
            case 4 -> { rr = x; gg = 0; bb = c; }
            default -> { rr = c; gg = 0; bb = x; }
        }
        // v and s are clamped, so each channel stays within 0 to 255.
        int ri = Math.round((rr + m) * 255.0F);
        int gi = Math.round((gg + m) * 255.0F);
        int bi = Math.round((bb + m) * 255.0F);
        return (argb & 0xFF000000) | (ri << 16) | (gi << 8) | bi;
    }

    private static float clamp01(float x) {
        return x < 0.0F ? 0.0F : Math.min(x, 1.0F);
    }
}
