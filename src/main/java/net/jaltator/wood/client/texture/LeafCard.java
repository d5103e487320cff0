package net.jaltator.wood.client.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.util.ARGB;
import net.jaltator.wood.tree.TextureParams;

/**
 * Paints leaf cards and accessory (fruit / flower) cards on a supersampled buffer and
 * reduces them to a {@link NativeImage} of the requested size.
 */
public final class LeafCard {

    private LeafCard() {}

    /** Supersample factor over the output card. */
    private static final int SUPER = 4;
    /** Rec.601 luma weights. */
    private static final float[] LUM = {0.299f, 0.587f, 0.114f};
    private static final int DRAWS = 4;

    /** Paint one leaf card in the default style. */
    public static NativeImage draw(NativeImage src, LeafShape shape, int frame, int size, long seed) {
        return draw(src, shape, LeafStyle.fromGlobals(), frame, size, seed);
    }

    /** Paint one leaf card in an explicit style. */
    public static NativeImage draw(NativeImage src, LeafShape shape, LeafStyle style,
                                   int frame, int size, long seed) {
        return draw(src, shape, style, frame, size, seed, false);
    }

    /**
     * Paint one leaf card in an explicit style.
     *
     * @param accentsOnly when true, skip the leaf cluster and pack the shape's accents flat across the
     *                    card (only when the style does not sow them). When false the leaf cluster is drawn,
     *                    with sown accents in place of leaves if the style carries them.
     */
    public static NativeImage draw(NativeImage src, LeafShape shape, LeafStyle style,
                                   int frame, int size, long seed, boolean accentsOnly) {
        // Every buffer is s × s floats. For example, size 16 gives s = 64 and 4096 samples per
        // channel.
        int s = size * SUPER;                       // supersample buffer side
        float[] r = new float[s * s];
        float[] g = new float[s * s];
        float[] b = new float[s * s];
        // Coverage is only ever written as 1 by leaf(), so each sample is either empty or covered.
        float[] a = new float[s * s];               // per-pixel coverage
        Random rng = new Random(seed);

        // Leaf size from the species' area, scaled to the pixel grid.
        float px = (float) s / frame;
        // The area is floored at half a frame pixel before scaling to buffer pixels. With frame 16
        // and s 64, px = 4, so an area of 4 becomes 64 buffer pixels².
        float area = Math.max(shape.area() * TextureParams.leafScale, 0.5f) * px * px;
        float elong = Math.max(shape.elongation(), 0.2f);
        // The ellipse area is π·ra·rb with ra = rb·elong. Area 64 and elong 2 give rb ≈ 3.19 and
        // ra ≈ 6.38.
        float rb = (float) Math.sqrt(area / (Math.PI * elong));
        float ra = rb * elong;
        // Leaf count from the coverage over one leaf's ellipse area, scaled by the density settings.
        int n = Math.max(6, Math.round(1.7f * shape.coverage() * s * s / (float) (Math.PI * ra * rb)
                * style.density() * TextureParams.leafDensity));

        // Sampling domain: the cutout's alpha × a soft elliptical falloff so the
        // cluster keeps a silhouette; null falls back to a disc around the centre.
        float[] domain = TextureParams.leafSilhouette ? domain(src, frame, s, style.spread()) : null;
        float[] tint = unitLuminance(shape.tint());

        // `levels` sets the count of values, `depth` how far the lower levels are darkened,
        // `identity` how far the value is taken toward the species' value, `brightness` the ceiling.
        int levels = Math.max(1, TextureParams.leafLevels);
        // A species value of 0.55 gives relative 1; the value is floored at 0.02.
        float relative = Math.max(shape.value(), 0.02f) / 0.55f;
        // leafValueIdentity 0 ignores the species value (identity 1); at 1, identity equals
        // relative.
        float identity = 1f - TextureParams.leafValueIdentity + TextureParams.leafValueIdentity * relative;

        // Sown accents: when the style carries any, each placed point draws one accent motif
        // instead of a flat leaf.
        List<FruitShape> sown = style.sowAccents() ? shape.accents() : List.of();
        // Where the leaf's hue and saturation sit against the first accent part's, so sown parts
        // are retuned toward the species' own colour.
        Shift recolour = null;
        // Both checks are needed before get(0); without them recolour stays null and part colours
        // are left as they are.
        if (!sown.isEmpty() && !sown.get(0).parts().isEmpty()) {
            float[] au = toHsv(sown.get(0).parts().get(0).color());
            float[] lf = toHsv(shape.tint());
            recolour = new Shift(lf[0] - au[0], lf[1] - au[1]);
        }

        for (int i = 0; i < n && !accentsOnly; i++) {
            // Cluster level and the value it paints. The level is independent of
            // placement and spread evenly over the leaves, so even a small cluster
            // shows every level.
            int level = Math.min(levels - 1, i * levels / n);
            float u = levels > 1 ? (float) level / (levels - 1) : 1f;
            // The top level (u = 1) has depth 1; the bottom level is darkened by leafDepth·(0.6 +
            // contrast).
            float depth = 1f - TextureParams.leafDepth * (0.6f + shape.contrast()) * (1f - u);
            float value = TextureParams.leafBrightness * identity * depth;
            int color = shade(tint, value);

            // The random draws run in a fixed order per leaf: placement, angle, size, motif pick,
            // then the leaf's own seeds. Reordering them changes every card made from a given
            // seed.
            float[] pos = place(rng, domain, s, style.spread());

            // Orientation = the shape's principal angle ± random spread, narrowed by coherence
            // and widened by the style's disorder.
            float align = shape.coherence() * (1f - clamp01(style.disorder()));
            // The offset is uniform in ±π/2·(1 − align).
            float ang = shape.angle() + (rng.nextFloat() - 0.5f) * (float) Math.PI * (1f - align);

            // k is uniform in [1 − sizeJitter, 1 + sizeJitter].
            float k = 1f - style.sizeJitter() + 2f * style.sizeJitter() * rng.nextFloat();
            if (!sown.isEmpty()) {
                // Sown motifs are lit against a leaf value of 1, with this level's identity·depth
                // standing in for identity.
                compose(r, g, b, a, s, sown.get(rng.nextInt(sown.size())), pos[0], pos[1], ra * k,
                        1f, identity * depth, ang, recolour, rng);
            } else {
                leaf(r, g, b, a, s, pos[0], pos[1], ra * k, rb * k, ang, color, style, rng);
            }
        }

        // Accents sheet: pack the shape's accent motifs flat across the whole card, each on its
        // own grid cell, painted over the leaf value via compose().
        if (accentsOnly) rng = new Random(seed ^ 0x5DEECE66DL);   // own stream, independent of the leaf geometry
        List<FruitShape> fruits = shape.accents();
        // Only for an accents-only sheet whose style does not sow the accents.
        if (accentsOnly && !fruits.isEmpty() && !style.sowAccents()) {
            // For example, 3 motifs give 12 cells on a grid of 4 columns by 3 rows.
            int total = fruits.size() * 4;                  // 4 instances of each motif, tiled across the card
            int cols = (int) Math.ceil(Math.sqrt(total));
            int rows = (int) Math.ceil((float) total / cols);
            float cw = s / (float) cols, chh = s / (float) rows;
            // A radius of 0.44 gives a motif span of 0.88 of the cell's shorter side.
            float radius = Math.min(cw, chh) * 0.44f;
            for (int k = 0; k < total; k++) {
                // Cells fill row by row; k / 4 gives each motif four consecutive cells.
                float hx = (k % cols + 0.5f) * cw, hy = (k / cols + 0.5f) * chh;
                compose(r, g, b, a, s, fruits.get(k / 4), hx, hy, radius,
                        Math.max(shape.value(), 0.02f), identity, rng);
            }
        }

        return reduce(r, g, b, a, s, size);
    }

    /**
     * The cutout's silhouette as a cumulative sampling distribution: opaque coverage × a
     * soft elliptical falloff, the source scaled onto the buffer. Returns {@code null} when
     * the weighted cutout is empty (placement then falls back to a disc).
     */
    private static float[] domain(NativeImage src, int frame, int s, float spreadParam) {
        float[] cdf = new float[s * s];
        float total = 0f;
        // The floor keeps the falloff from dividing by zero when spread is 0.
        float spread = Math.max(spreadParam * 2.0f, 0.001f);
        for (int y = 0; y < s; y++) {
            for (int x = 0; x < s; x++) {
                // This is a nearest-neighbour lookup. x·frame/s stays below frame, so src must be
                // at least frame × frame.
                int sx = (x * frame / s), sy = (y * frame / s);             // source pixel under this buffer pixel
                float alpha = ARGB.alpha(src.getPixel(sx, sy)) / 255f;
                // Offsets are normalised so the card edge sits at ±1 from the centre.
                float dx = (x - s / 2f) / (s / 2f), dy = (y - s / 2f) / (s / 2f);
                float rr = (dx * dx + dy * dy) / (spread * spread);
                // The weight reaches zero at normalised radius 2·spreadParam, which is
                // spreadParam·s buffer pixels, the same radius as the disc fallback in place().
                float w = alpha * Math.max(0f, 1f - rr);
                total += w;
                // Storing the running sum keeps cdf non-decreasing, which the binary search in
                // place() relies on.
                cdf[y * s + x] = total;
            }
        }
        if (total < 1e-3f) return null;
        // After this the last entry is 1.
        for (int i = 0; i < cdf.length; i++) cdf[i] /= total;
        return cdf;
    }

    /**
     * Place one leaf: sample a pixel from the precomputed CDF by inverse lookup, or, when
     * there is none, a uniform point in a disc around the centre.
     */
    private static float[] place(Random rng, float[] cdf, int s, float spreadP) {
        if (cdf == null) {
            // The sqrt makes points uniform over the disc's area rather than bunched at the
            // centre.
            double rad = spreadP * s * Math.sqrt(rng.nextDouble());
            double ang = rng.nextDouble() * 2 * Math.PI;
            return new float[]{(float) (s / 2f + rad * Math.cos(ang)),
                    (float) (s / 2f + rad * Math.sin(ang))};
        }
        float u = rng.nextFloat();                  // inverse-CDF, then sub-pixel jitter
        int lo = 0, hi = cdf.length - 1;
        // This finds the first index whose cumulative weight reaches u, so each pixel is picked in
        // proportion to its weight.
        while (lo < hi) { int mid = (lo + hi) >>> 1; if (cdf[mid] < u) lo = mid + 1; else hi = mid; }
        // The jitter keeps the point inside the chosen pixel, in [0, s).
        return new float[]{lo % s + rng.nextFloat(), lo / s + rng.nextFloat()};
    }

    /**
     * Fill one leaf shape into the buffer at {@code (cx, cy)}, half-length {@code ra},
     * half-width {@code rb}, rotated {@code ang}.
     */
    private static void leaf(float[] r, float[] g, float[] b, float[] a,
                             int s, float cx, float cy, float ra, float rb, float ang, int color,
                             LeafStyle style, Random rng) {
        leaf(r, g, b, a, s, cx, cy, ra, rb, ang, color, style, rng, null);
    }

    /**
     * Fill one leaf shape, optionally with a painted second colour over the fill. {@code null}
     * (or flat) paint leaves the fill solid.
     *
     * <p>The paint is sampled per pixel in the leaf's own {@code u,v}: {@code u} runs cap to tip
     * along the leaf, {@code v} across it, centred on the style's axis and scaled by the local
     * half-width.</p>
     */
    private static void leaf(float[] r, float[] g, float[] b, float[] a,
                             int s, float cx, float cy, float ra, float rb, float ang, int color,
                             LeafStyle style, Random rng, FruitPaint paint) {
        // 16 samples per edge give a 32-vertex outline.
        int half = 16;
        int steps = half * 2;
        float[] px = new float[steps];
        float[] py = new float[steps];
        float cos = (float) Math.cos(ang), sin = (float) Math.sin(ang);
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        // Per-leaf seeds for the style's width profile, so cards don't share one identical outline.
        float seedA = rng.nextFloat() * 6.28f;
        float seedB = rng.nextFloat() * 6.28f;
        for (int i = 0; i < half; i++) {
            // t is sampled at cell midpoints, so it never reaches exactly 0 or 1.
            float t = (i + 0.5f) / half;
            // t ∈ [0,1], cap → tip. The style gives the width envelope and the axis
            // (the midrib position), both scaled by the half-width.
            float hw = style.width(t, seedA, seedB) * rb;
            float lx = ra * (t * 2f - 1f);
            float ly = (style.axis(t) * rb) + hw;
            float rx1 = lx, ry1 = ly;                         // upper edge
            // Storing the lower edge from the end means index order runs up the upper edge cap→tip
            // and back along the lower edge tip→cap, closing the outline.
            float rx2 = lx, ry2 = (style.axis(t) * rb) - hw;  // lower edge, stored in reverse
            int j = steps - 1 - i;
            // Rotate into the leaf's frame, translate to the card position.
            px[i] = cx + (rx1 * cos - ry1 * sin);
            py[i] = cy + (rx1 * sin + ry1 * cos);
            px[j] = cx + (rx2 * cos - ry2 * sin);
            py[j] = cy + (rx2 * sin + ry2 * cos);
            minY = Math.min(minY, Math.min(py[i], py[j]));
            maxY = Math.max(maxY, Math.max(py[i], py[j]));
        }

        // The leaf's fill and (optional) painted second colour, as unit RGB.
        float cr = ARGB.red(color) / 255f, cg = ARGB.green(color) / 255f, cb = ARGB.blue(color) / 255f;
        boolean painted = paint != null && !paint.flat();
        float pr = 0f, pg = 0f, pb = 0f;
        if (painted) { pr = ARGB.red(paint.color2()) / 255f; pg = ARGB.green(paint.color2()) / 255f; pb = ARGB.blue(paint.color2()) / 255f; }

        // Fill: per scan line, intersect the polygon edges with the line, sort the crossings,
        // and fill every span between an entry/exit pair.
        int y0 = Math.max(0, (int) Math.floor(minY));
        // Rows are clamped to the buffer, so leaves hanging off the card are clipped.
        int y1 = Math.min(s - 1, (int) Math.ceil(maxY));
        float[] xs = new float[steps];
        for (int y = y0; y <= y1; y++) {
            float ly = y + 0.5f;
            int nx = 0;
            for (int i = 0; i < steps; i++) {
                int j = (i + 1) % steps;
                // The half-open test counts a vertex lying exactly on the scan line once, and it
                // guarantees py[i] ≠ py[j] for the division below.
                if ((py[i] <= ly) != (py[j] <= ly)) {     // edge crosses this scan line
                    xs[nx++] = px[i] + (ly - py[i]) / (py[j] - py[i]) * (px[j] - px[i]);
                }
            }
            Arrays.sort(xs, 0, nx);                       // ascending entry/exit crossings
            // An odd trailing crossing is ignored.
            for (int k = 0; k + 1 < nx; k += 2) {         // fill each interior span
                int xa = Math.max(0, Math.round(xs[k]));
                // A span that lies fully off-card gives xa > xb and fills nothing.
                int xb = Math.min(s - 1, Math.round(xs[k + 1]));
                for (int x = xa; x <= xb; x++) {
                    int idx = y * s + x;
                    if (painted) {
                        // Leaf-local coords: along the length, across the width.
                        float ddx = (x + 0.5f) - cx, ddy = ly - cy;
                        float along = ddx * cos + ddy * sin;
                        float across = -ddx * sin + ddy * cos;
                        float u = (along / ra + 1f) * 0.5f;          // 0 cap   .5 middle   1 tip
                        float w = style.width(u, seedA, seedB) * rb;
                        // The floor avoids a division by zero where the width envelope closes.
                        float v = (across - style.axis(u) * rb) / Math.max(w, 1e-3f); // (-1,1)
                        float m = paint.mix(u, v, seedA, seedB) * paint.amount();
                        // Later leaves overwrite earlier ones outright, so draw order is paint
                        // order.
                        r[idx] = cr + (pr - cr) * m;
                        g[idx] = cg + (pg - cg) * m;
                        b[idx] = cb + (pb - cb) * m;
                    } else {
                        r[idx] = cr; g[idx] = cg; b[idx] = cb;
                    }
                    a[idx] = 1f;
                }
            }
        }
    }

    /**
     * Box-average {@link #SUPER} × {@link #SUPER} down to the output card, colour weighted by
     * coverage; a pixel under half covered becomes fully transparent, the rest opaque.
     */
    private static NativeImage reduce(float[] r, float[] g, float[] b, float[] a, int s, int size) {
        NativeImage out = new NativeImage(size, size, false);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float sr = 0, sg = 0, sb = 0, sa = 0;
                // Each output pixel gathers 16 samples, so coverage sums lie between 0 and 16.
                for (int dy = 0; dy < SUPER; dy++) for (int dx = 0; dx < SUPER; dx++) {
                    int idx = (y * SUPER + dy) * s + (x * SUPER + dx);
                    sr += r[idx] * a[idx]; sg += g[idx] * a[idx]; sb += b[idx] * a[idx]; sa += a[idx];
                }
                // 8 of 16 is the half-coverage cut; it also keeps the division below away from
                // zero.
                if (sa < 8f) {                                   // mostly empty → fully transparent
                    out.setPixel(x, y, 0x00000000);
                    continue;
                }
                int cr = ch(sr / sa * 255f), cg = ch(sg / sa * 255f), cb = ch(sb / sa * 255f);
                out.setPixel(x, y, ARGB.color(255, cr, cg, cb));
            }
        }
        return out;
    }

    /** The paint's second colour darkened by the same step as its part; flat or unstepped paint is unchanged. */
    private static FruitPaint shaded(FruitPaint paint, float k) {
        // k ≥ 0.999 is the 0 % step, where the paint is returned as it is.
        if (paint == null || paint.flat() || k >= 0.999f) return paint;
        int c = paint.color2();
        float v = (ARGB.red(c) * LUM[0] + ARGB.green(c) * LUM[1] + ARGB.blue(c) * LUM[2]) / 255f;
        // The new luminance is the old one times k, floored at 0.05.
        return new FruitPaint(paint.motif(), paint.amount(), shade(unitLuminance(c), Math.max(0.05f, v * k)),
                paint.extent());
    }

    private record Shift(float hue, float sat) {}

    /** A colour with its hue and saturation moved by {@code shift}; {@code null} leaves it unchanged. */
    private static int shift(int color, Shift shift) {
        if (shift == null) return color;
        float[] hsv = toHsv(color);
        // Hue may leave 0..360 here; hsv() wraps it. Saturation is clamped.
        return hsv(hsv[0] + shift.hue(), clamp01(hsv[1] + shift.sat()), hsv[2]);
    }

    private static int hsv(float h, float s, float v) {
        // This wraps any hue into [0, 360); −30 becomes 330.
        h = ((h % 360) + 360) % 360;
        float c = v * s, x = c * (1 - Math.abs(h / 60 % 2 - 1)), m = v - c;
        float r, g, b;
        if (h < 60) { r = c; g = x; b = 0; } else if (h < 120) { r = x; g = c; b = 0; }
        else if (h < 180) { r = 0; g = c; b = x; } else if (h < 240) { r = 0; g = x; b = c; }
        else if (h < 300) { r = x; g = 0; b = c; } else { r = c; g = 0; b = x; }
        return ARGB.color(255, ch((r + m) * 255), ch((g + m) * 255), ch((b + m) * 255));
    }

    /** A colour as H/S/V (H in degrees, S and V in 0..1). */
    private static float[] toHsv(int argb) {
        float r = ARGB.red(argb) / 255f, g = ARGB.green(argb) / 255f, b = ARGB.blue(argb) / 255f;
        float mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b)), d = mx - mn;
        float h = 0;
        if (d > 1e-5f) {
            // The % 6 and the +360 below keep red-dominant hues that come out negative in range.
            if (mx == r) h = 60 * (((g - b) / d) % 6); else if (mx == g) h = 60 * ((b - r) / d + 2); else h = 60 * ((r - g) / d + 4);
        }
        // Black has saturation 0; greys keep hue 0.
        return new float[]{(h + 360) % 360, mx < 1e-5f ? 0 : d / mx, mx};
    }

    /** {@link #compose} with no rotation. */
    private static void compose(float[] r, float[] g, float[] b, float[] a, int s,
                                FruitShape fruit, float cx, float cy, float radius,
                                float leafValue, float identity, Random rng) {
        compose(r, g, b, a, s, fruit, cx, cy, radius, leafValue, identity, 0f, rng);
    }

    /** {@link #compose} with no recolour. */
    private static void compose(float[] r, float[] g, float[] b, float[] a, int s,
                                FruitShape fruit, float cx, float cy, float radius,
                                float leafValue, float identity, float rot, Random rng) {
        compose(r, g, b, a, s, fruit, cx, cy, radius, leafValue, identity, rot, null, rng);
    }

    /**
     * Lay out one accent motif's parts around {@code (cx, cy)} and paint each as a leaf shape,
     * lit relative to the leaf's own value. Parts are drawn in ascending depth order.
     * {@code rot} turns the whole motif about its centre.
     *
     * <p>{@code recolour}, when given, shifts every part colour (and painted second colour) by the
     * same hue and saturation offset.</p>
     */
    private static void compose(float[] r, float[] g, float[] b, float[] a, int s,
                                FruitShape fruit, float cx, float cy, float radius,
                                float leafValue, float identity, float rot, Shift recolour,
                                Random rng) {
        record Draw(FruitShape.Part p, float[] at) {}
        List<Draw> draws = new ArrayList<>();
        float cs = (float) Math.cos(rot), sn = (float) Math.sin(rot);
        for (FruitShape.Part p : fruit.parts()) {
            for (float[] at : FruitShape.instances(p, rng)) {
                if (rot != 0f) {
                    // The offset and angle are rotated into a new array rather than written into
                    // the one from instances().
                    float dx = at[0] * cs - at[1] * sn, dy = at[0] * sn + at[1] * cs;
                    at = new float[]{dx, dy, at[2] + rot, at[3], at[4]};
                }
                draws.add(new Draw(p, at));
            }
        }
        // Ascending depth: lower-depth parts are drawn first, later ones land over them.
        draws.sort(Comparator.comparingInt(d -> d.p().depth()));
        int i = 0;
        for (Draw dr : draws) {
            FruitShape.Part p = dr.p();
            float[] at = dr.at();
            // The size is floored so a tiny scale still draws.
            float len = radius * Math.max(0.02f, at[3]);        // at[3] = this instance's size scale
            float el = Math.max(0.2f, p.elongation());
            int base = shift(p.color(), recolour);
            // The part's luminance relative to the leaf value (capped, so a near-white part
            // can't blow out), then scaled uniformly.
            float v = (ARGB.red(base) * LUM[0] + ARGB.green(base) * LUM[1] + ARGB.blue(base) * LUM[2]) / 255f;
            // For example, part luminance 0.4 against leaf value 0.5 gives 0.8.
            float ratio = Math.min(v / leafValue, 1.6f);
            // Each part is darkened by a repeating 0 / 10 / 20 % step by draw index.
            float occlude = 0.1f * (i++ % 3);
            // The floor of 0.05 keeps deep steps from going black.
            int col = shade(unitLuminance(base), Math.max(0.05f, TextureParams.leafBrightness * identity * ratio * (1f - occlude)));
            // The part's painted second colour takes the same recolour and the same step.
            FruitPaint paint = p.paint();
            if (recolour != null && paint != null && !paint.flat()) {
                paint = new FruitPaint(paint.motif(), paint.amount(), shift(paint.color2(), recolour), paint.extent());
            }
            // A negative at[4] marks a mirrored instance, drawn in the part's mirrored style.
            leaf(r, g, b, a, s, cx + at[0] * radius, cy + at[1] * radius, len, len / el,
                    at[2], col, at[4] < 0 ? p.mirrored() : p.style(), rng, shaded(paint, 1f - occlude));
        }
    }

    private static float clamp01(float v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }

    /** Render one {@link FruitShape} centred on a transparent card. */
    public static NativeImage fruit(FruitShape fruit, int size, long seed, float leafValue) {
        int s = size * SUPER;
        float[] r = new float[s * s], g = new float[s * s], b = new float[s * s], a = new float[s * s];
        // Centre + radius span nearly the whole cell.
        compose(r, g, b, a, s, fruit, s * 0.5f, s * 0.5f, s * 0.44f, leafValue, 1f, new Random(seed));
        return reduce(r, g, b, a, s, size);
    }

    private static float[] unitLuminance(int color) {
        // The colour's RGB scaled to unit luminance.
        float[] c = {ARGB.red(color) / 255f, ARGB.green(color) / 255f, ARGB.blue(color) / 255f};
        // The floor keeps black from dividing by zero; black maps to zeros and shades to black.
        float l = Math.max(c[0] * LUM[0] + c[1] * LUM[1] + c[2] * LUM[2], 1e-4f);
        // For example, pure red (255, 0, 0) has luma 0.299 and becomes (3.34, 0, 0).
        return new float[]{c[0] / l, c[1] / l, c[2] / l};
    }

    /**
     * The unit-luminance {@code tint} at luminance {@code value}, scaled down where needed so
     * the brightest channel does not exceed 1.
     */
    private static int shade(float[] tint, float value) {
        float peak = Math.max(Math.max(tint[0], Math.max(tint[1], tint[2])) * value, 1e-4f);
        // Continuing the example, value 0.5 gives peak 1.67 and k = min(0.5, 0.299), so red lands
        // at 255 and the result is darker than asked rather than clipped per channel.
        float k = Math.min(value, value / peak);
        return ARGB.color(255, ch(tint[0] * k * 255f), ch(tint[1] * k * 255f), ch(tint[2] * k * 255f));
    }

    private static int ch(float v) {
        return v < 0 ? 0 : (v > 255 ? 255 : Math.round(v));
    }
}
