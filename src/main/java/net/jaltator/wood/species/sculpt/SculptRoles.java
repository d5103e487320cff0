package net.jaltator.wood.species.sculpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Derives each node's reading — trunk, branch, or tip — from the tree alone. It is a view over the
 * tree, never a second thing to save. The trunk is the chain from the root that always steps into
 * the child carrying the most segment length beyond it; any other node is a branch if something is
 * joined below it and a tip otherwise. */
public final class SculptRoles {

    private SculptRoles() {}

    /** Node id to role ordinal (0 trunk, 1 branch, 2 tip). */
    public static Map<Integer, Integer> compute(List<SculptTree.Node> nodes) {
        Map<Integer, Integer> roles = new HashMap<>();
        if (nodes.isEmpty()) return roles;
        Map<Integer, List<Integer>> children = new HashMap<>();
        int root = -1;
        for (SculptTree.Node n : nodes) {
            // If several nodes have no parent, the last one in the list is taken as the root.
            if (n.parent() < 0) root = n.id();
            else children.computeIfAbsent(n.parent(), q -> new ArrayList<>()).add(n.id());
        }
        if (root < 0) return roles; // no root: nothing to read
        // Load = total rounded segment length of the node's subtree, its own incoming segment included.
        Map<Integer, Integer> carried = carried(nodes, children, root);
        for (SculptTree.Node n : nodes)
            roles.put(n.id(), children.containsKey(n.id()) ? 1 : 2);
        int cur = root;
        // The walk ends at a node with no children. best is always set when kids exist, because
        // every load is at least 1.
        while (cur >= 0) {
            roles.put(cur, 0);
            List<Integer> kids = children.get(cur);
            if (kids == null || kids.isEmpty()) break;
            int best = -1, bestLoad = -1;
            for (int kid : kids) {
                int load = carried.getOrDefault(kid, 1);
                // A strict comparison means ties go to the earliest child in node-list order.
                if (load > bestLoad) { bestLoad = load; best = kid; }
            }
            cur = best;
        }
        // Explicit assignments override the reading.
        for (SculptTree.Node n : nodes)
            if (n.role() != -1) roles.put(n.id(), n.role());
        return roles;
    }

    /** Weight per node is the rounded length of its incoming segment (at least 1); these are then
     * summed up into subtree totals. */
    private static Map<Integer, Integer> carried(List<SculptTree.Node> nodes,
                                                 Map<Integer, List<Integer>> children, int root) {
        Map<Integer, Integer> weight = new HashMap<>();
        for (SculptTree.Node n : nodes) {
            SculptTree.Node p = n.parent() < 0 ? null : SculptTree.find(nodes, n.parent());
            if (p == null) { weight.put(n.id(), 1); continue; }
            double dx = n.x() - p.x(), dy = n.y() - p.y(), dz = n.z() - p.z();
            // Rounded and at least 1, for example 0.4 gives 1 and 2.6 gives 3.
            weight.put(n.id(), Math.max(1,
                (int) Math.round(Math.sqrt(dx * dx + dy * dy + dz * dz))));
        }
        Map<Integer, Integer> carried = new HashMap<>();
        List<Integer> order = new ArrayList<>(), stack = new ArrayList<>();
        stack.add(root);
        // Only nodes reachable from the root get a carried total. Any others fall back to 1 at
        // lookup.
        while (!stack.isEmpty()) {
            int id = stack.remove(stack.size() - 1);
            order.add(id);
            List<Integer> kids = children.get(id);
            if (kids != null) stack.addAll(kids);
        }
        for (int i = order.size() - 1; i >= 0; i--) { // reverse preorder: children before parents
            int id = order.get(i);
            int sum = weight.getOrDefault(id, 1);
            List<Integer> kids = children.get(id);
            if (kids != null) for (int kid : kids) sum += carried.getOrDefault(kid, 1);
            carried.put(id, sum);
        }
        return carried;
    }

    /** The display word for an organ. */
    public static String label(int organ) {
        return switch (organ) {
            case 0 -> "Trunk";
            case 1 -> "Branch";
            // Any organ other than 0 or 1 reads as Tip.
            default -> "Tip";
        };
    }
}
