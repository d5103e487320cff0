package net.jaltator.wood.client.species;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.jaltator.wood.client.WoodLang;
import net.jaltator.wood.client.WoodTreeCache;
import net.jaltator.wood.species.SpeciesCases;
import net.jaltator.wood.species.SpeciesEditing;
import net.jaltator.wood.species.SpeciesModels;
import net.jaltator.wood.species.SpeciesVanillaCache;
import net.jaltator.wood.species.WoodAuthor;
import net.jaltator.wood.species.sculpt.SculptFoliage;
import net.jaltator.wood.species.sculpt.SculptIO;
import net.jaltator.wood.species.sculpt.SculptScreen;
import net.jaltator.wood.species.sculpt.SculptSession;
import net.jaltator.wood.species.sculpt.SculptTree;
import org.lwjgl.glfw.GLFW;

// The species catalogue: one row per species. Opening a species unfolds its forms (the game's own cases, then the free family); opening a form shows the game's tree or the model replacing it, the other models, and a card to add another.
public final class AtelierScreen extends Screen {
    private static final int GAP = 6;
    private static final int OVERLAP = 14;  // each card overlaps the previous one's right edge - a deck
    private static final int ROW_H = 88 + 30;
    private static final int TOP = 46;
    private static final int LEFT = 24;
    private static final int BG = 0xff101216;
    private static final int CARD_BG = 0xff1c1f26;
    private static final int CARD_BG_HOVER = 0xff262b34;
    private static final int CARD_BG_OPEN = 0xff2e2418;
    private static final int EDGE = 0xff343a45;
    private static final int EDGE_OPEN = 0xffc9a227;
    private static final int TEXT = 0xffe6e6e6;
    private static final int SUB_PLAIN = 0xff6e7681;
    private static final int SUB_DONE = 0xffc9a227;

    private List<Identifier> species = List.of();
    private List<Identifier> visible = List.of();    // the filtered set actually drawn (and scrolled)

    private static final int SEARCH_W = 100;
    private boolean searchFocused;

    private Identifier openSpecies;     // the species whose forms are unfolded
    private String openCase;            // the unfolded case (null when none, or when the free family is unfolded)
    private boolean openCaseIsFree;     // the free family is the unfolded branch

    private int scrollY;
    /** Per-species horizontal scroll for the expanded lineage row, so a row wider than the screen can be panned (mouse wheel over the open row). */
    private final Map<Identifier, Integer> rowScroll = new HashMap<>();
    private int openRowWidth;
    private boolean importsRequested;

    private final Map<String, Float> anims = new HashMap<>();           // card key -> hover amount, eased
    private float dt;
    private long lastFrameMs;
    private long openedAt;                                              // lineage-reveal clock: children sprout staggered from the parent
    private final List<Hit> hits = new ArrayList<>();
    /**
     * mouseClicked tests hits from the last added back to the first, so whatever is registered
     * later wins an overlap.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {}

    public AtelierScreen() {
        super(Component.literal("Tactile: Wood"));
    }

    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        // Deferred to the client thread, so open() can be called from elsewhere.
        mc.execute(() -> mc.setScreen(new AtelierScreen()));
    }

    @Override
    protected void init() {
        Minecraft mc = minecraft;
        if (mc != null && mc.getSingleplayerServer() != null) {
            IntegratedServer server = mc.getSingleplayerServer();
            // The index runs on the integrated server's thread.
            server.execute(() -> SpeciesCases.index(server.registryAccess()));
        }
        // A fresh look at disk every visit, so a model saved from the sculpt always shows up.
        SpeciesModels.reload();
        SpeciesFilter.forgetNames();
        SpeciesFilter.refreshOrigins();
        if (!WoodAuthor.known()) {
            WoodPrompt.open("Your name (credit on what you make)", "", true, WoodAuthor::set);
        }
        species = SpeciesCases.species();
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;   // esc is handled a level at a time: it closes a modal or clears the search instead of leaving the catalogue
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        super.extractRenderState(g, mouseX, mouseY, partial);

        long now = System.currentTimeMillis();
        // The first frame assumes about 60 fps. Later gaps are capped at 0.1 s, so a stall (for
        // example 250 ms) moves every eased value by at most one 0.1 s step instead of snapping
        // it.
        dt = lastFrameMs == 0L ? 0.016f : Math.min(0.1f, (now - lastFrameMs) / 1000f);
        lastFrameMs = now;

        g.fill(0, 0, width, height, BG);
        // Hits are rebuilt on every frame, so a click is tested against the layout last drawn.
        hits.clear();

        // The species index is built on the server thread after init, so the list is read again
        // each frame until it fills.
        if (species.isEmpty()) {
            species = SpeciesCases.species();
        }

        g.text(font, WoodLang.ui("Species"), LEFT, 16, TEXT, false);
        int pending = SpeciesVanillaCache.pending();
        String sub = pending > 0
            ? WoodLang.ui("reading the game's forms...") + " (" + pending + ")"
            : SpeciesFilter.filtering() ? scopeLine() : WoodLang.ui("click a species to unfold its forms");
        g.text(font, sub, LEFT, 28, SpeciesFilter.filtering() ? EDGE_OPEN : SUB_PLAIN, false);

        exportButton(g, mouseX, mouseY);
        quitButton(g, mouseX, mouseY);
        filterButton(g, mouseX, mouseY);
        searchField(g, mouseX, mouseY);

        // Recomputed each frame, so a search or filter change shows at once. Page scroll and row
        // panning use this list.
        visible = new ArrayList<>();
        for (Identifier sp : species) {
            if (SpeciesFilter.showSpecies(sp)) {
                visible.add(sp);
            }
        }

        if (species.isEmpty()) {
            g.text(font, WoodLang.ui("Reading species..."), LEFT, TOP + 10, EDGE_OPEN, false);
        } else if (visible.isEmpty()) {
            emptyMessage(g);
        } else {
            // Called every frame, but importsRequested makes it act once. Without a singleplayer
            // server it returns before setting the flag.
            requestImports();
            g.enableScissor(0, TOP - 6, width, height - 10);
            for (int i = 0; i < visible.size(); i++) {
                int y = TOP + i * ROW_H - scrollY;
                // Rows wholly above the scissor top or below the screen are skipped. Their hits
                // are not registered either.
                if (y + ROW_H < TOP - 6 || y > height) {
                    continue;
                }
                row(g, visible.get(i), y, mouseX, mouseY);
            }
            g.disableScissor();
        }

        SpeciesFilterModal.render(g, font, width, height, mouseX, mouseY);
        SpeciesExportModal.render(g, font, width, height, mouseX, mouseY);
        WoodPrompt.render(g, font, width, height);
    }

    private static String scopeLine() {
        List<String> names = new ArrayList<>();
        for (String m : SpeciesFilter.mods()) {
            names.add(SpeciesFilter.modName(m));
        }
        if (names.size() == 1) {
            return names.get(0) + " " + WoodLang.ui("only");
        }
        // Callers reach this only while the filter is on. Four mods read "A, B +2 only".
        return names.get(0) + ", " + names.get(1) + (names.size() > 2 ? " +" + (names.size() - 2) : "") + " " + WoodLang.ui("only");
    }

    private void emptyMessage(GuiGraphicsExtractor g) {
        String q = SpeciesFilter.search();
        String line = q.isEmpty()
            ? WoodLang.ui("Nothing to show.")
            : WoodLang.ui("No results for") + " \"" + q + "\".";
        g.text(font, line, LEFT, TOP + 10, TEXT, false);
        if (SpeciesFilter.filtering()) {
            g.text(font, WoodLang.ui("The filter is active:") + " " + scopeLine(), LEFT, TOP + 24, EDGE_OPEN, false);
        }
    }

    private void filterButton(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int w = 104;
        int h = 18;
        // The filter button sits 8 px left of the search field; at width 640 it starts at 204.
        int x = searchX() - 8 - w;
        int y = 14;
        if (x < 84) {
            return; // no room beside the search field
        }
        boolean on = SpeciesFilter.filtering();
        boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int edge = on ? EDGE_OPEN : hov ? EDGE_OPEN : EDGE;
        g.fill(x, y, x + w, y + h, hov ? 0xff2e343f : 0xff23262d);
        g.fill(x, y, x + w, y + 1, edge);
        g.fill(x, y + h - 1, x + w, y + h, edge);
        g.fill(x, y, x + 1, y + h, edge);
        g.fill(x + w - 1, y, x + w, y + h, edge);
        String label = on ? WoodLang.ui("Mods") + " (" + SpeciesFilter.mods().size() + ")" : WoodLang.ui("All mods");
        g.centeredText(font, label, x + w / 2, y + 5, on || hov ? EDGE_OPEN : TEXT);
        hits.add(new Hit(x, y, w, h, SpeciesFilterModal::toggle));
    }

    private void searchField(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int w = SEARCH_W;
        int h = 18;
        int x = searchX();
        int y = 14;
        if (x < 84) {
            return; // the window is too narrow for the field
        }
        boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        g.fill(x, y, x + w, y + h, 0xff0e1116);
        int edge = searchFocused ? EDGE_OPEN : hov ? 0xff8a93a0 : EDGE;
        g.fill(x, y, x + w, y + 1, edge);
        g.fill(x, y + h - 1, x + w, y + h, edge);
        g.fill(x, y, x + 1, y + h, edge);
        g.fill(x + w - 1, y, x + w, y + h, edge);
        String q = SpeciesFilter.search();
        String shown = q.isEmpty() && !searchFocused
            ? WoodLang.ui("Search")
            : q + (searchFocused ? "_" : "");
        // Characters are dropped from the front, so the end of the query and the caret stay in
        // view; at least one character always remains.
        while (font.width(shown) > w - 10 && shown.length() > 1) {
            shown = shown.substring(1);
        }
        g.text(font, shown, x + 5, y + 5, q.isEmpty() && !searchFocused ? SUB_PLAIN : TEXT, false);
        hits.add(new Hit(x, y, w, h, () -> searchFocused = true));
    }

    private void row(GuiGraphicsExtractor g, Identifier sp, int y, int mouseX, int mouseY) {
        boolean open = sp.equals(openSpecies);
        int cy = y + ROW_H / 2 - 7;

        List<Card> cards = new ArrayList<>();
        List<SpeciesModels.Model> models = SpeciesModels.mine(sp);
        List<SpeciesCases.TreeCase> cases = SpeciesCases.casesOf(sp);

        // x starts at the column's left edge, shifted left by the row's horizontal scroll when this row is open.
        int x = LEFT - (open ? rowScroll.getOrDefault(sp, 0) : 0);
        // A one-element array lets each addForm call advance the same counter, since an int
        // argument would be copied.
        final int[] rank = {0};     // the lineage-reveal order, climbing as children are added

        // the species head: its preview cycles the species' vanilla forms and models.
        Card spCard = new Card(sp.toString(), x, cy, 0, cutName(sp.getPath()),
            cases.size() > 1 ? cases.size() + " forms" : "",
            models.isEmpty() ? SUB_PLAIN : SUB_DONE, open, false, speciesPreview(sp, models, cases), 1, () -> {
            // open is captured when the row is built, so clicking the open head folds it. Any
            // change of head also resets the unfolded form.
            openSpecies = open ? null : sp;
            openCase = null;
            openCaseIsFree = false;
            openedAt = System.currentTimeMillis();
        });
        cards.add(spCard);
        x = nextX(spCard);
        if (open) {
            // one form per case the filter lets through, then the free family
            for (SpeciesCases.TreeCase c : cases) {
                if (!SpeciesFilter.showCase(sp, c)) {
                    continue;
                }
                String why = SpeciesFilter.why(sp, c);
                x = addForm(cards, sp, c.name(), shortName(c.name()), why != null ? why : (biomes(c)), x, cy, models, rank);
            }
            // The free family has no case, so scope is tested with null.
            if (SpeciesFilter.inScope(null) && SpeciesFilter.nameMatches(sp)) {
                x = addForm(cards, sp, null, "free", "rarely drawn", x, cy, models, rank);
            }
        }

        // the open row's full width, unscrolled - the wheel pans across whatever of it overflows the screen
        if (open) {
            Card last = cards.get(cards.size() - 1);
            // Subtracting the scrolled start gives the width as if unscrolled. With a scroll of
            // 100 the head starts at -76; a last card ending at 500 gives 576.
            openRowWidth = (last.x + last.w()) - (LEFT - rowScroll.getOrDefault(sp, 0));
        }

        // drawn right to left, so each card lies over its right neighbour; hits are registered in the same order, so the card on top is tried first
        for (int i = cards.size() - 1; i >= 0; i--) {
            // Card 0 draws its text from its own edge. Every other card's left OVERLAP px lie
            // under its left neighbour, so its text is inset by that much.
            cards.get(i).draw(g, mouseX, mouseY, i == 0 ? 0 : OVERLAP);
        }
        for (int i = cards.size() - 1; i >= 0; i--) {
            Card c = cards.get(i);
            if (c.reveal < 0.5f) {
                continue;   // still flying out from the parent, not where a click should land yet
            }
            int[] r = c.rect(anim(c.key));
            cardHit(r, c.action);
            // the delete button sits over the card's corner, registered after the card so it is tried first
            if (c.onDelete != null) {
                int[] d = c.deleteRect(anim(c.key));
                cardHit(d, c.onDelete);
            }
            // the rename button beside the delete, on model cards only
            if (c.onRename != null) {
                int[] rn = c.renameRect(anim(c.key));
                cardHit(rn, c.onRename);
            }
        }
    }

    /** A card's hit, cut at the row area's top as Card.hit is: a card scrolled under the header takes none of its clicks. */
    private void cardHit(int[] r, Runnable action) {
        int top = Math.max(r[1], TOP - 6);
        hits.add(new Hit(r[0], top, r[2], r[1] + r[3] - top, action));
    }

    /** Wire a card's rename to a text prompt that renames the saved model. */
    private Card renameable(Identifier sp, SpeciesModels.Model m, Card card) {
        // Trees are refreshed only when the rename reports success.
        card.onRename = () -> WoodPrompt.open("Model name", m.name(), true, name -> {
            if (SpeciesModels.rename(sp, m.id(), name)) {
                WoodTreeCache.refresh();
            }
        });
        return card;
    }

    /** One form card (a game case, or the free family when caseName is null) and, when it is open, its children: the game's tree or the model replacing it, the other models, and a card to add a variant. */
    private int addForm(List<Card> cards, Identifier sp, String caseName, String label, String sub,
                        int x, int cy, List<SpeciesModels.Model> models, int[] rank) {
        boolean isFree = caseName == null;
        // A case form and the free family are exclusive: opening one clears the other.
        boolean open = isFree ? openCaseIsFree : caseName.equals(openCase);
        int n = 0;
        for (SpeciesModels.Model m : models) {
            if (Objects.equals(caseName, m.caseName())) {
                n++;
            }
        }
        // Example: "1 model" or "3 models". With no models the case's own sub line stands.
        String modelsLine = n > 0 ? n + (n > 1 ? " models" : " model") : sub;

        // the card's preview is the tree as the game grows it, when it has been read
        SculptIO.Specimen van = isFree ? null : SpeciesVanillaCache.get(sp, caseName);
        // For the free family caseName is null, so its key reads "...|null".
        Card form = new Card(sp + "|" + caseName, x, cy, 1, label, modelsLine,
            n > 0 ? SUB_DONE : SUB_PLAIN, open, false,
            van == null ? null : new Preview(vanillaKey(sp, caseName), van.tree(), van.foliage(), sp, null),
            revealOf(++rank[0]), () -> {
            boolean was = open;
            openCase = !was && !isFree ? caseName : null;
            openCaseIsFree = !was && isFree;
            openedAt = System.currentTimeMillis();
        });
        cards.add(form);
        x = nextX(form);
        if (!open) {
            return x;
        }

        // a model that replaces the game's form for this case takes the place of the "from the game" card; the vanilla card only stands when nothing has replaced it.
        SpeciesModels.Model replacing = null;
        // The first replacing model in list order takes the slot. The loop below shows only models
        // that do not replace.
        for (SpeciesModels.Model m : models) {
            if (Objects.equals(caseName, m.caseName()) && m.replacesVanilla()) {
                replacing = m;
                break;
            }
        }
        if (replacing != null) {
            SpeciesModels.Model rm = replacing;
            Card c = renameable(sp, rm, new Card(sp + "|" + caseName + "|" + rm.id(), x, cy, 2,
                cutName(rm.name()), "replaces the game",
                SUB_DONE, false, false,
                new Preview(sp + "/" + rm.id(), rm.tree(), rm.foliage(), sp, rm.leaf()),
                revealOf(++rank[0]), () -> edit(sp, rm), () -> remove(sp, rm)));
            cards.add(c);
            x = nextX(c);
        } else if (van != null) {
            Card c = new Card(sp + "|" + caseName + "|vanilla", x, cy, 2,
                "from the game", "edit", SUB_PLAIN, false, false,
                new Preview(vanillaKey(sp, caseName), van.tree(), van.foliage(), sp, null),
                revealOf(++rank[0]), () -> editVanilla(sp, caseName));
            cards.add(c);
            x = nextX(c);
        }
        for (SpeciesModels.Model m : models) {
            if (Objects.equals(caseName, m.caseName()) && !m.replacesVanilla()) {
                Card mc = renameable(sp, m, new Card(sp + "|" + caseName + "|" + m.id(), x, cy, 2,
                    cutName(m.name()), "", SUB_DONE, false, false,
                    new Preview(sp + "/" + m.id(), m.tree(), m.foliage(), sp, m.leaf()),
                    revealOf(++rank[0]), () -> edit(sp, m), () -> remove(sp, m)));
                cards.add(mc);
                x = nextX(mc);
            }
        }
        Card plus = new Card(sp + "|" + caseName + "|+", x, cy, 2, "",
            "variant", SUB_PLAIN, false, true, null, revealOf(++rank[0]), () -> create(sp, caseName));
        cards.add(plus);
        return nextX(plus);
    }

    /** The species head's picture: its vanilla forms and its models, cycled. Null when there is none yet. */
    private Preview speciesPreview(Identifier sp, List<SpeciesModels.Model> models, List<SpeciesCases.TreeCase> cases) {
        List<Preview> reel = new ArrayList<>();
        for (SpeciesCases.TreeCase c : cases) {
            SculptIO.Specimen van = SpeciesVanillaCache.get(sp, c.name());
            if (van != null) {
                reel.add(new Preview(vanillaKey(sp, c.name()), van.tree(), van.foliage(), sp, null));
            }
        }
        for (SpeciesModels.Model m : models) {
            reel.add(new Preview(sp + "/" + m.id(), m.tree(), m.foliage(), sp, m.leaf()));
        }
        if (reel.isEmpty()) {
            return null;
        }
        // The pictures change every 1500 ms and the index wraps at the reel size. With three
        // previews each one shows for 1.5 s and the loop repeats every 4.5 s.
        return reel.get((int) ((System.currentTimeMillis() / 1500L) % reel.size()));
    }

    /** Lineage reveal: a child sprouts a staggered beat after the open. 0..1, eased. */
    private float revealOf(int i) {
        // Child i starts i*40 ms after the open and takes 190 ms. The third child (i=3) starts
        // moving at 120 ms and is in place at 310 ms.
        float t = (System.currentTimeMillis() - openedAt - i * 40f) / 190f;
        t = Math.max(0f, Math.min(1f, t));
        // Smoothstep: eases both ends while keeping 0 at 0, 0.5 at 0.5 and 1 at 1.
        return t * t * (3f - 2f * t);
    }

    private static String vanillaKey(Identifier sp, String caseName) {
        return "vanilla/" + sp + "/" + caseName;
    }

    private static int nextX(Card c) {
        // The next card starts OVERLAP px inside this one. A head at 24 that is 96 wide puts its
        // first form at 106.
        return c.x + c.w() - OVERLAP;
    }

    /** What a card thumbnail draws, passed to {@link SpeciesCardUi#drawPreview}. */
    private record Preview(String key, SculptTree tree, SculptFoliage foliage, Identifier species, String leaf) {}

    /** A catalogue card. Its rect is computable from the row alone, so hit regions don't depend on a draw. Hover lifts and brightens the card. */
    private final class Card {
        final String key;
        final int x;
        final int baseY;
        final int level;        // 0 species head, 1 case, 2 variant
        final String label;
        final String sub;
        final int subColor;
        final boolean open;
        final boolean plus;
        final Preview preview;  // the tree to draw, or null
        final Runnable action;
        final Runnable onDelete;    // optional: a small corner button that deletes the card's model (drawn on hover) - null on the species/form/plus cards
        Runnable onRename;          // set after construction: a rename button beside the delete (null = not nameable)
        final float reveal;     // 0 = at the parent, 1 = in place - the lineage growing out

        Card(String key, int x, int cy, int level, String label, String sub, int subColor, boolean open, boolean plus, Preview preview, float reveal, Runnable action) {
            this(key, x, cy, level, label, sub, subColor, open, plus, preview, reveal, action, null);
        }

        Card(String key, int x, int cy, int level, String label, String sub, int subColor, boolean open, boolean plus, Preview preview, float reveal, Runnable action, Runnable onDelete) {
            this.onDelete = onDelete;
            this.key = key;
            this.level = level;
            this.x = x;
            // h() depends on level, so level must be assigned before this line. The card is
            // centred vertically on cy.
            this.baseY = cy - h() / 2;
            this.label = label;
            this.sub = sub;
            this.subColor = subColor;
            this.open = open;
            this.plus = plus;
            this.preview = preview;
            this.reveal = reveal;
            this.action = action;
        }

        int w() {
            return level == 0 ? 96 : level == 1 ? 80 : 66;
        }

        int h() {
            return level == 0 ? 104 : level == 1 ? 88 : 74;
        }

        int[] rect(float lift) {
            // At full lift a card grows 2 px on every side and rises 5 px. A 66x74 variant card
            // becomes 70x78, with its top 7 px higher.
            int grow = Math.round(2 * lift);
            int up = Math.round(5 * lift);
            return new int[]{x - grow, baseY - up - grow, w() + grow * 2, h() + grow * 2};
        }

        void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, int leftInset) {
            boolean hovering = hit(mouseX, mouseY, anim(key));
            float lift = approach(key, hovering ? 1f : 0f);
            int[] r = rect(lift);
            int rx = r[0];
            int ry = r[1];
            int rw = r[2];
            int rh = r[3];

            // the card slides out from its parent as the reveal completes
            int slide = Math.round((1f - reveal) * 22f);
            rx -= slide;
            // Almost-unrevealed cards are not drawn at all, so nothing flashes at the parent's
            // edge. Their lift has still advanced above.
            if (reveal < 0.02f) {
                return;
            }

            if (lift > 0.01f) {
                // The colour is alpha only over black, so the shadow darkens what lies below the
                // card. At full lift the two bands have alpha 70 and 110.
                int a1 = (int) (70 * lift) << 24;
                int a2 = (int) (110 * lift) << 24;
                g.fill(rx + 3, ry + rh, rx + rw - 3, ry + rh + Math.round(5 * lift), a1);
                g.fill(rx + 6, ry + rh, rx + rw - 6, ry + rh + Math.round(2 * lift), a2);
            }

            int bg = open ? CARD_BG_OPEN : lerpColor(CARD_BG, CARD_BG_HOVER, lift);
            int edge = open ? EDGE_OPEN : lerpColor(EDGE, 0xff8a93a0, lift);
            g.fill(rx, ry, rx + rw, ry + rh, bg);
            g.fill(rx, ry, rx + rw, ry + 1, edge);
            g.fill(rx, ry + rh - 1, rx + rw, ry + rh, edge);
            g.fill(rx, ry, rx + 1, ry + rh, edge);
            g.fill(rx + rw - 1, ry, rx + rw, ry + rh, edge);
            // the open card glows: a warm wash over its top half, brightness breathing
            if (open) {
                // b swings between 0.45 and 1.0 with a period of about 2.8 s, so the wash's alpha
                // breathes between about 24 and 54.
                float b = 0.45f + 0.55f * (float) ((Math.sin(System.currentTimeMillis() / 450.0) + 1.0) * 0.5);
                int top = ((int) (54 * b)) << 24 | 0xc9a227;
                g.fillGradient(rx + 1, ry + 1, rx + rw - 1, ry + rh / 2, top, 0x00c9a227);
            }

            if (plus) {
                int px = rx + rw / 2;
                int py = ry + rh / 2 - 4;
                g.fill(px - 8, py - 1, px + 8, py + 1, edge);
                g.fill(px - 1, py - 8, px + 1, py + 8, edge);
            } else if (preview != null) {
                // The thumbnail is inset 3 px and stops 24 px short of the bottom, leaving room
                // for the label and sub lines at rh-21 and rh-11.
                SpeciesCardUi.drawPreview(g, preview.key(), preview.tree(), preview.foliage(), preview.species(), preview.leaf(), rx + 3, ry + 3, rw - 6, rh - 24);
            }
            if (!label.isEmpty()) {
                // leftInset skips the strip covered by the previous card, so the text starts where
                // the card is visible.
                SpeciesCardUi.drawLabel(g, font, label, rx + leftInset, ry + rh - 21, rw - leftInset, TEXT);
            }
            if (!sub.isEmpty()) {
                SpeciesCardUi.drawLabel(g, font, sub, rx + leftInset, ry + rh - 11, rw - leftInset, subColor);
            }

            // the rename button, only on hover
            if (onRename != null && hovering) {
                int[] r2 = renameRect(lift);
                boolean rHov = mouseX >= r2[0] && mouseX < r2[0] + r2[2] && mouseY >= r2[1] && mouseY < r2[1] + r2[3];
                g.fill(r2[0], r2[1], r2[0] + r2[2], r2[1] + r2[3], rHov ? 0xff3a3a28 : 0xc0201018);
                SpeciesCardUi.drawLabel(g, font, "R", r2[0], r2[1] + 2, r2[2], rHov ? 0xffffffff : 0xffb0b6c0);
            }

            // the delete button - only on a model card, drawn on hover, so a model can be removed without opening its editor
            if (onDelete != null && hovering) {
                int[] d = deleteRect(lift);
                boolean delHov = mouseX >= d[0] && mouseX < d[0] + d[2] && mouseY >= d[1] && mouseY < d[1] + d[3];
                g.fill(d[0], d[1], d[0] + d[2], d[1] + d[3], delHov ? 0xffb44a4a : 0xc0201018);
                SpeciesCardUi.drawLabel(g, font, "x", d[0], d[1] + 2, d[2], delHov ? 0xffffffff : 0xffb0b6c0);
            }
        }

        /** The rename button's rect - just left of the delete, screen-space like {@link #deleteRect}. */
        int[] renameRect(float lift) {
            int[] d = deleteRect(lift);
            // The rename square is the same size, with a 3 px gap to the left of the delete
            // square.
            return new int[]{d[0] - d[2] - 3, d[1], d[2], d[3]};
        }

        /** The delete button's rect in screen space - a small square in the card's top-right corner, following the reveal slide. */
        int[] deleteRect(float lift) {
            int[] r = rect(lift);
            int slide = Math.round((1f - reveal) * 22f);
            // The button is an 11 px square with a 3 px margin from the right and top edges of the
            // lifted rect.
            return new int[]{r[0] - slide + r[2] - 14, r[1] + 3, 11, 11};
        }

        /** Whether the point is on the card, below the header area. */
        boolean hit(int mx, int my, float lift) {
            int[] r = rect(lift);
            int slide = Math.round((1f - reveal) * 22f);
            // Points above TOP - 6 never count. That is where the row area's scissor begins, so a
            // card scrolled under the header shows no hover.
            return mx >= r[0] - slide && mx < r[0] - slide + r[2] && my >= r[1] && my < r[1] + r[3] && my >= TOP - 6;
        }
    }

    private float anim(String key) {
        Float v = anims.get(key);
        return v == null ? 0f : v;
    }

    private float approach(String key, float target) {
        float cur = anim(key);
        // A full 0-to-1 move takes 0.11 s whatever the frame rate. At 60 fps dt is about 0.0167,
        // so each frame steps about 0.15 and a hover lift completes in roughly seven frames.
        float step = dt / 0.11f;
        float next = cur + Math.max(-step, Math.min(step, target - cur));
        next = Math.max(0f, Math.min(1f, next));
        anims.put(key, next);
        return next;
    }

    private static int lerpColor(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int out = 0;
        // Each of the four bytes, alpha included, is blended on its own. The unsigned shift keeps
        // the alpha byte from sign-extending into the lower channels.
        for (int sh = 0; sh < 32; sh += 8) {
            int ca = (a >>> sh) & 0xff;
            int cb = (b >>> sh) & 0xff;
            // The blend truncates: at t=0.5, 0x10 to 0x31 gives 0x20.
            out |= (int) (ca + (cb - ca) * t) << sh;
        }
        return out;
    }

    private void exportButton(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int w = 96;
        int h = 18;
        int x = width - w - 16 - 104;
        int y = 14;
        boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        g.fill(x, y, x + w, y + h, hov ? 0xff2e343f : 0xff23262d);
        g.fill(x, y, x + w, y + 1, hov ? EDGE_OPEN : EDGE);
        g.fill(x, y + h - 1, x + w, y + h, hov ? EDGE_OPEN : EDGE);
        g.fill(x, y, x + 1, y + h, hov ? EDGE_OPEN : EDGE);
        g.fill(x + w - 1, y, x + w, y + h, hov ? EDGE_OPEN : EDGE);
        String last = SpeciesExportModal.result();
        g.centeredText(font, last == null ? "Publish" : last, x + w / 2, y + 5, hov ? EDGE_OPEN : TEXT);
        hits.add(new Hit(x, y, w, h, this::doExport));
    }

    private void doExport() {
        SpeciesFilterModal.close();
        SpeciesExportModal.toggle();
    }

    private int searchX() {
        // the search field sits left of the Publish and Packs buttons, at a fixed offset from the right edge
        return width - 96 - 16 - 104 - 8 - SEARCH_W;
    }

    private void quitButton(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int w = 96;
        int h = 18;
        int x = width - w - 16;
        int y = 14;
        boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        g.fill(x, y, x + w, y + h, hov ? 0xff3a2626 : 0xff23262d);
        g.fill(x, y, x + w, y + 1, hov ? 0xffd07070 : EDGE);
        g.fill(x, y + h - 1, x + w, y + h, hov ? 0xffd07070 : EDGE);
        g.fill(x, y, x + 1, y + h, hov ? 0xffd07070 : EDGE);
        g.fill(x + w - 1, y, x + w, y + h, hov ? 0xffd07070 : EDGE);
        g.centeredText(font, "← Packs", x + w / 2, y + 5, hov ? 0xffffc0c0 : TEXT);
        hits.add(new Hit(x, y, w, h, PackScreen::open));
    }

    // The game's forms of every species are requested once, when the catalogue first shows rows.
    private void requestImports() {
        Minecraft mc = minecraft;
        if (importsRequested || mc == null || mc.getSingleplayerServer() == null) {
            return;
        }
        importsRequested = true;
        for (Identifier sp : species) {
            List<String> names = new ArrayList<>();
            for (SpeciesCases.TreeCase c : SpeciesCases.casesOf(sp)) {
                names.add(c.name());
            }
            if (!names.isEmpty()) {
                SpeciesVanillaCache.request(mc.getSingleplayerServer(), sp, names);
            }
        }
    }

    private static String biomes(SpeciesCases.TreeCase c) {
        List<String> b = c.biomes();
        // The first biome's short name, plus a count of the rest: three biomes read "X +2". With
        // none the line is empty.
        return b != null && !b.isEmpty() ? SpeciesFilter.shortBiome(b.get(0)) + (b.size() > 1 ? " +" + (b.size() - 1) : "") : "";
    }

    private static String shortName(String caseId) {
        int i = caseId.indexOf(':');
        // Only the text after the first colon is kept: "minecraft:oak" becomes "oak". A name
        // without a colon is returned as is.
        return i < 0 ? caseId : caseId.substring(i + 1);
    }

    private static String cutName(String s) {
        // Both suffixes are removed wherever they occur: "oak_log" becomes "oak".
        return s == null ? "" : s.replace("_log", "").replace("_stem", "");
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int mx = (int) event.x();
        int my = (int) event.y();
        // While the prompt is open the click is consumed here and reaches nothing behind it.
        if (WoodPrompt.isOpen()) {
            return true;    // a prompt on screen blocks clicks behind it
        }
        // Open modals claim the click before the cards behind them.
        if (SpeciesExportModal.click(mx, my, width, height)) {
            return true;
        }
        if (SpeciesFilterModal.click(mx, my, width, height)) {
            return true;
        }
        // Any click drops search focus; the field's own hit sets it again.
        searchFocused = false;
        for (int i = hits.size() - 1; i >= 0; i--) {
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
        // The order sets precedence: the prompt, then the filter modal, then Esc for the export
        // modal, then the search field.
        if (WoodPrompt.key(event.key())) {
            return true;
        }
        if (SpeciesFilterModal.key(event.key())) {
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && SpeciesExportModal.isOpen()) {
            SpeciesExportModal.close();
            return true;
        }
        if (searchFocused) {
            // The first Esc clears a non-empty query, and a second Esc leaves the field.
            if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
                if (SpeciesFilter.search().isEmpty()) {
                    searchFocused = false;
                } else {
                    SpeciesFilter.setSearch("");
                }
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_BACKSPACE) {
                String q = SpeciesFilter.search();
                if (!q.isEmpty()) {
                    SpeciesFilter.setSearch(q.substring(0, q.length() - 1));
                }
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // A code point outside the Basic Multilingual Plane is typed as a space.
        char c = event.codepoint() < 65536 ? (char) event.codepoint() : ' ';
        if (WoodPrompt.type(c)) {
            return true;
        }
        if (SpeciesFilterModal.type(c)) {
            return true;
        }
        // Codes below 32 are control characters and never enter the query.
        if (searchFocused && c >= 32) {
            SpeciesFilter.setSearch(SpeciesFilter.search() + c);
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (SpeciesExportModal.scroll(dy)) {
            return true;
        }
        if (SpeciesFilterModal.scroll(dy)) {
            return true;
        }
        // over the expanded row, the wheel pans that row sideways instead of scrolling the page
        if (openSpecies != null) {
            int idx = this.visible.indexOf(openSpecies);
            // Integer.MIN_VALUE makes the range test below fail when the open species is filtered
            // out, and the row test cannot overflow.
            int rowY = idx < 0 ? Integer.MIN_VALUE : TOP + idx * ROW_H - scrollY;
            if (my >= rowY && my < rowY + ROW_H) {
                // This local shadows the field, which is why the field is reached through
                // this.visible in this method.
                int visible = width - LEFT * 2;
                // Example: at width 400 the row area is 352 px wide; a 576 px row can pan up to
                // 224 px.
                int max = Math.max(0, openRowWidth - visible);
                int cur = rowScroll.getOrDefault(openSpecies, 0);
                // One wheel notch pans 40 px, clamped to 0..max.
                rowScroll.put(openSpecies, Math.max(0, Math.min(max, cur + (int) (dy * 40))));
                return true;
            }
        }
        // The page can scroll until the last row's bottom meets the viewport bottom. With 10 rows
        // (1180 px) and a height of 480, the viewport is 414 and the maximum scroll 766.
        int maxScroll = Math.max(0, this.visible.size() * ROW_H - (height - TOP - 20));
        // One notch scrolls 30 px. Wheel-up (positive dy) moves the page back toward the top.
        scrollY = Math.max(0, Math.min(maxScroll, scrollY - (int) (dy * 30)));
        return true;
    }

    // Deletes a model from its card's corner button.
    private void remove(Identifier sp, SpeciesModels.Model m) {
        // The thumbnail is dropped before the delete is tried, whether or not the delete succeeds.
        SpeciesIconCache.invalidate(sp + "/" + m.id());
        if (!SpeciesModels.delete(sp, m.id())) {
            return;
        }
        // Trees are refreshed only when the delete reports success.
        WoodTreeCache.refresh();
    }

    private void edit(Identifier sp, SpeciesModels.Model m) {
        // The old thumbnail is dropped so the card is redrawn from what the editor saves.
        SpeciesIconCache.invalidate(sp + "/" + m.id());
        SpeciesEditing.begin(sp, m.id(), m.caseName(), m.name(), m.replacesVanilla(), m.leaf(), m.params());
        // The saved tree is moved to the authoring origin before the sculpt session adopts it.
        SculptSession.adopt(placedHere(m.tree()), m.foliage(), m.name());
        SculptScreen.open();
    }

    /** Open the game's own form for this case in the editor. Saving it makes a model that replaces the game's form (see {@link #addForm}). */
    private void editVanilla(Identifier sp, String caseName) {
        SculptIO.Specimen van = SpeciesVanillaCache.get(sp, caseName);
        if (van == null) {
            return;
        }
        // The last argument marks the session as replacing the game's form.
        SpeciesEditing.begin(sp, 0, caseName, shortName(caseName), true);
        // the cached tree is moved to the authoring origin before it is sculpted
        SculptSession.adopt(placedHere(van.tree()), van.foliage(), shortName(caseName));
        SculptScreen.open();
    }

    /** Begin a sculpt for a new variant of a case (or a free model) - seeded from the game's form when one has been read, otherwise started fresh at the player. */
    private void create(Identifier sp, String caseName) {
        SpeciesEditing.begin(sp, 0, caseName, caseName == null ? "free" : shortName(caseName));
        Minecraft mc = minecraft;
        SculptIO.Specimen van = caseName == null ? null : SpeciesVanillaCache.get(sp, caseName);
        // The vanilla seed is used only with a player present. Without a player no session is
        // started here, but the editor still opens.
        if (van != null && mc != null && mc.player != null) {
            SculptSession.adopt(placedHere(van.tree()), van.foliage(), shortName(caseName));
        } else if (mc != null && mc.player != null) {
            // nothing to base it on: start an empty sculpt at the player
            SculptSession.begin((float) mc.player.getX(), (float) mc.player.getY(), (float) mc.player.getZ(), 0.5f);
        }
        SculptScreen.open();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Moves a tree to the authoring-world origin. Returns the tree unchanged when there's no player. */
    private SculptTree placedHere(SculptTree tree) {
        Minecraft mc = minecraft;
        if (mc != null && mc.player != null) {
            BlockPos o = AtelierWorld.origin();
            // x and z are shifted to the centre of the origin block, and y stays at its base.
            return SculptIO.placedAt(tree, o.getX() + 0.5f, o.getY(), o.getZ() + 0.5f);
        }
        return tree;
    }
}
