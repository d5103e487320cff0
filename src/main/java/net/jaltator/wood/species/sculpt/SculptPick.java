package net.jaltator.wood.species.sculpt;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** Casts the cursor ray through the sculpt skeleton to find the limb and joint under the cursor. */
public final class SculptPick {

    private static final double GRAB_MARGIN = 0.08;   // extra radius around a limb that still counts as a hit
    private static final double REACH = 128.0;        // max ray distance

    /** projection matrix scale terms; zero until reported. */
    private static volatile float projM00, projM11;

    private SculptPick() {}

    /** records the projection matrix's [0][0] and [1][1] entries. */
    public static void projection(float m00, float m11) { projM00 = m00; projM11 = m11; }

    private static final double JOINT_GRAB = 0.16;   // base grab radius of a joint sphere

    /** id of the node whose limb (segment to its parent) is under the cursor, -1 = none. */
    public static volatile int hovered = -1;
    /** id of the joint whose sphere the cursor is over, -1 = none. */
    public static volatile int hoveredJoint = -1;
    /** world point where the cursor ray hits the hovered joint or limb. */
    public static volatile double hitX, hitY, hitZ;
    /** origin and direction of the last cursor ray. */
    public static volatile double rayOx, rayOy, rayOz, rayDx, rayDy, rayDz;

    /** the id a grab should lock: the joint under the cursor if any, else the limb; -1 = none. */
    public static int target() {
        return hoveredJoint >= 0 ? hoveredJoint : hovered;
    }

    public static void update(double mouseX, double mouseY) {
        Minecraft mc = Minecraft.getInstance();
        if (!SculptSession.open() || mc.player == null) { hovered = -1; hoveredJoint = -1; return; }
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();
        if (w <= 0 || h <= 0) { hovered = -1; hoveredJoint = -1; return; }

        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 origin = cam.position();
        Vec3 fwd = mc.player.getViewVector(1f);
        Vec3 right = fwd.cross(new Vec3(0, 1, 0));
        if (right.lengthSqr() < 1e-6) { hovered = -1; hoveredJoint = -1; return; }   // looking straight up or down
        right = right.normalize();
        Vec3 up = right.cross(fwd).normalize();
        // Absolute values, so a mirrored projection cannot flip the ray.
        double m00 = Math.abs(projM00), m11 = Math.abs(projM11);
        boolean managed = m00 > 1e-6 && m11 > 1e-6;
        double sx, sy;
        if (managed) {
            // projection known: undo its scale on the normalized cursor position
            sx = (2.0 * mouseX / w - 1.0) / m00;
            sy = (1.0 - 2.0 * mouseY / h) / m11;
        } else { 
            // no projection yet: estimate from the fov setting and aspect ratio
            double tanHalf = Math.tan(Math.toRadians(mc.options.fov().get()) / 2.0);
            // Only the horizontal offset is scaled by the aspect ratio. At fov 70 tanHalf is about
            // 0.70, so at the right edge of a 16:9 screen sx is about 1.25.
            sx = (2.0 * mouseX / w - 1.0) * ((double) w / h) * tanHalf;
            sy = (1.0 - 2.0 * mouseY / h) * tanHalf;
        }
        // The direction is unit length, so every t below is a world distance comparable with
        // REACH.
        Vec3 dir = fwd.add(right.scale(sx)).add(up.scale(sy)).normalize();

        rayOx = origin.x; rayOy = origin.y; rayOz = origin.z;
        rayDx = dir.x; rayDy = dir.y; rayDz = dir.z;

        SculptTree tree = SculptSession.current();
        List<SculptTree.Node> nodes = tree.nodes();
        // nearest joint sphere hit by the ray
        int bestJoint = -1; double bestJointT = Double.MAX_VALUE, jx = 0, jy = 0, jz = 0;
        for (SculptTree.Node n : nodes) {
            // The joint grab radius grows with node radius. A radius of 0.4 gives 0.16 + 0.1 =
            // 0.26.
            double[] hit = raySphere(origin, dir, n.x(), n.y(), n.z(), JOINT_GRAB + n.radius() * 0.25);
            if (hit != null && hit[0] < bestJointT) { bestJointT = hit[0]; bestJoint = n.id(); jx = hit[1]; jy = hit[2]; jz = hit[3]; }
        }

        // nearest limb capsule hit by the ray
        int best = -1;
        double bestT = Double.MAX_VALUE;
        double bx = 0, by = 0, bz = 0;
        for (SculptTree.Node n : nodes) {
            // A parent id that no node has is skipped like a root.
            SculptTree.Node p = n.parent() < 0 ? null : tree.node(n.parent());
            if (p == null) continue;
            double r = Math.max(n.radius(), p.radius()) + GRAB_MARGIN;
            double[] hit = raySegment(origin, dir, p.x(), p.y(), p.z(), n.x(), n.y(), n.z(), r);
            if (hit != null && hit[0] < bestT) { bestT = hit[0]; best = n.id(); bx = hit[1]; by = hit[2]; bz = hit[3]; }
        }
        // Both results are kept; target() prefers the joint.
        hovered = best; hoveredJoint = bestJoint;
        // When nothing is hit, the previous hit point is left unchanged.
        if (bestJoint >= 0) { hitX = jx; hitY = jy; hitZ = jz; }
        else if (best >= 0) { hitX = bx; hitY = by; hitZ = bz; }
    }

    /** entry t and point of the ray into a sphere, or null if it misses or is out of reach. */
    private static double[] raySphere(Vec3 o, Vec3 d, double cx, double cy, double cz, double r) {
        double mx = cx - o.x, my = cy - o.y, mz = cz - o.z;
        // This is the distance along the ray to the closest approach to the centre, and it assumes
        // d is unit length.
        double t = mx * d.x + my * d.y + mz * d.z;
        // Reach and direction are judged at the closest approach, not at the entry point.
        if (t < 0 || t > REACH) return null;
        double qx = o.x + d.x * t - cx, qy = o.y + d.y * t - cy, qz = o.z + d.z * t - cz;
        double dist2 = qx * qx + qy * qy + qz * qz;
        if (dist2 > r * r) return null;
        double enter = Math.max(0, t - Math.sqrt(r * r - dist2));   // clamp entry to the ray origin
        return new double[]{ enter, o.x + d.x * enter, o.y + d.y * enter, o.z + d.z * enter };
    }

    /** entry t and point of the ray into the capsule of radius r around segment a-b, or null. */
    private static double[] raySegment(Vec3 o, Vec3 d, double ax, double ay, double az,
                                       double bx, double by, double bz, double r) {
        double ux = bx - ax, uy = by - ay, uz = bz - az;
        double wx = o.x - ax, wy = o.y - ay, wz = o.z - az;
        double a = ux * ux + uy * uy + uz * uz;
        double b = ux * d.x + uy * d.y + uz * d.z;
        double uw = ux * wx + uy * wy + uz * wz;
        double dw = d.x * wx + d.y * wy + d.z * wz;
        double denom = a - b * b;
        // This finds the segment parameter of the point closest to the ray line. Near zero denom
        // means the segment is parallel to the ray or has zero length, so end a is used.
        double s = denom < 1e-9 ? 0 : (uw - b * dw) / denom;
        // Clamping to the ends turns the infinite cylinder into a capsule with round caps.
        s = Math.max(0, Math.min(1, s));
        double px = ax + ux * s, py = ay + uy * s, pz = az + uz * s;
        double t = (px - o.x) * d.x + (py - o.y) * d.y + (pz - o.z) * d.z;
        if (t < 0 || t > REACH) return null;
        double qx = o.x + d.x * t, qy = o.y + d.y * t, qz = o.z + d.z * t;
        double dx = qx - px, dy = qy - py, dz = qz - pz;
        double dist2 = dx * dx + dy * dy + dz * dz;
        if (dist2 > r * r) return null;
        double enter = t - Math.sqrt(Math.max(0, r * r - dist2));
        // If the ray starts inside the capsule, the closest approach is used instead of the
        // origin.
        if (enter < 0) enter = t;
        return new double[]{ enter, o.x + d.x * enter, o.y + d.y * enter, o.z + d.z * enter };
    }
}
