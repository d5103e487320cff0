package net.jaltator.wood.species.sculpt;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/** Turns the sculpted axis into block bones by marching each segment at sub-block steps and filling
 * a disc of the taper radius around every step, so even a slender twig leaves a continuous column
 * of blocks. Deterministic. */
public final class SculptRaster {

    private SculptRaster() {}

    private static final double STEP = 0.35; // march step along a segment, in blocks

    /** Every block the sculpted axis occupies. */
    public static Set<BlockPos> bones(List<SculptTree.Node> nodes) {
        Set<BlockPos> out = new HashSet<>();
        for (SculptTree.Node n : nodes) {
            // A parent id that is negative or not found makes the node count as a root, so only
            // its own block is added.
            SculptTree.Node p = n.parent() < 0 ? null : SculptTree.find(nodes, n.parent());
            if (p == null) {
                out.add(BlockPos.containing(n.x(), n.y(), n.z()));
                continue;
            }
            double dx = n.x() - p.x(), dy = n.y() - p.y(), dz = n.z() - p.z();
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // At least one step, so even a zero-length segment marks its end block. Worked
            // example: a 1.0-block segment gives ceil(1.0 / 0.35) = 3 steps and 4 samples, and
            // both ends are included.
            int steps = Math.max(1, (int) Math.ceil(len / STEP));
            for (int i = 0; i <= steps; i++) {
                double t = i / (double) steps;
                double x = p.x() + dx * t;
                double y = p.y() + dy * t;
                double z = p.z() + dz * t;
                // The radius tapers linearly from the parent's radius to the child's along the
                // segment.
                double r = p.radius() + (n.radius() - p.radius()) * t;
                fillDisc(out, x, y, z, r);
            }
        }
        return out;
    }

    private static void fillDisc(Set<BlockPos> out, double x, double y, double z, double r) {
        out.add(BlockPos.containing(x, y, z));
        // A radius of 0.5 or less fills only the centre block. A wider disc is horizontal and
        // stays in the sample's own block row.
        if (r <= 0.5) return;
        int span = (int) Math.ceil(r);
        int by = (int) Math.floor(y);
        for (int bx = (int) Math.floor(x) - span; bx <= (int) Math.floor(x) + span; bx++) {
            for (int bz = (int) Math.floor(z) - span; bz <= (int) Math.floor(z) + span; bz++) {
                double dx = bx + 0.5 - x;
                double dz = bz + 0.5 - z;
                // A block is inside when its centre lies within r of the sample point.
                if (dx * dx + dz * dz <= r * r) out.add(new BlockPos(bx, by, bz));
            }
        }
    }

    /** Every leaf cell across all organs, mapped through its frame to world block space, excluding
     * the bone blocks (a leaf in a bone slot is simply not placed). Deterministic. */
    public static Set<BlockPos> foliage(List<SculptTree.Node> nodes, Map<Integer, Integer> roles,
                                        SculptFoliage foliage, Set<BlockPos> logs) {
        Set<BlockPos> out = new HashSet<>();
        if (foliage == null) return out;
        for (int o : foliage.organs()) {
            double[] frame = SculptFoliage.frameOf(nodes, o, roles);
            if (frame == null) continue;
            for (SculptFoliage.Cell c : foliage.tuft(o)) {
                double[] w = SculptCellPick.toWorld(frame, c.x(), c.y(), c.z());
                BlockPos p = BlockPos.containing(w[0], w[1], w[2]);
                // A leaf cell that falls on a log block is dropped, never moved.
                if (!logs.contains(p)) out.add(p);
            }
        }
        return out;
    }
}
