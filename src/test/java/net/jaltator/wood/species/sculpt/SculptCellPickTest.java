/*
 * Tests how SculptCellPick maps foliage cells to world points and back. A node's frame from
 * SculptFoliage.frameOf is {x, y, z, azimuth}. A cell (x, y, z) is turned about Y by the azimuth
 * and added to the frame origin, with heights unchanged. pick reads the cursor ray from
 * SculptPick's static fields, so each call to ray() must come before pick.
 */
package net.jaltator.wood.species.sculpt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Cells to world and back through the cursor ray. */
class SculptCellPickTest {

    private static final double EPS = 1e-9;

    /** A trunk 0-1-2 and a short tip 3 leaning out from node 1 towards +Z, so its frame turns by
     *  nearly π/2. */
    private static final List<SculptTree.Node> NODES = List.of(
            new SculptTree.Node(0, -1, 0.5f, 64f, 0.5f, 0.5f, -1),
            new SculptTree.Node(1, 0, 0.5f, 70f, 0.5f, 0.3f, -1),
            new SculptTree.Node(2, 1, 0.5f, 75f, 0.5f, 0.2f, -1),
            new SculptTree.Node(3, 1, 0.7f, 71f, 2.2f, 0.2f, -1));

    /**
     * Normalises the direction before storing it, so callers may pass any non-zero vector.
     */
    private static void ray(double ox, double oy, double oz, double dx, double dy, double dz) {
        double l = Math.sqrt(dx * dx + dy * dy + dz * dz);
        SculptPick.rayOx = ox; SculptPick.rayOy = oy; SculptPick.rayOz = oz;
        SculptPick.rayDx = dx / l; SculptPick.rayDy = dy / l; SculptPick.rayDz = dz / l;
    }

    @Test
    void theOriginCellIsTheFrameOriginAndTheAzimuthTurnsAboutY() {
        // Cell (0, 0, 0) lands exactly on the origin, whatever the azimuth (1.234 here).
        double[] w = SculptCellPick.toWorld(new double[] {10.5, 70.5, -3.5, 1.234}, 0, 0, 0);
        assertArrayEquals(new double[] {10.5, 70.5, -3.5}, w, EPS);
        double[] frame = {0.5, 64.5, 0.5, Math.PI / 2};
        // (1, 0, 0) becomes (0, 0, 1), and (0, 0, 1) becomes (-1, 0, 0); heights stay.
        assertArrayEquals(new double[] {0.5, 64.5, 1.5}, SculptCellPick.toWorld(frame, 1, 0, 0), EPS);
        // At π/2, the cell's z of 1 becomes x -1: 0.5 - 1 = -0.5, y 64.5 + 2 = 66.5, and z stays
        // 0.5.
        assertArrayEquals(new double[] {-0.5, 66.5, 0.5}, SculptCellPick.toWorld(frame, 0, 2, 1), EPS);
        assertArrayEquals(new double[] {3.5, 64.5, 0.5}, SculptCellPick.toWorld(new double[] {0.5, 64.5, 0.5, 0}, 3, 0, 0), EPS);
    }

    @Test
    void cellToWorldAndBack() {
        double[] frame = SculptFoliage.frameOf(NODES, 3);
        // Node 3 sits (0.2, 1.7) from its parent on X and Z, so the azimuth is atan2(1.7, 0.2) ≈
        // 1.454, close to π/2.
        assertEquals(Math.atan2(1.7, 0.2), frame[3], 1e-5);
        for (SculptFoliage.Cell c : List.of(new SculptFoliage.Cell(0, 0, 0), new SculptFoliage.Cell(2, -1, 1),
                new SculptFoliage.Cell(-1, 3, -2))) {
            double[] w = SculptCellPick.toWorld(frame, c.x(), c.y(), c.z());
            // Straight down onto the cell's centre, from well above it.
            ray(w[0], w[1] + 20, w[2], 0, -1, 0);
            // A second cell 5 along X is also lit, so the hit must be the cell under the ray, not
            // just any cell.
            SculptCellPick.Hit hit = SculptCellPick.pick(NODES, 3, Set.of(c, new SculptFoliage.Cell(c.x() + 5, c.y(), c.z())));
            assertNotNull(hit);
            assertEquals(c, hit.cell());
            assertEquals(0, hit.nx());
            // A downward ray meets the top face, so the normal is +Y and the adjacent cell is the
            // one above.
            assertEquals(1, hit.ny());
            assertEquals(0, hit.nz());
            assertEquals(new SculptFoliage.Cell(c.x(), c.y() + 1, c.z()), hit.adjacent());
        }
    }

    @Test
    void emptyTuftOffersTheOriginCell() {
        double[] frame = SculptFoliage.frameOf(NODES, 1);
        // A horizontal ray from 6 blocks west passes through the node's block, just off its
        // centre.
        ray(frame[0] - 6, frame[1] + 0.2, frame[2] + 0.1, 1, 0, 0);
        SculptCellPick.Hit hit = SculptCellPick.pick(NODES, 1, Set.of());
        assertEquals(new SculptFoliage.Cell(0, 0, 0), hit.cell());
        // The empty-tuft hit carries a zero normal, since it names no face.
        assertEquals(0, hit.nx() | hit.ny() | hit.nz());
        // A ray that passes beside the node's block meets nothing.
        ray(frame[0] - 6, frame[1] + 3, frame[2], 1, 0, 0);
        assertNull(SculptCellPick.pick(NODES, 1, Set.of()));
        // No node, no frame.
        assertNull(SculptCellPick.pick(NODES, 9, Set.of()));
    }
}
