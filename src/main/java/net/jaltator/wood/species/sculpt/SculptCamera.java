package net.jaltator.wood.species.sculpt;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The workshop's orbit camera. It carries the local player: the eye sits {@code distance} back
 * from the look point along the view, so the game's own camera and the player's view vector (what
 * {@link SculptPick} casts from) always agree. Angles are the game's: yaw 0 looks south (+Z),
 * positive pitch looks down.
 */
public final class SculptCamera {

    private SculptCamera() {}

    private static final double ORBIT_DEG = 0.5;    // degrees per GUI pixel of drag
    private static final double ZOOM_STEP = 0.88;   // distance factor per wheel notch
    private static final double MIN_DIST = 1.0, MAX_DIST = 200.0;

    private static boolean active, hooked;
    private static double tx, ty, tz, distance = 8;
    private static float yaw, pitch;
    /** Fraction of the screen width the view centre is moved by (negative = left). */
    private static double shift;
    /** The player's pose before the camera took it, given back by stop(): x, y, z, yaw, pitch. */
    private static double[] before;

    /** Looks at the point from {@code dist} away, keeping the current angles. */
    public static void frame(double x, double y, double z, double dist) {
        var p = Minecraft.getInstance().player;
        if (p == null) return;
        if (!active) {
            before = new double[] {p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot()};
            yaw = p.getYRot();
            pitch = clampPitch(p.getXRot());
            active = true;
        }
        if (!hooked) {
            hooked = true;
            // Re-placed every tick, so gravity or stray motion never moves the view.
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> { if (active) apply(); });
        }
        tx = x; ty = y; tz = z;
        distance = Math.max(MIN_DIST, Math.min(MAX_DIST, dist));
        apply();
    }

    /** Moves the view centre off the screen centre, as a fraction of the width. */
    public static void viewportShift(double fraction) {
        shift = fraction;
        if (active) apply();
    }

    public static float yaw() { return yaw; }

    public static float pitch() { return pitch; }

    /** Turns around the look point: drag right turns the subject right, drag down shows it from above. */
    public static void orbit(double dx, double dy) {
        look(yaw + (float) (dx * ORBIT_DEG), pitch + (float) (dy * ORBIT_DEG));
    }

    /** Slides the look point so the subject follows the cursor. */
    public static void pan(double dx, double dy) {
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();
        // World size of one GUI pixel at the look point's depth.
        double k = 2 * distance * tanHalfFov(mc) / Math.max(1, mc.getWindow().getGuiScaledHeight());
        double[] r = right(), u = up();
        tx += (-r[0] * dx + u[0] * dy) * k;
        ty += (-r[1] * dx + u[1] * dy) * k;
        tz += (-r[2] * dx + u[2] * dy) * k;
        apply();
    }

    /** Wheel up comes closer. */
    public static void zoom(double scrollY) {
        if (!active) return;
        distance = Math.max(MIN_DIST, Math.min(MAX_DIST, distance * Math.pow(ZOOM_STEP, scrollY)));
        apply();
    }

    /** Lets go of the player and puts them back where the camera found them. */
    public static void stop() {
        if (!active) return;
        active = false;
        var p = Minecraft.getInstance().player;
        if (p != null && before != null) p.snapTo(before[0], before[1], before[2], (float) before[3], (float) before[4]);
        before = null;
    }

    /** Sets both angles (the axes gizmo's views). */
    static void look(float newYaw, float newPitch) {
        if (!active) return;
        yaw = newYaw % 360f;
        pitch = clampPitch(newPitch);
        apply();
    }

    private static void apply() {
        Minecraft mc = Minecraft.getInstance();
        var p = mc.player;
        if (p == null) return;
        double[] f = forward(), r = right();
        // The look point is moved sideways so the target shows at the shifted centre: a point at
        // depth d appears at NDC x when it lies x * aspect * tan(fov / 2) * d along the right axis.
        double aspect = (double) mc.getWindow().getGuiScaledWidth() / Math.max(1, mc.getWindow().getGuiScaledHeight());
        double side = 2 * shift * aspect * tanHalfFov(mc) * distance;
        double ex = tx - r[0] * side - f[0] * distance;
        double ey = ty - r[1] * side - f[1] * distance;
        double ez = tz - r[2] * side - f[2] * distance;
        p.snapTo(ex, ey - p.getEyeHeight(), ez, yaw, pitch);
    }

    private static double tanHalfFov(Minecraft mc) {
        return Math.tan(Math.toRadians(mc.options.fov().get()) / 2.0);
    }

    private static double[] forward() {
        double y = Math.toRadians(yaw), x = Math.toRadians(pitch);
        return new double[] {-Math.sin(y) * Math.cos(x), -Math.sin(x), Math.cos(y) * Math.cos(x)};
    }

    /** forward × up, as the pick builds it: at yaw 0 the right hand is -X. */
    private static double[] right() {
        double y = Math.toRadians(yaw);
        return new double[] {-Math.cos(y), 0, -Math.sin(y)};
    }

    private static double[] up() {
        double y = Math.toRadians(yaw), x = Math.toRadians(pitch);
        return new double[] {-Math.sin(y) * Math.sin(x), Math.cos(x), Math.cos(y) * Math.sin(x)};
    }

    /** Never quite vertical: the pick finds no right hand when looking straight up or down. */
    private static float clampPitch(float v) {
        return Math.max(-89f, Math.min(89f, v));
    }
}
