package net.jaltator.wood.species.sculpt;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.jaltator.wood.client.WoodLang;

/**
 * Scrollable side panel of simple widgets (sections, info lines, buttons, toggles and segmented
 * choices), drawn and hit tested from the same laid out item list.
 */
public final class SculptRail {

    public static final int BG = 0xF2141720;
    private static final int EDGE = 0xFF2A2F3A;
    private static final int TEXT = 0xFFE8EAED;
    private static final int MUTED = 0xFF6E7681;
    private static final int GOLD = 0xFFC9A227;
    private static final int FILL = 0xFF1E222A;
    private static final int FILL_HOVER = 0xFF272C36;
    private static final int FILL_ON = 0xFF2E2418;

    private static final int PAD = 8;
    private static final int GAP = 3;

    /** a panel item: knows its height, how to draw itself and how to react to a click. */
    private interface Item {
        int height();
        void draw(SculptRail r, GuiGraphicsExtractor g, Font f, int x, int y, int w, int mx, int my);
        /** react to a press, return true if consumed. */
        default boolean click(SculptRail r, double mx, int x, int y, int w) { return false; }
    }

    private final List<Item> items = new ArrayList<>();
    /**
     * Rebuilt on every render. Clicks are routed with the rows of the last render.
     */
    private final List<int[]> bounds = new ArrayList<>(); // {top,height} per item
    private int x, w, cursorY;
    /** scroll offset in pixels; contentH and viewH are the laid out and visible heights. */
    private int scroll, contentH, viewH;

    /** starts a new panel column, dropping the previous items. */
    public void begin(int panelX, int panelW) {
        // Scroll and bounds survive a rebuild, so the column keeps its position between frames.
        items.clear(); previewIndex = -1; previewY = -1; x = panelX; w = panelW;
    }

    /** adds a section header. */
    public void section(String title) { items.add(new Section(title)); }
    public void gap(int px) { items.add(new Spacer(px)); }

    /** reserves an empty strip of this height whose on-screen top is recorded each render as previewY. */
    public void preview(int size) {
        // Recorded as an index into items; its top is only known once render lays it out.
        items.add(new Spacer(size));
        previewIndex = items.size() - 1;
    }
    private int previewIndex = -1, previewY = -1;

    /** top of the preview strip in the last render, -1 if there is none. */
    public int previewY() { return previewY; }

    public void info(String text) { items.add(new Info(text)); }
    public void button(String label, boolean enabled, boolean accent, Runnable action) {
        items.add(new Btn(label, enabled, accent, action));
    }
    public void toggle(String label, boolean on, boolean enabled, Runnable action) {
        items.add(new Toggle(label, on, enabled, action));
    }
    /** a row of equal cells with the selected one lit gold; a click passes the cell's index. */
    public void segment(String[] labels, int selected, boolean enabled, IntConsumer action) {
        items.add(new Segment(labels, selected, enabled, action));
    }

    /** draws the panel background, the items in view and a scrollbar when the column overflows. */
    public void render(GuiGraphicsExtractor g, Font f, int height, int mx, int my) {
        g.fill(x, 0, x + w, height, BG);
        g.fill(x + w - 1, 0, x + w, height, EDGE);
        bounds.clear(); viewH = height;
        // measure the full column
        int total = PAD;
        for (Item it : items) total += it.height() + GAP;
        // The total includes a GAP after the last item as well as both PADs.
        contentH = total + PAD;
        // Clamped each frame because the content may have shrunk. For example, content 500 in a
        // view of 300 allows scroll 0..200.
        scroll = Math.max(0, Math.min(Math.max(0, contentH - height), scroll));
        // lay out every item, drawing only those in view
        cursorY = PAD - scroll;
        for (Item it : items) {
            int h = it.height();
            // Items wholly out of view are skipped, but every item still gets a bounds entry so
            // indices match items.
            if (cursorY + h > 0 && cursorY < height) it.draw(this, g, f, x + PAD, cursorY, w - 2 * PAD, mx, my);
            bounds.add(new int[]{cursorY, h});
            if (bounds.size() - 1 == previewIndex) previewY = cursorY;
            cursorY += h + GAP;
        }
        if (contentH > height) {
            // The bar height is proportional to the visible share, with a minimum of 24. A view of
            // 300 over content 600 gives a bar of 150, and scroll 150 of 300 puts it at 75.
            int barH = Math.max(24, height * height / contentH);
            int barY = (height - barH) * scroll / Math.max(1, contentH - height);
            g.fill(x + w - 3, barY, x + w - 1, barY + barH, 0xFF3E4655);
        }
    }

    /** scrolls by a wheel amount when the content overflows; returns whether it was consumed. */
    public boolean scroll(double amount) {
        // Before the first render both heights are 0, so nothing scrolls.
        if (contentH <= viewH) return false;
        // Each wheel step moves 30 pixels. A positive amount scrolls toward the top.
        scroll = Math.max(0, Math.min(contentH - viewH, scroll - (int) (amount * 30)));
        return true;
    }

    /** scrolls back to the top. */
    public void resetScroll() { scroll = 0; }

    /** whether the top of the preview strip is within the view. */
    public boolean previewVisible() { return previewY >= 0 && previewY < viewH; }

    /** routes a click to the item whose row in the last render contains it. */
    public boolean click(double mx, double my) {
        // Items added since the last render have no row yet and cannot be clicked.
        for (int i = 0; i < items.size() && i < bounds.size(); i++) {
            int[] b = bounds.get(i);
            // Clicks in the gaps between rows reach no item.
            if (my >= b[0] && my < b[0] + b[1]) return items.get(i).click(this, mx, x + PAD, b[0], w - 2 * PAD);
        }
        return false;
    }

    private static boolean over(int mx, int my, int bx, int by, int bw, int bh) {
        return mx >= bx && mx < bx + bw && my >= by && my < by + bh;
    }

    /** shortens s with ".." until it fits max pixels; null becomes empty. */
    private static String fit(Font f, String s, int max) {
        if (s == null || f.width(s) <= max) return s == null ? "" : s;
        String cut = s;
        while (cut.length() > 1 && f.width(cut + "..") > max) cut = cut.substring(0, cut.length() - 1);
        return cut + "..";
    }

    /** a filled box with a one pixel border. */
    private static void frame(GuiGraphicsExtractor g, int bx, int by, int bw, int bh, int fill, int edge) {
        g.fill(bx, by, bx + bw, by + bh, fill);
        g.fill(bx, by, bx + bw, by + 1, edge);
        g.fill(bx, by + bh - 1, bx + bw, by + bh, edge);
        g.fill(bx, by, bx + 1, by + bh, edge);
        g.fill(bx + bw - 1, by, bx + bw, by + bh, edge);
    }

    private record Section(String title) implements Item {
        public int height() { return 16; }
        public void draw(SculptRail r, GuiGraphicsExtractor g, Font f, int x, int y, int w, int mx, int my) {
            g.text(f, fit(f, WoodLang.ui(title).toUpperCase(), w), x, y + 6, MUTED, false);
        }
    }

    private record Spacer(int px) implements Item {
        public int height() { return px; }
        public void draw(SculptRail r, GuiGraphicsExtractor g, Font f, int x, int y, int w, int mx, int my) {}
    }

    private record Info(String text) implements Item {
        public int height() { return 11; }
        public void draw(SculptRail r, GuiGraphicsExtractor g, Font f, int x, int y, int w, int mx, int my) {
            g.text(f, fit(f, WoodLang.ui(text), w), x, y + 1, MUTED, false);
        }
    }

    private record Btn(String label, boolean enabled, boolean accent, Runnable action) implements Item {
        public int height() { return 18; }
        public void draw(SculptRail r, GuiGraphicsExtractor g, Font f, int x, int y, int w, int mx, int my) {
            boolean hov = enabled && over(mx, my, x, y, w, 18);
            frame(g, x, y, w, 18, accent ? FILL_ON : (hov ? FILL_HOVER : FILL), accent ? GOLD : EDGE);
            if (accent) g.fill(x, y, x + 2, y + 18, GOLD);
            int col = !enabled ? 0xFF454B55 : accent ? GOLD : (hov ? TEXT : 0xFFC2C7CE);
            int pad = accent ? 8 : 6;
            g.text(f, fit(f, WoodLang.ui(label), w - pad - 4), x + pad, y + 5, col, false);
        }
        public boolean click(SculptRail r, double mx, int x, int y, int w) {
            if (enabled) action.run();
            // A disabled button still consumes the click, so it does not fall through.
            return true;
        }
    }

    private record Toggle(String label, boolean on, boolean enabled, Runnable action) implements Item {
        public int height() { return 16; }
        public void draw(SculptRail r, GuiGraphicsExtractor g, Font f, int x, int y, int w, int mx, int my) {
            boolean hov = enabled && over(mx, my, x, y, w, 16);
            frame(g, x + 1, y + 3, 9, 9, on ? GOLD : 0xFF20242C, on ? GOLD : 0xFF3E4655);
            int col = !enabled ? 0xFF454B55 : (on || hov) ? TEXT : MUTED;
            g.text(f, fit(f, WoodLang.ui(label), w - 19), x + 15, y + 4, col, false);
        }
        public boolean click(SculptRail r, double mx, int x, int y, int w) {
            if (enabled) action.run();
            return true;
        }
    }

    private record Segment(String[] labels, int selected, boolean enabled, IntConsumer action) implements Item {
        public int height() { return 18; }
        public void draw(SculptRail r, GuiGraphicsExtractor g, Font f, int x, int y, int w, int mx, int my) {
            int n = labels.length;
            for (int i = 0; i < n; i++) {
                // Cell edges use integer division so the widths always sum to w. For example, w
                // 100 over 3 cells gives 33, 33 and 34.
                int bx = x + w * i / n, bw = w * (i + 1) / n - w * i / n;
                boolean on = i == selected, hov = enabled && over(mx, my, bx, y, bw, 18);
                frame(g, bx, y, bw, 18, on ? FILL_ON : (hov ? FILL_HOVER : FILL), on ? GOLD : EDGE);
                int col = !enabled ? 0xFF454B55 : on ? GOLD : (hov ? TEXT : MUTED);
                String lab = fit(f, WoodLang.ui(labels[i]), bw - 4);
                // The label is centred, but never starts less than 2 pixels into the cell.
                g.text(f, lab, bx + Math.max(2, (bw - f.width(lab)) / 2), y + 5, col, false);
            }
        }
        public boolean click(SculptRail r, double mx, int x, int y, int w) {
            if (!enabled) return true;
            int n = labels.length;
            for (int i = 0; i < n; i++) {
                int bx = x + w * i / n, bw = w * (i + 1) / n - w * i / n;
                if (mx >= bx && mx < bx + bw) { action.accept(i); return true; }
            }
            // A click in the row that misses every cell is still consumed.
            return true;
        }
    }
}
