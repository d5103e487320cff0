/*
 * Draws a modal overlay that lists the sculpt shortcuts, shown only while a static open flag is
 * set. toggle and close change that flag, and render must be called each frame. render does
 * nothing while the overlay is closed. When open, it dims the whole screen and draws a bordered,
 * centred panel. It then lays out a fixed list of titled groups of key and description lines in
 * two columns, moving a group to the other column when it would run past the panel bottom.
 */
package net.jaltator.wood.species.sculpt;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The sculpt shortcuts overlay: a dimmed screen with a panel listing the keys of each mode.
 */
public final class SculptHelp {

    /**
     * Colours are ARGB as passed to fill and text; this one's high alpha byte keeps the dimming
     * layer almost opaque.
     */
    private static final int BG = 0xF20E1017;
    private static final int PANEL = 0xFF141720;
    private static final int EDGE = 0xFF2A2F3A;     // the 1px hairline edge
    private static final int TEXT = 0xFFE8EAED;
    private static final int MUTED = 0xFF6E7681;
    private static final int GOLD = 0xFFC9A227;

    private SculptHelp() {}

    private record Line(String keys, String what) {}
    private record Group(String title, List<Line> lines) {}

    private static final List<Group> GROUPS = List.of(
            new Group("Look", List.of(
                    new Line("middle click", "orbit around the subject"),
                    new Line("Shift + middle click", "pan the view"),
                    new Line("wheel over empty space", "zoom"),
                    new Line(".", "recentre on the selection"))),
            new Group("Select", List.of(
                    new Line("left click", "select a bone"),
                    new Line("Shift + click", "add or remove"),
                    new Line("click on empty space", "deselect everything"))),
            new Group("Sculpt", List.of(
                    new Line("hold left click", "move"),
                    new Line("hold right click", "extrude from the aimed joint"),
                    new Line("R", "rotate around the attachment"),
                    new Line("X / Y / Z", "constrain to an axis (move and rotate)"),
                    new Line("Shift during R", "snap the angle to 15 deg steps"),
                    new Line("wheel over a bone", "thicken"),
                    new Line("Alt + wheel", "thicken finely"),
                    new Line("Shift + wheel", "force the role (auto / trunk / branch / tip)"),
                    new Line("Shift + D", "duplicate"),
                    new Line("Shift + R", "repeat the last action"),
                    new Line("P", "detach, then R aims and left click drops"),
                    new Line("Delete", "delete"),
                    new Line("Enter", "confirm the action in progress"),
                    new Line("Esc", "cancel the action in progress"))),
            new Group("Undo", List.of(
                    new Line("Ctrl + Z", "undo"),
                    new Line("Ctrl + Shift + Z", "redo"))),
            new Group("Foliage", List.of(
                    new Line("left click on a face", "place a cell"),
                    new Line("right click", "remove a cell"),
                    new Line("Ctrl + Z", "undo the last placement"))));

    /**
     * Static state shared by every caller; it starts false, so nothing is drawn until toggle is
     * called.
     */
    private static boolean open;

    public static boolean isOpen() { return open; }
    public static void toggle() { open = !open; }
    public static void close() { open = false; }

    /** The whole modal: dim, the panel, two columns of lines. */
    public static void render(GuiGraphicsExtractor g, Font font, int w, int h) {
        if (!open) return;
        g.fill(0, 0, w, h, BG);

        // The panel keeps a 20px margin on each side, capped at 640 by 460; a width of 800 gives
        // pw 640 and px 80, and a width of 500 gives pw 460 and px 20.
        int pw = Math.min(w - 40, 640);
        int ph = Math.min(h - 40, 460);
        int px = (w - pw) / 2;
        int py = (h - ph) / 2;
        g.fill(px, py, px + pw, py + ph, PANEL);
        // These four 1px strips must come after the panel fill, or it would paint over the border.
        g.fill(px, py, px + pw, py + 1, EDGE);
        g.fill(px, py + ph - 1, px + pw, py + ph, EDGE);
        g.fill(px, py, px + 1, py + ph, EDGE);
        g.fill(px + pw - 1, py, px + pw, py + ph, EDGE);

        g.text(font, "SHORTCUTS", px + 14, py + 12, TEXT, false);
        String close = "fermer";
        // Right-aligned, so the label's right edge sits 14px inside the panel whatever its width.
        g.text(font, close, px + pw - 14 - font.width(close), py + 12, MUTED, false);

        // The two columns share the panel width minus 40px; the second starts colW + 8 to the
        // right of the first.
        int colW = (pw - 40) / 2;
        int x = px + 16;
        int y = py + 34;
        int bottom = py + ph - 14;
        int otherY = py + 34;   // where the next group would start in the other column
        for (Group grp : GROUPS) {
            // a group that no longer fits in the first column spills into the second one
            int need = 14 + grp.lines().size() * 11;
            // A group in the first column always moves; a group in the second column goes back to
            // the first only when it fits there.
            if (y + need > bottom && (x < px + 16 + colW || otherY + need <= bottom)) {
                // Swapping y and otherY keeps the column being left remembering where its next
                // group would start.
                int t = y; y = otherY; otherY = t;
                // x alternates between the two column starts; being left of px + 16 + colW
                // identifies the first column.
                x = x < px + 16 + colW ? x + colW + 8 : x - colW - 8;
            }
            g.text(font, grp.title().toUpperCase(), x, y, GOLD, false);
            y += 13;
            for (Line l : grp.lines()) {
                g.text(font, l.keys(), x + 6, y, TEXT, false);
                int kw = font.width(l.keys()) + 12;
                // Descriptions align at 108px past the keys unless a key is wider than 96px, in
                // which case its description starts 12px after it.
                g.text(font, l.what(), x + 6 + Math.max(kw, 108), y, MUTED, false);
                y += 11;
            }
            // 6px gap between groups.
            y += 6;
        }
    }
}
