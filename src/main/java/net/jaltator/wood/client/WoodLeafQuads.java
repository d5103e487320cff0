package net.jaltator.wood.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.util.TriState;
import net.neoforged.neoforge.client.model.quad.BakedColors;
import net.neoforged.neoforge.client.model.quad.BakedNormals;
import net.jaltator.wood.client.texture.FruitShapes;
import net.jaltator.wood.tree.GrowthParams;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Procedural foliage: each tuft is one of {@link #VARIANTS} variants of a few crossed alpha-cutout
 *  cards around the leaf centre, baked once into {@link BakedQuad}s and cached per leaf material.
 *  Fruit clusters are baked the same way in their own cache. */
public final class WoodLeafQuads {
    /** Number of distinct baked variants per material. */
    public static final int VARIANTS = 64;

    private WoodLeafQuads() {}

    /** What {@link #tuft} bakes against: sprite, layer, item render type, tint, emission and the
     *  {@link WoodLeafLook} the cards are laid out by (part of the cache key). */
    public record LeafMaterial(TextureAtlasSprite sprite, ChunkSectionLayer layer, RenderType itemRenderType,
                                int tintIndex, int lightEmission, WoodLeafLook look) {}

    /**
     * WoodLeafLook has no equals, so its look component is matched by identity. GLOBAL and DRAFT
     * each reuse one entry, while every fromValues look bakes its own. A cached DRAFT or GLOBAL
     * bake keeps old statics until invalidate runs.
     */
    private static final Map<LeafMaterial, List<List<BakedQuad>>> CACHE = new ConcurrentHashMap<>();
    /** The baked tuft for this variant of the material — deterministic, cached. */
    public static List<BakedQuad> tuft(LeafMaterial mat, int variant) {
        // The first request for a material bakes all VARIANTS meshes at once.
        List<List<BakedQuad>> all = CACHE.computeIfAbsent(mat, WoodLeafQuads::bakeAll);
        // floorMod keeps any int in range: -1 → 63, 65 → 1.
        return all.get(Math.floorMod(variant, VARIANTS));
    }

    // ── Fruit: cards cut from the fruit sprite's own shapes (FruitShapes), kept in a separate cache ──
    private static final Map<LeafMaterial, List<List<BakedQuad>>> FRUIT_CACHE = new ConcurrentHashMap<>();
    /** The baked fruit cluster for this variant of the material — deterministic, cached. */
    public static List<BakedQuad> fruit(LeafMaterial mat, int variant) {
        List<List<BakedQuad>> all = FRUIT_CACHE.computeIfAbsent(mat, WoodLeafQuads::bakeAllFruit);
        return all.get(Math.floorMod(variant, VARIANTS));
    }
    private static List<List<BakedQuad>> bakeAllFruit(LeafMaterial mat) {
        List<List<BakedQuad>> out = new ArrayList<>(VARIANTS);
        // The immutable copies keep callers from editing the shared cache.
        for (int v = 0; v < VARIANTS; v++) out.add(List.copyOf(bakeFruit(mat, v)));
        return List.copyOf(out);
    }
    private static List<BakedQuad> bakeFruit(LeafMaterial mat, int variant) {
        long seed = (long) variant * 0x2545F4914F6CDD1DL;
        List<FruitShapes.Box> shapes = FruitShapes.of(mat.sprite());
        WoodLeafLook look = mat.look() == null ? WoodLeafLook.GLOBAL : mat.look();
        int count = look.fruitCount(), cards = look.fruitCards();
        List<BakedQuad> out = new ArrayList<>(count * cards * 2);
        double spread = look.fruitSpread();
        for (int f = 0; f < count; f++) {
            // hash01 is in [0,1), so the product lands in [0,size); the modulo guards against
            // rounding reaching size. FruitShapes.of must return at least one box, since % 0
            // throws.
            FruitShapes.Box box = shapes.get((int) (hash01(seed, f * 7 + 30) * shapes.size()) % shapes.size());
            // The floors keep the aspect ratio below from dividing by zero.
            double w = Math.max(box.u1() - box.u0(), 1e-3), h = Math.max(box.v1() - box.v0(), 1e-3);
            // The 0.02 floor keeps a large negative jitter from collapsing the fruit.
            double sz = Math.max(0.02, look.fruitSize() * (1f + look.fruitSizeJitter() * (hash01(seed, f * 7 + 36) * 2f - 1f)));
            // The longer side gets the full size: w = 0.2, h = 0.1 gives hw = sz, hh = sz/2.
            double hw = sz * (w >= h ? 1.0 : w / h), hh = sz * (h >= w ? 1.0 : h / w);
            // y is shifted down by fruitDrop.
            double cx = 0.5 + (hash01(seed, f * 7 + 31) - 0.5) * spread;
            double cy = 0.5 + (hash01(seed, f * 7 + 32) - 0.5) * spread - look.fruitDrop();
            double cz = 0.5 + (hash01(seed, f * 7 + 33) - 0.5) * spread;
            for (int k = 0; k < cards; k++) {
                double angle = k * (Math.PI / cards) + hash01(seed, f * 7 + k + 34) * look.fruitRotJitter() * Math.PI;
                // Tilt = base + signed jitter, both scaled to 90°.
                double tilt = look.fruitTilt() * (Math.PI / 2)
                        + look.fruitTiltJitter() * (hash01(seed, f * 7 + k + 40) * 2f - 1f) * (Math.PI / 2);
                double ct = Math.cos(tilt), st = Math.sin(tilt);
                // u is scaled by hw/hh so the card keeps the shape's aspect; v tilts about (−sin a, 0, cos a).
                double ux = Math.cos(angle) * hw / Math.max(hh, 1e-6), uz = Math.sin(angle) * hw / Math.max(hh, 1e-6);
                card(out, mat, cx, cy, cz,
                        ux, 0, uz,
                        -Math.sin(angle) * st, ct, Math.cos(angle) * st,
                        hh, box.u0(), box.v0(), box.u1(), box.v1());
            }
        }
        return out;
    }

    /** Bumps whenever the caches are dropped — see {@link #invalidate}. */
    private static final AtomicInteger GENERATION = new AtomicInteger();
    /** The current bake generation. */
    public static int generation() { return GENERATION.get(); }

    /** Drop the baked tufts and fruit so they re-bake on the next build, and bump the generation. */
    public static void invalidate() { CACHE.clear(); FRUIT_CACHE.clear(); GENERATION.incrementAndGet(); }

    private static List<List<BakedQuad>> bakeAll(LeafMaterial mat) {
        List<List<BakedQuad>> out = new ArrayList<>(VARIANTS);
        for (int v = 0; v < VARIANTS; v++) out.add(List.copyOf(bake(mat, v)));
        return List.copyOf(out);
    }

    private static List<BakedQuad> bake(LeafMaterial mat, int variant) {
        // Variant 0 gives seed 0, which still yields varied values because hash01 mixes in the
        // salt.
        long seed = (long) variant * -7046029254386353131L;
        WoodLeafLook look = mat.look() == null ? WoodLeafLook.GLOBAL : mat.look();

        // Tuft centre, jittered around the block centre by centerJitter.
        float cj = look.centerJitter();
        // With centerJitter 1 each coordinate ranges over [0,1); with 0 the tuft sits exactly at
        // the block centre.
        double cx = 0.5 + (hash01(seed, 10) - 0.5) * cj;
        double cy = 0.5 + (hash01(seed, 11) - 0.5) * cj;
        double cz = 0.5 + (hash01(seed, 12) - 0.5) * cj;

        int n = look.cards();
        List<BakedQuad> out = new ArrayList<>(n * 2);
        for (int k = 0; k < n; k++) {
            // Cards spread evenly in yaw (kπ/n) plus a random share scaled by rotJitter.
            double angle = k * (Math.PI / n) + look.rotJitter() * hash01(seed, k * 4 + 1) * Math.PI;
            // Roll about the card's horizontal axis, in [0, tilt·π/2].
            double tilt = look.tilt() * hash01(seed, k * 4 + 2) * (Math.PI / 2);
            // With size 0.5 and sizeJitter 0.4 the card's half-size falls in [0.3,0.7).
            double sz = look.size() * (1f + look.sizeJitter() * (hash01(seed, k * 4 + 3) * 2f - 1f));   // per-card size scatter
            // Floor so a large negative jitter cannot produce a degenerate card.
            if (sz < 0.05) sz = 0.05;

            double ca = Math.cos(angle), sa = Math.sin(angle), ct = Math.cos(tilt), st = Math.sin(tilt);
            card(out, mat, cx, cy, cz,
                    ca, 0, sa,                       // u — the card's horizontal in-plane axis
                    -sa * st, ct, ca * st,           // v — up, tilted about u
                    sz);
        }
        return out;
    }

    /** One double-sided square card centred at (cx,cy,cz) in block space, spanning the full sprite. */
    private static void card(List<BakedQuad> out, LeafMaterial mat, double cx, double cy, double cz,
                             double ux, double uy, double uz, double vx, double vy, double vz, double half) {
        card(out, mat, cx, cy, cz, ux, uy, uz, vx, vy, vz, half, 0f, 0f, 1f, 1f);
    }

    /** As above, mapping only the given UV sub-rect of the sprite (FruitShapes) onto the card. */
    private static void card(List<BakedQuad> out, LeafMaterial mat, double cx, double cy, double cz,
                             double ux, double uy, double uz, double vx, double vy, double vz, double half,
                             float su0, float sv0, float su1, float sv1) {
        // In tufts u and v are unit length, so the card is a square of side 2·half. In fruit u is
        // scaled, so the card stretches.
        double hux = ux * half, huy = uy * half, huz = uz * half;
        double hvx = vx * half, hvy = vy * half, hvz = vz * half;
        // Geometric normal u × v, used for the faces' directions.
        double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Normalisation is skipped when u and v are nearly parallel, avoiding a division by zero.
        if (nl > 1e-9) { nx /= nl; ny /= nl; nz /= nl; }

        Vector3fc a = vec(cx - hux - hvx, cy - huy - hvy, cz - huz - hvz);
        Vector3fc b = vec(cx + hux - hvx, cy + huy - hvy, cz + huz - hvz);
        Vector3fc c = vec(cx + hux + hvx, cy + huy + hvy, cz + huz + hvz);
        Vector3fc d = vec(cx - hux + hvx, cy - huy + hvy, cz - huz + hvz);
        // Corner UVs: a = (u0,v1), b = (u1,v1), c = (u1,v0), d = (u0,v0).
        float u0 = mat.sprite().getU(su0), u1 = mat.sprite().getU(su1);
        float v0 = mat.sprite().getV(sv0), v1 = mat.sprite().getV(sv1);
        long ua = UVPair.pack(u0, v1), ub = UVPair.pack(u1, v1), uc = UVPair.pack(u1, v0), ud = UVPair.pack(u0, v0);

        // Per-corner shade along the light direction.
        BakedColors slope = joinColors(a, b, c, d, cx, cy, cz);
        BakedColors slopeBack = joinColors(d, c, b, a, cx, cy, cz);   // same corners in the back face's order

        out.add(quad(mat, a, b, c, d, ua, ub, uc, ud, slope,
                Direction.getApproximateNearest((float) nx, (float) ny, (float) nz)));
        // Reverse winding + negated normal = back face.
        out.add(quad(mat, d, c, b, a, ud, uc, ub, ua, slopeBack,
                Direction.getApproximateNearest((float) -nx, (float) -ny, (float) -nz)));
    }

    /** Per-corner shade for one quad along the canopy light direction; DEFAULT when canopyJoin is off
     *  or the shader state is muted. */
    private static BakedColors joinColors(Vector3fc a, Vector3fc b, Vector3fc c, Vector3fc d,
                                          double cx, double cy, double cz) {
        // canopyJoin, the muted state and the light direction are read at bake time, so changing
        // them shows only after invalidate.
        float k = GrowthParams.canopyJoin;
        if (k <= 0f || WoodShaderState.muted())
            return BakedColors.DEFAULT;
        WoodCanopyShade.LightDir l = WoodCanopyShade.lightDir();
        return BakedColors.of(
                joinColor(a, cx, cy, cz, l.lx(), l.ly(), l.lz(), k),
                joinColor(b, cx, cy, cz, l.lx(), l.ly(), l.lz(), k),
                joinColor(c, cx, cy, cz, l.lx(), l.ly(), l.lz(), k),
                joinColor(d, cx, cy, cz, l.lx(), l.ly(), l.lz(), k));
    }

    /** One corner's opaque gray: 1 + k · (offset from centre along the light), clamped to [0,1]. */
    private static int joinColor(Vector3fc p, double cx, double cy, double cz,
                                 double lx, double ly, double lz, float k) {
        // For k = 0.5, a corner 0.25 along the light gives s = 1.125, clamped to 255. One at -0.5
        // gives 0.75, which is 191.
        double along = (p.x() - cx) * lx + (p.y() - cy) * ly + (p.z() - cz) * lz;
        float s = 1f + k * (float) along;
        int c = Math.round(Math.max(0f, Math.min(1f, s)) * 255f);
        // The alpha is always 0xFF; only the grey channels vary.
        return 0xFF000000 | c << 16 | c << 8 | c;
    }

    /** A quad with the material's sprite, layer, tint and emission; shade off, AO per leafFluffyAO. */
    private static BakedQuad quad(LeafMaterial mat,
                                  Vector3fc p0, Vector3fc p1, Vector3fc p2, Vector3fc p3,
                                  long uv0, long uv1, long uv2, long uv3,
                                  BakedColors colors, Direction dir) {
        // Shade is always false. The AO flag is captured here at bake time.
        BakedQuad.MaterialInfo mi = new BakedQuad.MaterialInfo(mat.sprite(), mat.layer(), mat.itemRenderType(),
                mat.tintIndex(), false, mat.lightEmission(), GrowthParams.leafFluffyAO);
        return new BakedQuad(p0, p1, p2, p3, uv0, uv1, uv2, uv3, dir, mi,
                BakedNormals.UNSPECIFIED, colors);
    }

    private static Vector3fc vec(double x, double y, double z) { return new Vector3f((float) x, (float) y, (float) z); }

    /** Deterministic per-(seed,salt) value in [0,1). */
    private static float hash01(long seed, int salt) {
        long h = (seed + (long) salt * 7146057691288625177L) * -7046029254386353131L;   // = 0x9E3779B97F4A7C15
        h ^= h >>> 30;
        h *= -4658895280553007687L;                 // = 0xBF58476D1CE4E5B9
        h ^= h >>> 27;
        // Keeping 24 bits fits a float mantissa exactly, so the result is at most 1 − 2⁻²⁴ and
        // never rounds up to 1.
        return (int) (h >>> 40) * 0x1p-24f;          // top 24 bits
    }

    /** A baked tuft mesh as a block-state model part; all quads are unculled. */
    public record TuftPart(List<BakedQuad> quads, Material.Baked particle, int flags) implements BlockStateModelPart {
        /**
         * Quads go only in the unculled (null) list, so no card is dropped by face culling against
         * a neighbour.
         */
        @Override public List<BakedQuad> getQuads(Direction direction) { return direction == null ? quads : List.of(); }
        /**
         * This reads the live flag on each call, whereas the baked quads keep the value from bake
         * time.
         */
        @Override public boolean useAmbientOcclusion() { return GrowthParams.leafFluffyAO; }
        public TriState ambientOcclusion() { return GrowthParams.leafFluffyAO ? TriState.TRUE : TriState.FALSE; }
        @Override public Material.Baked particleMaterial() { return particle; }
        @Override public int materialFlags() { return flags; }
    }
}
