/*
 * Shows the pack grid. Each frame extractRenderState clears the shared hits list, draws one card
 * per name from WoodPacks.list(), then a trailing new-pack card and three header buttons, and
 * records every clickable rectangle with its action in hits. mouseClicked walks hits from last to
 * first, so a click can only land on an area drawn in the most recent frame. The add-ons modal and
 * the text prompt draw over the grid and take input before it. Actions that change the packs
 * re-read WoodPacks.list() into packs.
 */
package net.jaltator.wood.client.species;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.jaltator.wood.species.SpeciesModels;
import net.jaltator.wood.species.WoodPacks;

/** Tactile: Wood's home screen: the packs you can enter, rename or delete. */
public class PackScreen extends Screen {

	/**
	 * Top of the first card row, below the two header text lines at y 14 and 26.
	 */
	private static final int TOP = 46;
	private static final int CARD = 148;   // card edge
	private static final int GAP = 18;
	private static final int EDGE = 0xFF343A45, EDGE_OPEN = 0xFFC9A227;
	private static final int TEXT = 0xFFE6E6E6, MUTED = 0xFF8A93A0;

	/**
	 * Empty until init fills it; rename and remove replace it once their prompts are answered.
	 */
	private List<String> packs = List.of();
	/**
	 * Written by coverOf as a side effect, so it only matches a cover right after coverOf returns
	 * non-null.
	 */
	private Identifier speciesOfCover; // species of the cover tree, used by its preview
	/**
	 * Shared by card and newCard, which read it as their top edge instead of taking y as a
	 * parameter.
	 */
	private int rowY = TOP; // top of the card row being drawn

	public PackScreen() {
		super(Component.literal("Tactile: Wood"));
	}

	/**
	 * The screen change is scheduled through the client's task executor rather than set directly.
	 */
	public static void open() {
		Minecraft mc = Minecraft.getInstance();
		mc.execute(() -> mc.setScreen(new PackScreen()));
	}

	/** Esc does not close this screen; leaving goes through the Quit button. */
	@Override
	public boolean shouldCloseOnEsc() {
		return false;
	}

	@Override
	protected void init() {
		// Screen.init runs when the screen is set and again on resize, so the pack list is re-read
		// at those points.
		packs = WoodPacks.list();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
		// Hits are rebuilt from scratch every frame; without this clear, rectangles from an
		// earlier layout, such as before a resize or wrap, would still catch clicks.
		hits.clear();
		g.fill(0, 0, width, height, 0xFF0E1017);
		g.text(font, "Packs", 16, 14, TEXT, false);
		g.text(font, "your trees live inside a pack", 16, 14 + 12, MUTED, false);

		int x = 16;
		rowY = TOP;
		// Cards run left to right at a pitch of CARD + GAP = 166 px (x = 16, 182, 348, ...) and
		// wrap to a new row, CARD + GAP lower, when the next card would pass the right margin.
		for (String pack : packs) {
			// The x > 16 guard keeps at least one card per row, so a window narrower than a card
			// does not push every card onto its own empty row. Example at width 500: cards at 16
			// and 182 fit, but 348 + 148 = 496 > 484 wraps.
			if (x > 16 && x + CARD > width - 16) { x = 16; rowY += CARD + GAP; }
			card(g, pack, x, mouseX, mouseY);
			x += CARD + GAP;
		}
		// The same wrap test applies to the new-pack card, which always follows the last pack.
		if (x > 16 && x + CARD > width - 16) { x = 16; rowY += CARD + GAP; }
		newCard(g, x, mouseX, mouseY);
		importButton(g, mouseX, mouseY);
		addonButton(g, mouseX, mouseY);
		quitButton(g, mouseX, mouseY);
		// The modal draws over the grid, and its click handler runs before the hits scan, so cards
		// beneath it do not react.
		SpeciesAddonsModal.render(g, font, width, height, mouseX, mouseY);
		// Drawn after the grid so it sits on top of it.
		WoodPrompt.render(g, font, width, height);
		super.extractRenderState(g, mouseX, mouseY, partial);
	}

	// ---- cards ---------------------------------------------------------------------------

	private void card(GuiGraphicsExtractor g, String pack, int x, int mouseX, int mouseY) {
		int y = rowY;
		// Hover uses half-open bounds, the same test mouseClicked applies to each Hit.
		boolean hov = mouseX >= x && mouseX < x + CARD && mouseY >= y && mouseY < y + CARD;
		// This gives a 1 px frame: the outer fill is one pixel larger on every side, and the inner
		// fill covers all but that border.
		g.fill(x - 1, y - 1, x + CARD + 1, y + CARD + 1, hov ? EDGE_OPEN : EDGE);
		g.fill(x, y, x + CARD, y + CARD, 0xFF1A1E27);

		// Preview of the pack's cover tree, plus the number of loaded trees.
		SpeciesModels.Model cover = coverOf(pack);
		// Sums every loaded species list, not only this pack's. Only the current pack has models
		// loaded (see coverOf), and other packs show "empty" because their cover is null.
		int trees = 0;
		for (Map.Entry<Identifier, List<SpeciesModels.Model>> e : SpeciesModels.all().entrySet())
			trees += e.getValue().size();

		if (cover != null) {
			// The preview area is 132 x 96 px at an 8 px inset and ends at y + 104, above the name
			// label at y + 110.
			SpeciesCardUi.drawPreview(g, "pack/" + pack, cover.tree(), cover.foliage(), speciesOfCover, cover.leaf(), x + 8, y + 8, CARD - 16, CARD - 52);
		}
		SpeciesCardUi.drawLabel(g, font, pack, x, y + CARD - 38, CARD, hov ? EDGE_OPEN : TEXT);
		SpeciesCardUi.drawLabel(g, font, cover == null ? "empty" : trees + " tree(s)", x, y + CARD - 24, CARD, MUTED);

		// The card's hit is added before its R and x buttons, so the reverse scan in mouseClicked
		// reaches the buttons first and clicking them does not also enter the pack.
		hits.add(new Hit(x, y, CARD, CARD, () -> enter(pack)));

		// Rename (R) and delete (x), revealed on hover.
		if (hov) {
			// R spans x + 118 to x + 129 and the delete button x + 131 to x + 142, leaving 2 px
			// between them and 6 px to the card's right edge.
			int bx = x + CARD - 30;
			int by = y + 6;
			boolean rHov = mouseX >= bx && mouseX < bx + 11 && mouseY >= by && mouseY < by + 11;
			g.fill(bx, by, bx + 11, by + 11, rHov ? 0xFF3A3A28 : 0xC0201018);
			SpeciesCardUi.drawLabel(g, font, "R", bx, by + 2, 11, rHov ? 0xFFFFFFFF : 0xFFB0B6C0);
			// Added only while hovered, so a click reaches these buttons only if the card was
			// hovered when the last frame was drawn.
			hits.add(new Hit(bx, by, 11, 11, () -> rename(pack)));

			int dx = x + CARD - 17;
			boolean dHov = mouseX >= dx && mouseX < dx + 11 && mouseY >= by && mouseY < by + 11;
			g.fill(dx, by, dx + 11, by + 11, dHov ? 0xFFB44A4A : 0xC0201018);
			SpeciesCardUi.drawLabel(g, font, "x", dx, by + 2, 11, dHov ? 0xFFFFFFFF : 0xFFB0B6C0);
			hits.add(new Hit(dx, by, 11, 11, () -> remove(pack)));
		}
	}

	/**
	 * Drawn in the next grid slot after the last pack; a click runs create.
	 */
	private void newCard(GuiGraphicsExtractor g, int x, int mouseX, int mouseY) {
		int y = rowY;
		boolean hov = mouseX >= x && mouseX < x + CARD && mouseY >= y && mouseY < y + CARD;
		g.fill(x - 1, y - 1, x + CARD + 1, y + CARD + 1, hov ? EDGE_OPEN : EDGE);
		g.fill(x, y, x + CARD, y + CARD, 0xFF15181F);
		SpeciesCardUi.drawLabel(g, font, "+", x, y + CARD / 2 - 10, CARD, hov ? EDGE_OPEN : MUTED);
		SpeciesCardUi.drawLabel(g, font, "New pack", x, y + CARD / 2 + 4, CARD, hov ? EDGE_OPEN : MUTED);
		hits.add(new Hit(x, y, CARD, CARD, this::create));
	}

	private void importButton(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		// Header buttons are 96 px wide at a 104 px pitch from the right margin: Quit at width -
		// 112, Add-ons at width - 216, Import at width - 320, all at y 14.
		int w = 96, h = 18, x = width - w - 16 - 104 - 104, y = 14;
		boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
		g.fill(x, y, x + w, y + h, hov ? 0xFF2E343F : 0xFF23262D);
		// Four 1 px fills draw the border; Quit draws only the top and bottom ones.
		g.fill(x, y, x + w, y + 1, hov ? EDGE_OPEN : EDGE);
		g.fill(x, y + h - 1, x + w, y + h, hov ? EDGE_OPEN : EDGE);
		g.fill(x, y, x + 1, y + h, hov ? EDGE_OPEN : EDGE);
		g.fill(x + w - 1, y, x + w, y + h, hov ? EDGE_OPEN : EDGE);
		g.centeredText(font, "Import", x + w / 2, y + 5, hov ? EDGE_OPEN : TEXT);
		hits.add(new Hit(x, y, w, h, PackScreen::openShowcase));
	}

	/** Where the Import button sends you: the add-on showcase site. */
	private static void openShowcase() {
		// Opens the showcase page through the platform helper; nothing is imported here.
		Util.getPlatform().openUri("https://tactile-addons.example/addons/?module=wood");
	}

	private void addonButton(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		int w = 96, h = 18, x = width - w - 16 - 104, y = 14;
		boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
		g.fill(x, y, x + w, y + h, hov ? 0xFF2E343F : 0xFF23262D);
		g.fill(x, y, x + w, y + 1, hov ? EDGE_OPEN : EDGE);
		g.fill(x, y + h - 1, x + w, y + h, hov ? EDGE_OPEN : EDGE);
		g.fill(x, y, x + 1, y + h, hov ? EDGE_OPEN : EDGE);
		g.fill(x + w - 1, y, x + w, y + h, hov ? EDGE_OPEN : EDGE);
		g.centeredText(font, "Add-ons", x + w / 2, y + 5, hov ? EDGE_OPEN : TEXT);
		// The modal rebuilds its rows each time this opens it.
		hits.add(new Hit(x, y, w, h, SpeciesAddonsModal::toggle));
	}

	private void quitButton(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		int w = 96, h = 18, x = width - w - 16, y = 14;
		boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
		g.fill(x, y, x + w, y + h, hov ? 0xFF3A2626 : 0xFF23262D);
		g.fill(x, y, x + w, y + 1, hov ? 0xFFD07070 : EDGE);
		g.fill(x, y + h - 1, x + w, y + h, hov ? 0xFFD07070 : EDGE);
		g.centeredText(font, "Quit", x + w / 2, y + 5, hov ? 0xFFFFC0C0 : TEXT);
		hits.add(new Hit(x, y, w, h, AtelierWorld::quit));
	}

	// ---- pack actions --------------------------------------------------------------------

	/** Only the current pack has a cover: the first tree of the first species that holds any. */
	private SpeciesModels.Model coverOf(String pack) {
		// Sets speciesOfCover, which card passes to the preview right after this call; it is left
		// unchanged when null is returned.
		String before = WoodPacks.current();
		if (!pack.equals(before)) return null; // only the current pack's models are loaded
		// The first non-empty list in map iteration order wins, so the cover depends on
		// SpeciesModels.all()'s ordering.
		for (Map.Entry<Identifier, List<SpeciesModels.Model>> e : SpeciesModels.all().entrySet()) {
			if (!e.getValue().isEmpty()) {
				speciesOfCover = e.getKey();
				return e.getValue().get(0);
			}
		}
		return null;
	}

	private void enter(String pack) {
		// select comes first, so the current pack has already switched when AtelierScreen.open
		// runs.
		WoodPacks.select(pack);
		AtelierScreen.open();
	}

	private void create() {
		// The callback runs only once the prompt is answered; the editor opens only when
		// WoodPacks.create reports success, and the pack list is not re-read here.
		WoodPrompt.open("New pack name", "MyTrees", true, name -> {
			if (WoodPacks.create(name)) AtelierScreen.open();
		});
	}

	private void rename(String pack) {
		WoodPrompt.open("Pack name", pack, true, name -> {
			// rename's result is ignored; the list is re-read either way, so the grid shows
			// whatever WoodPacks now holds.
			WoodPacks.rename(pack, name);
			packs = WoodPacks.list();
		});
	}

	private void remove(String pack) {
		// Deletion happens only inside the confirm callback; declining leaves the pack untouched.
		WoodPrompt.confirm("Delete " + pack + " ?", "Its trees and leaves are removed for good.", () -> {
			WoodPacks.delete(pack);
			packs = WoodPacks.list();
		});
	}

	// ---- input ---------------------------------------------------------------------------

	private final List<Hit> hits = new ArrayList<>();

	/**
	 * One clickable rectangle with its action, tested with half-open bounds like the hover checks.
	 */
	private record Hit(int x, int y, int w, int h, Runnable action) {}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// A prompt owns the screen until it is answered.
		if (WoodPrompt.isOpen()) return true;
		// Truncated to ints to match the integer rectangles.
		int mx = (int) event.x(), my = (int) event.y();
		// While the modal is open, its click returns true for any position, so nothing behind it
		// is clicked.
		if (SpeciesAddonsModal.click(mx, my, width, height)) return true;
		for (int i = hits.size() - 1; i >= 0; i--) { // topmost first
			Hit h = hits.get(i);
			if (mx >= h.x() && mx < h.x() + h.w() && my >= h.y() && my < h.y() + h.h()) {
				h.action().run();
				return true;
			}
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// keys go to the open prompt first
		if (WoodPrompt.key(event.key())) return true;
		// Escape closes the add-ons modal.
		if (event.key() == 256 && SpeciesAddonsModal.isOpen()) { SpeciesAddonsModal.close(); return true; }
		return super.keyPressed(event);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double dx, double dy) {
		// Scroll goes to the modal only while it is open; scroll returns false otherwise.
		if (SpeciesAddonsModal.scroll(dy)) return true;
		return super.mouseScrolled(mx, my, dx, dy);
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		// Code points above the Basic Multilingual Plane do not fit in one char and are passed on
		// as a space.
		if (WoodPrompt.type(event.codepoint() < 0x10000 ? (char) event.codepoint() : ' ')) return true;
		return super.charTyped(event);
	}

	@Override
	public boolean isPauseScreen() {
		// Not a pause screen, so the game keeps running underneath.
		return false;
	}
}
