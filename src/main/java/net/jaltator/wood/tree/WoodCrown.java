package net.jaltator.wood.tree;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

/**
 * A tree's canopy, derived from its logs. The crown is found by a breadth-first flood outward from
 * the logs through leaf blocks only, at most {@value #REACH} steps deep; leaves that another
 * trunk's crown also reaches are split off.
 */
public final class WoodCrown {
    private WoodCrown() {}

    /** Max number of steps a crown flood travels out from a log. */
    public static final int REACH = 10;

    /** How far around the logs' bounding box to scan for other trunks' logs. */
    private static final int NEAR_SCAN = REACH - 4;

    /**
     * The leaves belonging to {@code ourLogs}: the crown flooded out of them, minus every leaf the
     * crown of another log also reaches. Other logs are found by scanning the box of
     * {@code ourLogs} widened by {@code NEAR_SCAN}, and among the registered logs within
     * {@code 2 * REACH}.
     */
    public static Set<BlockPos> leavesOf(LevelReader level, Set<BlockPos> ourLogs) {
        // An empty set of logs has no crown, so it returns the empty result before the bounding
        // box is built from the MAX/MIN sentinels.
        Set<BlockPos> ours = new LinkedHashSet<>();
        if (ourLogs.isEmpty()) return ours;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : ourLogs) {
            minX = Math.min(minX, p.getX()); maxX = Math.max(maxX, p.getX());
            minY = Math.min(minY, p.getY()); maxY = Math.max(maxY, p.getY());
            minZ = Math.min(minZ, p.getZ()); maxZ = Math.max(maxZ, p.getZ());
        }
        // A foreign log up to 2 * REACH away can reach a leaf that is REACH from both trunks. With
        // REACH 10, the box reaches 20 blocks past the logs on every side.
        int rMinX = minX - REACH * 2, rMinY = minY - REACH * 2, rMinZ = minZ - REACH * 2;
        int rMaxX = maxX + REACH * 2, rMaxY = maxY + REACH * 2, rMaxZ = maxZ + REACH * 2;
        Set<BlockPos> ourCrown = crownLeaves(level, ourLogs, rMinX, rMinY, rMinZ, rMaxX, rMaxY, rMaxZ);
        // With no crown there is nothing to split, so the foreign scan is skipped.
        if (ourCrown.isEmpty()) return ours;
        // Every other log that could share our leaves: first the logs in our widened box, then the
        // registered logs within the search box.
        Set<Long> foreignLogs = new HashSet<>();
        // The position is mutable and reused, so foreign logs are kept as packed longs; storing m
        // itself would let the next set() change the entry.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // NEAR_SCAN is 6, so a single-log trunk scans 13 x 13 x 13 = 2197 blocks.
        for (int x = minX - NEAR_SCAN; x <= maxX + NEAR_SCAN; x++)
        for (int y = minY - NEAR_SCAN; y <= maxY + NEAR_SCAN; y++)
        for (int z = minZ - NEAR_SCAN; z <= maxZ + NEAR_SCAN; z++) {
            m.set(x, y, z);
            if (!ourLogs.contains(m) && TreeBlocks.isLog(level.getBlockState(m))) foreignLogs.add(m.asLong());
        }
        // Registered logs cover the rest of the search box without reading every block. Only
        // positions that are logs right now count.
        for (long l : WoodTreeLogs.registeredIn(level, rMinX, rMinY, rMinZ, rMaxX, rMaxY, rMaxZ)) {
            m.set(BlockPos.getX(l), BlockPos.getY(l), BlockPos.getZ(l));
            if (!ourLogs.contains(m) && TreeBlocks.isLog(level.getBlockState(m))) foreignLogs.add(l);
        }
        // All foreign logs flood in one pass, clipped to the same box as our crown.
        Set<BlockPos> foreignCrown = foreignLogs.isEmpty() ? Set.of()
                : crownLeaves(level, foreignLogs.stream().map(BlockPos::of).toList(), rMinX, rMinY, rMinZ, rMaxX, rMaxY, rMaxZ);
        // A leaf any foreign crown reaches is dropped, even when it is closer to our logs.
        for (BlockPos p : ourCrown) {
            if (!foreignCrown.contains(p)) ours.add(p);
        }
        return ours;
    }

    /** Every leaf {@link #cutCrown} lets fall or releases for {@code movingLogs} under {@code owner}. */
    public static Set<BlockPos> leavesOf(LevelReader level, Set<BlockPos> movingLogs, long owner) {
        return cutCrown(level, movingLogs, owner).full();
    }

    /**
     * The crown of a cut trunk, split by what happens to each leaf: {@code falling} leaves go with
     * the trunk, {@code released} leaves are also claimed by a standing foreign tree.
     */
    public record CutCrown(Set<BlockPos> falling, Set<BlockPos> released) {
        public Set<BlockPos> full() {
            Set<BlockPos> out = new LinkedHashSet<>(falling);
            out.addAll(released);
            return out;
        }
    }

    /**
     * Splits the crown of {@code movingLogs} for {@code owner}. Leaves still reached by the owner's
     * standing logs are skipped. Unclaimed leaves fall unless a foreign crown reaches them; claimed
     * leaves are only taken when {@code owner} claims them, and are released when a standing foreign
     * tree claims them too. With {@code owner == 0} the whole crown from {@link #leavesOf} falls.
     */
    public static CutCrown cutCrown(LevelReader level, Set<BlockPos> movingLogs, long owner) {
        // Owner 0 has no claims to weigh, so nothing is released.
        if (owner == 0L) return new CutCrown(leavesOf(level, movingLogs), Set.of());
        Set<BlockPos> falling = new LinkedHashSet<>();
        Set<BlockPos> released = new LinkedHashSet<>();
        if (movingLogs.isEmpty()) return new CutCrown(falling, released);
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : movingLogs) {
            minX = Math.min(minX, p.getX()); maxX = Math.max(maxX, p.getX());
            minY = Math.min(minY, p.getY()); maxY = Math.max(maxY, p.getY());
            minZ = Math.min(minZ, p.getZ()); maxZ = Math.max(maxZ, p.getZ());
        }
        int rMinX = minX - REACH * 2, rMinY = minY - REACH * 2, rMinZ = minZ - REACH * 2;
        int rMaxX = maxX + REACH * 2, rMaxY = maxY + REACH * 2, rMaxZ = maxZ + REACH * 2;
        Set<BlockPos> crown = crownLeaves(level, movingLogs, rMinX, rMinY, rMinZ, rMaxX, rMaxY, rMaxZ);
        if (crown.isEmpty()) return new CutCrown(falling, released);
        // Logs of the owner that are still standing; the crown they reach stays placed.
        Set<BlockPos> standingOwn = new HashSet<>();
        // Every other log nearby, registered to another tree or to none.
        Set<BlockPos> foreignAll = new HashSet<>();
        // Owners of the foreign logs that are registered and still standing.
        Set<Long> standingForeign = new HashSet<>();
        net.jaltator.wood.tree.WoodTreeLogs.Lookup reg = net.jaltator.wood.tree.WoodTreeLogs.lookup(level);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int x = minX - NEAR_SCAN; x <= maxX + NEAR_SCAN; x++)
        for (int y = minY - NEAR_SCAN; y <= maxY + NEAR_SCAN; y++)
        for (int z = minZ - NEAR_SCAN; z <= maxZ + NEAR_SCAN; z++) {
            m.set(x, y, z);
            // Blocks near the trunk are classified whether or not they are registered.
            classify(level, reg, m, movingLogs, owner, standingOwn, foreignAll, standingForeign);
        }
        for (long l : net.jaltator.wood.tree.WoodTreeLogs.registeredIn(level, rMinX, rMinY, rMinZ, rMaxX, rMaxY, rMaxZ)) {
            m.set(BlockPos.getX(l), BlockPos.getY(l), BlockPos.getZ(l));
            // Registered logs farther out than NEAR_SCAN are added; classify skips any already
            // seen.
            classify(level, reg, m, movingLogs, owner, standingOwn, foreignAll, standingForeign);
        }
        Set<BlockPos> keptOwn = standingOwn.isEmpty() ? Set.of()
                : crownLeaves(level, standingOwn, rMinX, rMinY, rMinZ, rMaxX, rMaxY, rMaxZ);
        // Unregistered logs are in foreignAll, so their crown still shields unclaimed leaves.
        Set<BlockPos> foreignCrown = foreignAll.isEmpty() ? Set.of()
                : crownLeaves(level, foreignAll, rMinX, rMinY, rMinZ, rMaxX, rMaxY, rMaxZ);
        for (BlockPos p : crown) {
            // Our own standing growth stays placed.
            if (keptOwn.contains(p)) continue;
            // This is the stored array itself, so it must not be modified here.
            long[] claims = WoodTreeLeaves.claimsAt(level, p);
            // Unclaimed leaves fall unless a foreign crown reaches them.
            if (claims.length == 0) { if (!foreignCrown.contains(p)) falling.add(p); continue; }
            boolean ours = false;
            boolean othersStanding = false;
            for (long c : claims) {
                if (c == owner) ours = true;
                else if (standingForeign.contains(c)) othersStanding = true;
            }
            // Leaves the owner never claimed stay placed.
            if (!ours) continue;
            // Claimed leaves ignore foreignCrown; only the claimants decide.
            if (othersStanding) released.add(p); else falling.add(p);
        }
        return new CutCrown(falling, released);
    }

    /**
     * Sorts a log at {@code m} not seen before by its registered owner: the owner's logs go to
     * {@code standingOwn}, all others to {@code foreignAll}, and other registered owners to
     * {@code standingForeign}.
     */
    private static void classify(LevelReader level, net.jaltator.wood.tree.WoodTreeLogs.Lookup reg, BlockPos.MutableBlockPos m,
                                 Set<BlockPos> movingLogs, long owner,
                                 Set<BlockPos> standingOwn, Set<BlockPos> foreignAll, Set<Long> standingForeign) {
        // The two scans overlap, so each position is sorted only once. The moving logs are never
        // their own neighbours.
        if (movingLogs.contains(m) || standingOwn.contains(m) || foreignAll.contains(m)) return;
        // A registered position that is no longer a log is ignored.
        if (!TreeBlocks.isLog(level.getBlockState(m))) return;
        long o = reg.ownerOf(m.getX(), m.getY(), m.getZ());
        // m is reused by the caller, so the sets get an immutable copy.
        BlockPos p = m.immutable();
        if (o == owner) standingOwn.add(p);
        else {
            foreignAll.add(p);
            // An owner of 0 means unregistered. The log still counts as foreign, but there is no
            // standing owner to release to.
            if (o != 0L) standingForeign.add(o);
        }
    }

    /**
     * Every leaf reachable from {@code logs} through leaves only (26-neighbourhood), at most
     * {@code REACH} steps out and within the given box.
     */
    private static Set<BlockPos> crownLeaves(LevelReader level, Iterable<BlockPos> logs,
                                             int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        Set<BlockPos> out = new HashSet<>();
        Map<Long, Integer> depth = new HashMap<>();
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        // Logs seed at depth 0 and are deduplicated. They are never added to out, which holds
        // leaves only.
        for (BlockPos p : logs) if (depth.putIfAbsent(p.asLong(), 0) == null) q.add(p);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        while (!q.isEmpty()) {
            BlockPos p = q.poll();
            int d = depth.get(p.asLong());
            // Leaves at depth REACH are kept but not expanded, so no leaf lies deeper than REACH.
            if (d >= REACH) continue;
            for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
            for (int dz = -1; dz <= 1; dz++) {
                if ((dx | dy | dz) == 0) continue;
                int nx = p.getX() + dx, ny = p.getY() + dy, nz = p.getZ() + dz;
                if (nx < minX || nx > maxX || ny < minY || ny > maxY || nz < minZ || nz > maxZ) continue;
                m.set(nx, ny, nz);
                // The queue is FIFO, so the first visit gives the shortest depth, and each
                // position is entered once.
                if (depth.containsKey(m.asLong())) continue;
                // Non-leaf blocks, including other logs, stop the flood.
                if (!TreeBlocks.isLeaf(level.getBlockState(m))) continue;
                // m is reused for the next neighbour, so a copy is stored.
                BlockPos n = m.immutable();
                depth.put(n.asLong(), d + 1);
                out.add(n);
                q.add(n);
            }
        }
        return out;
    }

}
