package net.jaltator.wood.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.bake.WoodBaker;

/**
 * Écran de calibration live : pas de pause ni de fond, le monde reste visible et chaque
 * clic ± applique aussitôt le nouveau chiffre. Les réglages sont sauvegardés à la fermeture.
 */
public class WoodTunerScreen extends Screen {

    private static final int ROW_H = 22;
    private static final int LABEL_W = 190;
    private static final int BTN_W = 22;
    private static final int COL_W = 250;
    private static final int TOP = 40;

    private final List<StringWidget> labels = new ArrayList<>();
    /**
     * Parallel to labels: entry i is the index in WoodTuner.knobs() of the knob whose text
     * labels.get(i) shows. Both lists are always cleared and filled together.
     */
    private final List<Integer> shownIdx = new ArrayList<>();
    /**
     * Not reset by init(), so the chosen tab survives rebuildWidgets(); it falls back to 0 only
     * when the tab list has shrunk below it.
     */
    private int activeTab = 0;

    public WoodTunerScreen() {
        super(Component.literal("Tactile: Wood — calibration"));
    }

    /** Pas d'écran de pause : le jeu continue de tourner et l'arbre reste rendu. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        super.removed();
        // Runs on every close, whatever way the screen is left, so live tweaks are kept even
        // without pressing Save.
        WoodTunerConfig.save();
    }

    /** Jamais de fond : chaque étape s'applique déjà au monde en jeu, l'obscurcir serait
        contre-productif. */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void init() {
        labels.clear();
        shownIdx.clear();

        List<String> tabs = WoodTuner.tabs();
        if (activeTab >= tabs.size()) {
            activeTab = 0;
        }

        // Titre fin : pas de modale plein format, juste une indication discrète.
        addRenderableWidget(new StringWidget(8, 6, 300, 10,
                Component.literal(WoodLang.ui("Tactile: Wood — calibration")), this.font));

        // ── Onglets ─────────────────────────────────────────────────────────────
        int tx = 8;
        for (int t = 0; t < tabs.size(); t++) {
            final int tab = t;
            String label = WoodLang.ui(tabs.get(t));
            String name = t == activeTab ? "[ " + label + " ]" : label;
            int w = this.font.width(name) + 12;
            addRenderableWidget(Button.builder(Component.literal(name), b -> {
                activeTab = tab;
                rebuildWidgets();
            }).bounds(tx, 20, w, 16).build());
            // Tabs are laid out left to right, so Save and Regen all start after the last tab's
            // right edge.
            tx += w + 4;
        }

        // Sauvegarde explicite des réglages.
        int sw = this.font.width(WoodLang.ui("Save")) + 12;
        addRenderableWidget(Button.builder(Component.literal(WoodLang.ui("Save")), b -> {
            WoodTunerConfig.save();
            b.setMessage(Component.literal(WoodLang.ui("Saved!")));
        }).bounds(tx + 12, 20, sw, 16).build());

        // « Regen all » : re-bake les arbres autour du joueur avec les params courants.
        String regenLabel = WoodLang.ui("Regen all");
        int rw = this.font.width(regenLabel) + 12;
        addRenderableWidget(Button.builder(Component.literal(regenLabel), b -> regen(b)).bounds(tx + 12 + sw + 4, 20, rw, 16).build());

        String active = tabs.get(activeTab);
        List<WoodTuner.Knob> knobs = WoodTuner.knobs();
        // Rows that fit between TOP and the 24 px footer band, at least 1 so the / and % below
        // never divide by zero. Example: height 240 gives (240 - 40 - 24) / 22 = 8 rows, so the
        // 9th knob of the tab opens a second column at x = 258.
        int maxRows = Math.max(1, (this.height - TOP - 24) / ROW_H);
        int shown = 0;
        for (int i = 0; i < knobs.size(); i++) {
            if (!knobs.get(i).tab().equals(active)) {
                continue;
            }
            // Global index into WoodTuner.knobs(), not the position within the tab; the ± buttons
            // and shownIdx both use it.
            int idx = i;
            int col = shown / maxRows;
            int row = shown % maxRows;
            int x = 8 + col * COL_W;
            int y = TOP + row * ROW_H;

            StringWidget label = new StringWidget(x, y + 6, LABEL_W, 10, Component.literal(text(knobs.get(i))), this.font);
            addRenderableWidget(label);
            labels.add(label);
            shownIdx.add(idx);

            addRenderableWidget(Button.builder(Component.literal("-"), b -> apply(idx, -1)).bounds(x + LABEL_W, y, BTN_W, 20).build());
            addRenderableWidget(Button.builder(Component.literal("+"), b -> apply(idx, 1)).bounds(x + LABEL_W + BTN_W + 2, y, BTN_W, 20).build());
            shown++;
        }

        // Sits in the 24 px band kept free by maxRows.
        addRenderableWidget(new StringWidget(8, this.height - 14, 460, 10,
                Component.literal(WoodLang.ui("The world stays visible: every step applies live on the tree.")), this.font));
    }

    /**
     * Re-bake les arbres autour du joueur avec les knobs courants, via
     * {@link WoodBaker#regenAround}. Exécuté sur le serveur intégré, rayon = viewDistance.
     */
    private void regen(Button b) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) {
            b.setMessage(Component.literal(WoodLang.ui("Single-player only")));
            return;
        }
        // Sauvegarde préalable des réglages courants.
        WoodTunerConfig.save();
        // Only the UUID crosses to the server thread; the ServerPlayer is looked up there, and the
        // task does nothing if the player has left or is not in a ServerLevel.
        UUID id = mc.player.getUUID();
        server.execute(() -> {
            ServerPlayer sp = server.getPlayerList().getPlayer(id);
            if (sp == null || !(sp.level() instanceof ServerLevel sl)) {
                return;
            }
            // Rayon en chunks : la distance de vue du serveur, au moins 2.
            int radius = Math.max(2, server.getPlayerList().getViewDistance());
            int baked = WoodBaker.regenAround(sl, sp.blockPosition(), radius);
            TactileWood.LOGGER.info("Tactile: Wood — regen: {} tree(s) re-baked (radius {} chunks, current params).", baked, radius);
        });
        // Set as soon as the task is queued; the bake and its log line come later on the server
        // thread.
        b.setMessage(Component.literal("Regen started!"));
    }

    private static String text(WoodTuner.Knob k) {
        return WoodLang.ui(k.name()) + " : " + k.value().get();
    }

    private void apply(int idx, int dir) {
        // Count taken before the nudge: if the nudge adds or removes knobs, the stored indices may
        // point at other knobs, so the whole page is rebuilt.
        int before = WoodTuner.knobs().size();
        WoodTuner.nudgeAt(idx, dir);
        List<WoodTuner.Knob> knobs = WoodTuner.knobs();
        // Si le réglage change la liste des knobs, les widgets doivent être reconstruits.
        if (knobs.size() != before) {
            rebuildKnobs();
            return;
        }
        // Same count: only the label texts are refreshed in place, and the buttons keep their
        // captured indices.
        for (int i = 0; i < labels.size(); i++) {
            labels.get(i).setMessage(Component.literal(text(knobs.get(shownIdx.get(i)))));
        }
    }

    /** Repart d'une page fraîche sur le même onglet. */
    private void rebuildKnobs() {
        // Drops every widget, including tabs and footer, since init() adds them all again.
        clearWidgets();
        labels.clear();
        shownIdx.clear();
        init();
    }
}
