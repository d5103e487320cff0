package net.jaltator.wood.species;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jaltator.wood.species.sculpt.SculptCellPick;
import net.jaltator.wood.species.sculpt.SculptFoliage;
import net.jaltator.wood.species.sculpt.SculptRoles;
import net.jaltator.wood.species.sculpt.SculptTree;

/**
 * A parametric far shape of a species, taken from its sculpt: stump radius, trunk height, the
 * limbs leaving the trunk, the height range and side profile of the crown, and the foliage tufts.
 */
public record SpeciesArchetype(
    float stumpHalf,
    float crownBase, float crownTop, float trunkHeight,
    /** Crown half-extent at equal heights across {@code [crownBase, crownTop]}. */
    float[] silhouette,
    List<Branch> branches,
    List<Tuft> tufts
) {
    /**
     * Sample i sits at crown fraction i / 8.
     */
    private static final int SAMPLES = 9;

    /** One secondary limb; height and length relative to the trunk height, thickness to the stump radius. */
    public record Branch(float height, float azimuth, float elevation, float length, float thickness) {}

    /**
     * One tuft as the sculpt anchored it: the role of its organ, how high the organ sits, and every
     * cell of it.
     */
    public record Tuft(int organ, float height, List<int[]> cells) {}

    public static SpeciesArchetype from(SculptTree sculpt, SculptFoliage foliage) {
        List<SculptTree.Node> nodes = sculpt.nodes();
        // Fewer than two nodes cannot span a trunk.
        if (nodes.size() < 2) return null;
        Map<Integer, Integer> roles = SculptRoles.compute(nodes);
        // The node with id 0 is the root when present; otherwise the first node is.
        SculptTree.Node root = SculptTree.find(nodes, 0) != null ? SculptTree.find(nodes, 0) : nodes.get(0);

        // Role 0 marks the trunk nodes; the highest of them sets the trunk height.
        float topY = root.y();
        for (SculptTree.Node n : nodes) {
            if (roles.getOrDefault(n.id(), -1) == 0) topY = Math.max(topY, n.y());
        }
        float height = topY - root.y();
        // With no trunk node above the root there is no height. Returning null here also keeps
        // every later division by height finite.
        if (height < 1e-3f) return null;
        float baseHalf = root.radius();

        List<Branch> branches = branches(nodes, roles, root, height, baseHalf);

        float[] crown = crownRange(nodes, foliage, root, height);
        // Without any foliage cell the crown defaults to the whole trunk height, 0 to 1.
        float crownBase = crown == null ? 0f : crown[0];
        float crownTop = crown == null ? 1f : crown[1];
        float[] silhouette = silhouette(nodes, foliage, root, height, crownBase, crownTop);

        // The foliage as the sculpt drew it: the tufts themselves, cell by cell.
        List<Tuft> tufts = new ArrayList<>();
        for (int organ : foliage.organs()) {
            Set<SculptFoliage.Cell> cells = foliage.tuft(organ);
            if (cells.isEmpty()) continue;
            List<int[]> out = new ArrayList<>(cells.size());
            for (SculptFoliage.Cell c : cells) out.add(new int[] {c.x(), c.y(), c.z()});
            // Organs with no computed role count as role 1.
            tufts.add(new Tuft(roles.getOrDefault(organ, 1),
                SculptFoliage.relativeHeight(nodes, roles, organ),
                out));
        }

        return new SpeciesArchetype(baseHalf, crownBase, crownTop, height, silhouette, branches, tufts);
    }

    // ---- the far tree, as JSON -----------------------------------------------------

    public static SpeciesArchetype read(JsonObject json) {
        try {
            float stump = json.has("stump_half") ? json.get("stump_half").getAsFloat() : 0.5f;
            // NaN marks a crown value the JSON leaves out; nothing is recomputed here.
            float crownBase = json.has("crown_base") ? json.get("crown_base").getAsFloat() : Float.NaN;
            float crownTop = json.has("crown_top") ? json.get("crown_top").getAsFloat() : Float.NaN;
            float trunkH = json.has("trunk_height") ? json.get("trunk_height").getAsFloat() : Float.NaN;
            // Silhouette and branches are required: an absent array throws and the archetype reads
            // as null. Foliage is optional.
            float[] silhouette = floats(json.getAsJsonArray("silhouette"));
            List<Branch> branches = new ArrayList<>();
            for (JsonElement el : json.getAsJsonArray("branches")) {
                JsonObject o = el.getAsJsonObject();
                branches.add(new Branch(
                    o.get("height").getAsFloat(), o.get("azimuth").getAsFloat(),
                    o.get("elevation").getAsFloat(), o.get("length").getAsFloat(),
                    o.get("thickness").getAsFloat()));
            }
            List<Tuft> tufts = new ArrayList<>();
            if (json.has("foliage")) {
                for (JsonElement el : json.getAsJsonArray("foliage")) {
                    JsonObject o = el.getAsJsonObject();
                    List<int[]> cells = new ArrayList<>();
                    for (JsonElement ce : o.getAsJsonArray("cells")) {
                        JsonArray t = ce.getAsJsonArray();
                        cells.add(new int[] {t.get(0).getAsInt(), t.get(1).getAsInt(), t.get(2).getAsInt()});
                    }
                    tufts.add(new Tuft(o.get("organ").getAsInt(), o.get("height").getAsFloat(), cells));
                }
            }
            return new SpeciesArchetype(stump, crownBase, crownTop, trunkH, silhouette, branches, tufts);
        } catch (RuntimeException bad) {
            // A malformed archetype reads as none.
            return null;
        }
    }

    private static float[] floats(JsonArray arr) {
        float[] out = new float[arr.size()];
        for (int i = 0; i < out.length; i++) out[i] = arr.get(i).getAsFloat();
        return out;
    }

    /**
     * Crown half-extent at a height <em>relative to the crown</em> (0 at {@code crownBase}, 1 at
     * {@code crownTop}), linear between the sampled levels.
     */
    public float silhouetteAt(float t) {
        // A read archetype may carry an empty silhouette.
        if (silhouette == null || silhouette.length == 0) return 0f;
        t = Math.max(0f, Math.min(1f, t));
        // With 9 samples, t 0.3 gives pos 2.4, so 0.6 × s[2] + 0.4 × s[3]. At t 1 both indices are
        // 8.
        float pos = t * (silhouette.length - 1);
        int i0 = (int) pos;
        int i1 = Math.min(i0 + 1, silhouette.length - 1);
        float f = pos - i0;
        return silhouette[i0] * (1f - f) + silhouette[i1] * f;
    }

    // ---- extraction --------------------------------------------------------------------

    private static List<Branch> branches(List<SculptTree.Node> nodes,
                                         Map<Integer, Integer> roles,
                                         SculptTree.Node root, float height, float baseHalf) {
        List<Branch> out = new ArrayList<>();
        for (SculptTree.Node n : nodes) {
            // Only limbs leaving a trunk node directly are branches. Deeper nodes show up only
            // through the reach of their limb.
            if (roles.getOrDefault(n.id(), -1) == 0 || n.parent() < 0) continue;
            SculptTree.Node p = SculptTree.find(nodes, n.parent());
            if (p == null || roles.getOrDefault(p.id(), -1) != 0) continue;
            float dx = n.x() - p.x(), dy = n.y() - p.y(), dz = n.z() - p.z();
            // The reach is the farthest point of the limb's whole subtree, measured from the attach.
            float reach = reachOf(nodes, n.id(), p);
            float horiz = (float) Math.sqrt(dx * dx + dz * dz);
            out.add(new Branch(
                (p.y() - root.y()) / height,
                (float) Math.atan2(-dx, dz),
                (float) Math.atan2(dy, Math.max(1e-5f, horiz)),
                reach / height,
                baseHalf < 1e-5f ? 1f : n.radius() / baseHalf));
        }
        return out;
    }

    /** Farthest a limb reaches from the point it leaves the trunk, through its whole subtree. */
    private static float reachOf(List<SculptTree.Node> nodes, int rootId, SculptTree.Node from) {
        // Every node in the subtree counts. The maximum starts at 0, so an empty subtree reaches
        // 0.
        java.util.Set<Integer> sub = SculptTree.subtreeOf(nodes, rootId);
        float max = 0f;
        for (SculptTree.Node n : nodes) {
            if (!sub.contains(n.id())) continue;
            float dx = n.x() - from.x(), dy = n.y() - from.y(), dz = n.z() - from.z();
            max = Math.max(max, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        return max;
    }

    /** The span the foliage says the crown covers, as heights. */
    private static float[] crownRange(List<SculptTree.Node> nodes, SculptFoliage foliage,
                                      SculptTree.Node root, float height) {
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        Map<Integer, Integer> roles = SculptRoles.compute(nodes);
        for (int organ : foliage.organs()) {
            double[] frame = SculptFoliage.frameOf(nodes, organ, roles);
            if (frame == null) continue;
            for (SculptFoliage.Cell c : foliage.tuft(organ)) {
                double[] w = SculptCellPick.toWorld(frame, c.x(), c.y(), c.z());
                // Heights are fractions of the trunk height and may fall below 0 or above 1.
                float t = (float) ((w[1] - root.y()) / height);
                lo = Math.min(lo, t);
                hi = Math.max(hi, t);
            }
        }
        // lo only exceeds hi when no cell had a frame.
        if (lo > hi) return null;
        return new float[] {lo, hi};
    }

    /** Mean horizontal reach of the foliage at evenly spaced relative heights through the crown. */
    private static float[] silhouette(List<SculptTree.Node> nodes, SculptFoliage foliage,
                                      SculptTree.Node root, float height,
                                      float crownBase, float crownTop) {
        float[] sum = new float[SAMPLES];
        int[] count = new int[SAMPLES];
        // The floor keeps the division finite when the whole crown sits at one level.
        float span = Math.max(1e-4f, crownTop - crownBase);
        Map<Integer, Integer> roles = SculptRoles.compute(nodes);
        for (int organ : foliage.organs()) {
            double[] frame = SculptFoliage.frameOf(nodes, organ, roles);
            if (frame == null) continue;
            for (SculptFoliage.Cell c : foliage.tuft(organ)) {
                double[] w = SculptCellPick.toWorld(frame, c.x(), c.y(), c.z());
                float t = (float) ((w[1] - root.y()) / height);
                float u = (t - crownBase) / span;
                // Example: u 0.3 gives 0.3 × 8 = 2.4, rounded to slot 2. Cells outside the crown
                // fall into the end slots.
                int slot = Math.round(Math.max(0f, Math.min(1f, u)) * (SAMPLES - 1));
                double dx = w[0] - root.x(), dz = w[2] - root.z();
                // Distances are in trunk heights, like branch lengths.
                sum[slot] += (float) (Math.sqrt(dx * dx + dz * dz) / height);
                count[slot]++;
            }
        }
        float[] out = new float[SAMPLES];
        for (int i = 0; i < SAMPLES; i++) {
            // Slots with no cells read 0, so silhouetteAt interpolates toward zero there.
            out[i] = count[i] == 0 ? 0f : sum[i] / count[i];
        }
        return out;
    }
}
