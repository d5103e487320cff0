/*
 * Measures an n×n leaf texture and packs the results into a LeafShape. read collects luminance,
 * opacity and RGB for each pixel and derives coverage, mean brightness and contrast. It then
 * segments blobs with basins on both the luminance and its inverse, and summarises the larger set
 * as median area, median elongation and a mean orientation. Separately, accents splits the opaque
 * pixels by chromaticity into a leaf tint and up to two accent colours, which become FruitShape
 * values. gauss, max3 and blobMedian wrap at the array edges, and basins also tiles the card 3×3,
 * so blobs crossing a seam are measured whole.
 */
package net.jaltator.wood.client.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.util.ARGB;

/**
 * Measurements of a leaf texture: typical leaf blob size, elongation and shared orientation, how much of the card is
 * covered, its brightness and contrast, the leaf tint and any off-colour accents such as fruit.
 */
public record LeafShape(
        float area,
        float elongation,
        float angle,
        float coherence,
        float coverage,
        float contrast,
        int tint,
        float value,
        List<FruitShape> accents) {

    /**
     * One accent: {@code color} its representative colour, {@code share} its fraction of the opaque pixels,
     * {@code area} its typical blob size in pixels.
     */
    private record Accent(int color, float share, float area) {}

    /**
     * Rec. 601 luma weights applied to channels scaled to 0..1, so luminance also falls in 0..1.
     */
    private static final float[] LUM = {0.299F, 0.587F, 0.114F};

    /** Measures an n×n leaf card. Cards with fewer than 8 opaque pixels get default values. */
    public static LeafShape read(NativeImage src, int n) {
        // All per-pixel arrays are indexed y*n+x, the same layout that basins and accents assume.
        float[] lum = new float[n * n];
        boolean[] op = new boolean[n * n];
        float[][] rgb = new float[n * n][];
        int opaque = 0;
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                int p = src.getPixel(x, y);
                int i = y * n + x;
                float[] c = {ARGB.red(p) / 255f, ARGB.green(p) / 255f, ARGB.blue(p) / 255f};
                rgb[i] = c;
                lum[i] = c[0] * LUM[0] + c[1] * LUM[1] + c[2] * LUM[2];
                // Alpha above 127 counts as opaque; every later statistic, including the tint and
                // the accents, looks only at these pixels.
                op[i] = ARGB.alpha(p) > 127;
                if (op[i]) opaque++;
            }
        }
        float coverage = (float) opaque / (n * n);
        // Coverage is still measured for nearly empty cards; the other fields fall back to the
        // same area, elongation, angle and coherence defaults used below.
        if (opaque < 8) {
            return new LeafShape(3f, 1.3f, 0f, 0f, coverage, 0.05f, ARGB.color(255, 100, 150, 80), 0.5f, List.of());
        }
        float mean = 0;
        for (int i = 0; i < lum.length; i++) if (op[i]) mean += lum[i];
        mean /= opaque;
        float var = 0;
        for (int i = 0; i < lum.length; i++) if (op[i]) var += (lum[i] - mean) * (lum[i] - mean);
        // Population standard deviation of luminance over the opaque pixels; for two pixels at 0.2
        // and 0.6 the mean is 0.4, the variance 0.04 and the contrast 0.2.
        float contrast = (float) Math.sqrt(var / opaque);

        float[] inv = new float[lum.length];
        for (int i = 0; i < lum.length; i++) inv[i] = 1f - lum[i];
        // Running basins on the inverted luminance finds dark peaks, so leaves drawn darker than
        // their surroundings are segmented too.
        List<float[]> bright = basins(lum, op, n);
        List<float[]> dark = basins(inv, op, n);

        // Whichever polarity yields more blobs is used, and a tie goes to the bright one.
        List<float[]> leaves = bright.size() >= dark.size() ? bright : dark;
        if (leaves.isEmpty()) leaves = bright.isEmpty() ? dark : bright;

        float area = 3f, elongation = 1.3f, angle = 0f, coherence = 0f;
        if (!leaves.isEmpty()) {
            float[] areas = new float[leaves.size()];
            float[] elongs = new float[leaves.size()];
            double sumCos = 0, sumSin = 0;
            for (int i = 0; i < leaves.size(); i++) {
                areas[i] = leaves.get(i)[0];
                elongs[i] = leaves.get(i)[1];
                // Orientation is axial, so θ and θ+π are the same leaf. Doubling the angle before
                // averaging makes them agree; blobs at 0 and π/2 double to 0 and π, cancel out and
                // give coherence 0.
                double a2 = 2 * leaves.get(i)[2];
                sumCos += Math.cos(a2);
                sumSin += Math.sin(a2);
            }
            area = median(areas);
            elongation = median(elongs);
            double cx = sumCos / leaves.size(), cy = sumSin / leaves.size();
            coherence = (float) Math.sqrt(cx * cx + cy * cy);
            // Halving atan2 maps the mean doubled angle back into −π/2..π/2; with coherence 0 this
            // angle carries no meaning.
            angle = (float) (0.5 * Math.atan2(cy, cx));
        }
        Accents acc = accents(rgb, op, lum, n);
        List<FruitShape> fruits = new ArrayList<>(acc.list.size());
        for (Accent a : acc.list) fruits.add(FruitShape.measured(a.color(), a.area()));
        return new LeafShape(area, elongation, angle, coherence, coverage, contrast, acc.tint, mean, fruits);
    }

    /**
     * Watershed segmentation of the card tiled 3×3, so blobs that wrap around the edges stay whole. For every blob of
     * at least two pixels whose centroid lies in the middle tile, returns its area, elongation (capped at 4) and
     * orientation.
     */
    private static List<float[]> basins(float[] lum, boolean[] op, int n) {
        // The tiled grid is 3n wide and repeats the card through modulo indexing, so the middle
        // tile has full neighbourhoods on every side.
        int m = 3 * n;
        float[] tiled = new float[m * m];
        boolean[] tiledOp = new boolean[m * m];
        for (int y = 0; y < m; y++)
            for (int x = 0; x < m; x++) {
                int i = (y % n) * n + (x % n);
                tiled[y * m + x] = lum[i];
                tiledOp[y * m + x] = op[i];
            }
        // smooth removes pixel noise, peak holds the 3×3 maximum of smooth, and wide is a broad
        // background used to reject weak maxima.
        float[] smooth = gauss(tiled, m, 0.7f);
        float[] peak = max3(smooth, m);
        float[] wide = gauss(smooth, m, 2.0f);
        int[] label = new int[m * m];
        int count = 0;
        for (int i = 0; i < label.length; i++) {
            // A marker seed must be opaque, equal to its 3×3 maximum within 1e-6, more than 0.01
            // above the wide blur, and not yet labelled. A flat top is flooded as one marker, so
            // it yields a single seed.
            if (tiledOp[i] && smooth[i] >= peak[i] - 1e-6f && smooth[i] > wide[i] + 0.01f && label[i] == 0) {
                count++;
                floodMarker(smooth, tiledOp, label, m, i, count);
            }
        }
        if (count == 0) return List.of();
        PriorityQueue<int[]> queue = new PriorityQueue<>(Comparator.comparingInt(a -> a[1]));
        // Priority is (1−smooth)*255 truncated, so the brightest labelled pixels grow first;
        // values closer than 1/255 share a priority and are ordered by the heap.
        for (int i = 0; i < label.length; i++) if (label[i] > 0) queue.add(new int[] {i, (int) ((1f - smooth[i]) * 255)});
        // Each popped pixel gives its label to its unlabelled opaque 8-neighbours. The first front
        // to reach a pixel keeps it, so boundaries fall where fronts meet, and transparent pixels
        // are never labelled.
        while (!queue.isEmpty()) {
            int[] cur = queue.poll();
            int i = cur[0], x = i % m, y = i / m;
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = x + dx, ny = y + dy;
                    if (nx < 0 || ny < 0 || nx >= m || ny >= m) continue;
                    int j = ny * m + nx;
                    if (label[j] != 0 || !tiledOp[j]) continue;
                    label[j] = label[i];
                    queue.add(new int[] {j, (int) ((1f - smooth[j]) * 255)});
                }
        }
        // Labels start at 1, so the arrays have count+1 slots and index 0 is unused.
        double[] sum = new double[count + 1], sx = new double[count + 1], sy = new double[count + 1];
        for (int i = 0; i < label.length; i++) {
            int l = label[i];
            if (l == 0) continue;
            sum[l]++;
            sx[l] += i % m;
            sy[l] += i / m;
        }
        // A second pass is needed because the central moments depend on the centroids from the
        // first pass.
        double[] xx = new double[count + 1], yy = new double[count + 1], xy = new double[count + 1];
        for (int i = 0; i < label.length; i++) {
            int l = label[i];
            if (l == 0) continue;
            double dx = i % m - sx[l] / sum[l], dy = i / m - sy[l] / sum[l];
            xx[l] += dx * dx;
            yy[l] += dy * dy;
            xy[l] += dx * dy;
        }
        List<float[]> out = new ArrayList<>();
        for (int l = 1; l <= count; l++) {
            if (sum[l] < 2) continue;
            double cx = sx[l] / sum[l], cy = sy[l] / sum[l];
            // Each blob appears in all nine tiles; keeping only centroids in the middle tile
            // counts each one once, including a blob that straddles a seam.
            if (cx < n || cx >= 2 * n || cy < n || cy >= 2 * n) continue;
            // Adding 1/12, the variance of a unit-wide pixel, keeps a one-pixel-thick blob from
            // having zero spread on its minor axis.
            double cxx = xx[l] / sum[l] + 1.0 / 12, cyy = yy[l] / sum[l] + 1.0 / 12, cxy = xy[l] / sum[l];
            double tr = cxx + cyy, det = cxx * cyy - cxy * cxy;
            double disc = Math.max(tr * tr / 4 - det, 0);
            // Eigenvalues of the 2×2 covariance. For a horizontal 1×3 blob, cxx=2/3+1/12=0.75 and
            // cyy=1/12, which gives an elongation of sqrt(9)=3; l2 is floored so the ratio stays
            // finite.
            double l1 = tr / 2 + Math.sqrt(disc), l2 = Math.max(tr / 2 - Math.sqrt(disc), 1e-6);
            // The major-axis angle is in radians in image coordinates, with y growing downward.
            out.add(new float[] {(float) sum[l], (float) Math.min(Math.sqrt(l1 / l2), 4), (float) (0.5 * Math.atan2(2 * cxy, cxx - cyy))});
        }
        return out;
    }

    /**
     * Depth-first fill over 8-neighbours that spreads only into opaque, unlabelled pixels whose
     * value matches the current pixel within 1e-6, so a chain of near-equal steps joins one
     * marker.
     */
    private static void floodMarker(float[] v, boolean[] op, int[] label, int m, int start, int id) {
        List<Integer> stack = new ArrayList<>();
        stack.add(start);
        label[start] = id;
        while (!stack.isEmpty()) {
            int i = stack.remove(stack.size() - 1), x = i % m, y = i / m;
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = x + dx, ny = y + dy;
                    if (nx < 0 || ny < 0 || nx >= m || ny >= m) continue;
                    int j = ny * m + nx;
                    if (label[j] != 0 || !op[j] || Math.abs(v[j] - v[i]) >= 1e-6f) continue;
                    label[j] = id;
                    stack.add(j);
                }
        }
    }

    private record Accents(List<Accent> list, int tint) {}

    /**
     * The leaf tint and its accents. Pixels whose chromaticity lies far from the median are marked as accents; the
     * tint is the mean of the unmarked pixels (or of all pixels when too few remain). The marked pixels are split at
     * their median luminance, and when the two halves differ enough in chroma they become two accents.
     */
    private static Accents accents(float[][] rgb, boolean[] op, float[] lum, int n) {
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < op.length; i++) if (op[i]) idx.add(i);
        int count = idx.size();
        float[] cx = new float[count], cy = new float[count];
        for (int k = 0; k < count; k++) {
            float[] c = rgb[idx.get(k)];
            // Chromaticity is r/(r+g+b) and g/(r+g+b); the floored sum sends pure black to (0,0)
            // instead of dividing by zero.
            float s = Math.max(c[0] + c[1] + c[2], 1e-4f);
            cx[k] = c[0] / s;
            cy[k] = c[1] / s;
        }
        float mx = median(cx.clone()), my = median(cy.clone());
        float[] dist = new float[count];
        for (int k = 0; k < count; k++) dist[k] = (float) Math.hypot(cx[k] - mx, cy[k] - my);
        float med = median(dist.clone());
        float[] dev = new float[count];
        for (int k = 0; k < count; k++) dev[k] = Math.abs(dist[k] - med);
        // Robust cutoff of median distance plus four median absolute deviations, with a floor;
        // median 0.01 and deviation 0.005 give 0.03, which the floor lifts to 0.035.
        float threshold = Math.max(0.035f, med + 4 * median(dev));
        boolean[] marked = new boolean[count];
        int nbMarked = 0;
        for (int k = 0; k < count; k++) {
            marked[k] = dist[k] > threshold;
            if (marked[k]) nbMarked++;
        }
        float share = (float) nbMarked / count;
        float[] leafSum = new float[3];
        int leafCount = 0;
        for (int k = 0; k < count; k++) {
            if (marked[k]) continue;
            float[] c = rgb[idx.get(k)];
            leafSum[0] += c[0];
            leafSum[1] += c[1];
            leafSum[2] += c[2];
            leafCount++;
        }
        // With fewer than 4 unmarked pixels, the tint averages every opaque pixel instead.
        if (leafCount < 4) {
            leafCount = 0;
            leafSum = new float[3];
            for (int k = 0; k < count; k++) {
                float[] c = rgb[idx.get(k)];
                leafSum[0] += c[0];
                leafSum[1] += c[1];
                leafSum[2] += c[2];
                leafCount++;
            }
        }
        int tint =
                ARGB.color(
                        255, ch(leafSum[0] / leafCount * 255), ch(leafSum[1] / leafCount * 255), ch(leafSum[2] / leafCount * 255));
        // Outside a 2%–45% marked share, only the tint is returned and there are no accents.
        if (share < 0.02f || share > 0.45f) return new Accents(List.of(), tint);
        boolean[] map = new boolean[n * n];
        for (int k = 0; k < count; k++) if (marked[k]) map[idx.get(k)] = true;
        // Blob size is measured on the marked pixels alone and is at least 1.
        float accentArea = Math.max(blobMedian(map, n), 1);

        List<Integer> marks = new ArrayList<>();
        for (int k = 0; k < count; k++) if (marked[k]) marks.add(idx.get(k));
        // Split the marked pixels at their median luminance.
        float[] ml = new float[marks.size()];
        for (int k = 0; k < marks.size(); k++) ml[k] = lum[marks.get(k)];
        float cut = median(ml.clone());
        List<Integer> low = new ArrayList<>(), high = new ArrayList<>();
        // Pixels equal to the cut go to low, so low always holds at least half of the marked
        // pixels.
        for (int m : marks) (lum[m] <= cut ? low : high).add(m);
        // One accent unless both halves are populated and differ in chroma.
        if (low.isEmpty() || high.isEmpty() || marks.size() < 8 || chromaDistance(mean(rgb, low), mean(rgb, high)) < 0.05f) {
            return new Accents(keepReal(List.of(new Accent(mean(rgb, marks), share, accentArea)), tint), tint);
        }
        return new Accents(
                keepReal(List.of(
                        new Accent(mean(rgb, high), share * high.size() / marks.size(), accentArea),
                        new Accent(mean(rgb, low), share * low.size() / marks.size(), accentArea)), tint), tint);
    }

    /** Drops accents whose chroma is too close to the leaf tint to be told apart from it. */
    private static List<Accent> keepReal(List<Accent> found, int tint) {
        List<Accent> out = new ArrayList<>(found.size());
        // The 0.06 cutoff is stricter than the 0.05 split test, so an accent can survive the split
        // and still be dropped here for matching the tint.
        for (Accent a : found) if (chromaDistance(a.color(), tint) >= 0.06f) out.add(a);
        return out;
    }

    /** Median size of the 8-connected blobs in the mask, wrapping at the edges; 2 when there are none. */
    private static float blobMedian(boolean[] map, int n) {
        // Unlike basins, this wraps neighbours with floorMod instead of tiling, and it has no
        // plateau condition, so any touching marked pixels join.
        int[] label = new int[n * n];
        List<Integer> sizes = new ArrayList<>();
        int id = 0;
        for (int i = 0; i < map.length; i++) {
            if (!map[i] || label[i] != 0) continue;
            id++;
            int size = 0;
            List<Integer> stack = new ArrayList<>();
            stack.add(i);
            label[i] = id;
            while (!stack.isEmpty()) {
                int p = stack.remove(stack.size() - 1);
                size++;
                int x = p % n, y = p / n;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = Math.floorMod(x + dx, n), ny = Math.floorMod(y + dy, n);
                        int j = ny * n + nx;
                        if (map[j] && label[j] == 0) {
                            label[j] = id;
                            stack.add(j);
                        }
                    }
            }
            sizes.add(size);
        }
        // An empty mask returns 2 rather than the 0 that median gives for an empty array.
        if (sizes.isEmpty()) return 2;
        float[] a = new float[sizes.size()];
        for (int i = 0; i < a.length; i++) a[i] = sizes.get(i);
        return median(a);
    }

    private static int mean(float[][] rgb, List<Integer> which) {
        float r = 0, g = 0, b = 0;
        for (int i : which) {
            r += rgb[i][0];
            g += rgb[i][1];
            b += rgb[i][2];
        }
        // An empty list divides by 1, which yields opaque black instead of NaN channels.
        int n = Math.max(which.size(), 1);
        return ARGB.color(255, ch(r / n * 255), ch(g / n * 255), ch(b / n * 255));
    }

    private static float chromaDistance(int a, int b) {
        // Channel sums are taken on the 0..255 scale and floored at 1. Only red and green
        // chromaticity are compared, since blue follows from their sum.
        float sa = Math.max(ARGB.red(a) + ARGB.green(a) + ARGB.blue(a), 1);
        float sb = Math.max(ARGB.red(b) + ARGB.green(b) + ARGB.blue(b), 1);
        return (float) Math.hypot(
                ARGB.red(a) / sa - ARGB.red(b) / sb, ARGB.green(a) / sa - ARGB.green(b) / sb);
    }

    private static float[] gauss(float[] a, int n, float sigma) {
        // The radius is ceil(3σ) and at least 1, so σ 0.7 gives 3 and σ 2 gives 6. The kernel is
        // normalised to sum to 1 and applied horizontally, then vertically, wrapping at the edges.
        int r = Math.max(1, (int) Math.ceil(sigma * 3));
        float[] k = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            k[i + r] = (float) Math.exp(-(i * i) / (2.0 * sigma * sigma));
            sum += k[i + r];
        }
        for (int i = 0; i < k.length; i++) k[i] /= sum;
        float[] tmp = new float[a.length], out = new float[a.length];
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                float v = 0;
                for (int i = -r; i <= r; i++) v += k[i + r] * a[y * n + Math.floorMod(x + i, n)];
                tmp[y * n + x] = v;
            }
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                float v = 0;
                for (int i = -r; i <= r; i++) v += k[i + r] * tmp[Math.floorMod(y + i, n) * n + x];
                out[y * n + x] = v;
            }
        return out;
    }

    private static float[] max3(float[] a, int n) {
        float[] out = new float[a.length];
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                // Starts far below any luminance so that the first neighbour always replaces it.
                float v = -1e9f;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++)
                        v = Math.max(v, a[Math.floorMod(y + dy, n) * n + Math.floorMod(x + dx, n)]);
                out[y * n + x] = v;
            }
        return out;
    }

    /**
     * Sorts a copy, so the caller's array keeps its order. For an even count it returns the upper
     * of the two middle values, and for an empty array it returns 0.
     */
    private static float median(float[] values) {
        if (values.length == 0) return 0;
        float[] sorted = values.clone();
        Arrays.sort(sorted);
        return sorted[sorted.length / 2];
    }

    private static int ch(float v) {
        // Clamps to 0..255 before rounding, so overshoot from averaging cannot wrap the channel.
        return v < 0 ? 0 : v > 255 ? 255 : Math.round(v);
    }
}
