package net.jaltator.wood.client.species;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.jaltator.wood.client.WoodLang;
import net.jaltator.wood.species.sculpt.SculptFoliage;
import net.jaltator.wood.species.sculpt.SculptTree;

/** Draws previews of sculpted trees on 2D cards: a baked portrait when one is available,
 *  otherwise a flat sketch of branch segments with foliage tufts. */
public final class SpeciesCardUi {

	private static final int BARK = 0xFF6B4F2A, BARK_CORE = 0xFF8A6838, LEAF = 0x99588A3A;

	private SpeciesCardUi() {}

	public static void drawSculpt(GuiGraphicsExtractor g, SculptTree tree, SculptFoliage foliage, int x, int y, int w, int h) {
		// A null tree or a tree with no nodes draws nothing.
		if (tree == null || tree.nodes().isEmpty()) return;
		List<SculptTree.Node> nodes = tree.nodes();

		// Bounds of all nodes, widened by their radius.
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (SculptTree.Node n : nodes) {
			// The floor of 0.2 still pads the bounds around zero-radius nodes.
			float r = Math.max(0.2F, n.radius());
			minX = Math.min(minX, n.x() - r); maxX = Math.max(maxX, n.x() + r);
			minY = Math.min(minY, n.y() - r); maxY = Math.max(maxY, n.y() + r);
		}
		float spanX = Math.max(0.001F, maxX - minX), spanY = Math.max(0.001F, maxY - minY);
		float pad = 4;
		// One scale serves both axes so the shape keeps its proportions. For example, a 132 × 96
		// box and a span of 10 × 20 give min(12.4, 4.4) = 4.4.
		float scale = Math.min((w - pad * 2) / spanX, (h - pad * 2) / spanY);
		float cx = (minX + maxX) * 0.5F, cy = (minY + maxY) * 0.5F;
		float ox = x + w * 0.5F, oy = y + h * 0.5F;

		// Foliage first (bottom layer): each organ's tuft cells, placed around the organ.
		if (foliage != null) {
			for (int id : foliage.organs()) {
				SculptTree.Node organ = SculptTree.find(nodes, id);
				if (organ == null) continue;
				for (SculptFoliage.Cell c : foliage.tuft(id)) {
					int px = (int) (ox + (organ.x() + c.x() - cx) * scale);
					// Screen y grows downward, so model y is negated.
					int py = (int) (oy - (organ.y() + c.y() + 0.5F - cy) * scale);
					// Leaf squares are 1 or 2 px: scale 4.4 gives 1, and scale 6 or more gives 2.
					int s = Math.max(1, Math.min(2, (int) (scale * 0.35F)));
					g.fill(px, py, px + s, py + s, LEAF);
				}
			}
		}

		// Wood on top: one thick line per child->parent link, widened by the link's radii;
		// thick links get a lighter core.
		for (SculptTree.Node n : nodes) {
			// Roots have no parent link, and links to parents that are not found are skipped.
			if (n.parent() < 0) continue;
			SculptTree.Node p = SculptTree.find(nodes, n.parent());
			if (p == null) continue;
			int x1 = (int) (ox + (p.x() - cx) * scale);
			int y1 = (int) (oy - (p.y() - cy) * scale);
			int x2 = (int) (ox + (n.x() - cx) * scale);
			int y2 = (int) (oy - (n.y() - cy) * scale);
			// Thickness is clamped to 1 through 7. For example, radii of 0.5 + 0.5 at scale 4 give
			// 4, which gets a 1 px core.
			int t = Math.max(1, Math.min(7, Math.round((p.radius() + n.radius()) * scale)));
			drawThickLine(g, x1, y1, x2, y2, t, BARK);
			if (t >= 4) drawThickLine(g, x1, y1, x2, y2, Math.max(1, t - 3), BARK_CORE);
		}
	}

	private static void drawThickLine(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int thick, int color) {
		// Stepping along the longer axis leaves no gaps. A minimum of 1 avoids dividing by zero
		// for a zero-length line, and i <= steps draws both ends.
		int dx = x2 - x1, dy = y2 - y1, steps = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)));
		int half = thick / 2;
		for (int i = 0; i <= steps; i++) {
			int px = x1 + dx * i / steps, py = y1 + dy * i / steps;
			g.fill(px - half, py - half, px - half + thick, py - half + thick, color);
		}
	}

	/**
	 * Draws the card preview: the baked portrait when it is ready, otherwise the flat sketch,
	 * clipped to the card so it can never spill across the grid.
	 */
	public static void drawPreview(GuiGraphicsExtractor g, String key, SculptTree tree, SculptFoliage foliage,
			Identifier species, int x, int y, int w, int h) {
		drawPreview(g, key, tree, foliage, species, null, x, y, w, h);
	}

	/** Same, with an optional leaf profile; a non-blank profile is also part of the portrait's cache key. */
	public static void drawPreview(GuiGraphicsExtractor g, String key, SculptTree tree, SculptFoliage foliage,
			Identifier species, String leafProfile, int x, int y, int w, int h) {
		// A non-blank leaf profile goes into the key so that different profiles never share a
		// portrait.
		String full = leafProfile == null || leafProfile.isBlank() ? key : key + "@" + leafProfile;
		Identifier tex = SpeciesIconCache.get(full, tree, foliage,
				SpeciesIconCache.logState(species), SpeciesIconCache.leafState(species),
				leafProfile);
		// With no portrait ready, the sketch below is drawn instead.
		if (tex != null) {
			// The portrait is square: fit it whole into even a wide, short card instead of
			// stretching it flat.
			int side = Math.min(w, h);
			// For example, a 132 × 96 box gives side 96, centred 18 px in from the left.
			g.blit(RenderPipelines.GUI_TEXTURED, tex, x + (w - side) / 2, y + (h - side) / 2, 0, 0, side, side, side, side);
			return;
		}
		g.enableScissor(x, y, x + w, y + h);
		drawSculpt(g, tree, foliage, x, y, w, h);
		g.disableScissor();
	}

	/** Centered, translated label, cut short with ".." when it is wider than the card. */
	public static void drawLabel(GuiGraphicsExtractor g, Font font, String text, int x, int y, int w, int color) {
		String s = text == null ? "" : WoodLang.ui(text);
		if (font.width(s) > w - 6) {
			while (s.length() > 1 && font.width(s + "..") > w - 6) s = s.substring(0, s.length() - 1);
			s = s + "..";
		}
		g.centeredText(font, s, x + w / 2, y, color);
	}

}
