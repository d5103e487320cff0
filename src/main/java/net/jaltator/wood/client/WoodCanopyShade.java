package net.jaltator.wood.client;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.jaltator.wood.tree.GrowthParams;

/**
 * Ombrage des coiffes de feuillage : un niveau d'eclairage par point, tire de
 * la direction de la lumiere par rapport a l'axe et au profil de la coiffe,
 * plus un terme local (creux et bruit), puis converti en facteur de teinte par
 * {@link #tone}.
 */
public final class WoodCanopyShade {
    private WoodCanopyShade() {}

    /**
     * Direction de la lumiere, mise en cache sur les bits bruts de l'azimut et
     * de l'elevation : recalculee seulement quand l'un d'eux change.
     */
    record LightDir(int azBits, int elBits, double lx, double ly, double lz) {}

    /**
     * Each reader gets one whole record. Two threads may both recompute, and each stores the same
     * values.
     */
    private static volatile LightDir LIGHT_DIR;

    static LightDir lightDir() {
        float azF = GrowthParams.canopyLightAzimuth;
        float elF = GrowthParams.canopyLightElevation;
        // The cache compares raw bits, so a NaN setting matches itself and does not force a
        // recompute on every call. 0.0 and -0.0 count as different.
        int az = Float.floatToIntBits(azF);
        int el = Float.floatToIntBits(elF);
        LightDir d = LIGHT_DIR;
        if (d == null || d.azBits() != az || d.elBits() != el) {
            double a = Math.toRadians(azF), e = Math.toRadians(elF);
            double ce = Math.cos(e);
            // This is a unit vector. Azimuth 0 and elevation 0 give (1, 0, 0), and elevation 90
            // gives (0, 1, 0).
            d = new LightDir(az, el, Math.cos(a) * ce, Math.sin(e), Math.sin(a) * ce);
            LIGHT_DIR = d;
        }
        return d;
    }

    /**
     * Les donnees de feuille a cette position si elles ont une coiffe ;
     * null sinon.
     */
    public static Shade at(long pos) {
        Shade s = WoodSectionIndex.leafData(pos);
        return (s == null || s.canopy() == null) ? null : s;
    }

    /**
     * Ce qu'une feuille sait de son ombrage : son id, sa teinte, sa coiffe, et
     * le terme local {@link #slow} (creux + bruit), evalue une seule fois, a la
     * premiere demande.
     */
    public static final class Shade {
        private final long pos;
        private final int leafId;
        private final WoodColorVariation.Tint tint;
        private final Canopy canopy;
        private float extra;                 // creux + bruit, calcule a la demande
        private boolean extraDone;

        Shade(long pos, int leafId, WoodColorVariation.Tint tint, Canopy canopy) {
            this.pos = pos; this.leafId = leafId; this.tint = tint; this.canopy = canopy;
        }

        public int leafId() { return leafId; }
        public WoodColorVariation.Tint tint() { return tint; }
        public Canopy canopy() { return canopy; }

        /**
         * Le terme local de cette feuille, evalue au centre du bloc ; 0 sans coiffe.
         */
        public float extra() {
            if (canopy == null) return 0f;
            if (!extraDone) {
                extra = slow(canopy, BlockPos.getX(pos) + 0.5D, BlockPos.getY(pos) + 0.5D,
                        BlockPos.getZ(pos) + 0.5D);
                extraDone = true;
            }
            return extra;
        }
    }

    /**
     * Une coiffe : hauteur de base, hauteur totale, axe horizontal, profil de
     * rayon du bas vers le haut et facteur de croissance.
     */
    public record Canopy(float baseY, float span, float axisX, float axisZ, float[] profile, float grow) {

        /** Rayon a la hauteur normalisee {@code t} (0=bas, 1=sommet). */
        float radiusAt(float t) {
            // With no profile, a fixed radius of 1.3 scaled by grow is used.
            if (profile == null || profile.length == 0) return 1.3f * grow;
            t = t < 0f ? 0f : t > 1f ? 1f : t;
            // Example with 5 entries and t = 0.6: p = 2.4, i0 = 2, i1 = 3, f = 0.4, so the radius
            // is (0.6*profile[2] + 0.4*profile[3]) * grow. At t = 1, i1 is clamped to the last
            // index.
            float p = t * (profile.length - 1);
            int i0 = (int) p;
            int i1 = Math.min(i0 + 1, profile.length - 1);
            float f = p - i0;
            return (profile[i0] * (1f - f) + profile[i1] * f) * grow;
        }
    }

    /**
     * Terme local ajoute au niveau : un creux assombrit le coeur de la coiffe,
     * et un bruit doux module le tout.
     */
    public static float slow(Canopy c, double x, double y, double z) {
        float extra = 0f;
        if (GrowthParams.canopyHollow > 0f) {
            float t = (float) ((y - c.baseY) / c.span);
            // The radius is floored at 0.5 to keep the division below bounded.
            float r = Math.max(0.5f, c.radiusAt(t));
            float nx = (float) ((x - c.axisX) / r), nz = (float) ((z - c.axisZ) / r);
            float an = t * 2f - 1f;                                         // hauteur ramenee dans [-1,1]
            float len = (float) Math.sqrt(nx * nx + an * an + nz * nz);
            // Points at len 1 or more get nothing. With canopyHollow 0.3 and len 0.5, extra drops
            // by 0.15.
            extra -= GrowthParams.canopyHollow * (1f - Math.min(1f, len));  // plus sombre vers le centre
        }
        if (GrowthParams.canopyNoise > 0f) {
            // softNoise lies in [0,1], so subtracting 0.5 centres it and the term stays within
            // canopyNoise/2 either way. The scale is at least 1.
            extra += GrowthParams.canopyNoise
                    * (softNoise((float) x, (float) y, (float) z,
                            Math.max(1f, GrowthParams.canopyNoiseScale)) - 0.5f);
        }
        return extra;
    }

    /** Bruit de valeur 3D lisse dans [0,1], deterministe. */
    private static float softNoise(float x, float y, float z, float scale) {
        float fx = x / scale, fy = y / scale, fz = z / scale;
        // Mth.floor rounds negative coordinates down. A plain int cast would truncate toward zero
        // and pick the wrong cell.
        int x0 = net.minecraft.util.Mth.floor(fx), y0 = net.minecraft.util.Mth.floor(fy), z0 = net.minecraft.util.Mth.floor(fz);
        float tx = smoothstep(fx - x0), ty = smoothstep(fy - y0), tz = smoothstep(fz - z0);
        float c00 = lerp(lattice(x0, y0, z0), lattice(x0 + 1, y0, z0), tx);
        float c10 = lerp(lattice(x0, y0 + 1, z0), lattice(x0 + 1, y0 + 1, z0), tx);
        float c01 = lerp(lattice(x0, y0, z0 + 1), lattice(x0 + 1, y0, z0 + 1), tx);
        float c11 = lerp(lattice(x0, y0 + 1, z0 + 1), lattice(x0 + 1, y0 + 1, z0 + 1), tx);
        return lerp(lerp(c00, c10, ty), lerp(c01, c11, ty), tz);
    }

    private static float lattice(int x, int y, int z) {
        long h = net.minecraft.core.BlockPos.asLong(x, y, z);
        // A lattice point always hashes to the same value, so the noise stays continuous across
        // cell borders.
        return WoodSectionIndex.hash01(h, 41);
    }

    /**
     * Slope is zero at 0 and 1, so neighbouring cells join without creases.
     */
    private static float smoothstep(float t) { return t * t * (3f - 2f * t); }
    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    /**
     * Niveau au centre d'un bloc de feuilles ; -1 si le bloc n'a pas de coiffe.
     */
    public static float blockLevel(long pos, net.minecraft.core.BlockPos bp) {
        Shade s = at(pos);
        return s == null ? -1f
                : levelAt(s, bp.getX() + 0.5D, bp.getY() + 0.5D, bp.getZ() + 0.5D);
    }

    /**
     * Niveau directionnel au point, avec la direction de lumiere courante.
     */
    private static float levelIn(Canopy c, double x, double y, double z) {
        LightDir d = lightDir();
        return levelIn(c, x, y, z, d.lx(), d.ly(), d.lz());
    }

    /** Niveau directionnel au point pour une direction de lumiere donnee : la
     *  position est normalisee par le rayon de la coiffe a cette hauteur, puis
     *  comparee a la direction de la lumiere. */
    public static float levelIn(Canopy c, double x, double y, double z,
                                double dlx, double dly, double dlz) {
        float t = (float) ((y - c.baseY) / c.span);
        float r = Math.max(0.5f, c.radiusAt(t));
        double nx = (x - c.axisX) / r;
        double nz = (z - c.axisZ) / r;
        // Hauteur normalisee ramenee dans [-1,1], centree sur le milieu de la coiffe.
        double ny = t * 2.0 - 1.0;
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // At the centre the direction is undefined, so the neutral level is returned.
        if (len < 1e-4) return 0.5f; // trop pres du centre pour porter une direction
        // 0.5 + 0.5*cos : au-dessus de 0.5 du cote de la lumiere, en dessous a l'oppose.
        return (float) (0.5D + 0.5D * ((nx * dlx + ny * dly + nz * dlz) / len));
    }

    /** Niveau au point : le terme directionnel ({@link #levelIn}) plus le terme
     *  local de la feuille. */
    public static float levelAt(Shade s, double x, double y, double z) {
        // Adding extra can push the level outside [0,1]; tone() clamps it.
        return levelIn(s.canopy(), x, y, z) + s.extra();
    }

    /**
     * Facteur d'ombrage pour un niveau : {@link #tone}, ou 1 quand l'ombrage est
     * coupe par l'etat des shaders. */
    public static float shade(float level) {
        // A factor of 1 leaves the tint undarkened.
        if (WoodShaderState.muted()) return 1f;
        return tone(level);
    }

    /**
     * Convertit un niveau en facteur de teinte : le soleil eclaircit vers le
     * plein, puis on melange un degrade lisse et un degrade en paliers selon
     * {@code canopyBands}.
     */
    public static float tone(float level) {
        float lit = clamp01(level);
        float sun = clamp01(GrowthParams.canopySunIntensity);
        if (sun > 0f) {
            // Example: lit 0.4 and sun 0.5 give 0.4 + 0.6*0.5 = 0.7.
            lit += (1f - lit) * sun;
        }
        // With canopyGradient 0.6 and lit 0.7, smooth = 1 - 0.6*0.3 = 0.82.
        float smooth = 1f - GrowthParams.canopyGradient * (1f - lit);
        float q = clamp01(GrowthParams.canopyBands);
        if (q <= 0f) return smooth;
        // Paliers : le niveau est arrondi au demi le plus proche.
        float stepped = 1f - GrowthParams.canopyGradient * (1f - Math.round(lit * 2f) / 2f);
        // With q = 0.5 the result is 0.82 + (0.7 - 0.82)*0.5 = 0.76. q = 1 gives fully stepped
        // shading.
        return smooth + (stepped - smooth) * q;
    }

    private static float clamp01(float v) { return v < 0f ? 0f : v > 1f ? 1f : v; }
}
