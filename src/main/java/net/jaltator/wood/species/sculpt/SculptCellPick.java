package net.jaltator.wood.species.sculpt;

import java.util.List;
import java.util.Set;

/**
 * Tuft cells in a node's frame, and the cell under the cursor ray.
 *
 * <p>A cell (x, y, z) is the unit box centred on that point of the frame: the origin cell is the
 * node's own block, and the frame turns the cells about Y by its azimuth.
 */
public final class SculptCellPick {

    private SculptCellPick() {}

    /** A cell the ray enters, the face normal it enters through, and the neighbour across that face.
     *  A zero normal means the cell is not placed yet: a left click places it. */
    public record Hit(SculptFoliage.Cell cell, SculptFoliage.Cell adjacent, int nx, int ny, int nz) {}

    /** A point of the frame {@code [x, y, z, azimuth]} in world space. */
    public static double[] toWorld(double[] frame, double x, double y, double z) {
        double cs = Math.cos(frame[3]), sn = Math.sin(frame[3]);
        // Same turn as the species replay: at an azimuth of π/2, (1, 0, 0) becomes (0, 0, 1).
        return new double[] {frame[0] + x * cs - z * sn, frame[1] + y, frame[2] + x * sn + z * cs};
    }

    /**
     * The tuft cell nearest along the last cursor ray ({@link SculptPick#update}), in the frame of
     * {@code nodeId}. When the ray meets no cell of the tuft but crosses the node's own block, that
     * origin cell comes back with a zero normal, so an empty tuft can get its first cell.
     *
     * @return null when the node is gone or the ray meets nothing
     */
    public static Hit pick(List<SculptTree.Node> nodes, int nodeId, Set<SculptFoliage.Cell> cells) {
        double[] frame = SculptFoliage.frameOf(nodes, nodeId);
        if (frame == null) return null;
        // The ray into the frame: the inverse turn of toWorld.
        double cs = Math.cos(frame[3]), sn = Math.sin(frame[3]);
        double wx = SculptPick.rayOx - frame[0], wy = SculptPick.rayOy - frame[1], wz = SculptPick.rayOz - frame[2];
        double[] o = {wx * cs + wz * sn, wy, -wx * sn + wz * cs};
        double[] d = {SculptPick.rayDx * cs + SculptPick.rayDz * sn, SculptPick.rayDy,
                -SculptPick.rayDx * sn + SculptPick.rayDz * cs};
        if (d[0] == 0 && d[1] == 0 && d[2] == 0) return null;   // no ray cast yet

        SculptFoliage.Cell best = null;
        int bestAxis = -1;
        double bestT = Double.MAX_VALUE;
        for (SculptFoliage.Cell c : cells) {
            double[] e = enter(o, d, c);
            if (e != null && e[0] < bestT) { bestT = e[0]; bestAxis = (int) e[1]; best = c; }
        }
        if (best == null) {
            SculptFoliage.Cell origin = new SculptFoliage.Cell(0, 0, 0);
            return cells.contains(origin) || enter(o, d, origin) == null ? null : new Hit(origin, origin, 0, 0, 0);
        }
        // The entered face looks back along the ray on its axis.
        int[] n = new int[3];
        n[bestAxis] = d[bestAxis] > 0 ? -1 : 1;
        return new Hit(best, new SculptFoliage.Cell(best.x() + n[0], best.y() + n[1], best.z() + n[2]), n[0], n[1], n[2]);
    }

    /** Entry distance and entry axis of the ray into a cell's box, or null if it misses or starts
     *  inside (slab test). */
    private static double[] enter(double[] o, double[] d, SculptFoliage.Cell c) {
        double[] centre = {c.x(), c.y(), c.z()};
        double near = -Double.MAX_VALUE, far = Double.MAX_VALUE;
        int axis = -1;
        for (int k = 0; k < 3; k++) {
            double lo = centre[k] - 0.5 - o[k], hi = centre[k] + 0.5 - o[k];
            if (Math.abs(d[k]) < 1e-12) {
                // Parallel to this slab: inside it or never.
                if (lo > 0 || hi < 0) return null;
                continue;
            }
            double t0 = lo / d[k], t1 = hi / d[k];
            if (t0 > t1) { double s = t0; t0 = t1; t1 = s; }
            if (t0 > near) { near = t0; axis = k; }
            far = Math.min(far, t1);
        }
        if (axis < 0 || near > far || near < 0) return null;
        return new double[] {near, axis};
    }
}
