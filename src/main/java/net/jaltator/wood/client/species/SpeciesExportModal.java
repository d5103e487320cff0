/*
 * Lists the player's own models grouped by species, lets the player pick which of them to ship,
 * then exports the picked set as a pack folder and publishes it. toggle fills ROWS and PICKED, and
 * render and click then read and edit them. The Publish button starts a chain of steps: the pack
 * name, an optional overwrite confirmation, the export, a description, a publish confirmation, the
 * preview images and then the upload. All state is static, so the modal has a single instance, and
 * the volatile status fields are written from the upload's completion callback.
 */
package net.jaltator.wood.client.species;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.species.SpeciesModels;
import net.jaltator.wood.species.SpeciesPack;
import net.jaltator.wood.species.WoodAuthor;
import net.jaltator.wood.species.WoodPacks;
import net.jaltator.wood.species.WoodShare;

/**
 * Builds a species pack from chosen models, across any number of species,
 * and publishes it as a free creation.
 */
public final class SpeciesExportModal {

    private static final int BG = 0xF00D0F14, PANEL = 0xFF141720, EDGE = 0xFF2A2F3A,
        GOLD = 0xFFC9A227, TEXT = 0xFFE8EAED, MUTED = 0xFF6E7681, WARN = 0xFFD07070;
    /**
     * Height in pixels of one list row; box, render, click and the row index arithmetic all step
     * by it.
     */
    private static final int ROW = 14;

    private SpeciesExportModal() {}

    private static boolean open;

    /** One line in the list: a species header or a model under it. */
    private record Row(Identifier species, int id, String label, boolean header) {}

    /**
     * Flat list in display order, where each species header is followed by its model rows; click
     * turns a mouse position straight into an index here.
     */
    private static final List<Row> ROWS = new ArrayList<>();
    /** Keys of the models that will ship. */
    private static final Set<String> PICKED = new LinkedHashSet<>();

    /**
     * note, when set, replaces the Publish button's label; result holds the folder name of the
     * last successful export and is null before one.
     */
    private static String note, result;
    private static int scroll;
    /**
     * When non-null this replaces the check() warning above the buttons; it is volatile because
     * the upload callback writes it.
     */
    private static volatile String status;
    /**
     * sending relabels the Publish button and blocks further Publish clicks; sent picks the plain
     * colour rather than the warning colour for status.
     */
    private static volatile boolean sending, sent;

    public static boolean isOpen() {
        return open;
    }

    public static void close() {
        open = false;
    }

    /** Open with everything checked, each species in scope grouped together. */
    public static void toggle() {
        if (open) {
            open = false;
            return;
        }
        // Each opening starts from a clean slate, so a message or selection from an earlier
        // publish never carries over.
        open = true;
        note = null;
        status = null;
        sent = false;
        scroll = 0;
        ROWS.clear();
        PICKED.clear();

        // The models are reloaded before the list is built from them.
        SpeciesModels.reload();
        for (Identifier sp : SpeciesModels.all().keySet()) {
            List<SpeciesModels.Model> models = SpeciesModels.mine(sp);
            // A species with no own models, or none left under the mod filter, gets no header at
            // all, so no empty groups appear.
            if (models.isEmpty()) continue;

            List<SpeciesModels.Model> inScope = new ArrayList<>();
            for (SpeciesModels.Model m : models)
                if (SpeciesFilter.inScope(m.caseName())) inScope.add(m);
            if (inScope.isEmpty()) continue;

            // Header rows carry id 0 and are never keyed into PICKED; every path that touches
            // PICKED skips them.
            ROWS.add(new Row(sp, 0, sp.toString(), true));
            for (SpeciesModels.Model m : inScope) {
                ROWS.add(new Row(sp, m.id(), m.name() + (
                    m.replacesVanilla() ? "  (replaces the game's)" : ""), false));
                // Every listed model starts picked, so opening and publishing at once ships
                // everything in scope.
                PICKED.add(SpeciesPack.key(sp, m.id()));
            }
        }
    }

    /**
     * Width is capped at 460 and height grows by ROW per row from a 160 floor, and both keep a 30
     * px margin on each side; for example 10 rows give 96+140=236, which a 240-high screen cuts to
     * 180, centred at y=30.
     */
    private static int[] box(int width, int height) {
        int w = Math.min(460, width - 60);
        int h = Math.min(Math.max(160, 96 + ROWS.size() * ROW), height - 60);
        return new int[]{(width - w) / 2, (height - h) / 2, w, h};
    }

    public static void render(GuiGraphicsExtractor g, Font font, int width, int height, int mouseX, int mouseY) {
        if (!open) return;
        g.fill(0, 0, width, height, BG);
        int[] b = box(width, height);
        int x = b[0], y = b[1], w = b[2], h = b[3];
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, EDGE);
        g.fill(x, y, x + w, y + h, PANEL);

        g.text(font, "PUBLISH", x + 14, y + 12, TEXT, false);
        g.text(font, PICKED.size() + " model(s) picked",
            x + w - 14 - font.width(PICKED.size() + " model(s) picked"), y + 12, MUTED, false);
        // the mod filter limits which models are listed; say so
        if (SpeciesFilter.filtering()) {
            List<String> names = new ArrayList<>();
            SpeciesFilter.mods().forEach(m -> names.add(SpeciesFilter.modName(m)));
            g.text(font, String.join(", ", names) + " only \u2014 the mod filter is on",
                x + 14, y + 22, GOLD, false);
        }

        // the list
        int listTop = y + (SpeciesFilter.filtering() ? 38 : 30), listBottom = y + h - 34;
        int i = 0;
        for (Row r : ROWS) {
            // Rows are placed relative to scroll; with scroll 2, row 0 lands 28 px above listTop
            // and is skipped by the next check.
            int ry = listTop + (i - scroll) * ROW;
            i++;
            // Only rows lying wholly between the header area and the button strip are drawn.
            if (ry < listTop || ry + ROW > listBottom) continue;
            if (r.header()) {
                g.text(font, r.label().toUpperCase(), x + 14, ry + 3, GOLD, false);
                continue;
            }
            // The checkbox state is read from PICKED each frame, so click only has to edit the
            // set.
            boolean on = PICKED.contains(SpeciesPack.key(r.species(), r.id()));
            boolean hov = mouseX >= x + 24 && mouseX < x + w - 14
                && mouseY >= ry && mouseY < ry + ROW;
            g.fill(x + 26, ry + 2, x + 34, ry + 10, on ? GOLD : 0xFF3E4655);
            g.text(font, r.label(), x + 40, ry + 3, on || hov ? TEXT : MUTED, false);
        }

        // A status message from the export or upload wins over the pre-publish warnings.
        if (status != null) {
            g.text(font, status, x + 14, y + h - 40, sent ? TEXT : WARN, false);
        } else {
            String warn = check();
            if (warn != null) g.text(font, warn, x + 14, y + h - 40, WARN, false);
        }

        int by = y + h - 26;
        button(g, font, x + 14, by, 96, "Select all", mouseX, mouseY);
        button(g, font, x + 116, by, 96, "Select none", mouseX, mouseY);
        // The label cascades: while sending it shows progress, otherwise note, which is set to
        // "nothing picked" or "Published", and otherwise Publish.
        button(g, font, x + w - 110, by, 96,
            sending ? "Sending..." : note == null ? "Publish" : note, mouseX, mouseY);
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
        // The button strip is tested first and any click inside it is consumed, even if it hits
        // none of the three buttons.
        if (my >= by && my < by + 16) {
            // Select all adds every model row's key while skipping headers; Publish is ignored
            // while an upload is in flight.
            if (mx >= x + 14 && mx < x + 110) ROWS.forEach(r -> { if (!r.header()) PICKED.add(SpeciesPack.key(r.species(), r.id())); });
            else if (mx >= x + 116 && mx < x + 212) PICKED.clear();
            else if (mx >= x + w - 110 && mx < x + w - 14 && !sending) askNameAndExport();
            return true;
        }

        int listTop = y + (SpeciesFilter.filtering() ? 38 : 30), listBottom = y + h - 34;
        if (my >= listTop && my < listBottom) {
            // The clicked row is found by dividing by ROW and adding scroll; with listTop 30, my
            // 61 and scroll 3, that gives (61-30)/14=2, plus 3, so index 5.
            int idx = (int) ((my - listTop) / ROW) + scroll;
            if (idx < 0 || idx >= ROWS.size()) return true;
            Row r = ROWS.get(idx);
            if (r.header()) {
                // a header toggles its whole group
                boolean anyOn = ROWS.stream().anyMatch(o -> !o.header()
                    && o.species().equals(r.species()) && PICKED.contains(SpeciesPack.key(o.species(), o.id())));
                for (Row o : ROWS)
                    if (!o.header() && o.species().equals(r.species())) {
                        String k = SpeciesPack.key(o.species(), o.id());
                        if (anyOn) PICKED.remove(k); else PICKED.add(k);
                    }
            } else {
                String k = SpeciesPack.key(r.species(), r.id());
                // remove returns false when the key was absent, so this line flips the model's
                // state.
                if (!PICKED.remove(k)) PICKED.add(k);
            }
        }
        return true;
    }

    public static boolean scroll(double dy) {
        if (!open) return false;
        // The wheel moves one row per event against the sign of dy, clamped to 0 through size-6;
        // with 20 rows the furthest scroll is 14.
        scroll = Math.max(0, Math.min(Math.max(0, ROWS.size() - 6), scroll - (int) Math.signum(dy)));
        return true;
    }

    // ----- flow -----

    private static String check() {
        // A missing author is reported before default names because it is returned first.
        if (WoodAuthor.get() == null) return "no credit — your name is not set";
        int unnamed = 0;
        for (Row r : ROWS) {
            if (r.header() || !PICKED.contains(SpeciesPack.key(r.species(), r.id()))) continue;
            String n = r.label();
            // Only picked model rows are counted, matched by their label prefix.
            if (n.startsWith("specimen") || n.startsWith("Model ") || n.startsWith("free")) unnamed++;
        }
        return unnamed > 0 ? unnamed + " model(s) still carry their default name" : null;
    }

    private static void askNameAndExport() {
        if (PICKED.isEmpty()) {
            note = "nothing picked";
            return;
        }
        // The picked set is copied so toggles made while the prompts are open do not change what
        // gets written.
        Set<String> picked = new LinkedHashSet<>(PICKED);
        // a named pack takes its name and skips the ask
        String pack = WoodPacks.current();
        if (pack != null) {
            if (SpeciesPack.exists(pack)) WoodPrompt.confirm("Overwrite " + pack + " ?",
                "This pack already exists and will be replaced.", () -> write(picked, pack));
            else write(picked, pack);
            return;
        }
        // Without a current pack the player is asked for a folder name, and an existing folder
        // still needs an overwrite confirmation.
        WoodPrompt.open("Pack folder name", "MyTactilePack", true, name -> {
            if (SpeciesPack.exists(name))
                WoodPrompt.confirm("Overwrite " + name + " ?", "This pack already exists and will be replaced.",
                    () -> write(picked, name));
            else write(picked, name);
        });
    }

    private static void write(Set<String> picked, String name) {
        try {
            // On success the folder's name is kept for result() and the flow moves straight on to
            // the description prompt.
            Path dir = SpeciesPack.export(picked, name);
            result = dir.getFileName().toString();
            status = "Exported. Describe it to publish.";
            sent = false;
            describe(dir, name);
        } catch (Exception e) {
            // A failed export stops the chain here: no description prompt or upload follows, and
            // the exception is only logged.
            status = "Export failed.";
            TactileWood.LOGGER.warn("Tactile: Wood — export failed: {}", e.toString());
        }
    }

    private static void describe(Path dir, String name) {
        // The description prompt is passed 240, and the publish confirmation names the credited
        // author, or "no one".
        WoodPrompt.open("Describe your creation", "", false, 240,
            desc -> WoodPrompt.confirm("Publish \"" + name + "\" ?",
                "It will be public on the website, credited to " + credit() + ".",
                () -> send(dir, name, desc)));
    }

    private static String credit() {
        String who = WoodAuthor.get();
        return who == null ? "no one" : who;
    }

    private static void send(Path dir, String name, String desc) {
        // sending is set before the images are prepared, so Publish stays locked through both
        // stages.
        sending = true;
        sent = false;
        status = "Preparing images...";
        // the preview images are prepared first, then the pack is posted
        SpeciesPreviews.start(dir, images -> post(dir, name, desc, images));
    }

    private static void post(Path dir, String name, String desc,
                             List<Path> images) {
        status = "Publishing...";
        // The callback clears sending and reports the server's message, appending its number on
        // success; "Published" then becomes the button label.
        WoodShare.send(dir, name, desc, images).thenAccept(r -> {
            sending = false;
            sent = r.ok();
            status = r.ok() ? r.message() + " (#" + r.number() + ")" : r.message();
            note = r.ok() ? "Published" : null;
        });
    }

    /**
     * Folder name of the last successful export, or null if none has succeeded yet.
     */
    public static String result() {
        return result;
    }
}
