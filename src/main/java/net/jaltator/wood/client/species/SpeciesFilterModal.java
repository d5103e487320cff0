/*
 * Shows a picker that lets the player choose which mods limit the species grid, listing each
 * origin from SpeciesFilter.origins with its count and a checkbox. Clicking a row toggles that mod
 * in SpeciesFilter's shared set, and the same set also decides what the export modal lists the
 * next time it opens. Typed characters and one backspace key code build a query that narrows the
 * list, and each edit resets scroll. Opening the picker closes the export modal and drops the
 * cached origin tally so the counts are fresh.
 */
package net.jaltator.wood.client.species;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.jaltator.wood.client.WoodLang;

/**
 * The picker that limits the grid to chosen mods.
 */
public final class SpeciesFilterModal {

    private static final int BG = 0xF00D0F14, PANEL = 0xFF141720, EDGE = 0xFF2A2F3A,
        GOLD = 0xFFC9A227, TEXT = 0xFFE8EAED, MUTED = 0xFF6E7681;
    private static final int ROW = 14;

    private SpeciesFilterModal() {}

    private static boolean open;
    private static int scroll;

    public static boolean isOpen() {
        return open;
    }

    public static void close() {
        open = false;
    }

    /**
     * Reopening discards the previous query and scroll, and refreshOrigins makes the next
     * origins() call count again.
     */
    public static void toggle() {
        open = !open;
        if (open) {
            SpeciesExportModal.close();
            scroll = 0;
            query = "";
            SpeciesFilter.refreshOrigins();
        }
    }

    private static String query = "";

    /**
     * Matching is a case-blind substring test on either the display name or the mod id; an empty
     * query returns the cached list itself.
     */
    private static List<SpeciesFilter.Origin> rows() {
        List<SpeciesFilter.Origin> all = SpeciesFilter.origins();
        if (query.isEmpty()) return all;
        String q = query.toLowerCase(Locale.ROOT);
        List<SpeciesFilter.Origin> out = new ArrayList<>();
        for (SpeciesFilter.Origin o : all)
            if (o.name().toLowerCase(Locale.ROOT).contains(q)
                || o.mod().toLowerCase(Locale.ROOT).contains(q)) out.add(o);
        return out;
    }

    /**
     * Height comes from the full origin list rather than the filtered rows, so the panel keeps its
     * size while the player types; 5 origins give 108+70=178, raised to 180.
     */
    private static int[] box(int width, int height) {
        int w = Math.min(380, width - 60);
        int h = Math.min(Math.max(180, 108 + SpeciesFilter.origins().size() * ROW), height - 60);
        return new int[]{(width - w) / 2, (height - h) / 2, w, h};
    }

    public static void render(GuiGraphicsExtractor g, Font font, int width, int height, int mouseX, int mouseY) {
        if (!open) return;
        g.fill(0, 0, width, height, BG);
        int[] b = box(width, height);
        int x = b[0], y = b[1], w = b[2], h = b[3];
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, EDGE);
        g.fill(x, y, x + w, y + h, PANEL);

        g.text(font, WoodLang.ui("FILTER BY MOD"), x + 14, y + 12, TEXT, false);
        String note = SpeciesFilter.filtering()
            ? WoodLang.ui("the next pack will contain only what is kept here")
            : WoodLang.ui("nothing kept = everything, and the next pack takes it all");
        g.text(font, note, x + 14, y + 24, MUTED, false);

        // Search field strip with one-pixel edge lines above and below; a trailing underscore
        // marks where typing goes.
        int sy = y + 38;
        g.fill(x + 14, sy, x + w - 14, sy + ROW, 0xFF0E1116);
        g.fill(x + 14, sy, x + w - 14, sy + 1, EDGE);
        g.fill(x + 14, sy + ROW - 1, x + w - 14, sy + ROW, EDGE);
        g.text(font, query.isEmpty() ? WoodLang.ui("type to find a mod") : query + "_",
            x + 18, sy + 3, query.isEmpty() ? MUTED : TEXT, false);

        List<SpeciesFilter.Origin> rows = rows();
        // The list starts below the search field, so its top is 20 px lower than the export
        // modal's.
        int listTop = y + 58, listBottom = y + h - 34;
        int i = 0;
        for (SpeciesFilter.Origin o : rows) {
            int ry = listTop + (i - scroll) * ROW;
            i++;
            if (ry < listTop || ry + ROW > listBottom) continue;
            // The checkbox reflects membership in SpeciesFilter's set, which click toggles.
            boolean on = SpeciesFilter.has(o.mod());
            boolean hov = mouseX >= x + 14 && mouseX < x + w - 14
                && mouseY >= ry && mouseY < ry + ROW;
            g.fill(x + 16, ry + 2, x + 24, ry + 10, on ? GOLD : 0xFF3E4655);
            g.text(font, o.name(), x + 30, ry + 3, on || hov ? TEXT : MUTED, false);
            // The count is right-aligned against the panel's inner edge.
            String n = String.valueOf(o.count());
            g.text(font, n, x + w - 18 - font.width(n), ry + 3, MUTED, false);
        }
        if (rows.isEmpty())
            g.text(font, WoodLang.ui("no mod matches"), x + 14, listTop + 4, MUTED, false);

        int by = y + h - 26;
        button(g, font, x + 14, by, 96, WoodLang.ui("Keep all"), mouseX, mouseY);
        button(g, font, x + w - 110, by, 96, WoodLang.ui("Done"), mouseX, mouseY);
    }

    private static void button(GuiGraphicsExtractor g, Font font, int x, int y, int w,
                               String label, int mouseX, int mouseY) {
        boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 16;
        g.fill(x, y, x + w, y + 16, hov ? 0xFF2E343F : 0xFF20242C);
        g.text(font, label, x + Math.max(3, (w - font.width(label)) / 2), y + 4,
            hov ? GOLD : TEXT, false);
    }

    public static boolean click(double mx, double my, int width, int height) {
        if (!open) return false;
        int[] b = box(width, height);
        int x = b[0], y = b[1], w = b[2], h = b[3];
        int by = y + h - 26;
        if (my >= by && my < by + 16) {
            // Keep all empties the set, and an empty set lets every mod through.
            if (mx >= x + 14 && mx < x + 110) SpeciesFilter.clear();
            else if (mx >= x + w - 110 && mx < x + w - 14) open = false;
            return true;
        }
        int listTop = y + 58, listBottom = y + h - 34;
        if (my >= listTop && my < listBottom) {
            List<SpeciesFilter.Origin> rows = rows();
            // The extra bound only accepts rows drawn in full, matching render's skip rule; with
            // listTop 58, listBottom 146 and scroll 0, index 6 ends at 58+7*14=156 and is refused.
            int idx = (int) ((my - listTop) / ROW) + scroll;
            if (idx >= 0 && idx < rows.size() && listTop + (idx - scroll + 1) * ROW <= listBottom)
                SpeciesFilter.toggle(rows.get(idx).mod());
        }
        return true;
    }

    public static boolean scroll(double dy) {
        if (!open) return false;
        // Clamped against the filtered rows, so a narrow query cannot scroll past its own short
        // list.
        scroll = Math.max(0, Math.min(Math.max(0, rows().size() - 6), scroll - (int) Math.signum(dy)));
        return true;
    }

    public static boolean key(int key) {
        if (!open) return false;
        // Key code 256 closes the picker without touching the chosen mods.
        if (key == 256) {
            open = false;
            return true;
        }
        // Key 259 drops the last query character; with an empty query it is still consumed, and
        // any other key is passed on.
        if (key == 259 && !query.isEmpty()) {
            query = query.substring(0, query.length() - 1);
            scroll = 0;
            return true;
        }
        return key == 259;
    }

    public static boolean type(char c) {
        // Characters below 32 are refused; each other character extends the query and resets
        // scroll, because the filtered list has changed.
        if (!open || c < 32) return false;
        query += c;
        scroll = 0;
        return true;
    }
}
