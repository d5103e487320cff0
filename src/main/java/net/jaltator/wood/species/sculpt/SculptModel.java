package net.jaltator.wood.species.sculpt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.jaltator.wood.bake.WoodBaker;
import net.jaltator.wood.client.WoodLeafLook;
import net.jaltator.wood.client.WoodTreeCache;
import net.jaltator.wood.registry.ModAttachments;
import net.jaltator.wood.species.SpeciesEditing;
import net.jaltator.wood.tree.DetectedTree;
import net.jaltator.wood.tree.TreeScanner;
import net.jaltator.wood.tree.WoodBakeState;
import net.jaltator.wood.tree.WoodTreeLeaves;
import net.jaltator.wood.tree.WoodTreeLogs;

/**
 * Shows the edited skeleton as real blocks in the live world - wood along the bones, leaves
 * around them. The root log is tagged as a tree root so the shared scanner picks the model up
 * like a real tree. clear() puts every replaced block back.
 */
public final class SculptModel {
    private SculptModel() {}

    /** blocks replaced by the model with their original states, in placement order. */
    private static final Map<BlockPos, BlockState> ORIGINALS = new LinkedHashMap<>();
    private static ServerLevel level;
    /** the log tagged as a tree root, so the scanner picks this tree up. */
    private static BlockPos taggedRoot;

    /** whether model blocks are currently placed. */
    public static boolean active() {
        return !ORIGINALS.isEmpty();
    }

    /** whether leaf blocks are placed along with the wood. */
    public static boolean showFoliage = true;

    /**
     * Write the model into the live world, replacing any previous one. Raw mode skips the bake
     * and lets the scanner decorate the tree with procedural tube geometry instead.
     */
    public static void rebuild(ServerLevel target, SculptTree tree, SculptFoliage foliage, boolean raw) {
        // Clearing first restores the previous model, so ORIGINALS records the real world states
        // and not the old model's blocks.
        clear();
        if (tree == null || tree.nodes().isEmpty()) return;
        // Set after clear(), which nulls it; place() writes through this level.
        level = target;

        List<SculptTree.Node> nodes = tree.nodes();
        Map<Integer, Integer> roles = SculptRoles.compute(nodes);
        var logs = SculptRaster.bones(nodes);
        // Hiding foliage yields an empty set, so only wood is placed.
        var leaves = showFoliage ? SculptRaster.foliage(nodes, roles, foliage, logs) : Set.<BlockPos>of();

        BlockState log = blockOf(logBlock(), Blocks.OAK_LOG).defaultBlockState();
        // Persistent leaves do not decay even when no log is near them.
        BlockState leaf = blockOf(leafBlock(), Blocks.OAK_LEAVES).defaultBlockState()
            .setValue(LeavesBlock.PERSISTENT, true);

        // Logs go in before leaves. A position in both sets ends up as leaf, but its remembered
        // original still comes from the first placement.
        for (BlockPos p : logs) place(p, log);
        for (BlockPos p : leaves) place(p, leaf);

        // root node's position, falling back to the first node
        BlockPos rootPos = BlockPos.containing(tree.node(0) != null ? tree.node(0).x() : nodes.get(0).x(),
            tree.node(0) != null ? tree.node(0).y() : nodes.get(0).y(),
            tree.node(0) != null ? tree.node(0).z() : nodes.get(0).z());
        // raw mode replaces the scanned geometry with tubes along the skeleton
        TreeScanner.postScan = raw ? SculptModel::decorate : null;
        // Reset before the check, so it stays unset when the root is not on a placed log.
        TreeScanner.suppressArchetypeRoot = Long.MIN_VALUE;
        // The root is tagged, baked and marked only when it lands on a rastered log. Otherwise the
        // scanner never sees this model as a rooted tree.
        if (logs.contains(rootPos)) {
            tag(target, rootPos, true);
            taggedRoot = rootPos;
            TreeScanner.suppressArchetypeRoot = rootPos.asLong();
            if (!raw) {
                // drop any earlier bake and bake the committed model afresh
                WoodBakeState.clearBaked(target, rootPos);
                // The bake writes through place(), so baked blocks are remembered too and clear()
                // puts them back.
                WoodBaker.bakeInto(target,rootPos, SculptModel::place);
            }
            WoodBakeState.markBaked(target, rootPos);
        }
        rescanClient();
    }

    /**
     * Replaces the scanned tree's procedural geometry with tapered tube segments along the
     * sculpt skeleton, if the scanned tree contains the tagged root.
     */
    private static void decorate(DetectedTree t) {
        var root = taggedRoot;
        var tree = SculptSession.current();
        // Only the scanned tree holding the tagged root is redecorated; other trees keep their
        // geometry.
        if (root == null || tree == null || !t.logs.contains(root)) return;
        t.rawGeometry = true;
        t.procSegments.clear();

        BlockState bark = blockOf(logBlock(), Blocks.OAK_LOG).defaultBlockState();
        List<SculptTree.Node> nodes = tree.nodes();
        for (SculptTree.Node n : nodes) {
            SculptTree.Node p = n.parent() < 0 ? null : SculptTree.find(nodes, n.parent());
            // The root node has no parent, so it adds no segment of its own.
            if (p == null) continue;
            double dx = n.x() - p.x(), dy = n.y() - p.y(), dz = n.z() - p.z();
            double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // about one sub segment per block of limb length, at least one
            int parts = Math.max(1, (int) Math.ceil(len));
            for (int i = 0; i < parts; i++) {
                double t0 = (double) i / parts, t1 = (double) (i + 1) / parts;
                // each sub segment uses the radius interpolated at its middle
                float r = (float) (p.radius() + (n.radius() - p.radius()) * (t0 + t1) / 2.0);
                t.procSegments.add(new DetectedTree.ProcSegment(root, bark,
                    (float) (p.x() + dx * t0), (float) (p.y() + dy * t0), (float) (p.z() + dz * t0),
                    (float) (p.x() + dx * t1), (float) (p.y() + dy * t1), (float) (p.z() + dz * t1), r, false, false, false));
            }
        }
    }

    private static void rescanClient() {
        Minecraft mc = Minecraft.getInstance();
        // Queued on the client's own thread, since rebuild and clear run on the server thread.
        mc.execute(WoodTreeCache::refresh);
    }

    /** put every replaced block back where it was. */
    public static void clear() {
        // The hooks are detached before the early return, so clear() always unhooks the scanner
        // even when nothing is placed.
        TreeScanner.postScan = null;
        TreeScanner.suppressArchetypeRoot = Long.MIN_VALUE;
        if (level == null || ORIGINALS.isEmpty()) { ORIGINALS.clear(); return; }
        // The root tag and bake mark are dropped before the blocks they point at are restored.
        if (taggedRoot != null) { tag(level, taggedRoot, false); WoodBakeState.clearBaked(level, taggedRoot); taggedRoot = null; }
        WoodTreeLogs.unregister(level, ORIGINALS.keySet());
        WoodTreeLeaves.unregisterAll(level, ORIGINALS.keySet());
        // restore in reverse of placement order
        List<Map.Entry<BlockPos, BlockState>> entries = new ArrayList<>(ORIGINALS.entrySet());
        // Each position appears once and holds the state from before the model first touched it.
        for (int i = entries.size() - 1; i >= 0; i--) level.setBlock(entries.get(i).getKey(), entries.get(i).getValue(), Block.UPDATE_ALL);
        ORIGINALS.clear();
        level = null;
        rescanClient();
    }

    /** runs rebuild on the server thread. */
    public static void rebuildOn(MinecraftServer server, ServerLevel level, SculptTree tree, SculptFoliage foliage, boolean raw) {
        if (server == null || level == null) return;
        server.execute(() -> rebuild(level, tree, foliage, raw));
    }

    /** runs clear on the server thread. */
    public static void clearOn(MinecraftServer server) {
        if (server == null) return;
        server.execute(SculptModel::clear);
    }

    private static Block logBlock() {
        var sp = SpeciesEditing.species;
        return sp == null ? null : BuiltInRegistries.BLOCK.getOptional(sp).orElse(null);
    }

    private static Block leafBlock() {
        var sp = SpeciesEditing.species;
        return sp == null ? null : WoodLeafLook.leafBlock(sp);
    }

    private static Block blockOf(Block found, Block fallback) {
        return found == null ? fallback : found;
    }

    /** place a block, remembering the original so clear can put it back. */
    private static void place(BlockPos pos, BlockState state) {
        // The key is made immutable because callers may pass a mutable position that changes after
        // this call.
        BlockPos key = pos.immutable();
        // Only the first original per position is kept, so placing over a model block never
        // replaces the true original.
        if (!ORIGINALS.containsKey(key)) ORIGINALS.put(key, level.getBlockState(key));
        level.setBlock(key, state, Block.UPDATE_ALL);
    }

    private static void tag(ServerLevel level, BlockPos root, boolean add) {
        // Chunk coordinates are block coordinates divided by 16.
        var chunk = level.getChunk(root.getX() >> 4, root.getZ() >> 4);
        var roots = chunk.getData(ModAttachments.TREE_ROOTS);
        // A new set is built and stored only when it changed, rather than mutating the attached
        // set in place.
        var next = new HashSet<>(roots);
        boolean changed = add ? next.add(root.asLong()) : next.remove(root.asLong());
        if (changed) chunk.setData(ModAttachments.TREE_ROOTS, next);
    }

    /** drop the remembered blocks without writing them back. */
    public static void forget() {
        TreeScanner.postScan = null;
        TreeScanner.suppressArchetypeRoot = Long.MIN_VALUE;
        // Unlike clear(), this leaves the world, the root tag and the bake mark as they are.
        ORIGINALS.clear(); level = null; taggedRoot = null;
    }
}
