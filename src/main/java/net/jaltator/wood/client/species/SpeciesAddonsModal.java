/*
 * A static, single-instance modal that lists installed add-on packs and their trees with on/off
 * boxes. toggle opens it, and rebuild flattens SpeciesAddons.packs() into ROWS. render draws the
 * slice that scroll selects and records the tree row under the mouse, which preview then draws
 * beside the box. click and scroll use the same ROWS and box geometry, so the rows must be rebuilt
 * when the installed add-ons change, which Refresh does after reloading models.
 */
package net.jaltator.wood.client.species;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.jaltator.wood.client.WoodTreeCache;
import net.jaltator.wood.species.SpeciesAddons;
import net.jaltator.wood.species.SpeciesModels;

/**
 * Add-on pack list: shows what is installed and lets you switch each tree on or off.
 */
public final class SpeciesAddonsModal {

	private static final int BG = 0xF00D0F14, PANEL = 0xFF141720, EDGE = 0xFF2A2F3A, GOLD = 0xFFC9A227;
	private static final int TEXT = 0xFFE8EAED, MUTED = 0xFF6E7681, WARN = 0xFFD07070, ROW = 14;

	private SpeciesAddonsModal() {}

	/**
	 * All state is static, so every screen that renders the modal shares one instance.
	 */
	private static boolean open;
	public static boolean isOpen() { return open; }
	public static void close() { open = false; }

	public static void toggle() {
		// Closing keeps ROWS and scroll; reopening resets scroll to the top and rebuilds the rows
		// from the current add-ons.
		if (open) { open = false; return; }
		open = true;
		scroll = 0;
		rebuild();
	}

	/**
	 * Per pack: a head row, an optional needs row, then for each species a head row followed by
	 * its tree rows. A row's index here is also its slot for scrolling and clicks.
	 */
	private static final List<Row> ROWS = new ArrayList<>();
	/**
	 * Index of the first row shown.
	 */
	private static int scroll;

	/**
	 * Set during render to the tree row under the mouse, otherwise null; preview reads it in the
	 * same frame.
	 */
	private static Row hovered;

	/**
	 * Only tree rows carry a model id; pack heads and notes have a null species.
	 */
	private record Row(int kind, String label, String folder, Identifier species, int id) {} // kind 0 pack head, 1 species head, 2 tree, 3 note

	private static void rebuild() {
		ROWS.clear();
		for (SpeciesAddons.Pack p : SpeciesAddons.packs()) {
			ROWS.add(new Row(0, p.folder() + (p.author() == null ? "" : "   by " + p.author()), p.folder(), null, 0));
			if (!p.missing().isEmpty())
				ROWS.add(new Row(3, "needs: " + String.join(", ", p.missing()), p.folder(), null, 0));
			for (Identifier sp : p.species()) {
				ROWS.add(new Row(1, sp.toString(), p.folder(), sp, 0));
				for (SpeciesModels.Model m : SpeciesAddons.listing(p.folder(), sp))
					ROWS.add(new Row(2, m.name() + (m.replacesVanilla() ? "  (replaces the game's)" : ""), p.folder(), sp, m.id()));
			}
		}
	}

	private static int[] box(int width, int height) {
		int w = Math.min(460, width - 60);
		// Height is 70 px plus 14 px per row, at least 140 and at most height - 60; width is at
		// most 460. Example: 5 rows give 140, and 10 rows give 210 in a 400 px window.
		int h = Math.min(Math.max(140, 70 + Math.max(1, ROWS.size()) * ROW), height - 60);
		return new int[] { (width - w) / 2, (height - h) / 2, w, h };
	}

	public static void render(GuiGraphicsExtractor g, Font font, int width, int height, int mouseX, int mouseY) {
		if (!open) return;
		g.fill(0, 0, width, height, BG);
		int[] b = box(width, height);
		int x = b[0], y = b[1], w = b[2], h = b[3];
		g.fill(x - 1, y - 1, x + w + 1, y + h + 1, EDGE);
		g.fill(x, y, x + w, y + h, PANEL);

		g.text(font, "ADD-ONS", x + 14, y + 12, TEXT, false);

		// refresh button
		int rx = x + w - 90;
		// Refresh is 76 x 16 px, 90 px in from the box's right edge; click tests these same
		// bounds.
		boolean rHov = mouseX >= rx && mouseX < rx + 76 && mouseY >= y + 8 && mouseY < y + 24;
		g.fill(rx, y + 8, rx + 76, y + 24, rHov ? 0xFF2E343F : 0xFF20242C);
		g.text(font, "Refresh", rx + 18, y + 12, rHov ? GOLD : TEXT, false);

		if (ROWS.isEmpty()) {
			g.text(font, "drop a pack folder in Tactile/Wood/Addons", x + 14, y + 38, MUTED, false);
			return;
		}
		hovered = null;
		int listTop = y + 30, listBottom = y + h - 12, i = 0;
		for (Row r : ROWS) {
			// Rows above the list top or crossing listBottom are skipped but still counted, so i
			// stays the row's index in ROWS.
			int ry = listTop + (i - scroll) * ROW;
			i++;
			if (ry < listTop || ry + ROW > listBottom) continue;
			switch (r.kind) {
				case 0 -> g.text(font, r.label, x + 12, ry + 3, GOLD, false);
				case 1 -> g.text(font, r.label, x + 26, ry + 3, MUTED, false);
				case 3 -> g.text(font, r.label, x + 22, ry + 3, WARN, false);
				default -> {
					// The checkbox state is read from SpeciesAddons each frame, so a toggle shows
					// on the next frame without a rebuild.
					boolean on = SpeciesAddons.enabled(r.folder, r.species, r.id);
					boolean hov = mouseX >= x + 36 && mouseX < x + w - 14 && mouseY >= ry && mouseY < ry + ROW;
					g.fill(x + 38, ry + 2, x + 46, ry + 10, on ? GOLD : 0xFF3E4655);
					g.text(font, r.label, x + 52, ry + 3, on || hov ? TEXT : MUTED, false);
					if (hov) hovered = r;
				}
			}
		}

		// Hovering a tree shows its preview beside the box.
		preview(g, x, y, w, h);
	}

	private static void preview(GuiGraphicsExtractor g, int x, int y, int w, int h) {
		if (hovered == null) return;
		for (SpeciesModels.Model m : SpeciesAddons.listing(hovered.folder, hovered.species))
			if (m.id() == hovered.id) {
				int side = 96, px = x + w + 8, py = y;
				g.fill(px - 1, py - 1, px + side + 1, py + side + 1, EDGE);
				g.fill(px, py, px + side, py + side, PANEL);
				SpeciesCardUi.drawPreview(g, "addon/" + hovered.folder + "/" + hovered.species + "/" + m.id(),
						m.tree(), m.foliage(), hovered.species, m.leaf(), px, py, side, side);
				return;
			}
	}

	public static boolean click(double mx, double my, int width, int height) {
		if (!open) return false;
		int[] b = box(width, height);
		int rx = b[0] + b[2] - 90;
		if (mx >= rx && mx < rx + 76 && my >= b[1] + 8 && my < b[1] + 24) {
			SpeciesModels.reload();
			// After the reload, the tree cache is refreshed and the rows are rebuilt so that added
			// or removed add-ons appear.
			WoodTreeCache.refresh();
			rebuild();
			return true;
		}
		int listTop = b[1] + 30;
		// Row index from the click's y. Example: a click 30 px below listTop with scroll 2 gives
		// 30 / 14 = 2, plus 2, so row 4.
		int idx = (int) ((my - listTop) / ROW) + scroll;
		// render's hover band: from the checkbox to the row's end, on the rows drawn above the bottom.
		if (my >= listTop && idx >= 0 && idx < ROWS.size() && mx >= b[0] + 36 && mx < b[0] + b[2] - 14
				&& listTop + (idx - scroll + 1) * ROW <= b[1] + b[3] - 12) {
			Row r = ROWS.get(idx);
			// Only tree rows toggle; clicks on heads and notes do nothing.
			if (r.kind == 2) {
				SpeciesAddons.setEnabled(r.folder, r.species, r.id, !SpeciesAddons.enabled(r.folder, r.species, r.id));
				WoodTreeCache.refresh();
			}
		}
		// Returns true for any click while open, even outside the box, so the modal takes every
		// click.
		return true;
	}

	public static boolean scroll(double dy) {
		if (!open) return false;
		// A positive dy moves up one row. scroll is clamped to 0 to ROWS.size() - 6, for example 0
		// to 14 with 20 rows.
		scroll = Math.max(0, Math.min(Math.max(0, ROWS.size() - 6), scroll - (int) Math.signum(dy)));
		return true;
	}
}
