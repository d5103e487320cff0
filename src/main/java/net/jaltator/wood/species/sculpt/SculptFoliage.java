package net.jaltator.wood.species.sculpt;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The sculpt's foliage data, held beside the {@link SculptTree.Node} list.
 *
 * <p>Leaves are <b>tufts</b> on nodes: each node may carry a cluster of cells.
 *
 * <p>Everything is keyed by node id, with a bounded undo history for edits.
 */
public final class SculptFoliage {

    /** One cell of a tuft. */
    public record Cell(int x, int y, int z) {}

    /** How many leaf edits the undo history keeps. */
    private static final int UNDO_DEPTH = 64;

    /**
     * Keyed by node id in insertion order. A node can keep an entry holding an empty set once its
     * cells are doused, so organs() may list bare nodes.
     */
    private final Map<Integer, Set<Cell>> byOrgan = new LinkedHashMap<>();
    private final Deque<Runnable> undo = new ArrayDeque<>();

    /** The tuft carried by one node (empty when none). */
    public Set<Cell> tuft(int nodeId) {
        Set<Cell> s = byOrgan.get(nodeId);
        // Returns the live set, so edits made through it bypass undo. A missing node gets an
        // immutable empty set.
        return s == null ? Set.of() : s;
    }

    /** No leaf at any organ. */
    public boolean isEmpty() { return byOrgan.values().stream().allMatch(Set::isEmpty); }

    /** The node ids that have a tuft entry. */
    public Set<Integer> organs() { return byOrgan.keySet(); }

    /** How many nodes of one organ role carry a non-empty tuft. */
    public int organsCarrying(List<SculptTree.Node> nodes, Map<Integer, Integer> roles, int organ) {
        int n = 0;
        for (Map.Entry<Integer, Set<Cell>> e : byOrgan.entrySet()) {
            if (roles.getOrDefault(e.getKey(), -1) == organ && !e.getValue().isEmpty()) n++;
        }
        return n;
    }

    /** Light one cell. Returns false when it was already lit. */
    public boolean add(int nodeId, Cell c) {
        Set<Cell> set = byOrgan.computeIfAbsent(nodeId, k -> new LinkedHashSet<>());
        if (!set.add(c)) return false;
        // The undo step holds this set object itself, not the node id.
        pushUndo(() -> set.remove(c));
        return true;
    }

    /** Douse one cell. */
    public boolean remove(int nodeId, Cell c) {
        Set<Cell> set = byOrgan.get(nodeId);
        // Dousing the last cell leaves an empty set in the map rather than dropping the entry.
        if (set == null || !set.remove(c)) return false;
        pushUndo(() -> set.add(c));
        return true;
    }

    /**
     * Copy a node's tuft to every node of the same organ role that has none.
     * Nodes that already carry leaves keep them.
     *
     * @return how many nodes were filled
     */
    public int spreadToType(List<SculptTree.Node> nodes, Map<Integer, Integer> roles, int fromNode, int organ) {
        Set<Cell> src = tuft(fromNode);
        if (src.isEmpty()) return 0;
        List<Integer> targets = organsOfType(nodes, roles, organ);
        Map<Integer, Set<Cell>> added = new LinkedHashMap<>();
        Map<Integer, Set<Cell>> prior = new LinkedHashMap<>();
        for (int id : targets) {
            if (id == fromNode) continue;
            Set<Cell> own = tuft(id);
            // An absent entry and an empty one both count as bare. Each target gets its own copy,
            // so later edits to one tuft leave the others alone.
            if (own.isEmpty()) added.put(id, new LinkedHashSet<>(src));
            if (own.isEmpty() && byOrgan.containsKey(id)) prior.put(id, byOrgan.get(id));
        }
        if (added.isEmpty()) return 0;
        byOrgan.putAll(added);
        // Undo drops the filled entries or puts back their old empty sets, as one step for the whole spread.
        pushUndo(() -> added.keySet().forEach(id -> {
            if (prior.containsKey(id)) byOrgan.put(id, prior.get(id));
            else byOrgan.remove(id);
        }));
        return added.size();
    }

    /** Paste a tuft onto one organ node, replacing what it had. */
    public int pasteInto(int nodeId, Collection<Cell> cells) {
        // The old set is read first so undo can put that exact object back, or remove the entry
        // when there was none. An empty paste changes nothing and records no undo.
        Set<Cell> old = byOrgan.get(nodeId);
        if (cells.isEmpty()) return 0;
        byOrgan.put(nodeId, new LinkedHashSet<>(cells));
        pushUndo(() -> {
            if (old == null) byOrgan.remove(nodeId);
            else byOrgan.put(nodeId, old);
        });
        return cells.size();
    }

    /** Strip one organ node bare. */
    public int clearOrgan(int nodeId) {
        Set<Cell> old = byOrgan.remove(nodeId);
        // The entry is removed even when its set was empty, and undo is recorded whenever an
        // entry was removed.
        if (old == null) return 0;
        pushUndo(() -> byOrgan.put(nodeId, old));
        return old.size();
    }

    /** Roll back the last edit to leaves. */
    public boolean undo() {
        // Newest edit first.
        Runnable r = undo.pollLast();
        if (r == null) return false;
        r.run();
        return true;
    }

    /** Overwrite one organ's tuft without recording undo; an empty list removes it. */
    public void set(int nodeId, List<Cell> cells) {
        // Duplicate cells in the list collapse into one.
        if (cells.isEmpty()) byOrgan.remove(nodeId);
        else byOrgan.put(nodeId, new LinkedHashSet<>(cells));
    }

    // ---- tree geometry a leaf cares about ---------------------------

    /**
     * Where a leaf sits and which way it points: the node position snapped to
     * block centres, and azimuth = the angle of the node's horizontal XZ offset
     * from its parent (0 for trunk nodes, roots, or near-vertical links).
     *
     * @return {@code [x, y, z, azimuth]}, or null if the node is gone
     */
    public static double[] frameOf(List<SculptTree.Node> nodes, int nodeId) {
        return frameOf(nodes, nodeId, SculptRoles.compute(nodes));
    }

    /** {@link #frameOf(List, int)} with the role map already computed. */
    public static double[] frameOf(List<SculptTree.Node> nodes, int nodeId, Map<Integer, Integer> roles) {
        SculptTree.Node n = SculptTree.find(nodes, nodeId);
        if (n == null) return null;
        double azimuth = 0;
        // Role 0 is the trunk here, and a null role map is allowed.
        boolean trunk = roles != null && roles.getOrDefault(nodeId, -1) == 0;
        SculptTree.Node p = (trunk || n.parent() < 0) ? null : SculptTree.find(nodes, n.parent());
        if (p != null) {
            double dx = n.x() - p.x(), dz = n.z() - p.z();
            // The squared horizontal offset must exceed 1/16, so the node must sit more than 0.25
            // blocks off its parent in XZ. The azimuth is in radians, from -π to π.
            if (dx * dx + dz * dz > 1.0 / 16) azimuth = Math.atan2(dz, dx);
        }
        return new double[] { snap(n.x()), snap(n.y()), snap(n.z()), azimuth };
    }

    /** The centre of the block holding {@code v}. */
    public static double snap(double v) { return Math.floor(v) + 0.5; }

    /** The organ nodes of one chain role. */
    public static List<Integer> organsOfType(List<SculptTree.Node> nodes, Map<Integer, Integer> roles, int organ) {
        return nodes.stream().map(SculptTree.Node::id)
                .filter(id -> roles.getOrDefault(id, -1) == organ).toList();
    }

    /** The trunk's height above the root node (at least 0.001, 1 when there is no root). */
    public static float trunkHeight(List<SculptTree.Node> nodes, Map<Integer, Integer> roles) {
        // Node id 0 is taken as the root.
        SculptTree.Node root = SculptTree.find(nodes, 0);
        if (root == null) return 1;
        float top = root.y();
        for (SculptTree.Node n : nodes) {
            if (roles.getOrDefault(n.id(), -1) == 0) top = Math.max(top, n.y());
        }
        // The 0.001 floor keeps relativeHeight from dividing by zero. For example, root y 64 and
        // trunk top 70 give 6.
        return Math.max(0.001f, top - root.y());
    }

    /** A node's height above the root, as a fraction of the trunk's height. */
    public static float relativeHeight(List<SculptTree.Node> nodes, Map<Integer, Integer> roles, int nodeId) {
        SculptTree.Node root = SculptTree.find(nodes, 0);
        SculptTree.Node n = SculptTree.find(nodes, nodeId);
        if (root == null || n == null) return 0;
        // The result is not clamped. It goes negative below the root and above 1 past the trunk
        // top; with the example above, a node at y 67 gives 0.5.
        return (n.y() - root.y()) / trunkHeight(nodes, roles);
    }

    private void pushUndo(Runnable r) {
        undo.addLast(r);
        // The history keeps at most 64 steps and forgets the oldest first.
        if (undo.size() > UNDO_DEPTH) undo.pollFirst();
    }
}
