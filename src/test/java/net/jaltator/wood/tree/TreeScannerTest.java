package net.jaltator.wood.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.RegisterEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.jaltator.wood.registry.ModAttachments;

/** Scans of trees built in a stand-in level, then the rules trunk arms are grouped by. */
class TreeScannerTest {

    private static final BlockState LEAF = Blocks.OAK_LEAVES.defaultBlockState();

    private boolean growth;

    /** The scan reads chunk attachments, so the mod's attachment types are bound as the start does. */
    @BeforeAll
    static void bindAttachments() {
        try {
            ModAttachments.TREE_LOGS.get();
            return;
        } catch (IllegalStateException unbound) {
            IEventBus bus = BusBuilder.builder().build();
            ModAttachments.ATTACHMENT_TYPES.register(bus);
            bus.post(new RegisterEvent());
        }
    }

    // Growth adds random arms above the trunk; the scans here check what was detected.
    @BeforeEach
    void noGrowth() { growth = GrowthParams.growthEnabled; GrowthParams.growthEnabled = false; }

    @AfterEach
    void restore() { GrowthParams.growthEnabled = growth; }

    private static BlockPos p(int x, int y, int z) { return new BlockPos(x, y, z); }

    private static BlockState log(Direction.Axis axis) {
        return Blocks.OAK_LOG.defaultBlockState().setValue(BlockStateProperties.AXIS, axis);
    }

    /** An empty stand-in level. */
    private static Level level() { return new Level(null, false) {}; }

    /**
     * An oak on dirt: logs at (x, 64..69, z) and a 5x5 leaf blob on the top three levels, capped
     * by one leaf at y 70. 73 leaves.
     */
    private static void oak(Level l, int x, int z) {
        l.setBlock(p(x, 63, z), Blocks.DIRT.defaultBlockState(), 2);
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                for (int y = 67; y <= 69; y++) l.setBlock(p(x + dx, y, z + dz), LEAF, 2);
        l.setBlock(p(x, 70, z), LEAF, 2);
        for (int y = 64; y <= 69; y++) l.setBlock(p(x, y, z), log(Direction.Axis.Y), 2);
    }

    @Test
    void scanFindsStumpRolesArmsBoxAndLeaves() {
        Level l = level();
        oak(l, 0, 0);
        // A branch below the crown: the cell beside the trunk joins the trunk slab, the two
        // further out are a branch and its tip.
        l.setBlock(p(1, 66, 0), log(Direction.Axis.X), 2);
        l.setBlock(p(2, 66, 0), log(Direction.Axis.X), 2);
        l.setBlock(p(3, 67, 0), log(Direction.Axis.X), 2);
        // A leaf no log reaches.
        l.setBlock(p(10, 80, 10), LEAF, 2);

        DetectedTree t = TreeScanner.scan(l, p(0, 66, 0));

        assertEquals(Set.of(p(0, 64, 0)), t.stump);
        assertEquals(9, t.logs.size());
        assertEquals(DetectedTree.Role.TRUNK_BASE, t.roles.get(p(0, 64, 0)));
        assertEquals(DetectedTree.Role.TRUNK, t.roles.get(p(0, 69, 0)));
        assertEquals(DetectedTree.Role.TRUNK, t.roles.get(p(1, 66, 0)));
        assertEquals(DetectedTree.Role.BRANCH, t.roles.get(p(2, 66, 0)));
        assertEquals(DetectedTree.Role.BRANCH_TIP, t.roles.get(p(3, 67, 0)));
        assertEquals(1, t.branchCount);
        assertEquals(6, t.trunkHeight);

        assertEquals(List.of(64, 65, 66, 67, 68, 69), t.trunkArms.stream().map(a -> a.y).toList());
        DetectedTree.TrunkArm fork = t.armOf.get(p(1, 66, 0));
        assertSame(fork, t.armOf.get(p(0, 66, 0)));
        assertEquals(1.0f, fork.cx, 1e-6);
        assertEquals(7, fork.carried);
        assertEquals(List.of(t.armOf.get(p(0, 65, 0))), fork.parents);
        assertTrue(t.trunkArms.get(0).parents.isEmpty());
        assertEquals(9, t.carriedTotal);
        assertEquals(0.5f, t.trunkBaseHalf);

        assertEquals(p(-2, 64, -2), t.min);
        assertEquals(p(3, 70, 2), t.max);
        assertEquals(73, t.leaves.size());
        assertFalse(t.leaves.contains(p(10, 80, 10)));
    }

    @Test
    void aTreeHangingInTheAirHasNoStumpSoNoRootsNorCanopyPass() {
        Level l = level();
        oak(l, 0, 0);
        l.setBlock(p(0, 63, 0), Blocks.AIR.defaultBlockState(), 2);

        DetectedTree t = TreeScanner.scan(l, p(0, 66, 0));

        assertTrue(t.stump.isEmpty());
        assertTrue(t.procSegments.isEmpty());
        assertTrue(t.procLeaves.isEmpty());
        assertEquals(73, t.leaves.size());
    }

    @Test
    void touchingCrownsSplitTheirLeaves() {
        Level l = level();
        oak(l, 0, 0);
        oak(l, 5, 0);

        DetectedTree a = TreeScanner.scan(l, p(0, 66, 0));
        DetectedTree b = TreeScanner.scan(l, p(5, 66, 0));

        assertEquals(Set.of(p(0, 64, 0)), a.stump);
        assertEquals(Set.of(p(5, 64, 0)), b.stump);
        assertEquals(6, a.logs.size());
        // Each leaf goes to the trunk nearer to it: x up to 2 is a's, from 3 on b's. Without the
        // other trunk competing, a would take b's whole crown too.
        assertTrue(a.leaves.stream().allMatch(q -> q.getX() <= 2));
        assertTrue(b.leaves.stream().allMatch(q -> q.getX() >= 3));
        assertEquals(73, a.leaves.size());
        assertEquals(73, b.leaves.size());
    }

    // ── Trunk arm rules ──────────────────────────────────────────────────

    private static void computeArms(DetectedTree t, Set<BlockPos> trunk) throws Exception {
        Method m = TreeScanner.class.getDeclaredMethod("computeArms", DetectedTree.class, Set.class);
        m.setAccessible(true);
        m.invoke(null, t, trunk);
    }

    private static void link(DetectedTree t, BlockPos child, BlockPos parent, int carried) {
        if (parent != null) t.parent.put(child, parent);
        t.carried.put(child, carried);
    }

    /** A one-log stump at 64, a log at 65, and two logs at 66 two apart, both on the 65 log. */
    private static DetectedTree fork() {
        DetectedTree t = new DetectedTree();
        t.stump.add(p(0, 64, 0));
        link(t, p(0, 64, 0), null, 4);
        link(t, p(0, 65, 0), p(0, 64, 0), 3);
        link(t, p(-1, 66, 0), p(0, 65, 0), 1);
        link(t, p(1, 66, 0), p(0, 65, 0), 1);
        return t;
    }

    @Test
    void armRules() throws Exception {
        // One arm per 8-connected clump per level; each links to the arm of its logs' parents.
        DetectedTree t = fork();
        computeArms(t, Set.of(p(0, 64, 0), p(0, 65, 0), p(-1, 66, 0), p(1, 66, 0)));
        assertEquals(4, t.trunkArms.size());
        DetectedTree.TrunkArm left = t.armOf.get(p(-1, 66, 0)), right = t.armOf.get(p(1, 66, 0));
        DetectedTree.TrunkArm mid = t.armOf.get(p(0, 65, 0));
        assertNotSame(left, right);
        assertEquals(-0.5f, left.cx, 1e-6);
        assertEquals(List.of(mid), left.parents);
        assertEquals(List.of(mid), right.parents);
        assertEquals(3, mid.carried);
        assertEquals(p(0, 65, 0), mid.rep);
        assertEquals(4, t.carriedTotal);

        // An arm whose logs hang from no trunk arm links to the nearest arm on the highest level
        // below it.
        t = fork();
        link(t, p(2, 68, 0), p(2, 67, 0), 1);
        computeArms(t, Set.of(p(0, 64, 0), p(0, 65, 0), p(-1, 66, 0), p(1, 66, 0), p(2, 68, 0)));
        assertEquals(List.of(t.armOf.get(p(1, 66, 0))), t.armOf.get(p(2, 68, 0)).parents);
        assertTrue(t.armOf.get(p(0, 64, 0)).parents.isEmpty());

        // A 4-wide stump is giant: base half-width 2, and each arm keeps its own clump's width.
        t = new DetectedTree();
        Set<BlockPos> trunk = new java.util.HashSet<>();
        for (int x = 0; x < 4; x++)
            for (int z = 0; z < 4; z++) {
                t.stump.add(p(x, 64, z));
                trunk.add(p(x, 64, z));
            }
        for (int x = 1; x < 3; x++)
            for (int z = 1; z < 3; z++) trunk.add(p(x, 65, z));
        computeArms(t, trunk);
        assertEquals(2.0f, t.trunkBaseHalf);
        assertEquals(2.0f, t.armOf.get(p(0, 64, 0)).half);
        assertEquals(1.0f, t.armOf.get(p(1, 65, 1)).half);

        // A narrower stump gives every arm the base half-width.
        t = new DetectedTree();
        for (int x = 0; x < 2; x++)
            for (int z = 0; z < 2; z++) t.stump.add(p(x, 64, z));
        computeArms(t, Set.of(p(0, 64, 0), p(0, 64, 1), p(1, 64, 0), p(1, 64, 1), p(0, 65, 0)));
        assertEquals(1.0f, t.trunkBaseHalf);
        assertEquals(1.0f, t.armOf.get(p(0, 65, 0)).half);
    }
}
