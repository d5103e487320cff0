package net.jaltator.wood.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.jaltator.wood.tree.DetectedTree;

/**
 * Debug 3D renderer for detected trees — builds the per-tree skeleton geometry from
 * {@link DetectedTree#trunkArms} / {@link DetectedTree#parent} (plus the optional canopy bubble, branch schema
 * and foliage schema layers) and draws it through the neoforge {@link SubmitCustomGeometryEvent} hook with the
 * {@code textBackgroundSeeThrough} render type.
 *
 * <p>Each trunk arm is one bone from its parent arm(s) up to {@code y+0.5}; every other branch block is one
 * bone from its parent (at the tapered logical diameter). Bones are emitted in <b>camera-relative</b>
 * coordinates; trees farther than {@link WoodDebugParams#debugRange} are skipped. Off by default.
 */
public final class WoodSkeletonRenderer {

    private WoodSkeletonRenderer() {
    }

    /** Master toggle for the whole debug overlay. */
    public static boolean ENABLED = false;

    private static final float R_BASE = 0.14f;   // logical diameter -> bone radius (trunk bottom)
    private static final float R_TIP = 0.03f;   // a branch tip: a drawn point, not a stick
    private static final int FULL_BRIGHT = 0xF000F0; // vertex light at max

    // ---- bubble around the grown canopy: a wireframe solid of revolution about the trunk
    //      axis — RINGS horizontal circles stacked from the canopy base to the grown cap, plus MERIDIANS
    //      lines connecting each level's radius from the axis: the longitude lines a globe has.
    //      Same bones as everything else. ----
    private static final int   BUBBLE_RINGS = 9;
    private static final int   BUBBLE_SEGMENTS = 24;
    private static final int   BUBBLE_MERIDIANS = 8;     // longitude lines — every 45°
    private static final float BUBBLE_R = 0.035f;  // bone radius
    private static final float[] BUBBLE_COL = {1.0f, 0.16f, 0.30f};
    private static final float[] AXIS_COL = {1.0f, 1.0f, 1.0f}; // an axis is neutral — WHITE, not a colour

    // ---- foliage schema display: organs colored by organ id; droop cross ----
    private static final float[][] ORGAN_COL = {
            {1.0f, 0.85f, 0.20f},   // organ 0 — gold
            {0.20f, 0.67f, 1.00f},  // organ 1 — sky
            {1.0f, 0.20f, 0.80f}     // organ 2 — magenta
    };
    private static final float[] DROOP_COL = {0.20f, 1.00f, 0.30f};

    /**
     * Registers the renderer on the game event bus. Drawing is gated by {@link #ENABLED}, so toggling at
     * runtime needs no register/unregister dance.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(WoodSkeletonRenderer::onRender);
    }

    private static void onRender(SubmitCustomGeometryEvent event) {
        if (!ENABLED || Minecraft.getInstance().level == null)
            return;
        // The callback below captures this collection, so it draws whatever the collection holds
        // when the geometry is actually submitted.
        Collection<DetectedTree> trees = WoodTreeCache.trees();
        if (trees.isEmpty())
            return;

        // The camera position all coordinates below are made relative to.
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;

        // One callback draws every enabled layer of every nearby tree.
        event.getSubmitNodeCollector().submitCustomGeometry(event.getPoseStack(),
                RenderTypes.textBackgroundSeeThrough(),
                (pose, vc) -> {
                    double range = WoodDebugParams.debugRange;
                    for (DetectedTree tree : trees) {
                        // Squared distances avoid a square root; with a range of 64 a seed whose
                        // block centre lies up to 64 blocks from the camera is drawn.
                        if (tree.seed.distToCenterSqr(cam.x, cam.y, cam.z) > range * range)
                            continue; // perf: only the trunks near us
                        if (WoodDebugParams.showSkeleton || WoodDebugParams.showProcLeaves)
                            emit(pose, vc, tree, cam);
                        if (WoodDebugParams.showBubble)
                            emitBubble(pose, vc, tree, cam);
                        if (WoodDebugParams.showBranchSchema)
                            emitBranchSchema(pose, vc, tree, cam);
                        if (WoodDebugParams.showOrgans || WoodDebugParams.showTufts
                                || WoodDebugParams.showReach || WoodDebugParams.showDroop)
                            emitFoliage(pose, vc, tree, cam);
                    }
                }
        );
    }

    private static void emit(PoseStack.Pose pose, VertexConsumer vc, DetectedTree tree, Vec3 cam) {
        if (WoodDebugParams.showSkeleton)
            emitBones(pose, vc, tree, cam);
        if (WoodDebugParams.showProcLeaves)
            emitProcLeaves(pose, vc, tree, cam);
    }

    private static void emitBones(PoseStack.Pose pose, VertexConsumer vc, DetectedTree tree, Vec3 cam) {
        // 1) trunk arms (cx,cz → top of the cell): an arm without parents is drawn from its own bottom;
        //    any other arm draws one link from each parent arm's top.
        for (DetectedTree.TrunkArm arm : tree.trunkArms) {
            float[] col = color(tree.roles.get(arm.rep));
            // An arm's top is half a block above its y, so a root arm is a half-block bone and a
            // child arm bone starts at each parent's top.
            double[] b = d(tree, arm.cx, arm.y + 0.5f, arm.cz, cam); // this arm's top
            if (arm.parents.isEmpty()) {
                double[] bot = d(tree, arm.cx, arm.y, arm.cz, cam);
                emitBone(pose, vc, bot[0], bot[1], bot[2], b[0], b[1], b[2], R_BASE, R_BASE, col);
                continue;
            }
            for (DetectedTree.TrunkArm pa : arm.parents) {
                double[] a = d(tree, pa.cx, pa.y + 0.5f, pa.cz, cam);
                emitBone(pose, vc, a[0], a[1], a[2], b[0], b[1], b[2], R_BASE, R_BASE, col);
            }
        }

        // 2) off-arm branch blocks: each connects to its parent — the parent arm's column when the parent
        //    belongs to an arm, or the parent block centre otherwise.
        for (BlockPos p : tree.logs) {
            // Arm blocks are skipped here because the trunk-arm pass already drew them; without
            // this they would be drawn twice.
            if (tree.erased.contains(p) || tree.armOf.get(p) != null)
                continue; // erased / an arm (drawn above)
            BlockPos par = tree.parent.get(p);
            if (par == null)
                continue;
            DetectedTree.Role role = tree.roles.get(p);
            // A tip always gets the fixed R_TIP; other blocks use their taper, and a missing taper
            // means 0, giving the full R_BASE.
            float rb = role == DetectedTree.Role.BRANCH_TIP ? R_TIP
                    : radius(tree.taper.getOrDefault(p, 0f));
            DetectedTree.TrunkArm pa = tree.armOf.get(par);
            // A parent inside an arm is joined at the arm's column (cx, cz) rather than the block
            // centre, so side branches meet the drawn trunk line.
            double ax = pa != null ? pa.cx : par.getX() + 0.5;
            double az = pa != null ? pa.cz : par.getZ() + 0.5;
            float ra = pa != null ? R_BASE : radius(tree.taper.getOrDefault(par, 0f));
            double[] a = d(tree, (float) ax, par.getY() + 0.5f, (float) az, cam);
            double[] bb = d(tree, p.getX() + 0.5f, p.getY() + 0.5f, p.getZ() + 0.5f, cam);
            emitBone(pose, vc, a[0], a[1], a[2], bb[0], bb[1], bb[2], ra, rb, color(role));
        }

        // 3) the PROC network — non-foliage segments in grey at their world position,
        //    foliage segments at their display position in green.
        for (DetectedTree.ProcSegment s : tree.procSegments) {
            double[] a, b;
            if (s.foliage()) {
                a = d(tree, s.ax(), s.ay(), s.az(), cam);   // display position
                b = d(tree, s.bx(), s.by(), s.bz(), cam);
            } else {
                // Non-foliage segments skip the display mapping and use world coordinates minus
                // the camera.
                a = new double[] { s.ax() - cam.x, s.ay() - cam.y, s.az() - cam.z };
                b = new double[] { s.bx() - cam.x, s.by() - cam.y, s.bz() - cam.z };
            }
            float[] col = s.foliage() ? new float[] { 0.20f, 1.0f, 0.30f } : new float[] { 0.55f, 0.55f, 0.55f };
            // A floor of 0.02 keeps thin segments visible; r = 0.1 gives 0.06, and r = 0.01 gives
            // 0.02.
            float rr = Math.max(0.02f, s.r() * 0.6f);   // follow the segment width, with a floor
            emitBone(pose, vc, a[0], a[1], a[2], b[0], b[1], b[2], rr, rr, col);
        }
    }

    /**
     * The placed leaves: one YELLOW dash per procedural leaf, at its cell centre (display position).
     * Strided by {@link WoodDebugParams#leafStride}.
     */
    private static void emitProcLeaves(PoseStack.Pose pose, VertexConsumer vc, DetectedTree tree, Vec3 cam) {
        final float[] leafCol = {1.0f, 0.95f, 0.10f};
        // Placed leaves are thinned twice as much as tufts: leafStride 3 draws every 6th leaf, and
        // 0 or less draws every leaf.
        int stride = Math.max(1, WoodDebugParams.leafStride * 2);
        int li = 0;
        for (DetectedTree.ProcLeaf pl : tree.procLeaves) {
            // The counter increments for every leaf, so the first leaf and every stride-th leaf
            // after it are drawn.
            if (li++ % stride != 0) continue;
            BlockPos p = BlockPos.of(pl.pos());
            double[] c = d(tree, p.getX() + 0.5f, p.getY() + 0.5f, p.getZ() + 0.5f, cam);
            emitBone(pose, vc, c[0], c[1] - 0.03, c[2], c[0], c[1] + 0.03, c[2], 0.04f, 0.04f, leafCol);
        }
    }

    /** Canopy profile drawn as a wireframe bubble: rings, meridians and the trunk axis. */
    private static void emitBubble(PoseStack.Pose pose, VertexConsumer vc, DetectedTree tree, Vec3 cam) {
        tree.ensureCanopyProfile();
        // The grown cap is preferred, and canopyTopY is used when the grown top is NaN.
        float baseY = tree.canopyBaseY, topY = Float.isNaN(tree.canopyTopYGrown) ? tree.canopyTopY : tree.canopyTopYGrown;
        // NaN bounds, or a canopy under half a block tall, draw no bubble. This also keeps h
        // positive for the ring heights.
        if (Float.isNaN(baseY) || Float.isNaN(topY) || topY - baseY < 0.5f)
            return;
        float h = topY - baseY;
        double ax = tree.canopyAxisX - cam.x, az = tree.canopyAxisZ - cam.z;

        // ---- radio y altura de cada anillo, desde canopyRadiusAt ----
        float[] rr = new float[BUBBLE_RINGS]; double[] ry = new double[BUBBLE_RINGS];
        for (int i = 0; i < BUBBLE_RINGS; i++) {
            // frac runs from 0 to 1 inclusive, so ring 0 sits at the base and the last ring at the
            // top. With 9 rings the step is 0.125. BUBBLE_RINGS must stay at least 2, or this
            // divides by zero.
            float frac = (float) i / (BUBBLE_RINGS - 1);
            rr[i] = tree.canopyRadiusAt(frac); ry[i] = baseY + frac * h - cam.y;
        }

        // Ring / Meridianos / Eje
        for (int i = 0; i < BUBBLE_RINGS; i++)
            for (int s = 0; s < BUBBLE_SEGMENTS; s++) {
                // 24 segments are 15° each, and the last one ends at 2π, which closes the ring.
                double a0 = 2 * Math.PI * s / BUBBLE_SEGMENTS, a1 = 2 * Math.PI * (s + 1) / BUBBLE_SEGMENTS;
                emitBone(pose, vc, ax + Math.cos(a0) * rr[i], ry[i], az + Math.sin(a0) * rr[i],
                        ax + Math.cos(a1) * rr[i], ry[i], az + Math.sin(a1) * rr[i], BUBBLE_R, BUBBLE_R, BUBBLE_COL);
            }
        for (int m = 0; m < BUBBLE_MERIDIANS; m++) {
            double a = 2 * Math.PI * m / BUBBLE_MERIDIANS, ca = Math.cos(a), sa = Math.sin(a);
            // A meridian joins ring i to ring i+1 at the same angle, so it follows the radius
            // profile level by level.
            for (int i = 0; i < BUBBLE_RINGS - 1; i++)
                emitBone(pose, vc, ax + ca * rr[i], ry[i], az + sa * rr[i], ax + ca * rr[i + 1], ry[i + 1], az + sa * rr[i + 1],
                        BUBBLE_R, BUBBLE_R, BUBBLE_COL);
        }
        // The axis runs from the seed block's integer y (its bottom face) up to the top ring, with
        // a slightly thinner radius than the bubble.
        emitBone(pose, vc, ax, tree.seed.getY() - cam.y, az, ax, ry[BUBBLE_RINGS - 1], az, 0.0245f, 0.0245f, AXIS_COL);
    }

    /**
     * Foliage schema display: ORGANS as cross markers colored by organ id (non-zero organs add a spoke along
     * their azimuth); each tuft's leaves as dashes at the tuft anchor plus its offsets; once per organ, the
     * canopy cluster reach (white circles) and the droop (green line and cross).
     */
    private static void emitFoliage(PoseStack.Pose pose, VertexConsumer vc, DetectedTree tree, Vec3 cam) {
        tree.ensureFoliageSchema(Minecraft.getInstance().level);
        if (tree.foliageSchema.isEmpty()) return;
        // Tufts use leafStride directly, not doubled as for placed leaves.
        int stride = Math.max(1, WoodDebugParams.leafStride);
        // The counter is shared across all tufts of this tree, so the stride carries over from one
        // tuft to the next.
        int li = 0;
        for (DetectedTree.FoliageTuft t : tree.foliageSchema) {
            // Organ ids are clamped into the colour table: negative ids draw gold, and ids above 2
            // draw magenta.
            float[] col = ORGAN_COL[Math.max(0, Math.min(ORGAN_COL.length - 1, t.organ()))];
            double ax = t.anchorX() - cam.x, ay = t.anchorY() - cam.y, az = t.anchorZ() - cam.z;
            if (WoodDebugParams.showOrgans) {
                // ORGANS: 3-axis cross at the anchor, plus a spoke along the organ's azimuth for non-zero organs
                double h = 0.18; // marker half-size
                float r = 0.05f; // fat markers — legible at distance
                emitBone(pose, vc, ax - h, ay, az, ax + h, ay, az, r, r, col);
                emitBone(pose, vc, ax, ay - h, az, ax, ay + h, az, r, r, col);
                emitBone(pose, vc, ax, ay, az - h, ax, ay, az + h, r, r, col);
                if (t.organ() != 0) {
                    // The azimuth is in radians, with cos on x and sin on z. The spoke tapers from
                    // 0.055 at the anchor to 0.010 at 0.7 blocks.
                    double cx = Math.cos(t.azimuth()), cz = Math.sin(t.azimuth()), armLen = 0.7;
                    emitBone(pose, vc, ax, ay, az, ax + cx * armLen, ay, az + cz * armLen, 0.055f, 0.010f, col);
                }
            }
            if (WoodDebugParams.showTufts) {
                float[] o = t.offsets();
                // Offsets are xyz triples; one or two trailing values that do not form a full
                // triple are ignored.
                for (int i = 0; i + 2 < o.length; i += 3)
                    if (li++ % stride == 0) { // strided
                        double lx = ax + o[i], ly = ay + o[i + 1], lz = az + o[i + 2];
                        float lr = 0.055f;
                        emitBone(pose, vc, lx, ly - 0.05, lz, lx, ly + 0.05, lz, lr, lr, col);
                    }
            }
        }
        // ---- canopy tendencies once per organ ----
        boolean[] done = new boolean[ORGAN_COL.length];
        for (DetectedTree.FoliageTuft t : tree.foliageSchema) {
            int organ = Math.max(0, Math.min(done.length - 1, t.organ()));
            if (done[organ]) continue;
            done[organ] = true;
            double rx = t.anchorX() - cam.x, ry = t.anchorY() - cam.y, rz = t.anchorZ() - cam.z;
            if (WoodDebugParams.showReach) {
                // reach: a horizontal and a vertical circle of the cluster radius around the anchor
                float mR = tree.canopyClusterRadius;
                int seg = 20;
                for (int s = 0; s < seg; s++) {
                    double a0 = 2 * Math.PI * s / seg, a1 = 2 * Math.PI * (s + 1) / seg;
                    emitBone(pose, vc, rx + Math.cos(a0) * mR, ry, rz + Math.sin(a0) * mR,
                            rx + Math.cos(a1) * mR, ry, rz + Math.sin(a1) * mR, 0.03f, 0.03f, AXIS_COL);
                    emitBone(pose, vc, rx + Math.cos(a0) * mR, ry + Math.sin(a0) * mR, rz,
                            rx + Math.cos(a1) * mR, ry + Math.sin(a1) * mR, rz, 0.03f, 0.03f, AXIS_COL);
                }
            }
            // A droop under 0.01 in magnitude is not drawn. A negative droop draws downward from
            // the anchor.
            if (WoodDebugParams.showDroop && Math.abs(tree.canopyDroop) > 0.01f) {
                // droop: a vertical line from the anchor with the droop value as length, crossed at its end
                double tip = ry + tree.canopyDroop;
                emitBone(pose, vc, rx, ry, rz, rx, tip, rz, 0.11f, 0.04f, DROOP_COL);
                emitBone(pose, vc, rx - 0.35, tip, rz, rx + 0.35, tip, rz, 0.045f, 0.045f, DROOP_COL);
                emitBone(pose, vc, rx, tip, rz - 0.35, rx, tip, rz + 0.35, 0.045f, 0.045f, DROOP_COL);
            }
        }
    }

    /**
     * The branch schema: one bone per branch sample from the canopy axis at its base height along its
     * azimuth/elevation for its length; forked samples get a crossbar at the end.
     */
    private static void emitBranchSchema(PoseStack.Pose pose, VertexConsumer vc, DetectedTree tree, Vec3 cam) {
        tree.ensureBranchSchema();
        // Without a canopy profile, canopyAxisX/Z would give no meaningful origin, so nothing is
        // drawn.
        if (tree.branchSchema.isEmpty() || tree.canopyProfile == null)
            return;
        float[] col = {0.4f, 1.0f, 0.9f};
        for (DetectedTree.BranchSample s : tree.branchSchema) {
            double ax = tree.canopyAxisX - cam.x;
            // baseY is a block row; adding 0.5 starts the bone at that row's centre height.
            double ay = s.baseY() + 0.5 - cam.y;
            double az = tree.canopyAxisZ - cam.z;
            // Elevation and azimuth give a unit direction: the horizontal part is scaled by
            // cos(elevation) and the vertical part is sin(elevation).
            double ce = Math.cos(s.elevation()), se = Math.sin(s.elevation());
            double dx = Math.cos(s.azimuth()) * ce, dz = Math.sin(s.azimuth()) * ce;
            double bx = ax + dx * s.length(), by = ay + se * s.length(), bz = az + dz * s.length();
            emitBone(pose, vc, ax, ay, az, bx, by, bz, 0.07f, 0.015f, col);
            if (s.forked()) {
                // fork: a horizontal crossbar at the end, perpendicular to the branch direction
                emitBone(pose, vc, bx - dz * 0.30, by, bz + dx * 0.30, bx + dz * 0.30, by, bz - dx * 0.30, 0.05f, 0.05f, col);
            }
        }
    }

    /** The display position of a point (via {@link WoodSectionIndex#disp}), {@code cam}-relative. */
    private static double[] d(DetectedTree tree, float x, float y, float z, Vec3 cam) {
        float[] p = WoodSectionIndex.disp(tree, x, y, z);
        return new double[] { p[0] - cam.x, p[1] - cam.y, p[2] - cam.z };
    }

    /** A filled square prism (the bone) from {@code (ax,ay,az)} to {@code (bx,by,bz)} — camera-relative coords.
     *  Four sides plus both caps; the cross-section is scaled by {@code ra} at the start and {@code rb} at
     *  the end, so the bone can taper. */
    private static void emitBone(PoseStack.Pose pose, VertexConsumer vc,
                                 double ax, double ay, double az, double bx, double by, double bz,
                                 float ra, float rb, float[] c) {
        double dx = bx - ax, dy = by - ay, dz = bz - az, len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length bone gets an arbitrary up axis so the basis below stays finite; both ends
        // coincide, so it draws as a flat square.
        if (len < 1e-5) {
            dx = 0;
            dy = 1;
            dz = 0;
            len = 1;
        }
        dx /= len;
        dy /= len;
        dz /= len; // unit axis
        // orthonormal basis (ux,uy,uz)^(vx,vy,vz)
        double rx, ry, rz;
        // The helper vector is world up, or x when the axis is nearly vertical (|dy| ≥ 0.9), so
        // the cross product never collapses toward zero.
        if (Math.abs(dy) < 0.9) {
            rx = 0;
            ry = 1;
            rz = 0;
        } else {
            rx = 1;
            ry = 0;
            rz = 0;
        }
        // u = axis × helper, normalised; it is perpendicular to the axis.
        double ux = dy * rz - dz * ry, uy = dz * rx - dx * rz, uz = dx * ry - dy * rx;
        double l = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= l;
        uy /= l;
        uz /= l;
        // v = axis × u is already unit length, because the axis and u are orthonormal.
        double vx = dy * uz - dz * uy, vy = dz * ux - dx * uz, vz = dx * uy - dy * ux;
        // Corners sit at ±u±v, so the square's side is 2·radius. For example, R_BASE 0.14 gives a
        // bone 0.28 wide.
        double[][] dir = {{ux + vx, uy + vy, uz + vz}, {ux - vx, uy - vy, uz - vz}, {-ux - vx, -uy - vy, -uz - vz}, {-ux + vx, -uy + vy, -uz + vz}};
        double[][] a = new double[4][3], b = new double[4][3];
        for (int k = 0; k < 4; k++) {
            a[k][0] = ax + dir[k][0] * ra;
            a[k][1] = ay + dir[k][1] * ra;
            a[k][2] = az + dir[k][2] * ra; // bottom end
            b[k][0] = bx + dir[k][0] * rb;
            b[k][1] = by + dir[k][1] * rb;
            b[k][2] = bz + dir[k][2] * rb; // top end
        }

        for (int k = 0; k < 4; k++) {
            // The mask wraps corner 3 back to 0, closing the fourth side.
            int n = (k + 1) & 3;
            // Cara lateral k
            quad(pose, vc, a[k], a[n], b[n], b[k], c);
        }
        // Tapa inferior
        quad(pose, vc, a[0], a[1], a[2], a[3], c);
        // cap top
        quad(pose, vc, b[3], b[2], b[1], b[0], c);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer vc,
                             double[] corner0, double[] corner1, double[] corner2, double[] corner3, float[] c) {
        vert(pose, vc, corner0, c);
        vert(pose, vc, corner1, c);
        vert(pose, vc, corner2, c);
        vert(pose, vc, corner3, c);
    }

    private static void vert(PoseStack.Pose pose, VertexConsumer vc, double[] p, float[] c) {
        // Every vertex has alpha 0.9 and full-bright light, so the colour does not depend on world
        // lighting.
        vc.addVertex(pose, (float) p[0], (float) p[1], (float) p[2])
                .setColor(c[0], c[1], c[2], 0.9f)
                .setLight(FULL_BRIGHT);
    }

    /** width from the tapered logical diameter ∈[0,1]: full {@code R_BASE} at the root → {@code R_BASE - 0.11}.
     */
    private static float radius(float taper) {
        // Taper 0 gives 0.14 and taper 1 gives 0.03, which equals R_TIP, so a fully tapered block
        // matches a tip. Taper 0.5 gives 0.085.
        return R_BASE + -0.11f * taper;
    }

    private static float[] color(DetectedTree.Role role) {
        // A block with no role draws white, the same colour as TRUNK_BASE.
        if (role == null)
            return new float[]{1f, 1f, 1f};
        return switch (role) {
            case TRUNK_BASE -> new float[]{1f, 1f, 1f};
            case TRUNK -> new float[]{0.78f, 0.47f, 0.12f};
            case BRANCH -> new float[]{0.20f, 0.67f, 1.0f};
            case BRANCH_TIP -> new float[]{1.0f, 0.20f, 0.80f};
        };
    }
}
