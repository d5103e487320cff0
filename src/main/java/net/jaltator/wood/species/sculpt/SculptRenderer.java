package net.jaltator.wood.species.sculpt;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Draws the sculpted axis as shaded boxes: each segment a square prism from parent to child,
 * tapered between their radii, and each joint a small vertical box. Everything is emitted as quads
 * in the `debugQuads()` stream, flat shaded under one fixed light, with organ roles colouring the
 * faces. */
public final class SculptRenderer {

    private SculptRenderer() {}

    /** One fixed light plus ambient: enough face contrast to read the shape in the round. */
    private static final double[] LIGHT = norm(0.35, 0.86, 0.37);
    private static final float AMBIENT = 0.42f;

    /** Organ-role faces: warm trunk, cool branch, magenta tips. Bones render neutral when roles are
     * off. */
    private static final float[] BONE = {0.78f, 0.78f, 0.80f};
    private static final float[][] ROLE = {
        {0.93f, 0.72f, 0.28f}, // trunk
        {0.30f, 0.64f, 0.95f}, // branch
        {0.93f, 0.35f, 0.80f}, // tip
    };
    private static final float[] SELECTED = {1.0f, 0.72f, 0.15f};
    private static final float[] STUMP = {0.35f, 0.85f, 1.0f};
    private static final float[] HOVER = {1.0f, 1.0f, 1.0f};
    private static final float[] HIT = {0.3f, 1.0f, 0.4f};
    private static final float[] PREVIEW = {0.35f, 1.0f, 0.45f};

    /** Overlay of node-id pairs (node, host), each drawn as a bone in the preview colour. Empty
     * draws nothing. */
    public static volatile int[] preview = new int[0];

    /** Foliage-mode palette: the witness tuft in leaf green, the cell under the crosshair in a
     * lighter green, other organs' tufts in a dim echo green, and the witness bone in orange. */
    private static final float[] LEAF = {0.36f, 0.72f, 0.30f};
    private static final float[] LEAF_GHOST = {0.65f, 0.95f, 0.55f};
    private static final float[] LEAF_ECHO = {0.20f, 0.42f, 0.18f};
    private static final float[] WITNESS = {1.00f, 0.55f, 0.15f};

    /** Foliage mode: the witness node's tuft is shown solid, other organs' tufts as echoes. */
    public static volatile boolean foliageMode = false;
    public static volatile int witnessNode = -1;
    public static volatile int witnessOrgan = 0;

    /** Roles on (trunk/branch/tip) or off (plain bones). */
    public static volatile boolean showRoles = true;
    /** Draws all geometry at reduced alpha. */
    public static volatile boolean dimmed = false;

    /** The tuft cell under the crosshair, drawn inset in the witness frame when not already placed. */
    public static volatile SculptFoliage.Cell ghost = null;


    private static final float JOINT = 0.07f;  // joint box half-size
    private static final float MARK  = 0.05f;  // hit marker box half-size

    public static void register() {
        NeoForge.EVENT_BUS.addListener(SculptRenderer::onRender);
    }

    private static void onRender(SubmitCustomGeometryEvent event) {
        SculptTree tree = SculptSession.current();
        if (tree == null || Minecraft.getInstance().level == null) return;
        List<SculptTree.Node> nodes = tree.nodes();
        Set<Integer> sel = new HashSet<>();
        // Selecting a node highlights its whole subtree.
        for (int s : tree.selection()) sel.addAll(tree.subtree(s));
        // Roles are computed only when something reads them. Otherwise the empty map makes every
        // lookup fall back to 1 (branch).
        Map<Integer, Integer> roles = showRoles || foliageMode ? SculptRoles.compute(nodes) : Map.of();

        CameraRenderState camState = event.getLevelRenderState().cameraRenderState;
        Vec3 cam = camState.pos;
        // Hand the projection to the pick so its unprojection matches this frame.
        if (camState.projectionMatrix != null)
            SculptPick.projection(camState.projectionMatrix.m00(), camState.projectionMatrix.m11());

        // All geometry is emitted relative to the camera position, so every coordinate below
        // subtracts cam.
        event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(), RenderTypes.debugQuads(), (pose, vc) -> {
            // Hover is read once so the whole frame uses one consistent value.
            int hover = SculptPick.hovered;
            for (SculptTree.Node n : nodes) {
                float[] col;
                // Foliage mode colours purely by role, ignoring hover and selection. A node with
                // no role reads as branch.
                if (foliageMode) col = ROLE[clampOrgan(roles.getOrDefault(n.id(), 1))];
                else if (n.id() == hover) col = HOVER;
                else if (sel.contains(n.id())) col = SELECTED;
                else col = showRoles ? ROLE[clampOrgan(roles.getOrDefault(n.id(), 1))] : BONE;
                // Segment from the parent to this node, tapered between their radii.
                if (n.parent() >= 0) {
                    SculptTree.Node p = tree.node(n.parent());
                    if (p != null) emitBone(pose, vc, p.x() - cam.x, p.y() - cam.y, p.z() - cam.z,
                            n.x() - cam.x, n.y() - cam.y, n.z() - cam.z, p.radius(), n.radius(), col);
                }
                // The joint handle: a small vertical box, enlarged while grabbed.
                boolean grabbed = n.id() == SculptPick.hoveredJoint;
                // Root joints get their own colour unless grabbed.
                float[] jc = grabbed ? HOVER : (n.parent() < 0 ? STUMP : col);
                // A grabbed joint's half-size is 0.07 * 1.6 = 0.112.
                float j = grabbed ? JOINT * 1.6f : JOINT;
                emitBone(pose, vc, n.x() - cam.x, n.y() - j - cam.y, n.z() - cam.z,
                        n.x() - cam.x, n.y() + j - cam.y, n.z() - cam.z, j, j, jc);
            }
            if (foliageMode) emitFoliage(pose, vc, tree, cam, roles);
            // Preview pairs: a bone from the host to the node at the node's radius.
            int[] pv = preview;
            for (int i = 0; i + 1 < pv.length; i += 2) {
                SculptTree.Node node = tree.node(pv[i]), host = tree.node(pv[i + 1]);
                if (node == null || host == null) continue;
                emitBone(pose, vc, host.x() - cam.x, host.y() - cam.y, host.z() - cam.z,
                        node.x() - cam.x, node.y() - cam.y, node.z() - cam.z,
                        node.radius(), node.radius(), PREVIEW);
            }
            // The hit marker is a short box along x, centred on the hit point.
            if (hover >= 0) emitBone(pose, vc,
                    SculptPick.hitX - MARK - cam.x, SculptPick.hitY - cam.y, SculptPick.hitZ - cam.z,
                    SculptPick.hitX + MARK - cam.x, SculptPick.hitY - cam.y, SculptPick.hitZ - cam.z,
                    MARK, MARK, HIT);
        });
    }

    /** Foliage mode: other organs' tufts as dim echoes, the witness bone enlarged, the witness tuft
     * solid and the ghost cell inset beside it, each through its organ's own frame. */
    private static void emitFoliage(PoseStack.Pose pose, VertexConsumer vc, SculptTree tree,
                                    Vec3 cam, Map<Integer, Integer> roles) {
        int witness = witnessNode;
        // With no witness or no frame for it, foliage mode draws nothing, not even the other
        // organs' echoes.
        double[] frame = witness < 0 ? null : SculptFoliage.frameOf(tree.nodes(), witness, roles);
        if (frame == null) return;
        SculptFoliage foliage = SculptSession.foliage();
        Set<SculptFoliage.Cell> tuft = foliage.tuft(witness);
        // Every other organ's tuft, inset and dim, in its own frame.
        for (int o : foliage.organs()) {
            if (o == witness) continue;
            double[] f = SculptFoliage.frameOf(tree.nodes(), o, roles);
            if (f == null) continue;
            // Echo cells are inset by 0.12, so each spans -0.38 to 0.38 around its cell centre.
            for (SculptFoliage.Cell c : foliage.tuft(o))
                emitCell(pose, vc, f, c, cam, LEAF_ECHO, 0.12f);
        }
        // The witness bone (parent to witness), slightly enlarged so it stands out.
        SculptTree.Node n = tree.node(witness);
        SculptTree.Node p = n == null || n.parent() < 0 ? null : tree.node(n.parent());
        if (n != null && p != null) emitBone(pose, vc, p.x() - cam.x, p.y() - cam.y, p.z() - cam.z,
            n.x() - cam.x, n.y() - cam.y, n.z() - cam.z,
            p.radius() * 1.15f, n.radius() * 1.15f, WITNESS);
        for (SculptFoliage.Cell c : tuft)
            emitCell(pose, vc, frame, c, cam, LEAF, 0f);
        SculptFoliage.Cell g = ghost;
        // The ghost is drawn only where no cell of the witness tuft already sits.
        if (g != null && !tuft.contains(g))
            emitCell(pose, vc, frame, g, cam, LEAF_GHOST, 0.06f);
    }

    /** One cell as a shaded box in the given frame.
     * @param inset shrink inward by this much (0 = a full cell) */
    private static void emitCell(PoseStack.Pose pose, VertexConsumer vc, double[] frame,
                                 SculptFoliage.Cell c, Vec3 cam, float[] col, float inset) {
        // With inset 0.06, the box spans -0.44 to 0.44 around the cell centre.
        double lo = -0.5 + inset, hi = 0.5 - inset;
        double[][] corner = new double[8][];
        int i = 0;
        // The corner index is dx*4 + dy*2 + dz, for example corner[5] is dx=1, dy=0, dz=1. The
        // face lists below depend on this order.
        for (int dx = 0; dx < 2; dx++) for (int dy = 0; dy < 2; dy++) for (int dz = 0; dz < 2; dz++) {
            double[] w = SculptCellPick.toWorld(frame,
                c.x() + (dx == 0 ? lo : hi), c.y() + (dy == 0 ? lo : hi), c.z() + (dz == 0 ? lo : hi));
            corner[i++] = new double[] {w[0] - cam.x, w[1] - cam.y, w[2] - cam.z};
        }
        quad(pose, vc, corner[0], corner[1], corner[3], corner[2], shade(col, new double[] {-1, 0, 0}));
        quad(pose, vc, corner[6], corner[7], corner[5], corner[4], shade(col, new double[] {1, 0, 0}));
        quad(pose, vc, corner[0], corner[4], corner[5], corner[1], shade(col, new double[] {0, -1, 0}));
        quad(pose, vc, corner[3], corner[7], corner[6], corner[2], shade(col, new double[] {0, 1, 0}));
        quad(pose, vc, corner[0], corner[2], corner[6], corner[4], shade(col, new double[] {0, 0, -1}));
        quad(pose, vc, corner[5], corner[7], corner[3], corner[1], shade(col, new double[] {0, 0, 1}));
    }

    /** One square prism spanning the segment: four corners at each end (near a, far b), side faces
     * shaded by their outward normal, end caps flat. */
    private static void emitBone(PoseStack.Pose pose, VertexConsumer vc,
                                 double ax, double ay, double az, double bx, double by, double bz,
                                 float ra, float rb, float[] c) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length segment has no direction, so up is used. This gives a cube of half-size ra
        // instead of a division by zero.
        if (len < 1.0e-5) { dx = 0; dy = 1; dz = 0; len = 1; } // degenerate: a cube, never NaN
        dx /= len; dy /= len; dz /= len;
        double rx, ry, rz; // reference axis not parallel to the segment
        // Near-vertical segments (|dy| at least 0.9) use x as the reference, so the cross product
        // below never collapses toward zero.
        if (Math.abs(dy) < 0.9) { rx = 0; ry = 1; rz = 0; } else { rx = 1; ry = 0; rz = 0; }
        // u = d x r is perpendicular to the segment. v = d x u is then already unit length,
        // because d and u are orthonormal.
        double ux = dy * rz - dz * ry, uy = dz * rx - dx * rz, uz = dx * ry - dy * rx;
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ul; uy /= ul; uz /= ul;
        double vx = dy * uz - dz * uy, vy = dz * ux - dx * uz, vz = dx * uy - dy * ux;
        // Four corner directions along the diagonals of the u/v frame.
        double[][] dir = {
            {ux + vx, uy + vy, uz + vz}, {ux - vx, uy - vy, uz - vz},
            {-ux - vx, -uy - vy, -uz - vz}, {-ux + vx, -uy + vy, -uz + vz},
        };
        double[][] a = new double[4][3];
        double[][] b = new double[4][3];
        for (int k = 0; k < 4; k++) {
            a[k][0] = ax + dir[k][0] * ra; a[k][1] = ay + dir[k][1] * ra; a[k][2] = az + dir[k][2] * ra;
            b[k][0] = bx + dir[k][0] * rb; b[k][1] = by + dir[k][1] * rb; b[k][2] = bz + dir[k][2] * rb;
        }
        for (int k = 0; k < 4; k++) {
            // The index wraps 3 to 0 to close the ring of side faces.
            int n = (k + 1) & 3;
            // Adjacent diagonals sum to twice u or v, for example (u+v)+(u-v) = 2u. The normalised
            // sum is the face's outward normal.
            double[] nrm = norm(dir[k][0] + dir[n][0], dir[k][1] + dir[n][1], dir[k][2] + dir[n][2]);
            quad(pose, vc, a[k], a[n], b[n], b[k], shade(c, nrm));
        }
        quad(pose, vc, a[0], a[1], a[2], a[3], shade(c, new double[] {-dx, -dy, -dz})); // near cap
        quad(pose, vc, b[3], b[2], b[1], b[0], shade(c, new double[] {dx, dy, dz}));    // far cap
    }

    /** Base colour under one shared directional light — flat-shaded by design. */
    private static float[] shade(float[] c, double[] normal) {
        double d = normal[0] * LIGHT[0] + normal[1] * LIGHT[1] + normal[2] * LIGHT[2];
        // The brightness factor ranges from AMBIENT (0.42) for faces turned away from the light up
        // to 1.0 for faces facing it.
        float k = (float) (AMBIENT + (1.0f - AMBIENT) * Math.max(0.0, d));
        return new float[] {c[0] * k, c[1] * k, c[2] * k};
    }

    private static int clampOrgan(int organ) {
        // Explicit roles outside 0..2 are clamped into range so the palette index is always valid.
        return organ < 0 ? 0 : Math.min(organ, ROLE.length - 1);
    }

    private static double[] norm(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        // A zero vector falls back to up instead of producing NaN.
        return l < 1.0e-9 ? new double[] {0, 1, 0} : new double[] {x / l, y / l, z / l};
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer vc, double[] a, double[] b, double[] cc, double[] dd, float[] col) {
        vert(pose, vc, a, col); vert(pose, vc, b, col); vert(pose, vc, cc, col); vert(pose, vc, dd, col);
    }

    private static void vert(PoseStack.Pose pose, VertexConsumer vc, double[] p, float[] col) {
        // Dimmed geometry is drawn at alpha 0.35, otherwise fully opaque.
        vc.addVertex(pose, (float) p[0], (float) p[1], (float) p[2]).setColor(col[0], col[1], col[2], dimmed ? 0.35f : 1f);
    }
}
