package net.jaltator.wood.tree;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.jaltator.wood.WoodScanPerf;
import net.jaltator.wood.species.SpeciesAddons;
import net.jaltator.wood.species.SpeciesArchetype;
import net.jaltator.wood.species.SpeciesModels;
import net.jaltator.wood.species.SpeciesReplay;
import net.jaltator.wood.species.SpeciesScope;

/**
 * Detects a tree from a seed log: floods the log cluster, splits it between
 * its sources by multi-source cost Dijkstra, builds the skeleton with trunk
 * and branch roles, collects the leaves and runs the shape passes.
 *
 * - An integrity cap stops pathological floods.
 * - A stump is an upright log resting on terrain. Bases close together are a
 *   single stump.
 * - Ownership cost: up +1, level +2, down +3.
 * - Each log joins the source that reaches it first.
 */
public final class TreeScanner {
    private TreeScanner() {}

    /** Cap on the logs one flood collects. */
    private static final int MAX_LOGS = 6000;
    /** How many leaf steps the leaf trace reaches out from the logs. */
    private static final int LEAF_REACH = 10;
    /** Height band above the lowest stump base within which bases count. */
    private static final int STUMP_BAND = 2;
    /** Horizontal distance within which stump components merge into one. */
    private static final int STUMP_MERGE = 2;
    /**
     * The carried-logs count a trunk child subtree must strictly EXCEED to
     * survive. 0 keeps everything (off). A positive N erases branch subtrees
     * whose carried logs <= N (so N=1 erases solo-log branches, N=2 erases
     * 2-log twigs).
     */
    public static int branchMinCarried = 0;

    /**
     * Ownership path cost by vertical step: up is cheapest, level costs more,
     * down costs most.
     */
    private static final int COST_UP = 1;
    private static final int COST_LEVEL = 2;
    private static final int COST_DOWN = 3;

    /** {@code stump}: which source this node carries back to. */
    private record Node(int cost, BlockPos pos, int stump) {}

    /**
     * Optional transform applied to every {@link DetectedTree} the public
     * entry point returns.
     */
    public static volatile Consumer<DetectedTree> postScan;

    public static DetectedTree scan(LevelReader level, BlockPos seed) {
        DetectedTree out = scanTree(level, seed);
        // The hook is read once into a local, so a concurrent clear between the test and the call
        // cannot make it null.
        Consumer<DetectedTree> h = postScan;
        if (h != null) h.accept(out);
        return out;
    }

    /**
     * When set to a block position ({@link BlockPos#asLong}), the tree whose
     * stump contains that position scans without its species shape params and
     * archetype replay. {@link Long#MIN_VALUE} means off.
     */
    public static volatile long suppressArchetypeRoot = Long.MIN_VALUE;

    /** The stump side length at and above which a tree is a GIANT stump (and gets the giant trunk profile). */
    public static final int GIANT_STUMP_SIDE = 4;

    /** The stump's species model. A model retained in the stump's tags wins over a fresh pick. */
    private static SpeciesModels.Model modelFor(
            LevelReader level, DetectedTree tree, Identifier wood) {
        SpeciesModels.Model retained = SpeciesModels.byRef(
                WoodTreeTags.modelOf(level, tree.stump));
        if (retained != null) return retained;
        // The first stump position is the pick's seed. Callers only reach here with a non-empty
        // stump.
        return SpeciesModels.pick(
                wood, WoodTreeTags.caseOf(level, tree.stump),
                tree.stump.iterator().next().asLong());
    }

    /** True when the stump carries a retained model tag. */
    private static boolean stamped(LevelReader level, DetectedTree tree) {
        // The emptiness test comes first so modelOf is never asked about an empty stump.
        return !tree.stump.isEmpty()
                && WoodTreeTags.modelOf(level, tree.stump) != null;
    }

    /** {@link #suppressArchetypeRoot} test against the stump positions. */
    private static boolean isSuppressed(DetectedTree tree) {
        // The volatile is read once, so every comparison in one call uses the same value.
        long r = suppressArchetypeRoot;
        if (r == Long.MIN_VALUE) return false;
        for (BlockPos p : tree.stump) if (p.asLong() == r) return true;
        return false;
    }

    private static DetectedTree scanTree(LevelReader level, BlockPos seed) {
        DetectedTree tree = new DetectedTree();
        tree.seed = seed.immutable();

        WoodTreeLogs.Lookup registry = WoodTreeLogs.lookup(level);
        // While importing, the flood ignores log ownership.
        boolean trial = WoodTreeTags.importing;
        // Owner 0 during import also skips the registered-leaf lookup below, so leaves are traced
        // instead.
        long logOwner = trial ? 0L : registry.ownerOf(tree.seed);
        long[] perfT = WoodScanPerf.open(level);
        Set<BlockPos> cluster = floodLogs(level, tree.seed, registry, logOwner, trial, tree.woodTypes);
        WoodScanPerf.mark(WoodScanPerf.FLOOD, perfT);

        List<BlockPos> stumps = WoodTreeTags.taggedSources(level, cluster);
        if (stumps.isEmpty()) {
            stumps = new ArrayList<>();
            stumps.add(tree.seed);
        }
        tree.mergeSuspected = stumps.size() > 1;
        // Counts the sources other than the seed's own; it is 0 when the seed stood in as the only
        // source.
        tree.otherStumps = stumps.size() - 1;
        WoodScanPerf.mark(WoodScanPerf.TAGS, perfT);

        // Assign each log to the source that reaches it cheapest and keep
        // the logs of the seed's source.
        Map<BlockPos, Integer> owner = assignOwnership(cluster, stumps);
        // Falls back to source index 0 when the seed has no owner entry.
        int seedOwner = owner.getOrDefault(tree.seed, 0);
        Set<BlockPos> owned = new LinkedHashSet<>();
        for (Map.Entry<BlockPos, Integer> e : owner.entrySet()) {
            if (e.getValue() == seedOwner) owned.add(e.getKey());
        }
        tree.logs.addAll(owned);
        WoodScanPerf.mark(WoodScanPerf.OWNERSHIP, perfT);
        tree.stump.addAll(stumpOf(level, owned, tree.seed));
        // Widen a giant stump BEFORE the skeleton is built from it.
        widenGiantStump(tree, owned);
        WoodScanPerf.mark(WoodScanPerf.STUMP, perfT);

        // The stump's species model supplies the shape params for the passes
        // below; a suppressed tree gets none.
        SpeciesModels.Model model = tree.woodTypes.isEmpty() || tree.stump.isEmpty()
                ? null : modelFor(level, tree, tree.woodTypes.iterator().next());
        // The scope is closed when this block exits, by return or by exception, so the pushed
        // params do not outlast the scan.
        try (SpeciesScope scope = SpeciesScope.push(
                model == null || isSuppressed(tree)
                        ? List.of() : model.params())) {
            // Structure pass: skeleton, child links, carried logs.
            WoodScanPerf.mark(WoodScanPerf.MODEL, perfT);
            buildSkeleton(tree, owned);
            for (Map.Entry<BlockPos, BlockPos> e : tree.parent.entrySet()) {
                tree.children.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey());
            }
            WoodScanPerf.mark(WoodScanPerf.SKELETON, perfT);
            subtreeSizes(tree, tree.carried);
            Map<BlockPos, Integer> carried = tree.carried;

            // Trunk spine: the carried-weight path up, with its per-level slab.
            Set<BlockPos> trunk = new LinkedHashSet<>();
            Set<BlockPos> branches = new LinkedHashSet<>();
            Set<BlockPos> spine = new LinkedHashSet<>();
            // Walks up the heaviest child each step. The first step starts from all stump logs and
            // skips stump children. The walk ends when there is no child or a node comes back.
            for (BlockPos cur = heaviestChild(tree.stump, tree.stump, tree.children, carried);
                 cur != null && spine.add(cur);
                 cur = heaviestChild(List.of(cur), tree.stump, tree.children, carried))
                ;
            Map<Integer, List<BlockPos>> spinePerY = new HashMap<>();
            for (BlockPos sp : spine) spinePerY.computeIfAbsent(sp.getY(), k -> new ArrayList<>()).add(sp);
            Set<BlockPos> trunkSlab = new LinkedHashSet<>(spine);
            ArrayDeque<BlockPos> slabQ = new ArrayDeque<>(spine);
            while (!slabQ.isEmpty()) {
                BlockPos t = slabQ.poll();
                // Slab growth stays on one Y level. A log joins when it is within one block of a
                // spine log on that level, or when an owned log sits directly above or below it.
                // The second rule lets the slab spread across a solid trunk section beyond the
                // spine's ring.
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    BlockPos n = new BlockPos(t.getX() + dx, t.getY(), t.getZ() + dz);
                    if (!owned.contains(n) || tree.stump.contains(n) || trunkSlab.contains(n)) continue;
                    boolean nearSpine = false;
                    List<BlockPos> sps = spinePerY.get(n.getY());
                    if (sps != null) {
                        for (BlockPos sp : sps)
                            if (Math.max(Math.abs(n.getX() - sp.getX()), Math.abs(n.getZ() - sp.getZ())) <= 1) {
                                nearSpine = true;
                                break;
                            }
                    }
                    if (nearSpine || owned.contains(n.above()) || owned.contains(n.below())) {
                        trunkSlab.add(n);
                        slabQ.add(n);
                    }
                }
            }
            for (BlockPos p : owned) {
                // Stump membership is tested first, so a stump log is TRUNK_BASE even if the slab
                // also holds it.
                if (tree.stump.contains(p)) {
                    tree.roles.put(p, DetectedTree.Role.TRUNK_BASE);
                    trunk.add(p);
                } else if (trunkSlab.contains(p)) {
                    tree.roles.put(p, DetectedTree.Role.TRUNK);
                    trunk.add(p);
                } else {
                    branches.add(p);
                }
            }
            // Branch logs with children are BRANCH, the rest BRANCH_TIP.
            // The branch count is every branch log whose parent is a trunk log.
            int branchBases = 0;
            for (BlockPos p : branches) {
                DetectedTree.Role role = tree.children.containsKey(p)
                    ? DetectedTree.Role.BRANCH : DetectedTree.Role.BRANCH_TIP;
                tree.roles.put(p, role);
                BlockPos par = tree.parent.get(p);
                if (par != null && trunk.contains(par)) branchBases++;
            }
            // Set before erasure, so erased branches still count.
            tree.branchCount = branchBases;

            // Erase the whole subtree off each trunk child whose carried
            // logs are at or below the knob. Runs after the branch count,
            // so the count stays raw. 0 keeps everything.
            for (BlockPos p : branches) {
                BlockPos par = tree.parent.get(p);
                // A branch with no carried entry counts as 1 log, so with the knob at 1 it is
                // erased.
                if (par != null && trunk.contains(par) && carried.getOrDefault(p, 1) <= branchMinCarried)
                    eraseSubtree(tree, p);
            }

            // Trunk arms: one per connected clump on each Y level, linked to
            // the arms they grow from.
            computeArms(tree, trunk);
            // The trunk's vertical run, stump base to its highest trunk log.
            tree.trunkHeight = trunkHeight(tree.stump, trunk);
            computeTaper(tree, trunk, branches);
            WoodScanPerf.mark(WoodScanPerf.HIERARCHY, perfT);

            // A registered tree takes the leaves recorded for its owner;
            // otherwise the leaves are traced from the logs.
            Set<BlockPos> registeredLeaves = logOwner == 0L
                    ? Set.<BlockPos>of() : registeredLeaves(level, logOwner, owned);
            if (!registeredLeaves.isEmpty()) {
                tree.leaves.addAll(registeredLeaves);
            } else {
                tree.leaves.addAll(collectLeaves(level, owned, cluster));
            }
            WoodScanPerf.mark(WoodScanPerf.LEAVES, perfT);

            // Baked stumps skip the measure, replay, growth and canopy passes.
            tree.baked = WoodBakeState.stumpBaked(level, tree.stump);
            // The model's leaf, qualified with its pack's addons.
            tree.leaf = model == null ? null
                    : SpeciesAddons.qualify(model.pack(), model.leaf());

            if (!tree.baked) {
                TreeMeasures.computeVines(tree, level);
                WoodScanPerf.mark(WoodScanPerf.VINES, perfT);
                TreeMeasures.computeCanopyProfile(tree);
                WoodScanPerf.mark(WoodScanPerf.CANOPY, perfT);
                TreeMeasures.computeBranchSchema(tree);
                WoodScanPerf.mark(WoodScanPerf.BRANCH_SCHEMA, perfT);
                TreeMeasures.computeFoliageSchema(tree, level);
                WoodScanPerf.mark(WoodScanPerf.FOLIAGE_SCHEMA, perfT);
                // Replay the species archetype unless the tree is suppressed.
                if (model != null && !isSuppressed(tree)) {
                    SpeciesArchetype archetype = model.archetype();
                    if (archetype != null)
                        SpeciesReplay.apply(tree, archetype, level,
                                !stamped(level, tree));
                }
                WoodScanPerf.mark(WoodScanPerf.ARCHETYPE, perfT);
            }

            // Roots and protrusions are generated for baked trees too.
            TreeProcDetail.generateRoots(tree, level);
            TreeProcDetail.generateProtrusions(tree, level);
            WoodScanPerf.mark(WoodScanPerf.PROC_DETAIL, perfT);
            if (!tree.baked) {
                TreeGrowth.generateGrowth(tree, level);
                WoodScanPerf.mark(WoodScanPerf.GROWTH, perfT);
                TreeFoliage.fillCanopy(tree, level);
                WoodScanPerf.mark(WoodScanPerf.FILL_CANOPY, perfT);
            }

            computeBbox(tree);
            tree.ensureStumpOrigin();
            WoodScanPerf.mark(WoodScanPerf.TAIL, perfT);

            boolean grown = false;
            // Grown is true when any trunk arm has procedurally added content.
            for (DetectedTree.TrunkArm a : tree.trunkArms) { if (a.procAdded) { grown = true; break; } }
            WoodScanPerf.scan(level, grown, tree.leaves.size(), tree.procLeaves.size());
            return tree;
        }
    }

    /**
     * Flood the 26-connected logs from the seed, up to {@link #MAX_LOGS},
     * keeping only logs of the seed's owner unless {@code anyOwner}. Every
     * wood type met is added to {@code woodTypes}.
     */
    private static Set<BlockPos> floodLogs(
            LevelReader level, BlockPos seed, WoodTreeLogs.Lookup registry,
            long seedOwner, boolean anyOwner, Set<Identifier> woodTypes) {
        Set<BlockPos> out = new LinkedHashSet<>();
        Block lastBlock = null;
        BlockState seedState = level.getBlockState(seed);
        if (TreeBlocks.isLog(seedState)) {
            lastBlock = seedState.getBlock();
            woodTypes.add(TreeBlocks.id(seedState));
        }
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        // The seed is kept even when it is not a log.
        out.add(seed);
        q.add(seed);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        LongOpenHashSet visited = new LongOpenHashSet();
        visited.add(seed.asLong());
        // The cap is checked only before each poll, so one log can still add up to 26 neighbours;
        // a flood can end with up to MAX_LOGS + 25 logs.
        while (!q.isEmpty() && out.size() < MAX_LOGS) {
            BlockPos p = q.poll();
            for (int[] o : TreeScanUtil.OFF26) {
                m.setWithOffset(p, o[0], o[1], o[2]);
                // A cell is marked visited before its state is read, so a non-log cell is read
                // once and never retried from another neighbour.
                if (!visited.add(m.asLong())) continue;
                BlockState st = level.getBlockState(m);
                // Logs owned by another tree are not crossed.
                if (!TreeBlocks.isLog(st)
                        || !(anyOwner
                        || registry.ownerOf(m.getX(), m.getY(), m.getZ()) == seedOwner))
                    continue;
                // woodTypes is a set, so repeats are harmless; comparing with the last block only
                // skips re-reading the id while the wood stays the same.
                if (st.getBlock() != lastBlock) {
                    lastBlock = st.getBlock();
                    woodTypes.add(TreeBlocks.id(st));
                }
                BlockPos ip = m.immutable();
                out.add(ip);
                q.add(ip);
            }
        }
        return out;
    }

    /** The shorter horizontal side of the cells' bounding box; 0 when empty. */
    static int minSide(Set<BlockPos> cells) {
        if (cells.isEmpty()) return 0;
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : cells) {
            minX = Math.min(minX, p.getX()); maxX = Math.max(maxX, p.getX());
            minZ = Math.min(minZ, p.getZ()); maxZ = Math.max(maxZ, p.getZ());
        }
        // Example: x from 10 to 13 and z from 5 to 6 give min(4, 2) = 2.
        return Math.min(maxX - minX + 1, maxZ - minZ + 1);
    }

    /** A stump at least {@link #GIANT_STUMP_SIDE} wide takes in every owned log horizontally connected to it on its levels. */
    private static void widenGiantStump(DetectedTree tree, Set<BlockPos> owned) {
        // Stays on each stump log's own Y level. A log is queued only when it newly joins the
        // stump, so the flood ends when no new logs join.
        if (tree.stump.isEmpty() || minSide(tree.stump) < GIANT_STUMP_SIDE) return;
        ArrayDeque<BlockPos> q = new ArrayDeque<>(tree.stump);
        while (!q.isEmpty()) {
            BlockPos p = q.poll();
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    BlockPos n = new BlockPos(p.getX() + dx, p.getY(), p.getZ() + dz);
                    if (owned.contains(n) && tree.stump.add(n)) q.add(n);
                }
        }
    }

    // ── Stumps ───────────────────────────────────────────────────────────

    /**
     * Stump bases (upright logs standing on terrain) within
     * {@link #STUMP_BAND} of the lowest base, grouped into 26-connected
     * components, with close components merged.
     */
    public static List<Set<BlockPos>> findStumps(LevelReader level, Set<BlockPos> cluster) {
        Set<BlockPos> base = new LinkedHashSet<>();
        int minBaseY = Integer.MAX_VALUE;
        for (BlockPos p : cluster) {
            if (!TreeBlocks.isUpright(level.getBlockState(p))) continue;
            BlockState below = level.getBlockState(p.below());
            // A base rests on something other than a log, air or leaves.
            if (TreeBlocks.isLog(below) || below.isAir() || TreeBlocks.isLeaf(below)) continue;
            base.add(p);
            minBaseY = Math.min(minBaseY, p.getY());
        }
        if (!base.isEmpty()) {
            // Bases more than two above the lowest base are dropped. Example: with the lowest base
            // at 64, bases at 64 to 66 stay.
            int cutY = minBaseY + 2;
            base.removeIf(p -> p.getY() > cutY);
        }
        List<Set<BlockPos>> comps = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        for (BlockPos b : base) {
            if (seen.contains(b)) continue;
            Set<BlockPos> comp = new LinkedHashSet<>();
            ArrayDeque<BlockPos> q = new ArrayDeque<>();
            comp.add(b);
            q.add(b);
            seen.add(b);
            BlockPos.MutableBlockPos bm = new BlockPos.MutableBlockPos();
            while (!q.isEmpty()) {
                BlockPos p = q.poll();
                for (int[] o : TreeScanUtil.OFF26) {
                    bm.setWithOffset(p, o[0], o[1], o[2]);
                    if (!base.contains(bm) || seen.contains(bm)) continue;
                    BlockPos n = bm.immutable();
                    seen.add(n);
                    comp.add(n);
                    q.add(n);
                }
            }
            comps.add(comp);
        }
        return mergeCloseStumps(comps);
    }

    /**
     * Fuse stump components whose bases sit within {@link #STUMP_MERGE}
     * horizontally, until no two are that close.
     */
    private static List<Set<BlockPos>> mergeCloseStumps(List<Set<BlockPos>> comps) {
        boolean merged = true;
        while (merged) {
            merged = false;
            // After every merge the scan restarts from the beginning, because the grown set can
            // now be close to a pair already checked. The input list is changed in place.
            for (int i = 0; i < comps.size() && !merged; i++)
                for (int j = i + 1; j < comps.size(); j++)
                    if (horizClose(comps.get(i), comps.get(j), STUMP_MERGE)) {
                        comps.get(i).addAll(comps.remove(j));
                        merged = true;
                        break;
                    }
        }
        return comps;
    }

    private static boolean horizClose(Set<BlockPos> a, Set<BlockPos> b, int d) {
        for (BlockPos pa : a)
            for (BlockPos pb : b)
                if (Math.abs(pa.getX() - pb.getX()) <= d && Math.abs(pa.getZ() - pb.getZ()) <= d) return true;
        return false;
    }

    // ── Ownership ───────────────────────────────────────────────────────

    /** Multi-source Dijkstra within the cluster: each log joins the source that reaches it cheapest. Maps each log to its source index. */
    private static Map<BlockPos, Integer> assignOwnership(Set<BlockPos> cluster, List<BlockPos> sources) {
        Map<BlockPos, Integer> owner = new HashMap<>();
        PriorityQueue<Node> pq = new PriorityQueue<>(Comparator.comparingInt(Node::cost));
        for (int i = 0; i < sources.size(); i++)
            if (cluster.contains(sources.get(i))) pq.add(new Node(0, sources.get(i), i));
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        while (!pq.isEmpty()) {
            Node cur = pq.poll();
            // A node can be queued several times at different costs; only its first (cheapest) pop
            // settles it and the rest are skipped.
            if (owner.containsKey(cur.pos)) continue;
            owner.put(cur.pos, cur.stump);
            for (int[] o : TreeScanUtil.OFF26) {
                m.setWithOffset(cur.pos, o[0], o[1], o[2]);
                if (!cluster.contains(m) || owner.containsKey(m)) continue;
                BlockPos n = m.immutable();
                // Example: three steps up cost 3, three level steps cost 6, and one up then one
                // down cost 4. The comparator ignores the source index, so on equal cost the owner
                // is whichever node the queue yields first.
                pq.add(new Node(cur.cost + edgeCost(cur.pos, n), n, cur.stump));
            }
        }
        return owner;
    }

    private static int edgeCost(BlockPos from, BlockPos to) {
        // Only the sign of the vertical step counts, so a diagonal step such as (1,1,1) costs the
        // same as a straight step up.
        int dy = to.getY() - from.getY();
        if (dy > 0) return COST_UP;
        if (dy == 0) return COST_LEVEL;
        return COST_DOWN;
    }

    /** The trunk's vertical extent, from the lowest stump log (or lowest trunk log without a stump) to the highest trunk log. */
    private static int trunkHeight(Set<BlockPos> stump, Set<BlockPos> trunk) {
        if (trunk.isEmpty()) return 0;
        int baseY = Integer.MAX_VALUE;
        int topY = Integer.MIN_VALUE;
        for (BlockPos p : stump) baseY = Math.min(baseY, p.getY());
        // No stump logs means the lowest trunk log is the base. Example: base 64 and top 70 give a
        // height of 7.
        if (baseY == Integer.MAX_VALUE)
            for (BlockPos p : trunk) baseY = Math.min(baseY, p.getY());
        for (BlockPos p : trunk) topY = Math.max(topY, p.getY());
        return topY - baseY + 1;
    }

    // ── Skeleton / structure pass ─────────────────────────────────────────

    private record BNode(double cost, BlockPos pos, BlockPos from) {}

    private static double dist(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Trunk taper runs from 0.0 at the trunk's lowest log to 1.0 at its top.
     * A branch log's taper is its distance from its branch's base log over
     * the longest such distance on that branch.
     */
    private static void computeTaper(DetectedTree tree, Set<BlockPos> trunk, Set<BlockPos> branches) {
        int baseY = Integer.MAX_VALUE;
        for (BlockPos p : trunk) baseY = Math.min(baseY, p.getY());
        int topY = Integer.MIN_VALUE;
        for (BlockPos p : trunk) topY = Math.max(topY, p.getY());
        // At least 1, so a trunk on a single level divides by 1 and every trunk log gets 0.0.
        // Example: base 64, top 74, a log at 69 gives 0.5.
        int span = Math.max(1, topY - baseY);
        for (BlockPos p : trunk)
            tree.taper.put(p, TreeScanUtil.clamp01((float) (p.getY() - baseY) / span));

        // Each branch log walks to its attach and reads its own span from there.
        Map<BlockPos, Integer> distAttach = new HashMap<>();
        Map<BlockPos, BlockPos> branchBase = new HashMap<>();
        for (BlockPos p : branches) {
            int d = 0;
            BlockPos cur = p;
            BlockPos par;
            // Walks parents while they stay branch logs. d counts the steps, and cur ends on the
            // branch log attached to the trunk, or to a parentless log.
            while ((par = tree.parent.get(cur)) != null && branches.contains(par)) { cur = par; d++; }
            distAttach.put(p, d);
            branchBase.put(p, cur);
        }
        Map<BlockPos, Integer> maxByBase = new HashMap<>();
        for (BlockPos p : branches) maxByBase.merge(branchBase.get(p), distAttach.get(p), Math::max);
        for (BlockPos p : branches) {
            // Example: a branch whose farthest log is 4 steps out gives a log 2 steps out a taper
            // of 0.5. A single-log branch divides by 1 and gets 0.0.
            int m = Math.max(1, maxByBase.get(branchBase.get(p)));
            tree.taper.put(p, TreeScanUtil.clamp01((float) distAttach.get(p) / m));
        }
    }

    /**
     * Grow the skeleton as a single multi-source shortest-path tree: every
     * stump log is a source at cost 0, and Dijkstra walks the owned logs
     * (26-conn, step length as cost) outward. Each log records the
     * neighbour it was reached from as its parent.
     */
    private static void buildSkeleton(DetectedTree tree, Set<BlockPos> owned) {
        PriorityQueue<BNode> pq = new PriorityQueue<>(Comparator.comparingDouble(BNode::cost));
        Set<BlockPos> seen = new HashSet<>();
        for (BlockPos s : tree.stump) pq.add(new BNode(0.0, s, null));
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        while (!pq.isEmpty()) {
            BNode cur = pq.poll();
            // Every stump log starts at cost 0 and all steps have a positive cost, so stump logs
            // settle first and get no parent. Owned logs the stump cannot reach get no parent
            // either.
            if (!seen.add(cur.pos)) continue;
            if (cur.from != null) tree.parent.put(cur.pos, cur.from);
            for (int i = 0; i < TreeScanUtil.OFF26.length; i++) {
                int[] o = TreeScanUtil.OFF26[i];
                m.setWithOffset(cur.pos, o[0], o[1], o[2]);
                if (!owned.contains(m) || seen.contains(m)) continue;
                BlockPos n = m.immutable();
                pq.add(new BNode(cur.cost + TreeScanUtil.DIST26[i], n, cur.pos));
            }
        }
    }

    /** Marks every log from {@code root} down its child links as erased. Used by {@link #branchMinCarried}. */
    private static void eraseSubtree(DetectedTree tree, BlockPos root) {
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        q.add(root);
        while (!q.isEmpty()) {
            BlockPos p = q.poll();
            // A log already erased stops the walk there, so nothing is erased twice.
            if (!tree.erased.add(p)) continue;
            q.addAll(tree.children.getOrDefault(p, List.of()));
        }
    }

    /**
     * The child of any node in {@code from}, outside {@code exclude}, with the
     * most carried logs; on a tie the first one found wins. Null when there
     * is none.
     */
    private static BlockPos heaviestChild(Collection<BlockPos> from, Set<BlockPos> exclude,
                                          Map<BlockPos, List<BlockPos>> children,
                                          Map<BlockPos, Integer> carried) {
        BlockPos best = null;
        int bc = -1;
        for (BlockPos n : from)
            for (BlockPos c : children.getOrDefault(n, List.of())) {
                if (exclude.contains(c)) continue;
                // A child with no carried entry counts as 1; a strict > keeps the first child
                // found on a tie.
                int cc = carried.getOrDefault(c, 1);
                if (cc > bc) { bc = cc; best = c; }
            }
        return best;
    }

    /** Every skeleton node's subtree size (itself plus all descendants), written into {@code size}. */
    private static void subtreeSizes(DetectedTree tree, Map<BlockPos, Integer> size) {
        List<BlockPos> order = new ArrayList<>();
        // Depth-first from every stump log, so each node is listed after its parent.
        ArrayDeque<BlockPos> stack = new ArrayDeque<>(tree.stump);
        while (!stack.isEmpty()) {
            BlockPos p = stack.pop();
            order.add(p);
            for (BlockPos c : tree.children.getOrDefault(p, List.of())) stack.push(c);
        }
        // Children come after their parents in order, so sum it backwards.
        for (int i = order.size() - 1; i >= 0; i--) {
            BlockPos p = order.get(i);
            int s = 1;
            for (BlockPos c : tree.children.getOrDefault(p, List.of())) s += size.getOrDefault(c, 0);
            size.put(p, s);
        }
    }

    // ── Trunk arms ───────────────────────────────────────────────────────

    /**
     * Group the trunk into arms, one per 8-connected clump on each Y level.
     * Each arm links to the arms holding its logs' skeleton parents; an arm
     * left without a parent above the base level links to the nearest arm
     * below. Also sets the trunk base half-width, the giant trunk profile and
     * the total carried logs.
     */
    private static void computeArms(DetectedTree tree, Set<BlockPos> trunk) {
        // A one-log stump gives 0.5, a giant 4-wide stump 2.
        int stumpSide = minSide(tree.stump);
        tree.trunkBaseHalf = Math.max(0.5F, stumpSide / 2F);
        boolean giant = stumpSide >= GIANT_STUMP_SIDE;
        int total = 0;
        for (BlockPos s : tree.stump) total += tree.carried.getOrDefault(s, 0);
        tree.carriedTotal = total;

        // Levels bottom up, so the arms list runs from the base to the top.
        Map<Integer, List<BlockPos>> levels = new java.util.TreeMap<>();
        for (BlockPos p : trunk) levels.computeIfAbsent(p.getY(), k -> new ArrayList<>()).add(p);
        for (Map.Entry<Integer, List<BlockPos>> e : levels.entrySet()) {
            Set<BlockPos> left = new LinkedHashSet<>(e.getValue());
            while (!left.isEmpty()) {
                BlockPos start = left.iterator().next();
                left.remove(start);
                Set<BlockPos> clump = new LinkedHashSet<>();
                ArrayDeque<BlockPos> q = new ArrayDeque<>();
                q.add(start);
                while (!q.isEmpty()) {
                    BlockPos p = q.poll();
                    clump.add(p);
                    for (int dx = -1; dx <= 1; dx++)
                        for (int dz = -1; dz <= 1; dz++) {
                            BlockPos n = new BlockPos(p.getX() + dx, p.getY(), p.getZ() + dz);
                            if (left.remove(n)) q.add(n);
                        }
                }
                float sx = 0, sz = 0;
                BlockPos rep = start;
                int repCarried = -1, carried = 0;
                for (BlockPos c : clump) {
                    sx += c.getX() + 0.5F;
                    sz += c.getZ() + 0.5F;
                    int cc = tree.carried.getOrDefault(c, 1);
                    if (cc > repCarried) { repCarried = cc; rep = c; }
                    // Only logs entering the clump from outside add their subtree, so the clump's
                    // own logs are not counted twice.
                    BlockPos par = tree.parent.get(c);
                    if (par == null || !clump.contains(par)) carried += cc;
                }
                DetectedTree.TrunkArm arm = new DetectedTree.TrunkArm(
                        rep, e.getKey(), sx / clump.size(), sz / clump.size(), carried);
                // Giant profile: each arm keeps its own width as the trunk narrows; other trunks
                // keep the base width and thin by the carried load.
                arm.half = giant ? Math.max(0.5F, minSide(clump) / 2F) : tree.trunkBaseHalf;
                tree.trunkArms.add(arm);
                for (BlockPos c : clump) tree.armOf.put(c, arm);
            }
        }
        if (tree.trunkArms.isEmpty()) return;

        for (BlockPos c : trunk) {
            BlockPos par = tree.parent.get(c);
            DetectedTree.TrunkArm arm = tree.armOf.get(c);
            DetectedTree.TrunkArm pa = par == null ? null : tree.armOf.get(par);
            if (pa != null && pa != arm && !arm.parents.contains(pa)) arm.parents.add(pa);
        }
        int baseY = tree.trunkArms.get(0).y;
        for (DetectedTree.TrunkArm arm : tree.trunkArms) {
            if (!arm.parents.isEmpty() || arm.y == baseY) continue;
            // The nearest arm below: the highest level under this one, then the closest centre.
            DetectedTree.TrunkArm best = null;
            float bestD = Float.MAX_VALUE;
            for (DetectedTree.TrunkArm a : tree.trunkArms) {
                if (a.y >= arm.y || (best != null && a.y < best.y)) continue;
                float d = (a.cx - arm.cx) * (a.cx - arm.cx) + (a.cz - arm.cz) * (a.cz - arm.cz);
                if (best == null || a.y > best.y || d < bestD) { best = a; bestD = d; }
            }
            arm.parents.add(best);
        }
    }

    /**
     * The stump of the seed's tree: among the {@link #findStumps stumps} of the owned logs, the
     * one holding the seed, else the one nearest to it. Empty when no owned log stands on terrain.
     */
    private static Collection<BlockPos> stumpOf(LevelReader level, Set<BlockPos> owned, BlockPos seed) {
        Set<BlockPos> best = Set.of();
        double bestD = Double.MAX_VALUE;
        for (Set<BlockPos> s : findStumps(level, owned)) {
            if (s.contains(seed)) return s;
            for (BlockPos p : s) {
                double d = dist(p, seed);
                if (d < bestD) { bestD = d; best = s; }
            }
        }
        return best;
    }

    /**
     * The leaves registered to {@code owner} within {@link #LEAF_REACH} of the owned logs' box.
     * Only positions that are leaves right now count.
     */
    private static Set<BlockPos> registeredLeaves(LevelReader level, long owner, Set<BlockPos> owned) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : owned) {
            minX = Math.min(minX, p.getX()); maxX = Math.max(maxX, p.getX());
            minY = Math.min(minY, p.getY()); maxY = Math.max(maxY, p.getY());
            minZ = Math.min(minZ, p.getZ()); maxZ = Math.max(maxZ, p.getZ());
        }
        Set<BlockPos> out = new LinkedHashSet<>();
        if (owned.isEmpty()) return out;
        for (BlockPos p : WoodTreeLeaves.ownedBy(level, owner, minX - LEAF_REACH, minY - LEAF_REACH, minZ - LEAF_REACH,
                maxX + LEAF_REACH, maxY + LEAF_REACH, maxZ + LEAF_REACH))
            if (TreeBlocks.isLeaf(level.getBlockState(p))) out.add(p);
        return out;
    }

    /**
     * Trace the leaves from the logs: every leaf reached through leaves (26-neighbourhood) goes to
     * the logs that reach it in the fewest steps, at most {@link #LEAF_REACH} out, and is kept when
     * those are owned logs (a tie is kept). The other logs of the cluster compete, and so do the
     * logs outside it touching the leaves (a neighbouring tree).
     */
    private static Collection<BlockPos> collectLeaves(LevelReader level, Set<BlockPos> owned, Set<BlockPos> cluster) {
        // Pass 1: the leaves within twice the reach, and the outside logs they touch. An outside
        // log that beats the owned logs to a leaf within the reach gets there through these leaves.
        Long2IntOpenHashMap depth = new Long2IntOpenHashMap();
        depth.defaultReturnValue(-1);
        LongOpenHashSet probed = new LongOpenHashSet();
        LongOpenHashSet outside = new LongOpenHashSet();
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        for (BlockPos p : cluster) {
            depth.put(p.asLong(), 0);
            probed.add(p.asLong());
            q.add(p);
        }
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        while (!q.isEmpty()) {
            BlockPos p = q.poll();
            int d = depth.get(p.asLong());
            if (d >= 2 * LEAF_REACH) continue;
            for (int[] o : TreeScanUtil.OFF26) {
                m.setWithOffset(p, o[0], o[1], o[2]);
                if (!probed.add(m.asLong())) continue;
                BlockState st = level.getBlockState(m);
                if (TreeBlocks.isLeaf(st)) {
                    depth.put(m.asLong(), d + 1);
                    q.add(m.immutable());
                } else if (TreeBlocks.isLog(st)) {
                    outside.add(m.asLong());
                }
            }
        }

        // Pass 2: all logs flood the leaves of pass 1 together, the owned ones queued first. A
        // leaf is marked owned when owned logs reach it, first or at the same step.
        Long2IntOpenHashMap steps = new Long2IntOpenHashMap();
        LongOpenHashSet ours = new LongOpenHashSet();
        for (BlockPos p : owned) {
            steps.put(p.asLong(), 0);
            ours.add(p.asLong());
            q.add(p);
        }
        for (BlockPos p : cluster) if (!owned.contains(p)) { steps.put(p.asLong(), 0); q.add(p); }
        for (long k : outside) { steps.put(k, 0); q.add(BlockPos.of(k)); }
        Set<BlockPos> out = new LinkedHashSet<>();
        while (!q.isEmpty()) {
            BlockPos p = q.poll();
            int d = steps.get(p.asLong());
            // All of a step's cells are polled before the next step's, so a leaf's mark is final
            // by the time it is polled.
            boolean mine = ours.contains(p.asLong());
            if (mine && d > 0) out.add(p);
            if (d >= LEAF_REACH) continue;
            for (int[] o : TreeScanUtil.OFF26) {
                m.setWithOffset(p, o[0], o[1], o[2]);
                long k = m.asLong();
                if (depth.get(k) <= 0) continue;
                if (!steps.containsKey(k)) {
                    steps.put(k, d + 1);
                    if (mine) ours.add(k);
                    q.add(m.immutable());
                } else if (mine && steps.get(k) == d + 1) {
                    ours.add(k);
                }
            }
        }
        return out;
    }

    /** The box of the logs and leaves; min and max stay null when there are none. */
    private static void computeBbox(DetectedTree tree) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (Set<BlockPos> cells : List.of(tree.logs, tree.leaves))
            for (BlockPos p : cells) {
                minX = Math.min(minX, p.getX()); maxX = Math.max(maxX, p.getX());
                minY = Math.min(minY, p.getY()); maxY = Math.max(maxY, p.getY());
                minZ = Math.min(minZ, p.getZ()); maxZ = Math.max(maxZ, p.getZ());
            }
        if (minX == Integer.MAX_VALUE) return;
        tree.min = new BlockPos(minX, minY, minZ);
        tree.max = new BlockPos(maxX, maxY, maxZ);
    }
}
