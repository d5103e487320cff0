/*
 * Draws a scrollable side panel of tuning knobs grouped by mode, and turns mouse input back into
 * knob changes. render rebuilds the group list from the static outline plus any extra groups,
 * draws only the rows inside the viewport and records the y position of every row. click then
 * reads those recorded rows, so input matches the last render, and the layout numbers in the
 * drawing methods must stay in step with the ones in click and drag. Every knob change made here
 * ends by running the onChange callback. A separate footer holds up to two buttons; renderFooter
 * caches its y, and clickFooter tests clicks against that cached value.
 */
package net.jaltator.wood.species.sculpt;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.jaltator.wood.client.WoodDefaults;
import net.jaltator.wood.client.WoodLang;
import net.jaltator.wood.client.WoodTuner;

/** The sculpting mode's right inspector: grouped parameter knobs drawn as sliders, switches
 *  and action buttons, with an optional search filter and a pinned footer. */
public final class SculptInspector {
    // Per-mode outline: each group lists its knobs by tab and name, in display order; a group
    // with no names takes every knob of its tab. Inactive knobs are dropped when building.
    private record Group(String title, String tab, String... names) {}
    /**
     * Keyed by mode string; a mode with no entry gets no outline groups, only its extra groups if
     * any.
     */
    private static final java.util.Map<String, List<Group>> OUTLINE = java.util.Map.of(
        "shape", List.of(
            new Group("Trunk", "Shape",
                "Thickness falloff", "Tip fineness", "Twig cleanup", "Seed (variant)"),
            new Group("Branches", "Branching",
                "Enabled", "Auto branches", "Starts min", "Starts max",
                "Segments min", "Segments max", "Segment length min", "Segment length max",
                "Branch taper", "Gnarl"),
            new Group("Ramification", "Branching",
                "Children min", "Children max",
                "Generations min", "Generations max",
                "Droop min", "Droop max",
                "Secondary branching", "Branching density"),
            new Group("Growth", "Branching",
                "Height growth min", "Height growth max", "Height budget (trunk share)",
                "Trunk taper", "Shell slack"),
            new Group("Roots", "Roots",
                "Enabled", "Main count min", "Main count max",
                "Length min", "Length max", "Thickness min", "Thickness max",
                "Dip min", "Dip max", "Gravity", "Scale with tree size"),
            new Group("Roots - detail", "Roots",
                "Branching levels", "Child count min", "Child count max",
                "Length falloff per level", "Thickness falloff per level",
                "Taper min", "Taper max", "Gnarl min", "Gnarl max",
                "Curve smoothness", "Global rotation",
                "Stump spread min", "Stump spread max",
                "Rootlet spread min", "Rootlet spread max",
                "Free segments at start", "Snap range", "Snap chance"),
            new Group("Burls", "Burls")),
        "feuillage", List.of(
            new Group("Mass", "Foliage", "Foliage generation", "Foliage density"),
            new Group("Tufts", "Foliage", "Tuft size", "Tuft size jitter", "Tuft card count",
                "Tuft spin jitter", "Tuft tilt", "Tuft centre jitter", "Orientation jitter"),
            new Group("Colour", "Foliage", "Biome tint"),
            new Group("Fruit - placement", "Foliage",
                "Bloom density", "Bloom on surface only", "Fruit per block", "Fruit scatter", "Fruit drop"),
            new Group("Fruit - size", "Foliage", "Fruit size", "Fruit size jitter", "Fruit card count"),
            new Group("Fruit - orientation", "Foliage", "Fruit tilt", "Fruit tilt jitter", "Fruit spin jitter")));

    private static final int BG = 0xF2141720, EDGE = 0xFF2A2F3A, TEXT = 0xFFE8EAED, MUTED = 0xFF6E7681, GOLD = 0xFFC9A227, TRACK = 0xFF3E4655;
    /**
     * A knob row is two lines tall (label and value, then the control); a group header is shorter.
     */
    private static final int ROW_H = 30, HEAD_H = 17;

    /**
     * Titles of the groups currently open, keyed by title alone, so a title used by two modes
     * shares one open state.
     */
    private final java.util.Set<String> expanded = new java.util.HashSet<>();
    /**
     * Modes whose first group has already been opened automatically; Set.add returns true only the
     * first time, which makes that happen once per mode.
     */
    private final java.util.Set<String> opened = new java.util.HashSet<>();
    private String extraMode = "";
    /**
     * Used only while the rendered mode equals extraMode; for any other mode these groups are
     * ignored.
     */
    private java.util.LinkedHashMap<String, List<WoodTuner.Knob>> extra = new java.util.LinkedHashMap<>();
    private String filter = "";
    /**
     * Pixels the content is shifted up; scroll keeps it between zero and the overflow of the last
     * render.
     */
    private int scroll;
    /**
     * Set when a press lands on a slider track and cleared by release; drag keeps seeking this
     * knob until then.
     */
    private WoodTuner.Knob dragging;
    private String footA = "", footB = "";
    private Runnable actA = () -> {}, actB = () -> {};
    /**
     * Stays -1 until the footer is first painted, and clickFooter ignores every click while it is
     * negative.
     */
    private int footY = -1;

    private Runnable onChange = () -> {};

    /** Whether a slider is currently being dragged. */
    public boolean isDragging() { return dragging != null; }

    /**
     * A null callback becomes a no-op, so the rest of the class can run onChange without checking
     * it.
     */
    public void onChange(Runnable r) { this.onChange = r == null ? () -> {} : r; }

    public void resetScroll() { scroll = 0; }

    /** Extra groups shown ahead of the outline groups while {@code mode} is the rendered mode. */
    public void extra(String mode, java.util.LinkedHashMap<String, List<WoodTuner.Knob>> groups) {
        // Null arguments are normalised, so build can compare the mode and iterate the map without
        // null checks.
        this.extraMode = mode == null ? "" : mode;
        this.extra = groups == null ? new java.util.LinkedHashMap<>() : groups;
    }

    /** Forget a mode's opened flag, so its first group gets expanded afresh on the next render. */
    public void reopen(String mode) { opened.remove(mode); }

    /**
     * For named groups, each name takes the first knob of that tab with that name, in outline
     * order; a name with no matching knob is skipped. If an outline title equals an extra title,
     * the outline's knobs replace the extra ones but keep the extra group's position in the map.
     */
    private java.util.LinkedHashMap<String, List<WoodTuner.Knob>> build(String mode, String q) {
        java.util.LinkedHashMap<String, List<WoodTuner.Knob>> out = new java.util.LinkedHashMap<>();
        // Extra groups come first, filtered like the outline ones.
        if (extraMode.equals(mode))
            for (var e : extra.entrySet()) out.put(e.getKey(), keep(e.getValue(), q));
        for (Group grp : OUTLINE.getOrDefault(mode, List.of())) {
            List<WoodTuner.Knob> ks = new ArrayList<>();
            if (grp.names().length == 0) {
                for (WoodTuner.Knob k : WoodTuner.knobs()) if (k.tab().equals(grp.tab())) ks.add(k);
            } else {
                for (String name : grp.names())
                    for (WoodTuner.Knob k : WoodTuner.knobs())
                        if (k.tab().equals(grp.tab()) && k.name().equals(name)) { ks.add(k); break; }
            }
            out.put(grp.title(), keep(ks, q));
        }
        return out;
    }

    /** Identity of a knob: tab | name. */
    private static String key(WoodTuner.Knob k) { return k.tab() + "|" + k.name(); }

    /**
     * Keeps a knob only if it is active and, when a query is given, its translated label contains
     * the query, compared case-insensitively. The query arrives already lowercased from render.
     */
    private static List<WoodTuner.Knob> keep(List<WoodTuner.Knob> in, String q) {
        List<WoodTuner.Knob> out = new ArrayList<>();
        for (WoodTuner.Knob k : in)
            if (k.active().getAsBoolean()
                && (q.isEmpty() || WoodLang.ui(k.name()).toLowerCase().contains(q))) out.add(k);
        return out;
    }

    /**
     * Row heights in click follow the type: a header uses HEAD_H, a reset mark 14 and a knob
     * ROW_H.
     */
    private record Row(String group, WoodTuner.Knob knob, int y, int type) {} // 0 header, 1 slider, 2 toggle, 3 reset
    // Built by render, read by click.
    private final java.util.Map<String, List<WoodTuner.Knob>> shown = new java.util.HashMap<>();
    /**
     * Insertion order matters: click returns on the first row whose band holds the pointer.
     */
    private final List<Row> rows = new ArrayList<>();
    private int contentHeight;

    /**
     * Rows are recorded for every group and knob, even those scrolled out of view; only drawing is
     * limited to rows that intersect the panel.
     */
    public void render(GuiGraphicsExtractor g, Font font, String mode, int x, int y, int w, int h, int mouseX, int mouseY) {
        g.fill(x, y, x + w, y + h, BG);
        g.fill(x, y, x + 1, y + h, EDGE);
        rows.clear();
        // The 8 px top padding moves up with the scroll, so content starts above the panel once
        // scrolled.
        int cy = y + 8 - scroll;
        String q = filter.toLowerCase();
        var groups = build(mode, q);
        // Each mode opens with its first group; search opens all, and the chosen opens stick.
        if (!groups.isEmpty() && opened.add(mode)) expanded.add(groups.keySet().iterator().next());
        shown.clear();
        for (var entry : groups.entrySet()) {
            String tab = entry.getKey();
            List<WoodTuner.Knob> ks = entry.getValue();
            shown.put(tab, ks);
            if (ks.isEmpty()) continue;
            // While a search is typed, every group is drawn open whatever the expanded set holds,
            // so matches are never hidden.
            boolean shut = q.isEmpty() && !expanded.contains(tab);
            if (cy + HEAD_H > y && cy < y + h) {
                drawGroupHead(g, font, tab, ks.size(), shut, x, cy, w, mouseX, mouseY);
                drawResetMark(g, x + w - 10 - ICON_W, cy + 5, resetHovered(mouseX, mouseY, x + w - 13 - ICON_W, cy + 2));
            }
            // The reset row comes before its header row on purpose: its band overlaps the
            // header's, so click tests the mark first and falls through to the header toggle when
            // the pointer misses the mark.
            rows.add(new Row(tab, null, cy + 2, 3));
            rows.add(new Row(tab, null, cy, 0));
            cy += HEAD_H + 3;
            // A closed group keeps its header and reset rows but adds no knob rows, plus 4 px of
            // spacing.
            if (shut) { cy += 4; continue; }
            for (WoodTuner.Knob k : ks) {
                if (cy + ROW_H > y && cy < y + h) drawKnob(g, font, k, x, cy, w, mouseX, mouseY);
                rows.add(new Row(tab, k, cy, k.isToggle() ? 2 : 1));
                cy += ROW_H;
            }
            cy += 6;
        }
        // The total content height, whatever the scroll; scroll() uses it to bound the offset.
        contentHeight = cy - (y + 8 - scroll);
    }

    private void drawGroupHead(GuiGraphicsExtractor g, Font font, String tab, int n, boolean shut, int x, int cy, int w, int mouseX, int mouseY) {
        boolean hov = mouseX >= x && mouseX < x + w && mouseY >= cy && mouseY < cy + HEAD_H;
        g.text(font, shut ? "▸" : "▾", x + 8, cy + 4, hov ? TEXT : MUTED, false);
        g.text(font, WoodLang.ui(tab).toUpperCase(), x + 19, cy + 4, hov ? TEXT : MUTED, false);
        String c = String.valueOf(n);
        // The knob count is right-aligned just left of the reset mark, leaving room for the mark's
        // width.
        g.text(font, c, x + w - 17 - ICON_W - font.width(c), cy + 4, 0xFF4A515C, false);
    }

    private void drawKnob(GuiGraphicsExtractor g, Font font, WoodTuner.Knob k, int x, int cy, int w, int mouseX, int mouseY) {
        int left = x + 10, right = x + w - 10;
        String val = k.value().get();
        // Name and value share the first line; the control sits on the second.
        g.text(font, trim(font, WoodLang.ui(k.name()), right - left - font.width(val) - 12), left, cy + 1, TEXT, false);
        g.text(font, val, right - font.width(val), cy + 1, GOLD, false);

        // A toggle whose value is neither "oui" nor "non" is drawn as a run button rather than a
        // switch.
        if (k.isToggle() && !isSwitch(k)) {
            // An action knob, not a switch: a button.
            boolean hov = mouseX >= left && mouseX < right && mouseY >= cy + 11 && mouseY < cy + 25;
            frame(g, left, cy + 11, right - left, 14, hov ? 0xFF2E343F : 0xFF20242C, hov ? GOLD : TRACK);
            g.text(font, WoodLang.ui("run"), left + 6, cy + 14, hov ? TEXT : MUTED, false);
            return;
        }
        if (k.isToggle()) {
            // Switches render as a small outlined box, filled when on.
            boolean on = "oui".equals(val);
            g.fill(left, cy + 13, left + 9, cy + 22, on ? GOLD : 0xFF20242C);
            g.fill(left, cy + 13, left + 9, cy + 14, TRACK); g.fill(left, cy + 21, left + 9, cy + 22, TRACK);
            g.fill(left, cy + 13, left + 1, cy + 22, TRACK); g.fill(left + 8, cy + 13, left + 9, cy + 22, TRACK);
            return;
        }
        // The track ends short of the right edge to leave room for two 11 px step buttons and
        // their gaps; click and drag compute the same trackR.
        int bw = 11, trackR = right - bw * 2 - 6, ty = cy + 16;
        g.fill(left, ty, trackR, ty + 2, TRACK);
        float p = k.position() == null ? 0 : Math.max(0, Math.min(1, k.position().get()));
        // Example: left 10, trackR 150, position 0.25 gives px = 10 + round(140 × 0.25) = 45. A
        // null position puts the handle at the left end.
        int px = left + Math.round((trackR - left) * p);
        g.fill(left, ty, px, ty + 2, GOLD);
        // The knob grows and brightens on hover or mid-drag.
        boolean hovTrack = mouseX >= left - 3 && mouseX <= trackR + 3 && mouseY >= cy + 10 && mouseY <= cy + 24;
        // The hover band here is the same box click uses to start a grab.
        int knobW = (hovTrack || dragging == k) ? 4 : 3;
        g.fill(px - knobW, ty - 3, px + knobW, ty + 5, (hovTrack || dragging == k) ? 0xFFFFFFFF : 0xFFC8CCD2);

        // The minus and plus boxes sit at the same x ranges that click tests for nudges of -1 and
        // +1.
        drawStep(g, font, "-", right - bw * 2 - 3, cy + 11, bw, mouseX, mouseY);
        drawStep(g, font, "+", right - bw, cy + 11, bw, mouseX, mouseY);
    }

    private void drawStep(GuiGraphicsExtractor g, Font font, String s, int bx, int by, int bw, int mouseX, int mouseY) {
        boolean hov = mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + 12;
        g.fill(bx, by, bx + bw, by + 12, hov ? 0xFF2E343F : 0xFF20242C);
        g.text(font, s, bx + (bw - font.width(s)) / 2, by + 2, hov ? TEXT : MUTED, false);
    }

    /**
     * Decides between switch and action button by the knob's current value alone.
     */
    private static boolean isSwitch(WoodTuner.Knob k) {
        String v = k.value().get();
        return "oui".equals(v) || "non".equals(v);
    }

    private static void frame(GuiGraphicsExtractor g, int bx, int by, int bw, int bh, int fill, int edge) {
        g.fill(bx, by, bx + bw, by + bh, fill);
        g.fill(bx, by, bx + bw, by + 1, edge); g.fill(bx, by + bh - 1, bx + bw, by + bh, edge);
        g.fill(bx, by, bx + 1, by + bh, edge); g.fill(bx + bw - 1, by, bx + bw, by + bh, edge);
    }

    /** The reset mark's hit area, mark included; the mark itself is drawn from 1px fills. */
    private static boolean resetHovered(int mx, int my, int bx, int by) {
        // The hit box starts 3 px left of and 3 px above where the mark is drawn and is 6 px
        // larger in each direction, giving a 3 px margin all round.
        return mx >= bx && mx < bx + ICON_W + 6 && my >= by && my < by + ICON_H + 6;
    }

    private static final String[] RESET_ICON = new String[] { "..#......", ".##......", "########.", ".##....#.", "..#....#.", ".......#.", "..######." };
    private static final int ICON_W = RESET_ICON[0].length(), ICON_H = RESET_ICON.length;

    /**
     * Paints one 1×1 fill for each '#' cell of the icon rows, colour chosen by hover.
     */
    private static void drawResetMark(GuiGraphicsExtractor g, int x, int y, boolean hov) {
        int c = hov ? GOLD : MUTED;
        for (int row = 0; row < ICON_H; row++) {
            String line = RESET_ICON[row];
            for (int col = 0; col < line.length(); col++)
                if (line.charAt(col) == '#') g.fill(x + col, y + row, x + col + 1, y + row + 1, c);
        }
    }

    /**
     * Drops one trailing character at a time until the text fits; at least one character is always
     * kept, even if it still overflows.
     */
    private static String trim(Font font, String s, int max) {
        String out = s;
        while (font.width(out) > max && out.length() > 1) out = out.substring(0, out.length() - 1);
        return out;
    }

    /**
     * Hit-tests only the y bands recorded by the last render; the x and w passed in must match
     * what render was given. A click on any row returns true, even if it changes nothing.
     */
    public boolean click(double mx, double my, int x, int w) {
        for (Row r : rows) {
            int rh = r.type() == 0 ? HEAD_H : r.type() == 3 ? 14 : ROW_H;
            if (my < r.y() || my >= r.y() + rh) continue;
            if (r.type() == 0) {
                // Set.remove reports whether the group was open, so one call both tests and closes
                // it, and only a closed group is added back.
                if (!expanded.remove(r.group())) expanded.add(r.group());
                scroll = 0; // the row count just changed under the wheel position
                return true;
            }
            WoodTuner.Knob k = r.knob();
            if (r.type() == 3) { // reset mark: the group's known defaults go back
                // A press outside the mark's box goes on to the next row, which is this group's
                // header.
                if (!resetHovered((int) mx, (int) my, x + w - 13 - ICON_W, r.y())) continue;
                // Reset acts on the group's listed knobs: rows filtered out by search are left alone.
                for (WoodTuner.Knob kn : shown.getOrDefault(r.group(), List.of()))
                    if (WoodDefaults.known(kn)) WoodDefaults.reset(kn);
                onChange.run();
                return true;
            }
            if (r.type() == 2) { // toggle row: anywhere flips (switch cycles both ways)
                // An open switch ("oui") is nudged by -1 and anything else by +1, so a switch
                // flips each way and an action knob always gets +1.
                k.nudge().accept(isSwitch(k) && "oui".equals(k.value().get()) ? -1 : 1);
                onChange.run();
                return true;
            }
            // Slider row: -, +, or a grab on the bar.
            int left = x + 10, right = x + w - 10, bw = 11;
            // Plus box first: right - 11 up to right; the minus box is right - 25 up to right -
            // 14, matching drawStep.
            if (mx >= right - bw && mx < right) { k.nudge().accept(1); onChange.run(); return true; }
            if (mx >= right - bw * 2 - 3 && mx < right - bw - 3) { k.nudge().accept(-1); onChange.run(); return true; }
            int trackR = right - bw * 2 - 6;
            // The grab both sets dragging and jumps the value to the pressed point at once.
            if (mx >= left - 3 && mx <= trackR + 3 && my >= r.y() + 10 && my <= r.y() + 24) {
                dragging = k;
                seek(k, mx, left, trackR);
                return true;
            }
            // Presses elsewhere on the row are consumed so they do not reach the rows or views
            // behind.
            return true; // swallow other presses on the row
        }
        return false;
    }

    /** Continue a grab; true when a slider owns the drag (dragging anywhere maps to the track). */
    public boolean drag(double mx, int x, int w) {
        if (dragging == null) return false;
        // Recomputes the same track span as click from x and w; the pointer's y is not checked, so
        // moving off the row still slides the value.
        seek(dragging, mx, x + 10, x + w - 10 - 22 - 6); // left..right-bw*2-6
        return true;
    }

    /** Drop the grab on release, wherever. */
    public void release() { dragging = null; }

    private void seek(WoodTuner.Knob k, double mx, int left, int trackR) {
        if (k.seek() == null || trackR <= left) return;
        // Maps the pointer to a 0..1 fraction; example: left 110, trackR 210, mx 160 gives 0.5,
        // and anything past either end clamps. A zero-width track or a knob without seek is
        // skipped, avoiding a division by zero.
        k.seek().accept((float) Math.max(0, Math.min(1, (mx - left) / (double) (trackR - left))));
        onChange.run();
    }

    public boolean scroll(double dy, int h) {
        // Example: content 500 px in a 300 px view allows up to 216 px of scroll; each wheel unit
        // moves 26 px.
        int max = Math.max(0, contentHeight - h + 16);
        scroll = Math.max(0, Math.min(max, scroll - (int) (dy * 26)));
        return true;
    }

    /** The drawer foot: up to two pinned buttons over a hairline. The Y is cached on render
     *  so clicks match the paint. */
    public void footer(String a, Runnable ra, String b, Runnable rb) {
        // Null actions become no-ops; a blank label is kept and later hides its button.
        this.footA = a; this.footB = b; this.actA = ra == null ? () -> {} : ra; this.actB = rb == null ? () -> {} : rb;
    }

    /** A blank label hides its button: it is neither drawn nor clickable. */
    private static boolean has(String label) { return label != null && !label.isBlank(); }

    public void renderFooter(GuiGraphicsExtractor g, Font f, int x, int y, int w, int mx, int my) {
        // Button height and gap here (18 and 4) fix the bands clickFooter tests: the second button
        // starts at footY + 22 and ends at footY + 40.
        int h = 18, gap = 4; footY = y;
        boolean two = has(footB);
        // The background grows to two buttons only when the second label is present.
        g.fill(x, y - 6, x + w, y + (two ? h + gap + h : h) + 6, BG);
        g.fill(x, y - 6, x + w, y - 5, EDGE);
        if (has(footA)) drawFoot(g, f, footA, x + 8, y, w - 16, mx, my, false);
        if (two) drawFoot(g, f, footB, x + 8, y + h + gap, w - 16, mx, my, true);
    }

    private void drawFoot(GuiGraphicsExtractor g, Font f, String label, int x, int y, int w, int mx, int my, boolean danger) {
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + 18;
        int edge = hov ? (danger ? 0xFFD07070 : 0xFFC9A227) : TRACK;
        frame(g, x, y, w, 18, hov ? 0xFF272C36 : 0xFF20242C, edge);
        // The label is centred but never closer than 4 px to the left edge when it is wider than
        // the button.
        g.text(f, WoodLang.ui(label), x + Math.max(4, (w - f.width(WoodLang.ui(label))) / 2), y + 5, hov ? TEXT : MUTED, false);
    }

    /** Fire a foot button under a click; true when one answered. */
    public boolean clickFooter(double mx, double my, int x, int w) {
        // The horizontal band excludes the 8 px side margins the buttons are drawn inside.
        if (footY < 0 || mx < x + 8 || mx > x + w - 8) return false;
        if (has(footA) && my >= footY && my < footY + 18) { actA.run(); return true; }
        if (has(footB) && my >= footY + 22 && my < footY + 40) { actB.run(); return true; }
        return false;
    }

    /**
     * A new filter also resets the scroll, since the rows shown may change completely.
     */
    public void filter(String f) { this.filter = f == null ? "" : f; this.scroll = 0; }
}
