package net.jaltator.wood.species.sculpt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The skeleton being sculpted: a list of {@link Node} bones forming a tree,
 * plus the selection and the edits on it.
 *
 * <p>History is a pair of whole-model snapshot stacks (undo/redo).
 */
public final class SculptTree {

    /** Snapshot depth for undo. */
    private static final int UNDO_DEPTH = 64;

    /**
     * Shortest joint-to-parent distance. Only the clamped moves (movedSubtree, move,
     * movedSelection) keep it; free moves, rotations and new bones can end shorter.
     */
    private static final float MIN_BONE = 0.15f;

    /** One bone: a radius-sized sphere joint + a segment to its parent.
     *  {@code role} is the bone's role, or {@link #ROLE_AUTO} for the default. */
    public record Node(int id, int parent, float x, float y, float z,
                       float radius, int role) {

        /** Sentinel for {@link #role}: no explicit role set. */
        public static final int ROLE_AUTO = -1;

        /** An auto-role node. */
        public Node(int id, int parent, float x, float y, float z, float radius) {
            this(id, parent, x, y, z, radius, ROLE_AUTO);
        }

        public Node moved(float dx, float dy, float dz) {
            return new Node(id, parent, x + dx, y + dy, z + dz, radius, role);
        }

        /** This node at an absolute position (everything else unchanged). */
        public Node at(float nx, float ny, float nz) {
            return new Node(id, parent, nx, ny, nz, radius, role);
        }

        public Node withRadius(float r) {
            return new Node(id, parent, x, y, z, r, role);
        }

        public Node withParent(int p) {
            return new Node(id, p, x, y, z, radius, role);
        }

        public Node withRole(int r) {
            return new Node(id, parent, x, y, z, radius, r);
        }
    }

    private final Deque<List<Node>> undo = new ArrayDeque<>();
    private final Deque<List<Node>> redo = new ArrayDeque<>();
    private int nextId;
    private int selected;
    // Swapped as a whole immutable set, never mutated in place.
    private volatile Set<Integer> selection;

    /**
     * Always an immutable list, replaced as a whole, so a holder of an old reference keeps a
     * consistent snapshot.
     */
    private volatile List<Node> nodes;

    /** A fresh tree: one root node at the given base. */
    public SculptTree(float baseX, float baseY, float baseZ, float baseRadius) {
        nodes = List.of(new Node(0, -1, baseX, baseY, baseZ, baseRadius));
        nextId = 1;
        selected = 0;
        selection = Set.of(0);
    }

    /** An existing tree (loaded from a save). */
    public SculptTree(List<Node> loaded) {
        int max = -1;
        for (Node n : loaded) max = Math.max(max, n.id());
        nodes = List.copyOf(loaded);
        // An empty list leaves max at −1, so ids start from 0. Nothing is selected after loading.
        nextId = max + 1;
        selected = -1;
        selection = Set.of();
    }

    public List<Node> nodes() { return nodes; }
    public int selected() { return selected; }

    /** The node with this id, or null. */
    public Node node(int id) {
        for (Node n : nodes) if (n.id() == id) return n;
        return null;
    }

    /** Every selected node id. */
    public Set<Integer> selection() { return selection; }

    /** Replace the selection with one node. False when the id names no node. */
    public boolean select(int id) {
        if (node(id) == null) return false;
        selected = id;
        selection = Set.of(id);
        return true;
    }

    /** Empty the selection. */
    public void clearSelection() {
        selection = Set.of();
        selected = -1;
    }

    /** Toggle one node in/out of the selection. The active node follows the
     *  change — joining a node makes it active, leaving the active makes some
     *  remaining node active. False when the id names no node. */
    public boolean toggleSelect(int id) {
        if (node(id) == null) return false;
        Set<Integer> next = new java.util.LinkedHashSet<>(selection);
        if (next.remove(id)) {
            // selection comes from Set.of or Set.copyOf, whose iteration order is unspecified, so
            // which remaining node becomes active cannot be predicted.
            if (selected == id) selected = next.isEmpty() ? -1 : next.iterator().next();
        } else {
            next.add(id);
            selected = id;
        }
        selection = Set.copyOf(next);
        return true;
    }

    /**
     * The selection's unique roots — drop every selected node that has a
     * selected ancestor, so a selection that covers a whole branch moves it
     * as one (descendants then ride along via {@link #movedRootsFree}).
     * Static so it can be computed on any snapshot. Ids are returned in
     * {@code sel}'s order.
     */
    public static java.util.Set<Integer> selectionRoots(List<Node> base, Set<Integer> sel) {
        java.util.Set<Integer> roots = new java.util.LinkedHashSet<>();
        for (int id : sel) {
            Node n = find(base, id);
            boolean covered = false;
            // Walks every ancestor, not just the parent, so a node under an unselected child of a
            // selected node is still covered. Parent links must form no cycle or the walk never
            // ends; a parent id naming no node just stops it.
            while (n != null && n.parent() >= 0) {
                if (sel.contains(n.parent())) { covered = true; break; }
                n = find(base, n.parent());
            }
            if (!covered) roots.add(id);
        }
        return roots;
    }

    /** Append a bone growing from the selected node along yaw/pitch. Returns its id. */
    public int addBone(float yawDeg, float pitchDeg, float length, float radius) {
        double yaw = Math.toRadians(yawDeg);
        double pitch = Math.toRadians(pitchDeg);
        double cp = Math.cos(pitch);
        // Yaw 0 and pitch 0 grow along +z; yaw 90 gives (−length, 0, 0); pitch 90 points straight
        // up.
        return addBoneOffset(-Math.sin(yaw) * cp * length, Math.sin(pitch) * length,
                Math.cos(yaw) * cp * length, radius);
    }

    /** Append a bone growing from the selected node along an explicit offset
     *  — the same commit as {@link #addBone}. The new node becomes the
     *  selection. Returns the new id, or -1 when nothing is selected to grow
     *  from. */
    public int addBoneOffset(double dx, double dy, double dz, float radius) {
        Node from = node(selected);
        // With nothing to grow from, no undo step is pushed and no id is used up.
        if (from == null) return -1;
        push();
        List<Node> next = new ArrayList<>(nodes);
        int id = nextId++;
        next.add(new Node(id, from.id(),
                (float) (from.x() + dx), (float) (from.y() + dy), (float) (from.z() + dz),
                radius));
        nodes = List.copyOf(next);
        selected = id;
        selection = Set.of(id);
        return id;
    }

    /**
     * Detach every selected non-root head (selection roots that have a
     * parent) from its parent, keeping it in place as its own root — one
     * undo step. Returns the detached heads' ids (empty = nothing to do).
     */
    public java.util.Set<Integer> detachSelection() {
        java.util.Set<Integer> roots = selectionRoots(nodes, selection);
        List<Node> out = nodes;
        java.util.Set<Integer> done = new java.util.LinkedHashSet<>();
        for (int r : roots) {
            Node n = find(out, r);
            if (n != null && n.parent() >= 0) {
                out = withParent(out, r, -1);
                done.add(r);
            }
        }
        // No undo step when nothing changed. Positions stay; only parent links are cut.
        if (done.isEmpty()) return java.util.Set.of();
        push();
        nodes = List.copyOf(out);
        return done;
    }

    /** {@code base} with every root's subtree translated by a free offset
     *  (no minimum-bone clamp). Pure. */
    public static List<Node> movedRootsFree(List<Node> base, Set<Integer> roots,
            double dx, double dy, double dz) {
        // A set, so a node inside two roots' subtrees moves once, not by twice the offset.
        Set<Integer> moving = new java.util.LinkedHashSet<>();
        for (int r : roots) moving.addAll(subtreeOf(base, r));
        List<Node> out = new ArrayList<>(base.size());
        for (Node n : base) out.add(moving.contains(n.id()) ? n.moved((float) dx, (float) dy, (float) dz) : n);
        return out;
    }

    /** {@code base} with the roots' subtrees turned about the centroid of the
     *  roots by the shortest arc carrying (f - centroid) onto (t - centroid).
     *  Pure; {@code base} unchanged when there are no roots. */
    public static List<Node> rotatedGroup(List<Node> base, Set<Integer> roots,
            double fx, double fy, double fz, double tx, double ty, double tz) {
        // Every root must name a node in base, since the centroid reads each one. For two or more
        // roots this is the same centre pivotOf returns.
        if (roots.isEmpty()) return base;
        double px = 0, py = 0, pz = 0;
        for (int r : roots) {
            Node n = find(base, r);
            px += n.x();
            py += n.y();
            pz += n.z();
        }
        px /= roots.size();
        py /= roots.size();
        pz /= roots.size();
        return rotateUnion(base, roots, px, py, pz,
                fx - px, fy - py, fz - pz, tx - px, ty - py, tz - pz);
    }

    /** {@code base} with {@code id}'s parent link replaced (-1 = detach,
     *  making the node a root). Pure. */
    public static List<Node> withParent(List<Node> base, int id, int parent) {
        List<Node> out = new ArrayList<>(base.size());
        for (Node n : base) out.add(n.id() == id ? n.withParent(parent) : n);
        return out;
    }

    /**
     * Move the selected node and everything growing from it by an offset,
     * as one undo step. A move that would pull the joint closer to its parent
     * than the minimum bone length is clamped to it (see
     * {@link #movedSubtree}); the whole subtree rides along by the same delta.
     */
    public void move(float dx, float dy, float dz) {
        push();
        nodes = List.copyOf(movedSubtree(nodes, selected, dx, dy, dz));
    }

    /**
     * Record the current state as one undo step WITHOUT changing the nodes —
     * for edits made through {@link #setNodes}, which push nothing themselves.
     */
    public void pushUndo() { push(); }

    /** Drop the most recent undo step. */
    public void dropUndo() { undo.pollLast(); }

    /** Wholesale node replacement; pushes no undo step, so the caller does.
     *  The active node persists when it survived, else falls back to id 0,
     *  and so does the selection unless it was empty. */
    public void setNodes(List<Node> next) {
        nodes = List.copyOf(next);
        if (node(selected) == null) { selected = 0; if (!selection.isEmpty()) selection = Set.of(0); }
    }

    /**
     * {@code base} with node {@code id} and its whole subtree translated by an
     * offset — the {@link #move} body without the history/commit, as a pure
     * function. When the move would bring the joint closer to its parent than
     * the minimum bone length, the delta is clamped so the joint ends at
     * that length along its vector from the parent (direction preserved).
     *
     * @return {@code base} unchanged when {@code id} names no node
     */
    public static List<Node> movedSubtree(
            List<Node> base, int id, double dx, double dy, double dz) {
        Node n0 = find(base, id);
        if (n0 == null) return base;
        // Keep the bone to the parent at least MIN_BONE long, along its direction.
        Node parent = n0.parent() < 0 ? null : find(base, n0.parent());
        if (parent != null) {
            double vx = n0.x() + dx - parent.x();
            double vy = n0.y() + dy - parent.y();
            double vz = n0.z() + dz - parent.z();
            double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // Worked example: parent at the origin, joint at (1,0,0), dx = −0.95 gives len 0.05; s
            // = 3 scales v to (0.15,0,0), so dx becomes −0.85 and the joint stops 0.15 from the
            // parent.
            if (len < MIN_BONE) {
                if (len < 1e-6) { vx = 0; vy = MIN_BONE; vz = 0; } // exactly onto the parent — point straight up
                else { double s = MIN_BONE / len; vx *= s; vy *= s; vz *= s; }
                // The delta is rebuilt from the clamped vector and then moves the whole subtree,
                // so the subtree's shape is kept.
                dx = parent.x() + vx - n0.x();
                dy = parent.y() + vy - n0.y();
                dz = parent.z() + vz - n0.z();
            }
        }
        Set<Integer> sub = subtreeOf(base, id);
        List<Node> out = new ArrayList<>(base.size());
        for (Node n : base) out.add(sub.contains(n.id()) ? n.moved((float) dx, (float) dy, (float) dz) : n);
        return out;
    }

    /**
     * Distribute the non-root selection roots evenly in azimuth about the
     * vertical axis, each turning about its own parent. The roots are sorted
     * by their current azimuth; the first keeps its angle, the rest follow
     * at equal 2π/n steps. Subtrees rotate rigidly. Pure: the base list back
     * unchanged when fewer than two roots can spread, and {@code moved[0]}
     * set to how many roots moved.
     */
    public static List<Node> spreadAzimuth(List<Node> base, Set<Integer> sel, int[] moved) {
        List<Integer> roots = new ArrayList<>(selectionRoots(base, sel));
        // Parentless roots have no pivot and are dropped before counting.
        roots.removeIf(id -> {
            Node n = find(base, id);
            return n == null || n.parent() < 0;
        });
        // Fewer than two parented roots leave base as is and report zero moved.
        if (roots.size() < 2) { moved[0] = 0; return base; }
        Map<Integer, Double> az = new HashMap<>();
        for (int id : roots) {
            Node n = find(base, id);
            Node p = find(base, n.parent());
            az.put(id, Math.atan2(n.z() - p.z(), n.x() - p.x()));
        }
        roots.sort((a, b) -> Double.compare(az.get(a), az.get(b)));
        double first = az.get(roots.get(0));
        double step = 2 * Math.PI / roots.size();
        List<Node> out = base;
        for (int i = 0; i < roots.size(); i++) {
            int id = roots.get(i);
            // The pivot is read from the running list, but no root's parent lies inside another
            // root's subtree (that root would have been dropped as covered), so earlier turns
            // never move a later pivot.
            Node p = find(out, find(out, id).parent());
            // Rotating about +y by θ lowers atan2(z, x) by θ (x' = x cosθ + z sinθ, z' = z cosθ −
            // x sinθ), so −delta is passed to raise the azimuth by delta. Three roots at 0.3, 1.0
            // and 2.0 rad give step 2π/3 ≈ 2.094 and targets 0.3, 2.394 and 4.489.
            double delta = first + i * step - az.get(id);
            out = rotatedBy(out, java.util.Set.of(id), p.x(), p.y(), p.z(),
                    0, 1, 0, -delta);
        }
        moved[0] = roots.size();
        return out;
    }

    /**
     * The signed angle ABOUT axis (kx,ky,kz) between vectors a and b, both
     * projected onto the plane normal to the axis, in [-π,π]. 0 when either
     * projection degenerates.
     */
    public static double angleAround(double kx, double ky, double kz,
                                     double ax, double ay, double az,
                                     double bx, double by, double bz) {
        // Project each onto the plane normal to the axis.
        double da = ax * kx + ay * ky + az * kz;
        // Subtracting (v·k)k projects onto the plane only when the axis has unit length, so
        // callers must pass a unit axis.
        double db = bx * kx + by * ky + bz * kz;
        double px1 = ax - da * kx, py1 = ay - da * ky, pz1 = az - da * kz;
        double px2 = bx - db * kx, py2 = by - db * ky, pz2 = bz - db * kz;
        double la = Math.sqrt(px1 * px1 + py1 * py1 + pz1 * pz1);
        double lb = Math.sqrt(px2 * px2 + py2 * py2 + pz2 * pz2);
        if (la < 1e-6 || lb < 1e-6) return 0;
        // Signed: sin from the cross product along the axis, cos from the dot.
        double cx = py1 * pz2 - pz1 * py2;
        double cy = pz1 * px2 - px1 * pz2;
        double cz = px1 * py2 - py1 * px2;
        double sin = (cx * kx + cy * ky + cz * kz) / (la * lb);
        double cos = (px1 * px2 + py1 * py2 + pz1 * pz2) / (la * lb);
        return Math.atan2(sin, cos);
    }

    /**
     * Rotate each root's WHOLE subtree rigidly by {@code angle} about axis
     * (kx,ky,kz) through ITS OWN parent joint. Applied sequentially, each
     * pivot read from the latest list. Roots without a parent are skipped.
     */
    public static List<Node> rotatedEachAroundBase(List<Node> base,
            java.util.Set<Integer> roots, double kx, double ky, double kz, double angle) {
        List<Node> out = base;
        for (int r : roots) {
            // Applied one root at a time against the latest list, so a root whose parent sits in
            // an earlier root's subtree pivots about that parent's new place.
            Node n = find(out, r);
            if (n == null || n.parent() < 0) continue;
            Node p = find(out, n.parent());
            if (p == null) continue;
            out = rotatedBy(out, java.util.Set.of(r), p.x(), p.y(), p.z(), kx, ky, kz, angle);
        }
        return out;
    }

    /**
     * The centre a set of roots rotates about: a single root's parent joint,
     * or for 2+ roots the centroid of the roots themselves. Null when there
     * are no roots or a one-root selection has no parent.
     */
    public static double[] pivotOf(List<Node> base, java.util.Set<Integer> roots) {
        if (roots.isEmpty()) return null;
        if (roots.size() == 1) {
            Node only = find(base, roots.iterator().next());
            if (only == null || only.parent() < 0) return null;
            Node parent = find(base, only.parent());
            return parent == null ? null : new double[] { parent.x(), parent.y(), parent.z() };
        }
        double px = 0, py = 0, pz = 0;
        for (int r : roots) {
            Node n = find(base, r);
            px += n.x();
            py += n.y();
            pz += n.z();
        }
        return new double[] { px / roots.size(), py / roots.size(), pz / roots.size() };
    }

    /**
     * The shortest rotation carrying vector a onto b — axis = a × b, angle
     * atan2(|a×b|, a·b) — as {@code {kx,ky,kz,angle}}, or null when either
     * is degenerate (≈ zero) or they are parallel or opposite.
     */
    public static double[] rotationBetween(double ax, double ay, double az,
                                           double bx, double by, double bz) {
        double la = Math.sqrt(ax * ax + ay * ay + az * az);
        double lb = Math.sqrt(bx * bx + by * by + bz * bz);
        if (la < 1e-6 || lb < 1e-6) return null;
        ax /= la; ay /= la; az /= la;
        bx /= lb; by /= lb; bz /= lb;
        // For unit vectors |a × b| is sin θ, so atan2 with the dot gives θ directly. The axis is
        // left unnormalised; rotateAxis normalises it.
        double kx = ay * bz - az * by, ky = az * bx - ax * bz, kz = ax * by - ay * bx;
        double kl = Math.sqrt(kx * kx + ky * ky + kz * kz);
        if (kl < 1e-9) return null;                       // parallel or antiparallel
        double dot = ax * bx + ay * by + az * bz;
        return new double[] { kx, ky, kz, Math.atan2(kl, Math.max(-1, Math.min(1, dot))) };
    }

    /** Rotate the union of {@code roots}' subtrees about the pivot by the
     *  shortest arc from a to b ({@link #rotationBetween}); {@code base}
     *  unchanged when there is none. */
    private static List<Node> rotateUnion(List<Node> base, java.util.Set<Integer> roots,
            double px, double py, double pz,
            double ax, double ay, double az, double bx, double by, double bz) {
        double[] rot = rotationBetween(ax, ay, az, bx, by, bz);
        return rot == null ? base : rotatedBy(base, roots, px, py, pz,
                rot[0], rot[1], rot[2], rot[3]);
    }

    /**
     * The rigid-subtree rotation: {@code roots}' subtrees turn ABOUT the
     * given point by {@code angle} about axis (kx,ky,kz). Pure; ids stable.
     */
    public static List<Node> rotatedBy(List<Node> base, java.util.Set<Integer> roots,
            double px, double py, double pz,
            double kx, double ky, double kz, double angle) {
        // A set, so a node reached from two overlapping roots turns once, not twice.
        Set<Integer> turning = new java.util.LinkedHashSet<>();
        for (int r : roots) turning.addAll(subtreeOf(base, r));
        List<Node> out = new ArrayList<>(base.size());
        for (Node n : base) {
            if (!turning.contains(n.id())) { out.add(n); continue; }
            double[] q = rotateAxis(new double[] { n.x() - px, n.y() - py, n.z() - pz },
                    kx, ky, kz, angle);
            out.add(n.at((float) (px + q[0]), (float) (py + q[1]), (float) (pz + q[2])));
        }
        return out;
    }

    /** {@code base} with node {@code id}'s radius set to {@code r} (clamped
     *  to the sane range). Pure. */
    public static List<Node> withRadius(List<Node> base, int id, float r) {
        List<Node> out = new ArrayList<>(base.size());
        for (Node n : base) out.add(n.id() == id ? n.withRadius(clampRadius(r)) : n);
        return out;
    }

    /** {@code base} with `ids`' radii scaled by {@code factor} (clamped). Pure. */
    public static List<Node> withRadiusScale(List<Node> base, Set<Integer> ids, float factor) {
        List<Node> out = new ArrayList<>(base.size());
        for (Node n : base) out.add(
                ids.contains(n.id()) ? n.withRadius(clampRadius(n.radius() * factor)) : n);
        return out;
    }

    private static float clampRadius(float r) {
        // Radii are kept in [0.01, 4]; a scale factor of 0 gives 0.01.
        return Math.max(0.01f, Math.min(4f, r));
    }

    /** {@code base} with node {@code id}'s role set (pure; {@code ROLE_AUTO}
     *  clears it). */
    public static List<Node> withRole(List<Node> base, int id, int role) {
        List<Node> out = new ArrayList<>(base.size());
        for (Node n : base) out.add(n.id() == id ? n.withRole(role) : n);
        return out;
    }

    /** The node with {@code id} in {@code base}, or null. */
    public static Node find(List<Node> base, int id) {
        for (Node n : base) if (n.id() == id) return n;
        return null;
    }

    /**
     * Turn the selected node's subtree about its parent joint (the node
     * itself for a root): yaw about the vertical, then pitch about the
     * horizontal axis across the bone. One undo step.
     */
    public void rotate(float dYawDeg, float dPitchDeg) {
        Node sel = node(selected);
        if (sel == null) return;
        // A root turns about its own joint; its horizontal offset is then zero, so the pitch axis
        // falls back to x. With no node selected nothing turns.
        Node parent = sel.parent() < 0 ? sel : node(sel.parent());
        double px = parent.x(), py = parent.y(), pz = parent.z();
        double hx = sel.x() - px, hz = sel.z() - pz;
        double hl = Math.sqrt(hx * hx + hz * hz);
        double tx, tz;
        if (hl < 1e-4) { tx = 1; tz = 0; }                 // vertical bone: pitch about x
        else { tx = -hz / hl; tz = hx / hl; }
        Set<Integer> sub = subtree(selected);
        push();
        List<Node> next = new ArrayList<>(nodes.size());
        for (Node n : nodes) {
            if (!sub.contains(n.id())) { next.add(n); continue; }
            double[] p = { n.x() - px, n.y() - py, n.z() - pz };
            p = rotateAxis(p, 0, 1, 0, Math.toRadians(dYawDeg));
            p = rotateAxis(p, tx, 0, tz, Math.toRadians(dPitchDeg));
            next.add(n.at((float) (px + p[0]), (float) (py + p[1]), (float) (pz + p[2])));
        }
        nodes = List.copyOf(next);
    }

    /** Set the selected node's radius directly. */
    public void radius(float r) {
        push();
        List<Node> next = new ArrayList<>(nodes.size());
        // Only a floor of 0.01 applies here, with no upper bound.
        for (Node n : nodes) next.add(n.id() == selected ? n.withRadius(Math.max(0.01f, r)) : n);
        nodes = List.copyOf(next);
    }

    /**
     * Delete the subtree of every selection ROOT — a selected descendant of a
     * selected ancestor is swept by its ancestor's subtree. Nodes without a
     * parent are never deleted. Returns the number of nodes removed (0 when
     * only such nodes were selected).
     */
    public int delete() {
        Set<Integer> doomed = new java.util.LinkedHashSet<>();
        int fallback = -1;
        for (int root : selectionRoots(nodes, selection)) {
            Node n = node(root);
            if (n != null && n.parent() >= 0) {
                doomed.addAll(subtree(root));
                fallback = n.parent();
            }
        }
        if (doomed.isEmpty()) return 0;
        push();
        List<Node> next = new ArrayList<>(nodes.size());
        for (Node n : nodes) if (!doomed.contains(n.id())) next.add(n);
        nodes = List.copyOf(next);
        // The parent of the last deleted root in selection order. That parent is never itself
        // deleted, since a root whose parent lay in another root's subtree would have been
        // covered, so it survives whenever it names a node.
        selected = node(fallback) != null ? fallback : -1;   // the last deleted root's parent
        selection = selected < 0 ? Set.of() : Set.of(selected);
        return doomed.size();
    }

    /** Undo the last edit; a no-op (false) past the bottom of the stack. */
    public boolean undo() {
        List<Node> previous = undo.pollLast();
        if (previous == null) return false;
        // The current list goes onto redo before the snapshot is restored, so redo can return to
        // it. Selected ids no longer present are then dropped.
        redo.addLast(nodes);
        nodes = previous;
        fixSelection();
        return true;
    }

    /** Redo the last undone edit. */
    public boolean redo() {
        List<Node> next = redo.pollLast();
        if (next == null) return false;
        undo.addLast(nodes);
        nodes = next;
        fixSelection();
        return true;
    }

    private void fixSelection() {
        java.util.Set<Integer> kept = new java.util.LinkedHashSet<>();
        for (int id : selection) if (node(id) != null) kept.add(id);
        selection = Set.copyOf(kept);
        if (!selection.contains(selected)) {
            // Same as in toggleSelect: which surviving id becomes active follows the unspecified
            // order of Set.copyOf.
            selected = selection.isEmpty() ? -1 : selection.iterator().next();
        }
    }

    /** The ids of {@code root} and everything growing from it. */
    public Set<Integer> subtree(int root) {
        return subtreeOf(nodes, root);
    }

    /** {@code base}'s ids of {@code root} and everything growing from it
     *  (the snapshot twin of {@link #subtree}). */
    public static Set<Integer> subtreeOf(List<Node> base, int root) {
        // Full passes repeat until nothing is added, so children listed before their parent are
        // still found; cost is list size times depth. The root id is returned even when it names
        // no node.
        Set<Integer> out = new HashSet<>();
        out.add(root);
        boolean grown = true;
        while (grown) {                         // repeat until a pass adds nothing
            grown = false;
            for (Node n : base) {
                if (n.parent() >= 0 && out.contains(n.parent()) && out.add(n.id())) grown = true;
            }
        }
        return out;
    }

    /**
     * Snapshots are stored by reference, which holds only because every list assigned to nodes is
     * immutable. A new edit clears redo, and past UNDO_DEPTH the oldest is dropped. Undo and redo
     * only move one snapshot across, so the two stacks together never exceed UNDO_DEPTH.
     */
    private void push() {
        undo.addLast(nodes);
        redo.clear();
        if (undo.size() > UNDO_DEPTH) undo.pollFirst();
    }

    /**
     * Move the whole SELECTION as one: every selection root's subtree moves
     * by the same delta. When the active node's parent stays put (it is
     * neither a selection root nor inside one's subtree), the delta is
     * clamped so the active node keeps at least the minimum bone length from
     * that parent. Pure.
     */
    public static List<Node> movedSelection(List<Node> base, Set<Integer> sel,
            int active, double dx, double dy, double dz) {
        Set<Integer> roots = selectionRoots(base, sel);
        Node a = find(base, active);
        if (a != null && a.parent() >= 0) {
            Node parent = find(base, a.parent());
            // Only clamp against a parent that does not move with the selection.
            if (parent != null && !roots.contains(parent.id())
                    && !isDescendant(base, parent.id(), roots)) {
                double vx = a.x() + dx - parent.x();
                double vy = a.y() + dy - parent.y();
                double vz = a.z() + dz - parent.z();
                double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
                if (len < MIN_BONE) {
                    if (len < 1e-6) { vx = 0; vy = MIN_BONE; vz = 0; }
                    else { double s = MIN_BONE / len; vx *= s; vy *= s; vz *= s; }
                    dx = parent.x() + vx - a.x();
                    dy = parent.y() + vy - a.y();
                    dz = parent.z() + vz - a.z();
                }
            }
        }
        Set<Integer> moving = new java.util.LinkedHashSet<>();
        for (int r : roots) moving.addAll(subtreeOf(base, r));
        List<Node> out = new ArrayList<>(base.size());
        for (Node n : base) {
            out.add(moving.contains(n.id()) ? n.moved((float) dx, (float) dy, (float) dz) : n);
        }
        return out;
    }

    /** True when {@code id} lies in any of the roots' subtrees (the roots
     *  themselves included). */
    private static boolean isDescendant(List<Node> base, int id, Set<Integer> roots) {
        for (int r : roots) if (subtreeOf(base, r).contains(id)) return true;
        return false;
    }

    /**
     * Duplicate the selection subtrees: each selected root's whole subtree is
     * copied in place under the same parent, and the copies become the new
     * selection. One undo step; the originals stay put. Roots without a
     * parent are not duplicated. Returns the copies' root ids (empty =
     * nothing duplicated).
     */
    public Set<Integer> duplicateSelection() {
        Set<Integer> roots = selectionRoots(nodes, selection);
        Map<Integer, Integer> map = new HashMap<>();
        List<Node> out = new ArrayList<>(nodes);
        Set<Integer> created = new java.util.LinkedHashSet<>();
        for (int r : roots) {
            Node root = node(r);
            if (root == null || root.parent() < 0) continue;   // parentless roots stay put
            for (Node n : nodes) {
                // Each copy keeps position, radius and role, so the copies sit exactly on the
                // originals.
                if (!subtreeOf(nodes, r).contains(n.id())) continue;
                int id = nextId++;
                map.put(n.id(), id);
                // Copies are made in list order, so a child is hung on its parent's copy only when
                // that parent came earlier in the list; otherwise getOrDefault keeps the original
                // parent. Appending bones keeps parents before children, and the copies are
                // appended in the same order.
                int parent = n.id() == r ? n.parent()
                        : map.getOrDefault(n.parent(), n.parent());
                out.add(new Node(id, parent, n.x(), n.y(), n.z(), n.radius(), n.role()));
                // Only the copy of each root joins the new selection; the first copy becomes
                // active.
                if (n.id() == r) created.add(id);
            }
        }
        if (created.isEmpty()) return Set.of();
        push();
        nodes = List.copyOf(out);
        selection = Set.copyOf(created);
        selected = created.iterator().next();
        return selection;
    }

    /**
     * The nearest node (joint) to a point, skipping {@code excluded}.
     * Pure; null only when every node is excluded.
     */
    public static Node nearestNode(List<Node> base, double x, double y, double z,
                                   Set<Integer> excluded) {
        Node best = null;
        double bestD = Double.MAX_VALUE;
        for (Node n : base) {
            if (excluded.contains(n.id())) continue;
            double dx = n.x() - x, dy = n.y() - y, dz = n.z() - z;
            double d = dx * dx + dy * dy + dz * dz;
            // Strict < keeps the first of equally near nodes; null also for an empty list.
            if (d < bestD) { bestD = d; best = n; }
        }
        return best;
    }

    /**
     * The nearest host for a point: the bone (node → parent segment, both
     * ends not excluded) closest to the point wins, and of that bone the end
     * nearer the closest point is returned. Falls back to
     * {@link #nearestNode} when no bone qualifies. Pure.
     */
    public static Node nearestHost(List<Node> base, double x, double y, double z,
                                   Set<Integer> excluded) {
        Node best = null;
        double bestD = Double.MAX_VALUE;
        for (Node n : base) {
            if (n.parent() < 0 || excluded.contains(n.id())) continue;
            Node p = find(base, n.parent());
            if (p == null || excluded.contains(p.id())) continue;
            double ux = n.x() - p.x(), uy = n.y() - p.y(), uz = n.z() - p.z();
            double wx = x - p.x(), wy = y - p.y(), wz = z - p.z();
            double uu = ux * ux + uy * uy + uz * uz;
            // A zero-length bone uses t = 0, the parent end; clamping t to [0, 1] keeps the
            // closest point on the segment.
            double t = uu < 1e-9 ? 0 : Math.max(0, Math.min(1,
                    (wx * ux + wy * uy + wz * uz) / uu));
            double cx = p.x() + ux * t - x, cy = p.y() + uy * t - y, cz = p.z() + uz * t - z;
            double d = cx * cx + cy * cy + cz * cz;
            // Squared distances suffice for comparing. The end nearer the closest point wins: t =
            // 0.3 returns the parent, t = 0.7 the node. Strict < keeps the earlier bone on a tie.
            if (d < bestD) { bestD = d; best = t < 0.5 ? p : n; }
        }
        return best != null ? best : nearestNode(base, x, y, z, excluded);
    }

    /** Rodrigues rotation of {@code p} by {@code angle} about axis
     *  (ax,ay,az); {@code p} itself back for a zero axis or zero angle. */
    private static double[] rotateAxis(double[] p, double ax, double ay, double az, double angle) {
        double l = Math.sqrt(ax * ax + ay * ay + az * az);
        // Returns p itself, not a copy; the callers here only read the result.
        if (l < 1e-9 || angle == 0) return p;
        ax /= l; ay /= l; az /= l;
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        double dot = ax * p[0] + ay * p[1] + az * p[2];
        double cx = ay * p[2] - az * p[1];
        double cy = az * p[0] - ax * p[2];
        double cz = ax * p[1] - ay * p[0];
        return new double[] {
                p[0] * c + cx * s + ax * dot * (1 - c),
                p[1] * c + cy * s + ay * dot * (1 - c),
                p[2] * c + cz * s + az * dot * (1 - c) };
    }
}
