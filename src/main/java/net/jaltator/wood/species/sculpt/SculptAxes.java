package net.jaltator.wood.species.sculpt;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The view axes gizmo: the world axes as the camera sees them, around a centre point. Clicking an
 * axis end looks along it, from that side (X, Y, Z labelled, the negative ends as small dim boxes).
 */
public final class SculptAxes {

    private static final int R = 28;      // axis length in GUI pixels
    private static final int BOX = 36;    // half size of the backing box, also the hit area
    private static final int BG = 0x90181C24;
    private static final int[] COLOUR = {0xFFE0524A, 0xFF6BC24A, 0xFF4A8BE0};   // X red, Y green, Z blue
    private static final String[] NAME = {"X", "Y", "Z"};
    /** The views of each end, {yaw, pitch}: +X, -X, +Y, -Y, +Z, -Z. NaN keeps the current yaw. */
    private static final float[][] VIEW = {{90, 0}, {-90, 0}, {Float.NaN, 89}, {Float.NaN, -89}, {180, 0}, {0, 0}};

    private SculptAxes() {}

    /** Centre and end points of the last frame; clicks read them. */
    private static int cx = Integer.MIN_VALUE, cy;
    private static final int[][] ENDS = new int[6][2];

    /** Draws the gizmo centred on (x, y) for a camera at these angles (degrees, the game's). */
    public static void render(GuiGraphicsExtractor g, Font font, int x, int y, float yaw, float pitch) {
        cx = x;
        cy = y;
        g.fill(x - BOX, y - BOX, x + BOX, y + BOX, BG);
        double yr = Math.toRadians(yaw), pr = Math.toRadians(pitch);
        // Camera axes in the pick's convention: right = forward × up.
        double[] right = {-Math.cos(yr), 0, -Math.sin(yr)};
        double[] up = {-Math.sin(yr) * Math.sin(pr), Math.cos(pr), Math.cos(yr) * Math.sin(pr)};
        double[] fwd = {-Math.sin(yr) * Math.cos(pr), -Math.sin(pr), Math.cos(yr) * Math.cos(pr)};
        double[] depth = new double[6];
        for (int e = 0; e < 6; e++) {
            int axis = e / 2;
            double s = e % 2 == 0 ? 1 : -1;
            ENDS[e][0] = x + (int) Math.round(right[axis] * s * R);
            ENDS[e][1] = y - (int) Math.round(up[axis] * s * R);
            depth[e] = fwd[axis] * s;
        }
        // Far ends first, so the ends pointing at the viewer sit on top.
        Integer[] order = {0, 1, 2, 3, 4, 5};
        java.util.Arrays.sort(order, (a, b) -> Double.compare(depth[b], depth[a]));
        for (int e : order) {
            int c = COLOUR[e / 2];
            int ex = ENDS[e][0], ey = ENDS[e][1];
            if (e % 2 == 1) {
                g.fill(ex - 3, ey - 3, ex + 4, ey + 4, (c & 0x00FFFFFF) | 0x80000000);
                continue;
            }
            // The shaft as a row of 2 px dots every 3 px.
            int steps = Math.max(Math.abs(ex - x), Math.abs(ey - y)) / 3;
            for (int i = 1; i < steps; i++) {
                int px = x + (ex - x) * i / steps, py = y + (ey - y) * i / steps;
                g.fill(px - 1, py - 1, px + 1, py + 1, c);
            }
            g.fill(ex - 5, ey - 5, ex + 5, ey + 5, c);
            g.text(font, NAME[e / 2], ex - font.width(NAME[e / 2]) / 2 + 1, ey - 4, 0xFF101010, false);
        }
    }

    /** Whether the point lies on the gizmo drawn last. */
    public static boolean over(double x, double y) {
        return cx != Integer.MIN_VALUE && Math.abs(x - cx) <= BOX && Math.abs(y - cy) <= BOX;
    }

    /** Looks along the axis end nearest the click, within 7 pixels; elsewhere on the gizmo, nothing. */
    public static void click(double x, double y) {
        int best = -1;
        double bestD = 7 * 7;
        for (int e = 0; e < 6; e++) {
            double dx = x - ENDS[e][0], dy = y - ENDS[e][1];
            if (dx * dx + dy * dy <= bestD) { bestD = dx * dx + dy * dy; best = e; }
        }
        if (best < 0) return;
        float[] v = VIEW[best];
        SculptCamera.look(Float.isNaN(v[0]) ? SculptCamera.yaw() : v[0], v[1]);
    }
}
