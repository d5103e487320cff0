/*
 * Draws a modal, scrollable grid of texture cards with a text filter and sends clicks back to
 * callbacks supplied by the caller. open() installs the title, hint, card supplier, selected-id
 * supplier and pick/delete consumers. Each render() call rebuilds the grid and refills the
 * parallel cells and shown lists, and records the content height. click() reads those lists to map
 * a mouse position to a card, and scroll() clamps against the recorded height, so both act on the
 * layout of the last render. type() and backspace() edit the filter, which also resets the scroll.
 */
package net.jaltator.wood.species.sculpt;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class SculptLeafPicker {

    /**
     * Colours are ARGB ints; BG has alpha 0xF2 rather than 0xFF, so whatever is behind the panel
     * shows through faintly.
     */
    private static final int BG = 0xF20E1017;
    private static final int PANEL = 0xFF141720;
    private static final int EDGE = 0xFF2A2F3A;
    private static final int TEXT = 0xFFE8EAED;
    private static final int MUTED = 0xFF6E7681;
    private static final int GOLD = 0xFFC9A227;

    /**
     * CELL is the square thumbnail side, LABEL_H the strip under it for the label and note, and
     * PAD the margin between the given area and the panel.
     */
    private static final int CELL = 56;
    private static final int PAD = 10;
    private static final int LABEL_H = 21;

    /**
     * uw and vh are the source region size passed to blit and texW/texH the full texture size; id
     * is compared with the selected id, and a non-empty note is drawn under the label in
     * noteColor.
     */
    public record Card(Identifier texture, String label, String origin,
                       int uw, int vh, int texW, int texH, String id,
                       String note, int noteColor) {

        /**
         * Gives an empty note and colour 0, so render draws no note line for such cards.
         */
        public Card(final Identifier texture, final String label, final String origin,
                    final int uw, final int vh, final int texW, final int texH, final String id) {
            this(texture, label, origin, uw, vh, texW, texH, id, "", 0);
        }
    }

    /**
     * While open is false, render, click, scroll, type and backspace all return at once.
     */
    private boolean open;
    /**
     * Pixel offset of the grid, subtracted from each row's y; open() and filter() reset it to 0.
     */
    private int scroll;
    private String filter = "";

    private String title = "";
    private String hint = "";
    /**
     * These defaults let render and click run without null checks, and open() restores them when
     * given null; onDelete stays nullable, and null means no delete boxes and right-click picks.
     */
    private Supplier<List<Card>> source = List::of;
    private Supplier<String> selectedId = () -> null;
    private java.util.function.Consumer<Card> onPick = card -> { };
    private java.util.function.Consumer<Card> onDelete;

    // Hit boxes {x, y, w, h, action}: -1 closes, <= -2 deletes shown[-2 - action], otherwise picks shown[action].
    private final List<int[]> cells = new ArrayList<>();
    /**
     * Indexed by the action value in cells; slot 0 holds null for the close box, so card entries
     * start at 1.
     */
    private final List<Card> shown = new ArrayList<>();
    /**
     * Vertical bounds of the grid area and total grid height, all written by render and read by
     * scroll.
     */
    private int viewTop;
    private int viewBottom;
    private int contentH;

    public boolean isOpen() {
        return open;
    }

    /**
     * Each opening starts with the scroll and the filter cleared.
     */
    public void open(final String title, final String hint,
                     final Supplier<List<Card>> source, final Supplier<String> selected,
                     final java.util.function.Consumer<Card> onPick,
                     final java.util.function.Consumer<Card> onDelete) {
        this.title = title;
        this.hint = hint;
        this.source = source == null ? List::of : source;
        this.selectedId = selected == null ? () -> null : selected;
        this.onPick = onPick == null ? card -> { } : onPick;
        this.onDelete = onDelete;
        this.open = true;
        this.scroll = 0;
        this.filter = "";
    }

    public void close() {
        this.open = false;
    }

    /**
     * A null filter becomes empty, and the scroll returns to 0 so the narrowed list is shown from
     * its top.
     */
    public void filter(final String text) {
        this.filter = text == null ? "" : text;
        this.scroll = 0;
    }

    public void render(final GuiGraphicsExtractor g, final Font font,
                       final int x, final int y, final int w, final int h,
                       final int mouseX, final int mouseY) {
        if (!this.open) return;
        // Hit boxes are rebuilt every frame; without clearing, boxes from earlier layouts would
        // still catch clicks.
        this.cells.clear();
        this.shown.clear();

        g.fill(x, y, x + w, y + h, BG);
        final int px = x + PAD;
        final int py = y + PAD;
        final int pw = w - PAD * 2;
        final int ph = h - PAD * 2;
        g.fill(px, py, px + pw, py + ph, PANEL);
        // Four 1-pixel strips form the panel border.
        g.fill(px, py, px + pw, py + 1, EDGE);
        g.fill(px, py + ph - 1, px + pw, py + ph, EDGE);
        g.fill(px, py, px + 1, py + ph, EDGE);
        g.fill(px + pw - 1, py, px + pw, py + ph, EDGE);

        g.text(font, this.title, px + 12, py + 12, TEXT, false);
        g.text(font, this.filter.isEmpty() ? this.hint : "filter: " + this.filter,
                px + 12, py + 24, MUTED, false);
        final String close = "fermer";
        // The close label is right-aligned 12 px in; its hit box adds 6 px on each side and spans
        // py+8 to py+26.
        final int cx = px + pw - 12 - font.width(close);
        final boolean closeHov = mouseX >= cx - 6 && mouseX < cx + font.width(close) + 6
                && mouseY >= py + 8 && mouseY < py + 26;
        g.text(font, close, cx, py + 12, closeHov ? GOLD : MUTED, false);
        // The close box is registered first, so click tests it before any card.
        this.cells.add(new int[]{cx - 6, py + 8, font.width(close) + 12, 18, -1});
        this.shown.add(null);

        // The grid starts 38 px below the panel top, under the title and hint lines.
        this.viewTop = py + 38;
        this.viewBottom = py + ph - 8;

        final int gridW = pw - 24;
        // For pw=300: gridW=276, stepX=64, cols=4, and the 20 px left over becomes a 10 px offset
        // that centres the grid; the max keeps at least one column when the panel is narrow.
        final int cols = Math.max(1, gridW / (CELL + 8));
        final int stepX = CELL + 8;
        final int stepY = CELL + LABEL_H + 8;
        final int left = px + 12 + Math.max(0, (gridW - cols * stepX) / 2);
        // A card passes if its label or origin contains the filter, ignoring case; the selected id
        // is fetched once per frame.
        final String q = this.filter.toLowerCase();
        final String sel = this.selectedId.get();

        int i = 0;
        for (final Card e : this.source.get()) {
            if (!q.isEmpty() && !e.label().toLowerCase().contains(q)
                    && !e.origin().toLowerCase().contains(q)) continue;
            // i counts only cards that pass the filter, so positions stay packed, and it is bumped
            // before the visibility test so off-screen cards still take their slot and count
            // toward contentH.
            final int col = i % cols;
            final int row = i / cols;
            final int bx = left + col * stepX;
            final int by = this.viewTop + row * stepY - this.scroll;
            i++;
            // Cards wholly above or below the view are not drawn and get no hit box; cards partly
            // inside are drawn whole.
            if (by + stepY < this.viewTop || by > this.viewBottom) continue;

            final boolean on = e.id().equals(sel);
            final boolean hov = mouseX >= bx && mouseX < bx + CELL
                    && mouseY >= by && mouseY < by + CELL + LABEL_H;
            // The selected colour takes priority over the hover colour.
            g.fill(bx - 2, by - 2, bx + CELL + 2, by + CELL + LABEL_H + 2,
                    on ? 0xFF2E2418 : (hov ? 0xFF242833 : 0xFF191D25));
            if (on || hov) {
                final int edge = on ? GOLD : 0xFF3E4655;
                g.fill(bx - 2, by - 2, bx + CELL + 2, by - 1, edge);
                g.fill(bx - 2, by + CELL + LABEL_H + 1, bx + CELL + 2, by + CELL + LABEL_H + 2, edge);
                g.fill(bx - 2, by - 2, bx - 1, by + CELL + LABEL_H + 2, edge);
                g.fill(bx + CELL + 1, by - 2, bx + CELL + 2, by + CELL + LABEL_H + 2, edge);
            }
            // The checker is drawn first so that transparent texels show the pattern.
            checker(g, bx, by, CELL);
            if (e.texture() != null) {
                // The texture's uw×vh region from its origin is scaled into the CELL×CELL square.
                g.blit(RenderPipelines.GUI_TEXTURED, e.texture(), bx, by,
                        0.0F, 0.0F, CELL, CELL, e.uw(), e.vh(), e.texW(), e.texH());
            }
            final String label = trim(font, e.label(), CELL);
            g.text(font, label, bx + Math.max(0, (CELL - font.width(label)) / 2), by + CELL + 2,
                    on ? GOLD : (hov ? TEXT : MUTED), false);
            if (!e.note().isEmpty()) {
                final String note = trim(font, e.note(), CELL);
                g.text(font, note, bx + Math.max(0, (CELL - font.width(note)) / 2), by + CELL + 12,
                        e.noteColor(), false);
            }
            // The delete box appears only on the hovered card and is added before that card's own
            // box, which encloses it, so click finds it first. Its action encodes the shown index
            // as -2 - index: with shown.size() at 3 it stores -5, and click decodes -2 - (-5) = 3.
            if (this.onDelete != null && hov) {
                final int dx = bx + CELL - 12;
                final int dy = by + 2;
                final boolean delHov = mouseX >= dx && mouseX < dx + 10
                        && mouseY >= dy && mouseY < dy + 10;
                g.fill(dx, dy, dx + 10, dy + 10, delHov ? 0xFFB44A4A : 0xC0201018);
                g.text(font, "x", dx + 3, dy + 1, delHov ? 0xFFFFFFFF : 0xFFB0B6C0, false);
                this.cells.add(new int[]{dx, dy, 10, 10, -2 - this.shown.size()});
                this.shown.add(e);
            }
            // The action is the index this card is about to take in shown.
            this.cells.add(new int[]{bx, by, CELL, CELL + LABEL_H, this.shown.size()});
            this.shown.add(e);
        }
        // Ceiling division: 9 cards over 4 columns gives 3 rows, so contentH = 3 × 85 = 255.
        final int rows = (i + cols - 1) / cols;
        this.contentH = rows * stepY;
        if (i == 0) {
            g.text(font, "nothing to show here", px + 12, this.viewTop + 8, MUTED, false);
        }
    }

    /**
     * For CELL 56, step is 8, giving a 7×7 board; Math.min clips the last tile of a row or column
     * to the square.
     */
    private static void checker(final GuiGraphicsExtractor g, final int x, final int y, final int size) {
        final int step = size / 7;
        for (int cy = 0; cy < size; cy += step) {
            for (int cx = 0; cx < size; cx += step) {
                final boolean dark = ((cx / step + cy / step) % 2) == 0;
                g.fill(x + cx, y + cy, x + Math.min(size, cx + step), y + Math.min(size, cy + step),
                        dark ? 0xFF23262E : 0xFF2B2F39);
            }
        }
    }

    /**
     * Drops one character at a time until the text plus ".." fits, but keeps at least one
     * character, so the result can still be wider than max.
     */
    private static String trim(final Font font, final String s, final int max) {
        if (font.width(s) <= max) return s;
        String cut = s;
        while (cut.length() > 1 && font.width(cut + "..") > max) cut = cut.substring(0, cut.length() - 1);
        return cut + "..";
    }

    /**
     * The first box containing the point wins: close, then each card's delete box, then the card.
     * A right-click (button 1) on a card deletes when onDelete is set; any other click picks.
     * Delete boxes exist only when onDelete is non-null.
     */
    public void click(final double mx, final double my, final int button) {
        if (!this.open) return;
        for (final int[] c : this.cells) {
            if (mx < c[0] || mx >= c[0] + c[2] || my < c[1] || my >= c[1] + c[3]) continue;
            if (c[4] == -1) {
                close();
                return;
            }
            if (c[4] <= -2) {
                this.onDelete.accept(this.shown.get(-2 - c[4]));
                return;
            }
            final Card card = this.shown.get(c[4]);
            if (button == 1 && this.onDelete != null) this.onDelete.accept(card);
            else this.onPick.accept(card);
            return;
        }
    }

    /**
     * A wheel amount of 1 moves the view up 40 px; the offset is clamped to [0, contentH - view
     * height]. Returns true whenever open, so the event counts as handled.
     */
    public boolean scroll(final double amount) {
        if (!this.open) return false;
        final int view = Math.max(1, this.viewBottom - this.viewTop);
        final int max = Math.max(0, this.contentH - view);
        this.scroll = Math.max(0, Math.min(max, this.scroll - (int) (amount * 40)));
        return true;
    }

    public boolean type(final char c) {
        // Characters below 32 are control codes and never reach the filter.
        if (!this.open || c < 32) return false;
        filter(this.filter + c);
        return true;
    }

    public boolean backspace() {
        // Returns false when there is nothing to remove, leaving the key for other handlers.
        if (!this.open || this.filter.isEmpty()) return false;
        filter(this.filter.substring(0, this.filter.length() - 1));
        return true;
    }
}
