package net.jaltator.wood.species.sculpt;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.jaltator.wood.client.texture.FruitShape;
import net.jaltator.wood.client.texture.LeafCard;
import net.jaltator.wood.client.texture.LeafStyle;

/**
 * The fruit stage: the fruit, large, with its elements shown in place and
 * edited by dragging.
 *
 * <p>A gold handle lengthens and turns the shape, green handles set its width,
 * tip and midrib, a click-drag moves the element, and shift-click holds several
 * elements so they move together. For mirrored and crowned elements, blue
 * handles set the pivot and the mirror axis.
 *
 * <p>The ring drawn on the stage is only a guide: elements may be moved up to
 * 1.5 ring radii from the centre.
 */
public final class SculptFruitStage {

    /**
     * All state is static, so there is only one stage.
     */
    private SculptFruitStage() {}

    /** Texture id of the stage bitmap. */
    public static final Identifier ID =
            Identifier.fromNamespaceAndPath("tactilewood", "sculpt_fruit_stage");

    /**
     * The bitmap is 128 pixels square and is stretched to the on-screen size bs when blitted.
     */
    private static final int CARD = 128;

    private static final int BG = 0xF00D0F14;
    private static final int EDGE = 0xFF2A2F3A;

    private static final int GOLD = 0xFFC9A227;
    private static final int SHAPE = 0xFF4FB3A6;
    private static final int RIG = 0xFF6E8FC7;
    private static final int MUTED = 0xFF6E7681;
    private static final int TEXT = 0xFFE8EAED;

    /** The composite buffer and its GPU copy. */
    private static NativeImage image;
    private static DynamicTexture texture;
    /** Whether the texture currently holds a drawn fruit. */
    private static boolean ready;

    /** What the current drag is moving. */
    private enum Op { NONE, MOVE, SCALE, WIDTH, TAPER, BEND, PIVOT, AXIS }

    private static Op op = Op.NONE;

    /** The stage's own square. */
    private static int bx, by, bs;

    /**
     * Redraw the current fruit into the stage texture, or mark the stage empty
     * when there is no fruit or it has no parts.
     */
    public static void update(SculptLeaf leaf) {
        SculptLeaf.Fruit f = leaf == null ? null : leaf.current();
        // The old pixels stay in the texture; clearing ready only stops render from blitting them.
        if (f == null || f.parts.isEmpty()) {
            ready = false;
            return;
        }
        // The image and texture are created and registered once, then reused for every redraw.
        if (image == null) {
            image = new NativeImage(CARD, CARD, false);
            texture = new DynamicTexture(() -> "tactilewood/sculpt_fruit_stage", image);
            Minecraft.getInstance().getTextureManager().register(ID, texture);
        }
        List<FruitShape.Part> parts = new ArrayList<>(f.parts.size());
        for (SculptLeaf.Element e : f.parts) parts.add(e.freeze());
        // The drawn fruit uses a constant seed, and the value argument is kept at 0.02 or more.
        NativeImage drawn = LeafCard.fruit(new FruitShape(f.name, parts), CARD, 0x5EEDL,
                Math.max(leaf.value, 0.02f));
        for (int y = 0; y < CARD; y++) {
            // Pixels are copied into the registered image because that image is what the texture
            // uploads. The temporary image is closed afterwards to free its native memory.
            for (int x = 0; x < CARD; x++) image.setPixel(x, y, drawn.getPixel(x, y));
        }
        drawn.close();
        texture.upload();
        ready = true;
    }

    /** Centre the stage square between left and right. */
    public static void layout(int left, int right, int height) {
        // The stage is at least 120 pixels. Otherwise it is the width less 60 or the height less
        // 120, whichever is smaller. For example, left 200, right 800, height 500 give min(540,
        // 380) = 380, so bx = 310 and by = 60.
        bs = Math.max(120, Math.min(right - left - 60, height - 120));
        bx = (left + right - bs) / 2;
        by = (height - bs) / 2;
    }

    public static boolean over(double mx, double my) {
        return mx >= bx && mx < bx + bs && my >= by && my < by + bs;
    }

    // ---- mapping an element between data and screen -----------------

    /** Screen radius of one data unit. */
    private static float radius() { return bs * 0.44f; }

    private static float centerX() { return bx + bs * 0.5f; }

    private static float centerY() { return by + bs * 0.5f; }

    /** A plain leaf style with only the element's belly, taper and bend,
     * used to place the shape handles. */
    private static LeafStyle clean(SculptLeaf.Element e) {
        return new LeafStyle(e.belly, e.taper, 0, 0, e.bend, 0, 1, 0.5f, 1, 0, false);
    }

    /** An element's screen frame: {@code [x, y, half-length, half-width, angle]}. */
    private static float[] frame(SculptLeaf.Element e) {
        float r = radius();
        float[] a = FruitShape.anchor(e.freeze());
        float ra = r * Math.max(0.02f, e.scale);
        // Elongation is floored at 0.2, so the half-width is at most five times the half-length.
        float rb = ra / Math.max(0.2f, e.elongation);
        return new float[] { centerX() + a[0] * r, centerY() + a[1] * r, ra, rb, a[2] };
    }

    /** Element-local (along, across) → screen. */
    private static float[] toScreen(float[] f, float along, float across) {
        // This rotates by the frame angle in radians. toLocal applies the inverse rotation.
        float cs = (float) Math.cos(f[4]), sn = (float) Math.sin(f[4]);
        return new float[] {
                f[0] + along * cs - across * sn,
                f[1] + along * sn + across * cs
        };
    }

    /** Screen → the element's local axes. */
    private static float[] toLocal(float[] f, double mx, double my) {
        float cs = (float) Math.cos(f[4]), sn = (float) Math.sin(f[4]);
        float dx = (float) (mx - f[0]), dy = (float) (my - f[1]);
        return new float[] { dx * cs + dy * sn, -dx * sn + dy * cs };
    }

    /** Where a shape handle sits on screen. */
    private static float[] handle(SculptLeaf.Element e, float[] f, Op which) {
        LeafStyle st = clean(e);
        return switch (which) {
            case SCALE -> toScreen(f, f[2], 0);                                            // the leaf's tip
            // Belly 0..1 maps to along -half-length..+half-length; belly 0.5 sits at the centre.
            case WIDTH -> toScreen(f, (2 * e.belly - 1) * f[2], (st.axis(e.belly) + 1) * f[3]);
            case TAPER -> toScreen(f, 0.7f * f[2], (st.axis(0.85f) + st.width(0.85f, 0, 0)) * f[3]);
            case BEND -> toScreen(f, -0.5f * f[2], st.axis(0.25f) * f[3]);
            default -> new float[] { f[0], f[1] };
        };
    }

    private static float[] pivotScreen(SculptLeaf.Element e) {
        float r = radius();
        return new float[] { centerX() + e.pivotX * r, centerY() + e.pivotY * r };
    }

    /** A point along the pivot's axis at a fixed screen length — the knob that
     * grabs the direction. */
    private static float[] axisScreen(SculptLeaf.Element e) {
        float[] pv = pivotScreen(e);
        double a = Math.toRadians(e.pivotAngle);
        // pivotAngle is in degrees. The knob sits 0.30 bs from the pivot.
        return new float[] { (float) (pv[0] + Math.cos(a) * bs * 0.30), (float) (pv[1] + Math.sin(a) * bs * 0.30) };
    }

    // ---- render -----------------------------------------------------

    public static void render(GuiGraphicsExtractor g, Font font, SculptLeaf leaf,
                              int left, int right, int height, double mx, double my) {
        layout(left, right, height);
        g.fill(bx - 1, by - 1, bx + bs + 1, by + bs + 1, EDGE);
        g.fill(bx, by, bx + bs, by + bs, BG);

        SculptLeaf.Fruit f = leaf.current();
        if (f == null) {
            g.text(font, "no fruit - use \u00ab + Add a fruit \u00bb in the left column", bx + 12, by + bs / 2, MUTED, false);
            return;
        }

        if (ready) g.blit(RenderPipelines.GUI_TEXTURED, ID, bx, by, 0, 0, bs, bs, bs, bs);

        // A faint ring at one data unit from the centre.
        float r = radius();
        ring(g, centerX(), centerY(), r, 0x40FFFFFF);

        // The pivot rig of a repeated element.
        SculptLeaf.Element sel = leaf.selected();
        if (sel != null && sel.mode != FruitShape.Repeat.UNIQUE) drawRig(g, sel);

        for (int i = 0; i < f.parts.size(); i++) {
            SculptLeaf.Element e = f.parts.get(i);
            float[] a = FruitShape.anchor(e.freeze());
            int hx = Math.round(centerX() + a[0] * r);
            int hy = Math.round(centerY() + a[1] * r);
            boolean active = i == leaf.element;
            boolean held = leaf.isPicked(i);
            // Hover uses a 6-pixel box around the anchor.
            boolean hov = Math.abs(mx - hx) <= 6 && Math.abs(my - hy) <= 6;
            dot(g, hx, hy, 3, active ? GOLD : held ? SHAPE : hov ? TEXT : MUTED);
            // Elements that aren't the active one are drawn hollow.
            if (!active) g.fill(hx - 2, hy - 2, hx + 2, hy + 2, BG);
        }

        if (sel != null) drawShapeHandles(g, sel);

        g.text(font, "gold: move, lengthen  |  green: width, tip, midrib  |  Shift + click: hold several"
                + (sel != null && sel.mode != FruitShape.Repeat.UNIQUE ? "  |  blue: pivot and axes" : ""),
                bx + 4, by + bs + 6, MUTED, false);
    }

    /** The selected element's shape handles, with guide lines from its root
     * to the tip and width handles. */
    private static void drawShapeHandles(GuiGraphicsExtractor g, SculptLeaf.Element e) {
        float[] f = frame(e);
        float[] tip = handle(e, f, Op.SCALE);
        float[] wid = handle(e, f, Op.WIDTH);
        float[] tap = handle(e, f, Op.TAPER);
        float[] bnd = handle(e, f, Op.BEND);
        line(g, f[0], f[1], tip[0], tip[1], 0x60C9A227);
        line(g, f[0], f[1], wid[0], wid[1], 0x504FB3A6);
        dot(g, Math.round(tip[0]), Math.round(tip[1]), 3, GOLD);
        dot(g, Math.round(wid[0]), Math.round(wid[1]), 3, SHAPE);
        dot(g, Math.round(tap[0]), Math.round(tap[1]), 2, SHAPE);
        dot(g, Math.round(bnd[0]), Math.round(bnd[1]), 2, SHAPE);
    }

    private static void drawRig(GuiGraphicsExtractor g, SculptLeaf.Element e) {
        float[] pv = pivotScreen(e);
        float r = radius();
        if (e.mode == FruitShape.Repeat.MIROIR) {
            // The lines of symmetry through the pivot.
            int n = Math.max(1, e.repeat);
            for (int k = 0; k < n; k++) {
                // Each line already covers both directions, so n lines are spaced π/n apart; for n
                // = 3 that is 60°. The lines run 2 bs long and are clipped by line().
                double a = Math.toRadians(e.pivotAngle) + Math.PI * k / n;
                float dx = (float) Math.cos(a) * bs, dy = (float) Math.sin(a) * bs;
                line(g, pv[0] - dx, pv[1] - dy, pv[0] + dx, pv[1] + dy, 0x386E8FC7);
            }
            float[] ax = axisScreen(e);
            line(g, pv[0], pv[1], ax[0], ax[1], 0x706E8FC7);
            dot(g, Math.round(ax[0]), Math.round(ax[1]), 3, RIG);
        } else if (e.mode == FruitShape.Repeat.COURONNE) {
            // The crown's circle passes through the element, at its distance from the pivot.
            double rad = Math.hypot(e.x - e.pivotX, e.y - e.pivotY) * r;
            ring(g, pv[0], pv[1], (float) rad, 0x386E8FC7);
        }
        int px = Math.round(pv[0]), py = Math.round(pv[1]);
        g.fill(px - 5, py, px + 5, py + 1, RIG);
        g.fill(px, py - 5, px + 1, py + 5, RIG);
    }

    private static void dot(GuiGraphicsExtractor g, int x, int y, int s, int color) {
        g.fill(x - s, y - s, x + s, y + s, color);
    }

    private static void ring(GuiGraphicsExtractor g, float cx, float cy, float r, int color) {
        // At least 24 dots, plus about 1.5 per pixel of radius. Unlike line(), the ring is not
        // clipped to the stage.
        int n = Math.max(24, (int) (r * 1.5f));
        for (int i = 0; i < n; i++) {
            double a = i * 2 * Math.PI / n;
            int px = (int) Math.round(cx + Math.cos(a) * r);
            int py = (int) Math.round(cy + Math.sin(a) * r);
            g.fill(px, py, px + 1, py + 1, color);
        }
    }

    private static void line(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, int color) {
        int n = (int) Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= n; i++) {
            float t = n == 0 ? 0 : i / (float) n;
            int px = Math.round(x0 + (x1 - x0) * t);
            int py = Math.round(y0 + (y1 - y0) * t);
            // Pixels outside the stage square are dropped one by one.
            if (px < bx || px >= bx + bs || py < by || py >= by + bs) continue;
            g.fill(px, py, px + 1, py + 1, color);
        }
    }

    // ---- picking and dragging ---------------------------------------

    private static boolean near(float[] pt, double mx, double my, int tol) {
        return Math.abs(mx - pt[0]) <= tol && Math.abs(my - pt[1]) <= tol;
    }

    /** Grab a handle of the selected element, or pick the element whose anchor
     * lies nearest the click (within 10 pixels) and start moving it. */
    public static boolean click(SculptLeaf leaf, double mx, double my, boolean additive, Runnable changed) {
        SculptLeaf.Fruit f = leaf.current();
        if (f == null) return true;
        float r = radius();

        // A handle of the selected element takes the click first.
        SculptLeaf.Element sel = leaf.selected();
        if (sel != null) {
            float[] f4 = frame(sel);
            // When handles overlap, this order decides which one wins: the tip first.
            for (Op which : new Op[] { Op.SCALE, Op.WIDTH, Op.TAPER, Op.BEND }) {
                if (near(handle(sel, f4, which), mx, my, 5)) {
                    op = which; return true;
                }
            }
            if (sel.mode == FruitShape.Repeat.MIROIR && near(axisScreen(sel), mx, my, 5)) {
                op = Op.AXIS; return true;
            }
            if (sel.mode != FruitShape.Repeat.UNIQUE && near(pivotScreen(sel), mx, my, 5)) {
                op = Op.PIVOT; return true;
            }
        }

        int best = -1;
        // The limit is compared with squared distance, so a click must land within 10 pixels.
        // Using <= lets the later element win a tie.
        double bestD = 100;
        for (int i = 0; i < f.parts.size(); i++) {
            float[] a = FruitShape.anchor(f.parts.get(i).freeze());
            double dx = mx - (centerX() + a[0] * r), dy = my - (centerY() + a[1] * r);
            double d = dx * dx + dy * dy;
            if (d <= bestD) { bestD = d; best = i; }
        }
        // A click on empty stage is still consumed but leaves the selection unchanged.
        if (best < 0) return true;

        if (additive) leaf.pickToggle(best); else leaf.pickOnly(best);
        SculptLeaf.Element e = leaf.selected();
        // A shift-click that un-holds the element can leave nothing selected.
        if (e == null) { changed.run(); return true; }
        // Hold the element as it was clicked: the drag moves it relative to the
        // grab point, not with its centre snapped under the cursor.
        r = radius();
        // The grab offset is stored in data units, not pixels.
        grabDx = (float) ((mx - centerX()) / r) - e.x;
        grabDy = (float) ((my - centerY()) / r) - e.y;
        op = Op.MOVE;
        changed.run();
        return true;
    }

    /** The cursor's offset from the element's position when a move began. */
    private static float grabDx, grabDy;

    /** Continue a drag: every element in the held set changes together. */
    public static boolean drag(SculptLeaf leaf, double mx, double my, Runnable changed) {
        SculptLeaf.Element e = leaf.selected();
        // Drags do nothing unless a click first set an operation.
        if (op == Op.NONE || e == null) return false;
        float r = radius();
        float[] f = frame(e);
        List<SculptLeaf.Element> all = leaf.chosen();

        switch (op) {
            case MOVE -> {
                float nx = clamp((float) ((mx - centerX()) / r) - grabDx);
                float ny = clamp((float) ((my - centerY()) / r) - grabDy);
                // The selected element's motion is applied as a delta to every held element. Each
                // one is clamped separately, so elements at the edge stop while the others keep
                // moving.
                float dx = nx - e.x, dy = ny - e.y;
                for (SculptLeaf.Element o : all) {
                    o.x = clamp(o.x + dx);
                    o.y = clamp(o.y + dy);
                }
            }
            case SCALE -> { // the tip handle: length and rotation
                double dx = mx - f[0], dy = my - f[1];
                // Length is the cursor's distance from the anchor in ring radii, limited to
                // 0.02..1.5.
                float scale = Math.max(0.02f, Math.min(1.5f, (float) (Math.hypot(dx, dy) / r)));
                // In a crown or a line, rotation is measured against the direction from the pivot.
                float raw = (float) Math.toDegrees(Math.atan2(dy, dx));
                // In a crown or a line, rotation is relative to the line from the pivot to the element.
                float base = e.mode == FruitShape.Repeat.COURONNE || e.mode == FruitShape.Repeat.LIGNE
                        ? (float) Math.toDegrees(Math.atan2(e.y - e.pivotY, e.x - e.pivotX)) : 0;
                float rot = wrap(raw - base);
                for (SculptLeaf.Element o : all) { o.scale = scale; o.rot = rot; }
            }
            case WIDTH -> { // the belly handle: where the leaf is widest, and how wide
                float[] p = toLocal(f, mx, my);
                // Along -half-length..+half-length maps to 0..1, kept within 0.05..0.95.
                float u = Math.max(0.05f, Math.min(0.95f, (p[0] / f[2] + 1) * 0.5f));
                float lift = 1 + e.bend * (float) Math.sin(Math.PI * u);
                // The midrib's lift at u is divided out; the 0.25 floor keeps a strong negative
                // bend from blowing the width up.
                float rb = Math.abs(p[1]) / Math.max(0.25f, Math.abs(lift));
                // Elongation is half-length over half-width, limited to 0.2..30.
                float el = Math.max(0.2f, Math.min(30f, f[2] / Math.max(0.001f, rb)));
                for (SculptLeaf.Element o : all) { o.belly = u; o.elongation = el; }
            }
            case TAPER -> { // the tip-width handle: find the taper whose width at
                // 0.85 along the leaf lands on the cursor.
                float[] p = toLocal(f, mx, my);
                // The target is measured in half-widths, less the midrib's offset at 0.85, and
                // negative targets count as 0.
                float want = Math.abs(p[1]) / Math.max(0.001f, f[3]) - clean(e).axis(0.85f);
                float taper = solveTaper(e.belly, Math.max(0, want));
                for (SculptLeaf.Element o : all) o.taper = taper;
            }
            case BEND -> { // the midrib handle
                float[] p = toLocal(f, mx, my);
                // The cross offset is divided by 0.7071 half-widths, then limited to -1..1.
                float bend = Math.max(-1, Math.min(1, p[1] / Math.max(0.001f, f[3] * 0.7071f)));
                for (SculptLeaf.Element o : all) o.bend = bend;
            }
            case PIVOT -> {
                float px = clamp((float) ((mx - centerX()) / r));
                float py = clamp((float) ((my - centerY()) / r));
                for (SculptLeaf.Element o : all) { o.pivotX = px; o.pivotY = py; }
            }
            case AXIS -> {
                float[] pv = pivotScreen(e);
                float ang = wrap((float) Math.toDegrees(Math.atan2(my - pv[1], mx - pv[0])));
                for (SculptLeaf.Element o : all) o.pivotAngle = ang;
            }
            default -> { return false; }
        }
        changed.run();
        return true;
    }

    /**
     * The taper whose width at 0.85 along the leaf matches {@code want}, found by
     * bisection over [0, 1], assuming that width falls as taper rises.
     */
    private static float solveTaper(float belly, float want) {
        float lo = 0, hi = 1;
        // Twenty halvings narrow [0, 1] to about 1e-6. A target beyond the reachable widths
        // settles near 0 or 1.
        for (int i = 0; i < 20; i++) {
            float mid = (lo + hi) * 0.5f;
            float w = new LeafStyle(belly, mid, 0, 0, 0, 0, 1, 0.5f, 1, 0, false).width(0.85f, 0, 0);
            if (w > want) lo = mid; else hi = mid;
        }
        return (lo + hi) * 0.5f;
    }

    /**
     * After this, drag() returns false until the next click grabs something.
     */
    public static void release() { op = Op.NONE; }

    /** Keep positions within 1.5 ring radii of the centre. */
    private static float clamp(float v) { return Math.max(-1.5f, Math.min(1.5f, v)); }

    private static float wrap(float deg) {
        while (deg > 180) deg -= 360;
        while (deg < -180) deg += 360;
        return deg;
    }
}
