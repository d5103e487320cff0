package net.jaltator.wood.species.sculpt;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.jaltator.wood.client.WoodTreeCache;
import net.jaltator.wood.client.WoodTuner;
import net.jaltator.wood.client.WoodTunerConfig;
import net.jaltator.wood.client.species.AtelierGrid;
import net.jaltator.wood.client.species.AtelierScreen;
import net.jaltator.wood.client.species.SpeciesCardUi;
import net.jaltator.wood.client.species.SpeciesIconCache;
import net.jaltator.wood.client.texture.FruitPaint;
import net.jaltator.wood.client.texture.FruitShape;
import net.jaltator.wood.species.SpeciesEditing;
import net.jaltator.wood.species.SpeciesParams;
import net.jaltator.wood.tree.ProcParams;

import org.lwjgl.glfw.GLFW;

/**
 * The sculpting workshop. Left column, the actions (mode, view, saving); centre,
 * the 3D space where the skeleton is drawn; right column, the procedural knobs
 * ({@link WoodTuner.Knob}) and the leaf editor's knobs.
 */
public final class SculptScreen extends Screen {

    /** What the clicks do: draw the skeleton, dress it, or paint the leaf. */
    private static Mode mode = Mode.SHAPE;

    /** Solid view: the tree rebuilt in the world. */
    private static boolean modelView = false;

    /** Raw armature or the procedural tree in solid view. */
    private static boolean rawRender = true;

    private enum Mode {
        SHAPE("Shape"), FOLIAGE("Foliage"), TEXTURE("Texture");
        final String label;

        Mode(String label) {
            this.label = label;
        }
    }

    private static final int PANEL_W = 132;
    private static final int PROC_W = 236;

    private final SculptRail rail = new SculptRail();
    private final SculptInspector inspector = new SculptInspector();
    private final SculptLeafPicker leafPicker = new SculptLeafPicker();
    private static final int LEAF_PREVIEW = 80;

    private static String species = "minecraft:oak_log";

    /** Status line, shown in the column. */
    private String status = "";

    /** Which organ the player is dressing, and which of its witnesses. */
    private static int organ = 0;
    /**
     * witnessIndex belongs to the screen instance, while organ is static: the organ type survives
     * reopening and the witness restarts at the first.
     */
    private int witnessIndex = 0;

    /** Thickness factor of one wheel notch. */
    private static final float RADIUS_FACTOR = 1.08f;

    /** Wheel steps on the same node coalesce into a single undo while they stay close. */
    private static final long SCROLL_GROUP_MS = 600;
    private int lastScrollNode = -1;
    private long lastScrollTime;

    /** What shift R replays on the current selection. */
    private enum Repeatable { NONE, EXTRUDE, MOVE, ROTATE, THICK }
    private Repeatable lastKind = Repeatable.NONE;
    private double lastX, lastY, lastZ, lastW;
    /** The cumulative displacement of the active op. */
    private double curDx, curDy, curDz;
    /**
     * Set only by a rotation. It stays null until the first move yields an angle.
     */
    private double[] curRot; // { ax, ay, az, radians }
    private boolean opWasExtrude;

    /** Under this travel on screen, a left press-release is a click, not the
     *  start of a drag. */
    private static final double DRAG_THRESHOLD = 3.0;

    /** The interactive operation in progress. */
    private enum Op { NONE, GRAB, ROTATE, DETACH }
    private Op op = Op.NONE;
    private int opNode = -1;
    private List<SculptTree.Node> opBase;     // captured snapshot
    /**
     * May differ from opBase: an extrusion points it at the tree from before the new bone.
     */
    private List<SculptTree.Node> opRestore;  // the state before the operation, to cancel it
    /** The plane the grab slides on: through the tracked bone, normal to the view ray. */
    private double grabX, grabY, grabZ, planeNx, planeNy, planeNz;
    /** Where the cursor ray met the plane when the op started; the displacement
     *  is measured from here. */
    private double startX, startY, startZ;
    private boolean startValid;
    private double opStartMouseY;
    private int axis = 0; // 0 view plane, 1 X, 2 Y, 3 Z  (constraint)

    private boolean orbiting;
    private boolean panning;
    private double lastNavX, lastNavY;
    private boolean extruding; // right click: extrusion in progress

    /** The bone(s) the armed detachment carries. */
    private Set<Integer> detachRoots = Set.of();

    /** During a detachment, R switches between moving and rotating the group. */
    private boolean detachRotating;

    // left-click lifecycle: a press selects at once, a drag past the threshold
    // moves, a still release keeps the selection
    private boolean leftHeld;
    private int pressNode = -1;
    private double pressX, pressY;

    public SculptScreen() {
        super(Component.literal("Tactile: Wood — workshop"));
    }

    /** Escape stays with the editor (it cancels the operation in progress). */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    /** Opens the workshop on the current tree and frames it. */
    public static void open() {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // the settings on entry, restored when the screen closes
            sessionSettings = WoodTunerConfig.snapshotAll();

            SpeciesParams.apply(SpeciesEditing.params);

            SculptScreen screen = new SculptScreen();
            mc.setScreen(screen);
            // Framing comes after setScreen, once the screen has initialised the session.
            // modelView is static and survives between openings, so a solid view left on is
            // rebuilt at once.
            frameCurrent();
            if (modelView) screen.refreshModel();
        });
    }

    /** Frames the current tree, if there is one. */
    private static void frameCurrent() {
        SculptTree tree = SculptSession.current();
        if (tree != null) frameAll(tree);
    }

    /** Frames the bounding box of the whole tree. */
    private static void frameAll(SculptTree tree) {
        // With no nodes, min stays above max and the check below returns without moving the
        // camera.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (SculptTree.Node n : tree.nodes()) {
            minX = Math.min(minX, n.x()); minY = Math.min(minY, n.y()); minZ = Math.min(minZ, n.z());
            maxX = Math.max(maxX, n.x()); maxY = Math.max(maxY, n.y()); maxZ = Math.max(maxZ, n.z());
        }
        if (minX > maxX) return; // nothing
        double span = Math.max(maxY - minY, Math.max(maxX - minX, maxZ - minZ));
        // The camera distance is 1.6 times the largest extent, never below 6. A tree 10 blocks
        // tall is framed at 16.
        SculptCamera.frame((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2,
                Math.max(6.0, span * 1.6));
    }

    /** Recentres on the selected bone, or on the whole tree without one. */
    private static void recentre(SculptTree tree) {
        SculptTree.Node n = tree.node(tree.selected());
        if (n == null) { frameAll(tree); return; }
        // The framing distance is 8 radii, at least 4: a bone of radius 0.25 gives 2, so 4 is
        // used.
        SculptCamera.frame(n.x(), n.y(), n.z(), Math.max(4f, n.radius() * 8f));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Empty: the world stays visible behind the workshop. */
    @Override
    public void extractBackground(GuiGraphicsExtractor extractor, int mouseX, int mouseY, float a) {
    }

    @Override
    protected void init() {
        SculptSession.current();
        inspector.onChange(() -> foliageDirty = true);
        // init runs again when the window is resized. The flag limits restoring or adopting the
        // leaf to the first init of this screen instance, so edits are not reloaded over.
        if (!leafRestored) {
            leafRestored = true;
            // the leaf carried by the species being edited
            String carried = SpeciesEditing.leaf;
            if (carried != null && leafFile == null) {
                loadLeaf(carried);
            } else if (carried == null) {
                // no carried leaf: adopt the species' own leaf
                adoptSpeciesLeaf();
            }
        }
        if (mode == Mode.TEXTURE) previewLeaf(SculptSession.leaf());
        // shifts the view centre off the side columns
        SculptCamera.viewportShift(-52.0 / Math.max(1, width));
    }

    /** The whole column, laid down afresh each frame by the rail. */
    private void fillRail(SculptTree tree) {
        rail.begin(0, PANEL_W);

        // while editing a species: way back to the workshop
        if (SpeciesEditing.active()) {
            Identifier ed = SpeciesEditing.species;
            rail.button("← Workshop", true, false,
                    AtelierScreen::open);
            rail.info(ed.getPath().replace("_log", "").replace("_stem", "")
                    + " / " + shortCase(SpeciesEditing.caseName));
            rail.gap(4);
        } else {
            // free mode: its way out, as /tactilewood sculpt leave
            rail.button("← Leave free mode", true, false, () -> {
                IntegratedServer server = Minecraft.getInstance().getSingleplayerServer();
                if (server != null) server.execute(() -> SculptCommands.leave(false));
            });
            rail.gap(4);
        }

        // the working mode
        rail.section("Mode");
        for (Mode m : Mode.values()) {
            Mode target = m;
            // foliage needs more than a single bone
            boolean can = tree != null && (m != Mode.FOLIAGE || tree.nodes().size() > 1);
            rail.button(m.label, can, m == mode, () -> {
                mode = target;
                // another mode, another list: both scrolls start from the top
                rail.resetScroll();
                inspector.resetScroll();
                if (target == Mode.TEXTURE) previewLeaf(SculptSession.leaf());
                rebuildWidgets();
            });
        }

        // view
        rail.gap(6);
        rail.section("View");
        rail.toggle("Solid view", modelView, tree != null, () -> {
            modelView = !modelView;
            refreshModel();
        });
        // raw armature versus procedural tree; the draw button reshuffles the
        // procedural seed
        rail.segment(new String[] { "Raw", "Procedural" }, rawRender ? 0 : 1,
                tree != null && modelView, i -> { rawRender = i == 0; refreshModel(); });
        if (!rawRender && modelView) {
            rail.button("Draw " + ProcParams.visualSeed + "  ⟳",
                    tree != null, false, () -> {
                        // The seed wraps within 0..65535: after 65535 it goes back to 0.
                        ProcParams.visualSeed = (ProcParams.visualSeed + 1) & 0xFFFF;
                        refreshModel();
                    });
        }
        rail.toggle("Armature only", !SculptModel.showFoliage,
                tree != null && modelView, () -> {
                    SculptModel.showFoliage = !SculptModel.showFoliage;
                    refreshModel();
                });

        // thickness of the root bone, in blocks
        if (tree != null) {
            rail.gap(6);
            rail.section("Stump");
            SculptTree.Node root = tree.node(0);
            // The stump size in blocks is twice the root radius, rounded and at least 1. The
            // segment index is clamped to 0..3: radius 0.5 gives 1 block (index 0), and radius 2.5
            // gives 5 blocks, shown as index 3.
            int stump = root == null ? 1 : Math.max(1, Math.round(root.radius() * 2));
            rail.segment(new String[] { "1", "2", "3", "4" }, Math.min(3, stump - 1), true,
                    i -> {
                        SculptTree t = SculptSession.current();
                        SculptTree.Node first = t == null ? null : t.node(0);
                        if (first == null) return;
                        t.pushUndo();
                        // Segment i sets the root radius to (i + 1) / 2. Index 2 gives radius 1.5,
                        // which is 3 blocks across.
                        t.setNodes(SculptTree.withRadius(t.nodes(), 0, (i + 1) / 2f));
                        refreshModel();
                    });
        }

        // shape: what the selection offers
        if (mode == Mode.SHAPE && tree != null && !tree.selection().isEmpty()) {
            rail.gap(6);
            rail.section("Thickness");
            rail.button("Spread around the trunk", tree.selection().size() > 1, false, () -> {
                SculptTree t = SculptSession.current();
                if (t == null) return;
                t.pushUndo();
                int[] moved = new int[1];
                t.setNodes(SculptTree.spreadAzimuth(t.nodes(), t.selection(), moved));
                status = moved[0] == 0 ? "Select at least two branches."
                        : moved[0] + " branches spread out.";
                refreshModel();
            });
        }

        // foliage: choose an organ, copy its witness onto its twins, clear it
        if (mode == Mode.FOLIAGE && tree != null) {
            rail.gap(6);
            rail.section("Organ template");
            Map<Integer, Integer> froles = SculptRoles.compute(tree.nodes());
            // one row per organ type: dressed organs / organs of that type;
            // a type without organs stays visible but disabled
            for (int o = 0; o < 3; o++) {
                int target = o;
                List<Integer> of = SculptFoliage.organsOfType(tree.nodes(), froles, o);
                String name = SculptRoles.label(o)
                        + "   " + SculptSession.foliage().organsCarrying(tree.nodes(), froles, o)
                        + "/" + of.size();
                rail.button(name,
                        !of.isEmpty(), o == organ,
                        () -> { organ = target; witnessIndex = 0; });
            }
            List<Integer> organs = SculptFoliage.organsOfType(tree.nodes(), froles, organ);
            // the witness shown is the one being edited; the button steps through the organs
            String rank = organs.isEmpty() ? "no organ"
                    : SculptRoles.label(organ)
                    + " " + (Math.floorMod(witnessIndex, organs.size()) + 1)
                    + "/" + organs.size();
            rail.button("Witness: " + rank, organs.size() > 1, false,
                    () -> witnessIndex++);
            rail.gap(4);
            rail.button("Copy", true, false, () -> {
                SculptTree t = SculptSession.current();
                if (t == null) return;
                // The clipboard is an immutable copy, so later edits to the witness' tuft do not
                // change what Paste puts down.
                leafClip = List.copyOf(SculptSession.foliage().tuft(witness(t)));
                status = leafClip.isEmpty() ? "Empty organ: nothing to copy."
                        : leafClip.size() + " cell(s) copied.";
            });
            rail.button("Paste", !leafClip.isEmpty(), false, () -> foliageEdit(true));
            rail.button("Clear", true, false, () -> foliageEdit(false));
            rail.button("Copy onto bare organs", true, false, () -> {
                SculptTree t = SculptSession.current();
                if (t == null) return;
                Map<Integer, Integer> roles = SculptRoles.compute(t.nodes());
                int clothed = SculptSession.foliage().spreadToType(t.nodes(), roles, witness(t), organ);
                status = clothed + " organ(s) clothed.";
                if (modelView) refreshModel(); // the change only shows in the real tree
            });
            rail.info(SculptSession.foliage().tuft(witness(tree)).size() + " cell(s)");
        }

        // selection
        rail.gap(8);
        rail.section("Selection");
        rail.info(tree == null ? "no specimen"
                : (tree.nodes().size() + " bones · " + tree.selection().size() + " sel."));
        SculptTree.Node sel = tree == null ? null : tree.node(tree.selected());
        if (sel != null) {
            rail.info(String.format("thickness %.2f block", sel.radius() * 2));
        }
        if (!status.isEmpty()) {
            rail.gap(4);
            rail.info(status);
        }
        // leaf controls: starting model, library, subject and preview
        if (mode == Mode.TEXTURE) {
            rail.gap(4);
            rail.section("Starting model");
            String from = SculptLeafSource.selectedLabel();
            rail.button(from == null ? "Pick a leaf from the game" : "Model: " + from,
                    true, false, this::openSourcePicker);
            rail.gap(6);
            rail.section("My library");
            rail.button(leafFile == null ? "Save the leaf" : "Save (" + leafFile + ")",
                    true, false, this::saveLeaf);
            if (leafFile != null) rail.button("Save a copy", true, false, () -> saveLeafAs(null));
            rail.button("Reopen a leaf", !SculptLeafLibrary.isEmpty(),
                    false, this::openLibraryPicker);
            rail.gap(6);
            rail.section("Subject");
            SculptLeaf lf = SculptSession.leaf();
            // leaf versus flowers: one tab each
            rail.segment(new String[] { "Leaf", "Flowers" },
                    leafTab == LeafTab.FEUILLE ? 0 : 1, true, i -> {
                        leafTab = i == 0 ? LeafTab.FEUILLE : LeafTab.FLEURS;
                        inspector.reopen("texture");
                        inspector.resetScroll();
                        previewLeaf(SculptSession.leaf());
                    });
            if (leafTab == LeafTab.FLEURS) {
                // one tab per fruit
                int n = lf.fruits.size();
                if (n == 0) rail.info("no flower or fruit");
                else if (n > 1) {
                    String[] tabs = new String[n];
                    for (int i = 0; i < n; i++) tabs[i] = String.valueOf(i + 1);
                    rail.segment(tabs, Math.min(lf.fruit, n - 1), true, i -> {
                        lf.fruit = i;
                        lf.element = 0;
                        inspector.reopen("texture");
                    });
                }
                rail.button("+ Add a fruit", n < 6, false, this::addAccent);
                rail.button("Remove the fruit", n > 0, false, this::removeAccent);
                rail.toggle("Foliage made of fruits", lf.sowFruits, n > 0, () -> {
                    lf.sowFruits = !lf.sowFruits;
                    if (lf.sowFruits && !lf.fruits.isEmpty() && !lf.fruits.get(0).parts.isEmpty()) {
                        // the leaf takes the colour of the first fruit's first element
                        SculptLeaf.Element anchor = lf.fruits.get(0).parts.get(0);
                        lf.hue = anchor.hue;
                        lf.sat = anchor.sat;
                    }
                    foliageDirty = true;
                    previewLeaf(lf);
                });
                // the elements of the fruit being edited
                SculptLeaf.Fruit fr = lf.current();
                if (fr != null) {
                    rail.gap(6);
                    rail.section("Elements");
                    int m = fr.parts.size();
                    if (m > 1) {
                        String[] tabs = new String[m];
                        for (int i = 0; i < m; i++) tabs[i] = String.valueOf(i + 1);
                        rail.segment(tabs, Math.min(lf.element, m - 1), true, i -> {
                            lf.element = i;
                            inspector.reopen("texture");
                        });
                    }
                    rail.button("+ Element", m < 12, false, this::addElement);
                    rail.button("Duplicate", m > 0 && m < 12, false, this::dupElement);
                    rail.button("Delete the element", m > 1, false, this::delElement);
                    // edits apply to every picked element; the button toggles
                    // between all and only the active one
                    if (m > 1) {
                        int chosen = lf.chosen().size();
                        rail.button(chosen > 1 ? "Keep only the active one"
                                : "Select all (" + m + ")", true, false, () -> {
                            if (lf.chosen().size() > 1) lf.pickOnly(lf.element);
                            else {
                                lf.picked.clear();
                                for (int i = 0; i < fr.parts.size(); i++) lf.picked.add(i);
                            }
                            inspector.reopen("texture");
                        });
                        rail.info(chosen > 1 ? chosen + " elements held"
                                : "Shift + click: add more");
                    }
                }
            }
            // the preview card; holding Tab shows the original source
            if (SculptLeafPreview.ready()) {
                rail.gap(4);
                rail.section(comparing ? "Preview - ORIGINAL MEASUREMENT"
                        : leafTab == LeafTab.FLEURS ? "Preview - flower sheet" : "Preview - leaf card");
                rail.preview(LEAF_PREVIEW);
                rail.info(SculptLeafSource.selected() == null
                        ? "Tab: no source to compare with"
                        : (comparing ? "release Tab to come back"
                                : "Tab : comparer a l'origine"));
            }
        }
        // apply and save; while editing a species, saving writes its variant
        rail.gap(8);
        rail.button("Apply to the world", true, false, this::applyLeafToWorld);
        rail.gap(4);
        rail.button(SpeciesEditing.active() ? "Save the variant"
                : "Save", tree != null, false, () -> saveSpecimen(null));
        if (!SpeciesEditing.active()) {
            rail.button("Open…", !SculptIO.list().isEmpty(), false, () -> cycleOpen());
        }

        // hints
        rail.gap(6);
        rail.info(mode == Mode.SHAPE ? "click = select" : "click = place");
        rail.info(mode == Mode.SHAPE ? "hold = move" : "right click = remove");
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        SculptTree tree = SculptSession.current();

        // pending knob changes are applied once the inspector drag is over
        if (foliageDirty && !inspector.isDragging()) {
            foliageDirty = false;
            if (modelView) refreshModel();
            WoodTuner.rebuildFoliage();
        }

        // the foliage witness, handed to the renderer each frame
        SculptRenderer.foliageMode = mode == Mode.FOLIAGE && tree != null;
        SculptRenderer.witnessOrgan = organ;
        SculptRenderer.witnessNode = SculptRenderer.foliageMode ? witness(tree) : -1;
        // solid view: bones and web are drawn dimmed
        SculptRenderer.dimmed = modelView;
        if (mode == Mode.TEXTURE) {
            // hold Tab to compare with the original source
            boolean cmp = InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_TAB);
            if (cmp != comparing) {
                comparing = cmp;
                if (cmp) SculptLeafPreview.updateMeasured();
                else previewLeaf(SculptSession.leaf());
            }
        }
        // knob groups for the texture mode
        inspector.extra("texture", leafGroups());
        inspector.footer("Back to the game's settings", this::resetParams, null, null);

        // the left column is relaid out every frame
        fillRail(tree);
        rail.render(g, font, height, mouseX, mouseY);
        // the preview card, inside the box the rail reserved for it
        if (mode == Mode.TEXTURE && SculptLeafPreview.ready()
                && rail.previewVisible()) {
            int px = 8, py = rail.previewY();
            g.fill(px, py, px + LEAF_PREVIEW, py + LEAF_PREVIEW, 0xFF2A2A2E);
            // a frame while comparing
            if (comparing) {
                int edge = 0xFFC9A227;
                g.fill(px - 2, py - 2, px + LEAF_PREVIEW + 2, py, edge);
                g.fill(px - 2, py + LEAF_PREVIEW, px + LEAF_PREVIEW + 2, py + LEAF_PREVIEW + 2, edge);
                g.fill(px - 2, py, px, py + LEAF_PREVIEW, edge);
                g.fill(px + LEAF_PREVIEW, py, px + LEAF_PREVIEW + 2, py + LEAF_PREVIEW, edge);
            }
            g.blit(RenderPipelines.GUI_TEXTURED,
                    SculptLeafPreview.ID,
                    px, py, 0, 0, LEAF_PREVIEW, LEAF_PREVIEW, LEAF_PREVIEW, LEAF_PREVIEW);
        }
        // translucent band over the 3D space
        g.fill(PANEL_W, 0, width - PROC_W, height, 0x2E000000);
        // flowers: the part view over the 3D space
        if (mode == Mode.TEXTURE && leafTab == LeafTab.FLEURS) {
            SculptFruitStage.render(g, font,
                    SculptSession.leaf(), PANEL_W, width - PROC_W, height, mouseX, mouseY);
        }
        // The inspector height here, height - 54, is the same one mouseScrolled passes to
        // inspector.scroll.
        inspector.render(g, font, modeKey(), width - PROC_W, 0, PROC_W, height - 54, mouseX, mouseY);
        inspector.renderFooter(g, font, width - PROC_W, height - 48, PROC_W, mouseX, mouseY);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // the vertical grid switch, top left of the 3D space
        int wx = PANEL_W + 8, wy = 8;
        // The hit box here (108 by 16 from PANEL_W + 8, 8) must match the one tested in
        // mouseClicked, or the switch would light up without responding.
        boolean wHov = mouseX >= wx && mouseX < wx + 108 && mouseY >= wy && mouseY < wy + 16;
        boolean wOn = AtelierGrid.wall;
        g.fill(wx, wy, wx + 108, wy + 16, (wOn || wHov) ? 0xC02E343F : 0x90181C24);
        g.fill(wx + 4, wy + 4, wx + 12, wy + 12, wOn ? 0xFFC9A227 : 0xFF3E4655);
        g.text(font, "vertical grid", wx + 17, wy + 4,
                wOn ? 0xFFC9A227 : (wHov ? 0xFFE8EAED : 0xFF8A93A0), false);
        // keyboard help button, top right of the 3D space
        int hx = width - PROC_W - 24, hy = 8;
        // This 16 by 16 box must match the help-button test in mouseClicked.
        boolean hHov = mouseX >= hx && mouseX < hx + 16 && mouseY >= hy && mouseY < hy + 16;
        g.fill(hx, hy, hx + 16, hy + 16, hHov ? 0xC02E343F : 0x90181C24);
        SpeciesCardUi.drawLabel(g, font, "?", hx, hy + 4, 16,
                hHov ? 0xFFC9A227 : 0xFF8A93A0);
        SculptAxes.render(g, font,
                width - PROC_W - 46, height - 46,
                SculptCamera.yaw(), SculptCamera.pitch());
        // leaf picker overlay
        leafPicker.render(g, font, 0, 0, width, height, mouseX, mouseY);
        // the help card on top of everything
        SculptHelp.render(g, font, width, height);
    }

    // ---------------------------------------------------------------- leaf card

    /** Saves the leaf, then reloads the resource packs so the world uses it. */
    private void applyLeafToWorld() {
        saveLeaf();
        // No reload when the save failed or the leaf still has no file name.
        if (leafFile == null || !status.startsWith("Leaf saved")) return;
        status = "Applying: reloading resources...";
        reloadWorld(() -> status = "Applied: " + leafFile + ".");
    }

    /** Reloads the client packs, then refreshes the tree cache, the previews
     *  and the cached icons. */
    private void reloadWorld(Runnable then) {
        Minecraft mc = Minecraft.getInstance();
        // reloadResourcePacks completes off the render call. mc.execute brings the refreshes back
        // onto the client thread, and then runs only after they are done.
        mc.reloadResourcePacks().thenRun(() -> mc.execute(() -> {
            WoodTreeCache.refresh();
            SculptLeafPreview.reset();
            previewLeaf(SculptSession.leaf());
            SculptLeafLibrary.invalidate();
            SpeciesIconCache.invalidateAll();
            then.run();
        }));
    }

    // ---------------------------------------------------------------- leaf picker

    /** Cards of the game's leaves, to start a leaf from. */
    private List<SculptLeafPicker.Card> sourceCards() {
        List<SculptLeafPicker.Card> out = new ArrayList<>();
        for (SculptLeafSource.Entry e : SculptLeafSource.catalogue()) {
            out.add(new SculptLeafPicker.Card(e.file(), e.label(), e.origin(), e.frame(), e.frame(),
                    e.width(), e.height(), e.texture().toString()));
        }
        return out;
    }

    /** Cards of the saved leaves, with what each one replaces. */
    private List<SculptLeafPicker.Card> libraryCards() {
        List<SculptLeafPicker.Card> out = new ArrayList<>();
        for (SculptLeafLibrary.Entry e : SculptLeafLibrary.entries()) {
            String note;
            int color;
            if (e.appliesTo() == null) {
                note = "replaces nothing";
                color = 0xFF6E7681;
            } else if (e.active()) {
                note = "remplace " + shortLeaf(e.appliesTo());
                color = 0xFFC9A227;
            } else {
                note = "covered by " + e.beatenBy();
                color = 0xFF8A6A3A;
            }
            out.add(new SculptLeafPicker.Card(e.preview(), e.name(), "", 48, 48, 48, 48, e.name(), note, color));
        }
        return out;
    }

    /** Last path segment of a leaf texture, without its "_leaves" suffix. */
    private static String shortLeaf(Identifier id) {
        String path = id.getPath();
        int slash = path.lastIndexOf('/');
        String name = slash < 0 ? path : path.substring(slash + 1);
        // "_leaves" is 7 characters: "textures/block/oak_leaves" gives "oak".
        return name.endsWith("_leaves") ? name.substring(0, name.length() - 7) : name;
    }

    private void openSourcePicker() {
        SculptLeafSource.invalidate();
        leafPicker.open("START FROM A LEAF", "type to filter  -  your PNGs: the leaves/images folder of your pack",
                this::sourceCards,
                () -> SculptLeafSource.selected() == null ? null : SculptLeafSource.selected().toString(),
                card -> pickLeafSource(card.id()), null);
    }

    private void openLibraryPicker() {
        leafPicker.open("MES FEUILLES", "click = open  -  x = delete  -  Esc to give up", this::libraryCards,
                () -> leafFile, card -> loadLeaf(card.id()), card -> {
                    boolean gone = SculptLeafLibrary.delete(card.id());
                    // Deleting the leaf that is open clears its name, so the next save derives a
                    // new name rather than writing a deleted file back.
                    if (gone && card.id().equals(leafFile)) leafFile = null;
                    status = gone ? card.id() + " deleted - use \u00ab Apply to the world \u00bb to refresh the game."
                            : "Could not delete: " + card.id() + ".";
                });
    }

    /** Saves over the open leaf, or under a new name. */
    private void saveLeaf() {
        if (leafFile != null) saveLeafAs(leafFile);
        else saveLeafAs(null);
    }

    /** Saves the leaf; without a name, a free one is derived from the species
     *  or the starting model. */
    private void saveLeafAs(String name) {
        SculptLeaf lf = SculptSession.leaf();
        String target = name;
        if (target == null) {
            String base = null;
            if (SpeciesEditing.active()) {
                // While editing a species, "cherry_log" gives the base name "cherry". A blank
                // result falls back to the label of the starting model, then to "leaf".
                base = SpeciesEditing.species.getPath().replace("_log", "").replace("_stem", "").replace("_wood", "");
            }
            if (base == null || base.isBlank()) base = SculptLeafSource.selectedLabel();
            target = SculptLeafIO.freeName(base == null ? "leaf" : base);
        }
        if (SculptLeafLibrary.save(target, lf, null)) {
            leafFile = target;
            status = "Leaf saved: " + target + ".";
        } else {
            status = "Could not save the leaf.";
        }
    }

    private void loadLeaf(String name) {
        SculptLeaf lf = SculptSession.leaf();
        Identifier target = SculptLeafLibrary.load(name, lf);
        if (target != null) {
            leafFile = name;
            status = "Leaf: " + name + ".";
            previewLeaf(lf);
            foliageDirty = true;
        } else {
            status = "Unreadable leaf: " + name + ".";
        }
        leafPicker.close();
    }

    /** Starts from the leaf of the species being edited: the saved leaf that
     *  replaces it if there is one, otherwise the game's own texture. */
    private void adoptSpeciesLeaf() {
        Identifier species = SpeciesEditing.species;
        if (species == null) return;
        // "oak_log" maps to "oak_leaves". The first catalogue entry in the same namespace whose
        // path ends with "/oak_leaves" is used.
        String path = species.getPath().replace("_log", "_leaves").replace("_stem", "_leaves")
                .replace("_wood", "_leaves");
        for (SculptLeafSource.Entry e : SculptLeafSource.catalogue()) {
            if (e.texture().getNamespace().equals(species.getNamespace()) && e.texture().getPath().endsWith("/" + path)) {
                // A saved leaf active on that texture takes precedence over the game's own
                // texture.
                String claimed = SculptLeafLibrary.activeOn(e.texture());
                if (claimed != null) {
                    loadLeaf(claimed);
                    return;
                }
                SculptLeafSource.select(e, SculptSession.leaf());
                leafFile = null;
                previewLeaf(SculptSession.leaf());
                foliageDirty = true;
                return;
            }
        }
    }

    private void pickLeafSource(String textureId) {
        SculptLeafSource.Entry entry = null;
        for (SculptLeafSource.Entry e : SculptLeafSource.catalogue()) {
            if (e.texture().toString().equals(textureId)) {
                entry = e;
                break;
            }
        }
        if (entry != null && SculptLeafSource.select(entry, SculptSession.leaf())) {
            leafFile = null;
            status = "Model: " + entry.label() + " (" + entry.origin() + ")";
            previewLeaf(SculptSession.leaf());
            foliageDirty = true;
        } else {
            status = "Unreadable leaf.";
        }
        leafPicker.close();
    }

    /** Label of a case: the part after the ":". */
    private static String shortCase(String caseId) {
        if (caseId == null) return "libre";
        int c = caseId.indexOf(':');
        return c < 0 ? caseId : caseId.substring(c + 1);
    }

    /** Saves the specimen: as the species' variant while editing a species,
     *  otherwise as a free specimen file. */
    private void saveSpecimen(Button b) {
        SculptTree tree = SculptSession.current();
        if (tree == null) return;
        String name = SculptSession.name();
        if (SpeciesEditing.active()) {
            // Set before saving, so the variant is written with the leaf being edited.
            SpeciesEditing.leaf = leafFile; // the variant keeps the same leaf
            boolean ok = SpeciesEditing.save(tree, SculptSession.foliage(), name);
            if (ok) SpeciesIconCache.invalidate(
                    SpeciesEditing.species + "/" + SpeciesEditing.modelId);
            if (ok) SpeciesIconCache.invalidate(
                    SpeciesEditing.species + "/" + SpeciesEditing.modelId);
            SculptSession.name(name);
            status = ok ? "Variant saved." : "Could not save.";
            rebuildWidgets();
            return;
        }
        try {
            SculptIO.save(name, tree);
            SculptSession.name(name);
            status = "Saved.";
            rebuildWidgets();
        } catch (Exception e) {
            status = "Could not save.";
        }
    }

    /** The file Open… last found unreadable: the next press goes on past it. */
    private String unreadable;

    /** Cycle: opens the next specimen of the folder (wraps around at the end). */
    private void cycleOpen() {
        List<String> all = SculptIO.list();
        if (all.isEmpty()) {
            status = "No specimen saved.";
            return;
        }
        int i = all.indexOf(unreadable != null ? unreadable : SculptSession.name());
        unreadable = null;
        // A name missing from the list gives index -1, so the first specimen opens. The last one
        // wraps back to the first.
        String next = all.get((i + 1) % all.size());
        SculptIO.Specimen spec = SculptIO.loadSpecimen(next);
        if (spec == null) {
            status = "Unreadable file: " + next;
            unreadable = next;
            return;
        }
        // placed at the player's position
        SculptTree loaded = spec.tree();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            Vec3 p = mc.player.position();
            // A loaded specimen is moved to the player's position, so it appears where the player
            // stands.
            loaded = SculptIO.placedAt(loaded, (float) p.x, (float) p.y, (float) p.z);
        }
        SculptSession.adopt(loaded, spec.foliage(), next);
        frameCurrent();
        refreshModel();
        status = "Opened: " + next + " (" + all.size() + " au total)";
        rebuildWidgets();
    }

    // ----------------------------------------------------------------- input

    /** Camera navigation, the drag threshold, the op in progress and the hover pick. */
    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // over the side columns, the 3D picking holds back
        if (onPanel(mouseX) || onProcPanel(mouseX)) {
            // While an op, an orbit or a pan is running, the cursor keeps driving it even over the
            // side columns.
            if (op == Op.NONE && !orbiting && !panning) {
                SculptPick.hoveredJoint = -1; SculptPick.hovered = -1;
                super.mouseMoved(mouseX, mouseY);
                return;
            }
        }
        if (orbiting || panning) {
            double dx = mouseX - lastNavX, dy = mouseY - lastNavY;
            lastNavX = mouseX;
            lastNavY = mouseY;
            if (panning) SculptCamera.pan(dx, dy);
            else SculptCamera.orbit(dx, dy);
            return;
        }
        // The drag threshold is tested per axis: more than 3 GUI pixels in x or in y turns the
        // press into a grab. Until then a press-release is a plain click that only selects.
        if (leftHeld && op == Op.NONE && pressNode >= 0
                && (Math.abs(mouseX - pressX) > DRAG_THRESHOLD || Math.abs(mouseY - pressY) > DRAG_THRESHOLD)) {
            // real drag: the selection set at press is moved
            SculptTree tree = SculptSession.current();
            // The grab starts from the press position, not the current one, so the travel spent
            // crossing the threshold is part of the move. It pushes an undo entry because nothing
            // has been pushed since the press.
            if (tree != null) begin(tree, Op.GRAB, pressNode, pressX, pressY, true);
        }
        if (op != Op.NONE) {
            apply(mouseX, mouseY);
            return;
        }
        SculptPick.update(mouseX, mouseY);

        if (mode == Mode.FOLIAGE) {
            SculptTree tree = SculptSession.current();
            if (tree != null) foliageHover(tree);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (SculptHelp.isOpen()) {
            SculptHelp.close();
            return true;
        }
        // the picker swallows every click
        if (leafPicker.isOpen()) {
            leafPicker.click(event.x(), event.y(), event.button());
            return true;
        }
        // help button: the keyboard map
        int hx = width - PROC_W - 24;
        if (event.x() >= hx && event.x() < hx + 16 && event.y() >= 8 && event.y() < 24) {
            SculptHelp.toggle();
            return true;
        }
        // vertical grid switch
        if (event.x() >= PANEL_W + 8 && event.x() < PANEL_W + 116 && event.y() >= 8 && event.y() < 24) {
            AtelierGrid.wall = !AtelierGrid.wall;
            return true;
        }
        // view axes gizmo
        if (SculptAxes.over(event.x(), event.y())) {
            SculptAxes.click(event.x(), event.y());
            return true;
        }
        // left column
        if (onPanel(event.x()) && op == Op.NONE && rail.click(event.x(), event.y())) {
            rebuildWidgets();
            return true;
        }
        // right inspector
        if (onProcPanel(event.x()) && op == Op.NONE
                && (inspector.clickFooter(event.x(), event.y(), width - PROC_W, PROC_W)
                        || inspector.click(event.x(), event.y(), width - PROC_W, PROC_W))) return true;
        // A click on a column that no control took goes to the screen's widgets, unless an op is
        // in progress.
        if ((onPanel(event.x()) || onProcPanel(event.x())) && op == Op.NONE) return super.mouseClicked(event, doubleClick);

        // Texture mode: no 3D pick; in the flower view the left click edits the parts
        if (mode == Mode.TEXTURE && event.button() != 2) {
            if (leafTab == LeafTab.FLEURS && SculptFruitStage.over(event.x(), event.y())) {
                if (event.button() == 0)
                    SculptFruitStage.click(SculptSession.leaf(),
                            event.x(), event.y(), (event.modifiers() & 1) != 0,
                            () -> { previewLeaf(SculptSession.leaf()); rebuildWidgets(); });
            }
            return true;
        }

        SculptTree tree = SculptSession.current();
        if (tree == null) return super.mouseClicked(event, doubleClick);
        int button = event.button();

        // Foliage mode: clicks place or remove cells
        if (mode == Mode.FOLIAGE && button != 2) {
            return foliageClick(tree, event);
        }

        if (button == 2) { // middle: orbit (shift: pan)
            // Bit 1 of the modifiers is GLFW's Shift flag; bit 2, used for ctrl elsewhere, is
            // Control.
            panning = (event.modifiers() & 1) != 0;
            orbiting = !panning;
            lastNavX = event.x();
            lastNavY = event.y();
            return true;
        }
        if (button == 1) { // right: extrudes, committed on release
            // A right click during another op is swallowed, so an extrusion never starts on top of
            // it.
            if (op != Op.NONE) return true;
            SculptPick.update(event.x(), event.y());
            int from = SculptPick.target();
            SculptTree.Node fromNode = from < 0 ? null : tree.node(from);
            if (fromNode == null) return true;
            List<SculptTree.Node> before = tree.nodes();
            tree.select(from);
            // the new bone is thinner than its parent
            tree.addBone(0f, 90f, 0.2f, fromNode.radius() * 0.6f);
            extruding = true;
            begin(tree, Op.GRAB, tree.selected(), event.x(), event.y(), false);
            opWasExtrude = true;
            // This must come after begin, which sets opRestore to the snapshot already holding the
            // new bone. Restoring before the addBone is what lets Escape drop that bone as well.
            opRestore = before; // cancelling removes the new bone too
            return true;
        }
        if (button != 0) return super.mouseClicked(event, doubleClick);

        // While detaching, a left click reattaches instead of merely confirming.
        if (op == Op.DETACH) { // left click reattaches to the nearest host
            reattach();
            return true;
        }
        if (op != Op.NONE) { // confirm
            confirm();
            return true;
        }

        // left button: press = select (+ drag = move); shift adds/removes
        SculptPick.update(event.x(), event.y());
        int target = SculptPick.target();
        if (target >= 0) {
            // Without Shift, pressing a bone already in the selection keeps the whole selection,
            // so dragging it moves every selected bone.
            if ((event.modifiers() & 1) != 0) tree.toggleSelect(target); // shift: toggle
            else if (!tree.selection().contains(target)) tree.select(target);
            leftHeld = true;
            pressNode = target;
            pressX = event.x();
            pressY = event.y();
        } else if ((event.modifiers() & 1) == 0) {
            tree.clearSelection();
        }
        return true;
    }

    /** Drags go to the inspector slider, then to the flower view, otherwise they
     *  are handled as mouse moves. */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // The inspector slider takes drags first, then the flower view. Only the rest reach the 3D
        // space.
        if (inspector.drag(event.x(), width - PROC_W, PROC_W))
            return true;
        if (SculptFruitStage.drag(SculptSession.leaf(),
                event.x(), event.y(), () -> previewLeaf(SculptSession.leaf())))
            return true;
        mouseMoved(event.x(), event.y());
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        inspector.release();
        SculptFruitStage.release();
        int button = event.button();
        if (button == 2) { // middle: end of orbit/pan
            panning = orbiting = false;
            return true;
        }
        if (button == 1 && extruding) { // right: end of extrusion
            extruding = false;
            confirm();
            return true;
        }
        if (button == 0) { // left release: ends a grab; otherwise the selection stays
            leftHeld = false;
            pressNode = -1;
            // Only a grab ends on release. Rotate and detach keep going until a click or Enter.
            if (op == Op.GRAB) confirm();
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (leafPicker.isOpen()) return leafPicker.scroll(scrollY);
        if (scrollY == 0) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        if (onPanel(mouseX)) {
            return rail.scroll(scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        if (onProcPanel(mouseX))
            return inspector.scroll(scrollY, height - 54);
        SculptTree tree = SculptSession.current();
        // Ctrl held: the wheel always zooms
        Window win = Minecraft.getInstance().getWindow();
        boolean forceZoom = InputConstants.isKeyDown(win, GLFW.GLFW_KEY_LEFT_CONTROL)
                || InputConstants.isKeyDown(win, GLFW.GLFW_KEY_RIGHT_CONTROL);
        if (tree != null && op == Op.NONE && !forceZoom) {
            SculptPick.update(mouseX, mouseY);
            int target = SculptPick.target();
            if (target >= 0) {
                boolean shift = InputConstants.isKeyDown(win, GLFW.GLFW_KEY_LEFT_SHIFT)
                        || InputConstants.isKeyDown(win, GLFW.GLFW_KEY_RIGHT_SHIFT);
                // Shift+wheel: cycles the bone's role
                if (shift) {
                    cycleRole(tree, target, (int) Math.signum(scrollY));
                    return true;
                }
                // wheel over a bone: thickness, of the selection if the bone is in it
                Set<Integer> ids = tree.selection().contains(target)
                        ? tree.selection() : Set.of(target);
                coalesceUndo(tree, target);
                // Only the sign of the scroll is used, so one notch scales the radius by exactly
                // 1.08 or 1/1.08 whatever the device reports. A radius of 0.5 becomes 0.54 on the
                // way up and about 0.463 on the way down.
                float factor = (float) Math.pow(RADIUS_FACTOR, Math.signum(scrollY));
                tree.setNodes(SculptTree.withRadiusScale(tree.nodes(), ids, factor));
                // remembered for shift R
                lastKind = Repeatable.THICK;
                lastW = factor;
                return true;
            }
        }
        SculptCamera.zoom(scrollY);
        return true;
    }

    /** Cycles the role of a node: {@code -1} (automatic), then 0..2, wrapping around. */
    private void cycleRole(SculptTree tree, int node, int dir) {
        SculptTree.Node n = tree.node(node);
        if (n == null) return;
        // Roles -1..2 are shifted to 0..3 so floorMod can wrap in both directions. From role 2
        // with dir +1, cur is 3 and floorMod(4, 4) - 1 gives -1 (automatic). From -1 with dir -1,
        // cur is 0 and floorMod(-1, 4) - 1 gives 2.
        int cur = n.role() + 1;                  // -1 auto, cycle 0..3 (floored modulo)
        int next = Math.floorMod(cur + dir, 4) - 1;
        tree.pushUndo();
        tree.setNodes(SculptTree.withRole(tree.nodes(), node, next));
        status = "Bone " + node + " : "
                + (next == -1 ? "automatic role"
                : SculptRoles.label(next) + " (forced)");
        if (modelView) refreshModel();     // the change only shows in the real tree
        rebuildWidgets();
    }

    /** A run of wheel steps on the same node, without a pause, shares one undo entry. */
    private void coalesceUndo(SculptTree tree, int node) {
        long now = System.currentTimeMillis();
        // The first step on a different node, or any step after a pause longer than
        // SCROLL_GROUP_MS, opens a new undo entry, so one Ctrl+Z reverts a whole run.
        // lastScrollNode starts at -1, so the very first step always pushes.
        if (node != lastScrollNode || now - lastScrollTime > SCROLL_GROUP_MS) {
            tree.pushUndo();
        }
        lastScrollNode = node;
        lastScrollTime = now;
    }

    /** Typed characters go to the picker's filter while it is open. */
    @Override
    public boolean charTyped(CharacterEvent event) {
        // Codepoints below 32 are control characters and are not added to the filter.
        if (leafPicker.isOpen() && event.codepoint() >= 32) {
            leafPicker.type((char) event.codepoint());
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (SculptHelp.isOpen()) {
            SculptHelp.close();
            return true; // any key closes the help card
        }
        // picker: Esc gives up, backspace shortens the filter
        if (leafPicker.isOpen()) {
            if (event.key() == GLFW.GLFW_KEY_ESCAPE) leafPicker.close();
            else if (event.key() == GLFW.GLFW_KEY_BACKSPACE) leafPicker.backspace();
            return true; // other keys are swallowed
        }
        SculptTree tree = SculptSession.current();
        if (tree == null) return super.keyPressed(event);
        int key = event.key();
        boolean ctrl = (event.modifiers() & 2) != 0;
        // Texture mode handles only Escape here. Every other key goes to the base screen.
        if (mode == Mode.TEXTURE && key != GLFW.GLFW_KEY_ESCAPE) return super.keyPressed(event);
        if (mode == Mode.FOLIAGE && key != GLFW.GLFW_KEY_ESCAPE) {
            if (ctrl && named(event, GLFW.GLFW_KEY_Z, "z")) { SculptSession.foliage().undo(); rebuildWidgets(); return true; }
            if (key == GLFW.GLFW_KEY_PERIOD || key == GLFW.GLFW_KEY_KP_DECIMAL) {
                SculptTree.Node n = tree.node(witness(tree));
                if (n == null) frameAll(tree);
                else SculptCamera.frame(n.x(), n.y(), n.z(), Math.max(4f, n.radius() * 8f));
                return true;
            }
            return super.keyPressed(event);
        }

        if (key == GLFW.GLFW_KEY_ESCAPE) { // cancels the op in progress
            if (op != Op.NONE) cancel();
            else return super.keyPressed(event);
            return true;
        }
        if (op != Op.NONE && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER)) {
            confirm();
            return true;
        }
        // axis constraint during an op, matched on the key's layout name
        if (op == Op.GRAB || op == Op.DETACH || op == Op.ROTATE) {
            if (named(event, GLFW.GLFW_KEY_X, "x")) { axis = axis == 1 ? 0 : 1; return true; }
            if (named(event, GLFW.GLFW_KEY_Y, "y")) { axis = axis == 2 ? 0 : 2; return true; }
            if (!ctrl && named(event, GLFW.GLFW_KEY_Z, "z")) { axis = axis == 3 ? 0 : 3; return true; }
        }
        // During an op Ctrl+Z is swallowed without undoing. apply() rewrites the tree from opBase
        // on the next move, so an undo here would be overwritten.
        if (ctrl && named(event, GLFW.GLFW_KEY_Z, "z")) {
            if (op == Op.NONE) { if ((event.modifiers() & 1) != 0) tree.redo(); else tree.undo(); }
            return true;
        }
        // Shift+D: duplicates the selection and grabs the copy
        if (op == Op.NONE && (event.modifiers() & 1) != 0 && named(event, GLFW.GLFW_KEY_D, "d")) {
            List<SculptTree.Node> before = tree.nodes();
            // Esc drops the copies too, as an extrusion's cancel drops its bone.
            if (!tree.duplicateSelection().isEmpty()) { beginAtCursor(tree, Op.GRAB, false); opRestore = before; }
            return true;
        }
        if (op == Op.NONE && named(event, GLFW.GLFW_KEY_P, "p")) { // P: detaches the selection
            List<SculptTree.Node> before = tree.nodes();
            Set<Integer> detached = tree.detachSelection();
            if (!detached.isEmpty()) { detachRoots = detached; detachRotating = false; beginAtCursor(tree, Op.DETACH, false); opRestore = before; }
            return true;
        }
        // period: recentres on the selection
        if (key == GLFW.GLFW_KEY_PERIOD || key == GLFW.GLFW_KEY_KP_DECIMAL) { recentre(tree); return true; }
        // Delete and X only act outside an op. During one, X was already taken as the axis key
        // above.
        if (op == Op.NONE && (key == GLFW.GLFW_KEY_DELETE || named(event, GLFW.GLFW_KEY_X, "x"))) {
            tree.delete();
            return true;
        }
        // Shift+R is tested before plain R below, otherwise it would start a rotation instead of
        // replaying.
        if (op == Op.NONE && (event.modifiers() & 1) != 0 && named(event, GLFW.GLFW_KEY_R, "r")) {
            repeatLast(tree); // Shift+R: repeats the last op on the selection
            return true;
        }
        // While detaching, R toggles between moving and rotating the group. It re-arms from the
        // current state so the group does not snap back to where the detachment began.
        if (op == Op.DETACH && named(event, GLFW.GLFW_KEY_R, "r")) { // detaching: R toggles move/rotate
            detachRotating = !detachRotating;
            restart(tree);
            return true;
        }
        // R: rotates the selection from the cursor position
        if (op == Op.NONE && named(event, GLFW.GLFW_KEY_R, "r")) { beginAtCursor(tree, Op.ROTATE, true); return true; }
        return super.keyPressed(event);
    }

    /** Matches a shortcut by the key's layout name; {@code fallbackKey} when the
     *  key has no name. */
    private static boolean named(KeyEvent event, int fallbackKey, String letter) {
        // GLFW reports a layout-specific name only for printable keys, so the shortcut follows the
        // letter printed on the key on any layout. Keys without a name (null or empty) fall back
        // to matching the fixed key code.
        String name = GLFW.glfwGetKeyName(event.key(), event.scancode());
        if (name != null && !name.isEmpty()) return name.equalsIgnoreCase(letter);
        return event.key() == fallbackKey;
    }

    /** Starts an op at the current cursor position. */
    private void beginAtCursor(SculptTree tree, Op what, boolean pushUndo) {
        Minecraft mc = Minecraft.getInstance();
        // The mouse handler reports raw window pixels, while picking works in GUI-scaled
        // coordinates. With a window 1920 wide and a GUI width of 480, xpos 960 becomes 240.
        double mx = mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth()
                / (double) mc.getWindow().getScreenWidth();
        double my = mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight()
                / (double) mc.getWindow().getScreenHeight();
        begin(tree, what, tree.selected(), mx, my, pushUndo);
    }

    /** Ends a detachment: each moved root is attached to the nearest bone of the rest. */
    private void reattach() {
        SculptTree tree = SculptSession.current();
        if (tree == null) { confirm(); return; }
        List<SculptTree.Node> next = tree.nodes();
        for (int r : detachRoots) {
            // next is updated root by root, and the excluded set is recomputed from it each time.
            // A root already reattached is still excluded as a host because it remains part of the
            // detached group.
            SculptTree.Node moved = SculptTree.find(next, r);
            if (moved == null) continue;
            SculptTree.Node host = SculptTree.nearestHost(next, moved.x(), moved.y(), moved.z(),
                    detachedNodes(next));
            if (host != null) next = SculptTree.withParent(next, r, host.id());
        }
        tree.setNodes(next);
        confirm();
    }

    /** All the bones of the detached group (roots and their descendants). */
    private Set<Integer> detachedNodes(List<SculptTree.Node> base) {
        Set<Integer> out = new HashSet<>();
        for (int r : detachRoots) out.addAll(SculptTree.subtreeOf(base, r));
        return out;
    }

    /** Preview of the reattachment: for each moved root, the future host (or
     *  -1), packed as [root, host, ...]. */
    private void updateAttachPreview(SculptTree tree) {
        List<SculptTree.Node> base = tree.nodes();
        Set<Integer> excluded = detachedNodes(base);
        // Two ints per root, in iteration order. For roots {5, 9} where 5 would land on bone 2 and
        // 9 finds no host, the array is [5, 2, 9, -1].
        int[] pairs = new int[detachRoots.size() * 2];
        int i = 0;
        for (int r : detachRoots) {
            SculptTree.Node moved = SculptTree.find(base, r);
            SculptTree.Node host = moved == null ? null
                    : SculptTree.nearestHost(base, moved.x(), moved.y(), moved.z(), excluded);
            pairs[i++] = r;
            pairs[i++] = host == null ? -1 : host.id();
        }
        SculptRenderer.preview = pairs;
    }

    /** Re-arms the op in progress from the current state and cursor position. */
    private void restart(SculptTree tree) {
        Minecraft mc = Minecraft.getInstance();
        double mx = mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / (double) mc.getWindow().getScreenWidth();
        double my = mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / (double) mc.getWindow().getScreenHeight();
        SculptTree.Node n = tree.node(opNode);
        if (n == null) return;
        SculptPick.update(mx, my);
        opBase = tree.nodes();
        grabX = n.x(); grabY = n.y(); grabZ = n.z();
        // opRestore is left untouched, so cancelling after one or more R toggles still returns to
        // the state from before the detachment.
        planeNx = SculptPick.rayDx; planeNy = SculptPick.rayDy; planeNz = SculptPick.rayDz;
        captureStart();
    }

    // ----------------------------------------------------------------- op

    /** Starts an interactive op on the node. */
    private void begin(SculptTree tree, Op what, int node, double mouseX, double mouseY, boolean pushUndo) {
        SculptTree.Node n = tree.node(node);
        if (n == null) return;
        if (pushUndo) tree.pushUndo();
        op = what;
        opNode = node;
        axis = 0;
        opStartMouseY = mouseY;
        SculptPick.update(mouseX, mouseY);
        opBase = tree.nodes();
        opRestore = opBase;
        grabX = n.x();
        grabY = n.y();
        grabZ = n.z();
        // plane through the tracked node, normal to the cursor ray
        planeNx = SculptPick.rayDx; planeNy = SculptPick.rayDy; planeNz = SculptPick.rayDz;
        captureStart();
    }

    /** Captures where the cursor ray meets the plane at the start of the op. */
    private void captureStart() {
        double[] p = planePoint();
        startValid = p != null;
        if (startValid) { startX = p[0]; startY = p[1]; startZ = p[2]; }
    }

    /** Intersection of the cursor ray and the slide plane: {@code { x, y, z }} or {@code null}. */
    private double[] planePoint() {
        // A denominator near zero means the cursor ray runs parallel to the slide plane. t <= 0
        // means the plane lies behind the ray origin. Both yield null, and the caller then leaves
        // the tree as it is.
        double denom = SculptPick.rayDx * planeNx + SculptPick.rayDy * planeNy + SculptPick.rayDz * planeNz;
        if (Math.abs(denom) < 1.0e-6) return null;
        double t = ((grabX - SculptPick.rayOx) * planeNx + (grabY - SculptPick.rayOy) * planeNy
                + (grabZ - SculptPick.rayOz) * planeNz) / denom;
        if (t <= 0) return null;
        return new double[] { SculptPick.rayOx + SculptPick.rayDx * t,
                SculptPick.rayOy + SculptPick.rayDy * t,
                SculptPick.rayOz + SculptPick.rayDz * t };
    }

    /** Applies the op from its snapshot (live preview). Rotation: around the
     *  pivot of the selection roots. */
    private void apply(double mouseX, double mouseY) {
        SculptTree tree = SculptSession.current();
        if (tree == null || opBase == null) return;
        SculptPick.update(mouseX, mouseY);
        double[] p = planePoint();
        // Without a start point or a current hit, the frame is skipped and the last preview stays
        // on screen rather than jumping.
        if (p == null || !startValid) return;
        double px = p[0], py = p[1], pz = p[2];

        if (op == Op.ROTATE) {
            // Roots and pivot are taken from the opBase snapshot each move, and the rotation is
            // applied to that snapshot. The angle is therefore absolute from the op's start and
            // never compounds from frame to frame.
            Set<Integer> roots = SculptTree.selectionRoots(opBase, tree.selection());
            double[] pivot = SculptTree.pivotOf(opBase, roots);
            if (pivot == null) return;
            double[] rot;
            if (axis != 0) {
                // constrained: signed angle around the chosen axis
                double kx = axis == 1 ? 1 : 0, ky = axis == 2 ? 1 : 0, kz = axis == 3 ? 1 : 0;
                double ang = SculptTree.angleAround(kx, ky, kz,
                        startX - pivot[0], startY - pivot[1], startZ - pivot[2],
                        px - pivot[0], py - pivot[1], pz - pivot[2]);
                rot = new double[] { kx, ky, kz, ang };
            } else {
                rot = SculptTree.rotationBetween(startX - pivot[0], startY - pivot[1], startZ - pivot[2],
                        px - pivot[0], py - pivot[1], pz - pivot[2]);
            }
            if (rot == null) return;
            // Shift held: snap to 15° steps
            Window win = Minecraft.getInstance().getWindow();
            if (InputConstants.isKeyDown(win, GLFW.GLFW_KEY_LEFT_SHIFT) || InputConstants.isKeyDown(win, GLFW.GLFW_KEY_RIGHT_SHIFT)) {
                double step = Math.toRadians(15);
                // Snapping rounds to the nearest multiple of 15°: 37° gives round(2.47) = 2, so
                // 30°, and 8° becomes 15°.
                rot = new double[] { rot[0], rot[1], rot[2], Math.round(rot[3] / step) * step };
            }
            curRot = rot;
            tree.setNodes(SculptTree.rotatedEachAroundBase(opBase, roots,
                    rot[0], rot[1], rot[2], rot[3]));
            status = String.format("%s%.0f deg", axis == 0 ? "" : axis == 1 ? "X " : axis == 2 ? "Y " : "Z ",
                    Math.toDegrees(rot[3]));
            return;
        }

        // grab/extrusion: displacement from the start point
        double dx = px - startX, dy = py - startY, dz = pz - startZ;
        curDx = dx; curDy = dy; curDz = dz;
        // The status shows the unconstrained distance, measured before the axis constraint below
        // zeroes the other components.
        status = String.format("%.2f bloc", Math.sqrt(dx * dx + dy * dy + dz * dz));
        // The axis constraint keeps only the chosen world component of the displacement. With axis
        // 0 the move stays free on the view plane.
        if (axis == 1) { dy = 0; dz = 0; }
        else if (axis == 2) { dx = 0; dz = 0; }
        else if (axis == 3) { dx = 0; dy = 0; }

        if (op == Op.DETACH) {
            // rotates or moves the detached group; the preview shows the future hosts
            tree.setNodes(detachRotating
                    ? SculptTree.rotatedGroup(opBase, detachRoots, startX, startY, startZ, px, py, pz)
                    : SculptTree.movedRootsFree(opBase, detachRoots, dx, dy, dz));
            updateAttachPreview(tree);
        } else {
            tree.setNodes(SculptTree.movedSelection(opBase, tree.selection(), opNode, dx, dy, dz));
        }
    }

    /** Confirms the op and records what shift R will replay. */
    private void confirm() {
        // recordRepeat reads op, curRot and curDx..curDz, so it must run before they are reset
        // below.
        recordRepeat();
        // solid view updates once per finished gesture
        if (modelView && op != Op.NONE) refreshModel();
        op = Op.NONE;
        opNode = -1;
        opBase = null;
        opRestore = null;
        axis = 0;
        opWasExtrude = false;
        curRot = null; curDx = curDy = curDz = 0;
        detachRoots = Set.of();
        detachRotating = false;
        SculptRenderer.preview = new int[0];
    }

    private void recordRepeat() {
        SculptTree tree = SculptSession.current();
        if (tree == null || op == Op.NONE) return;
        if (opWasExtrude) {
            // the offset of the grown bone from its parent
            SculptTree.Node n = tree.node(opNode);
            SculptTree.Node p = n == null || n.parent() < 0 ? null : tree.node(n.parent());
            if (n != null && p != null) {
                lastKind = Repeatable.EXTRUDE;
                // Extrusion is remembered as the offset from the parent, so Shift+R grows the
                // same-shaped bone from whatever is selected next.
                lastX = n.x() - p.x(); lastY = n.y() - p.y(); lastZ = n.z() - p.z();
                lastW = n.radius();
            }
            return;
        }
        if (op == Op.ROTATE || (op == Op.DETACH && detachRotating)) {
            if (curRot == null) return; // no angle yet
            lastKind = Repeatable.ROTATE;
            lastX = curRot[0]; lastY = curRot[1]; lastZ = curRot[2]; lastW = curRot[3];
            return;
        }
        // A grab released without moving records nothing, so the previous repeatable op survives.
        if (op == Op.GRAB && (curDx != 0 || curDy != 0 || curDz != 0)) {
            lastKind = Repeatable.MOVE;
            lastX = curDx; lastY = curDy; lastZ = curDz;
        }
    }

    /** Shift R: replays the last op on the current selection. */
    private void repeatLast(SculptTree tree) {
        if (lastKind == Repeatable.NONE || tree.selection().isEmpty()) return;
        switch (lastKind) {
            case MOVE -> {
                tree.pushUndo();
                tree.setNodes(SculptTree.movedSelection(tree.nodes(), tree.selection(),
                        tree.selected(), lastX, lastY, lastZ));
            }
            case EXTRUDE -> tree.addBoneOffset(lastX, lastY, lastZ, (float) lastW);
            case ROTATE -> {
                Set<Integer> roots = SculptTree.selectionRoots(tree.nodes(), tree.selection());
                double[] pivot = SculptTree.pivotOf(tree.nodes(), roots);
                if (pivot != null) {
                    tree.pushUndo();
                    tree.setNodes(SculptTree.rotatedBy(tree.nodes(), roots,
                            pivot[0], pivot[1], pivot[2], lastX, lastY, lastZ, lastW));
                }
            }
            case THICK -> {
                tree.pushUndo();
                tree.setNodes(SculptTree.withRadiusScale(tree.nodes(), tree.selection(),
                        (float) lastW));
            }
            default -> {}
        }
    }

    /** Cancels: back to the state before the op, including a bone it created. */
    private void cancel() {
        SculptTree tree = SculptSession.current();
        if (tree != null && opRestore != null) {
            tree.setNodes(opRestore);
            // The tree is set back to the snapshot taken before the op, and the top undo entry is
            // dropped.
            tree.dropUndo();
        }
        extruding = false;
        // A cancelled op changed nothing, so like a grab released in place it records no repeat.
        opWasExtrude = false; curRot = null; curDx = curDy = curDz = 0;
        confirm();
    }

    @Override
    public void removed() {
        super.removed();
        // An op still running when the screen goes is cancelled first, so half-done moves are not
        // kept.
        if (op != Op.NONE) cancel();
        SculptPick.hovered = -1;
        SculptPick.hoveredJoint = -1;
        panning = orbiting = false;
        SculptRenderer.foliageMode = false;
        SculptRenderer.ghost = null;
        SculptRenderer.witnessNode = -1;
        SculptRenderer.dimmed = false;
        // the solid view tree is removed from the world
        if (modelView)
            SculptModel.clearOn(Minecraft.getInstance().getSingleplayerServer());
        // the settings go back to what they were when the screen opened
        WoodTunerConfig.applyAll(sessionSettings);
        sessionSettings = null;
        WoodTuner.rebuildFoliage();
        SculptCamera.viewportShift(0);
        SculptCamera.stop();
    }

    // ---------------------------------------------------------------- panel

    /** The settings captured when the workshop opened, restored when it closes. */
    private static Map<Field, Object> sessionSettings;

    /** Tab held: the preview shows the original source. */
    private boolean comparing;

    /** Name of the saved leaf being edited, or null for an unsaved one. */
    private String leafFile;
    private boolean leafRestored;

    // -------------------------------------------------------------- leaf mode

    /** Inspector groups of the texture mode: the leaf's knobs, or those of the
     *  selected flower element. */
    private LinkedHashMap<String, List<WoodTuner.Knob>> leafGroups() {
        LinkedHashMap<String, List<WoodTuner.Knob>> out = new LinkedHashMap<>();
        if (mode != Mode.TEXTURE) return out;
        SculptLeaf lf = SculptSession.leaf();
        if (leafTab == LeafTab.FEUILLE) {
            out.put("Silhouette", wrap(List.of(
                    new LeafKnob("Size", () -> lf.area, v -> lf.area = v, 0.5f, 0.5f, 40f),
                    new LeafKnob("Elongation", () -> lf.elongation, v -> lf.elongation = v, 0.1f, 0.2f, 5f),
                    new LeafKnob("Belly", () -> lf.belly, v -> lf.belly = v, 0.05f, 0.05f, 0.95f),
                    new LeafKnob("Tip", () -> lf.taper, v -> lf.taper = v, 0.05f, 0f, 1f),
                    new LeafKnob("Serration", () -> lf.serration, v -> lf.serration = v, 0.05f, 0f, 1f),
                    new LeafKnob("Teeth", () -> (float) lf.teeth, v -> lf.teeth = Math.round(v), 1f, 0f, 16f),
                    new LeafKnob("Midrib", () -> lf.bend, v -> lf.bend = v, 0.05f, -1f, 1f),
                    new LeafKnob("Irregularity", () -> lf.roughness, v -> lf.roughness = v, 0.05f, 0f, 1f))));
            out.put("Tuft", wrap(List.of(
                    new LeafKnob("Density", () -> lf.density, v -> lf.density = v, 0.1f, 0.1f, 4f),
                    new LeafKnob("Coverage", () -> lf.coverage, v -> lf.coverage = v, 0.05f, 0.02f, 1f),
                    new LeafKnob("Spread", () -> lf.spread, v -> lf.spread = v, 0.05f, 0.1f, 1.2f),
                    new LeafKnob("Direction", () -> lf.angleDeg, v -> lf.angleDeg = v, 15f, -180f, 180f),
                    new LeafKnob("Coherence", () -> lf.coherence, v -> lf.coherence = v, 0.05f, 0f, 1f),
                    new LeafKnob("Disorder", () -> lf.disorder, v -> lf.disorder = v, 0.05f, 0f, 1f),
                    new LeafKnob("Size jitter", () -> lf.sizeJitter, v -> lf.sizeJitter = v, 0.05f, 0f, 0.9f))));
            out.put("Colour", wrap(List.of(
                    new LeafKnob("Hue", () -> lf.hue, v -> lf.hue = v, 10f, -360f, 720f),
                    new LeafKnob("Saturation", () -> lf.sat, v -> lf.sat = v, 0.05f, 0f, 1f),
                    new LeafKnob("Luminance", () -> lf.value, v -> lf.value = v, 0.05f, 0.05f, 1f),
                    new LeafKnob("Contrast", () -> lf.contrast, v -> lf.contrast = v, 0.02f, 0f, 1f))));
            return out;
        }
        SculptLeaf.Element el = lf.selected();
        if (el == null) return out;
        // the knobs read the active element and write every picked one
        String head = "Element " + (lf.element + 1)
                + (lf.chosen().size() > 1 ? " +" + (lf.chosen().size() - 1) : "") + " - ";
        out.put(head + "repetition", wrap(List.of(
                new LeafKnob("Mode", () -> (float) el.mode.ordinal(), v -> {
                    // The rounded value is clamped to the enum's range. With four modes, 3.6
                    // rounds to 4 and is clamped to 3.
                    FruitShape.Repeat m = FruitShape.Repeat.values()[Math.max(0,
                            Math.min(FruitShape.Repeat.values().length - 1, Math.round(v)))];
                    for (SculptLeaf.Element e : lf.chosen()) e.mode = m;
                }, 1f, 0f, FruitShape.Repeat.values().length - 1f, REPEAT_NAMES),
                new LeafKnob("Copies / axes", () -> (float) el.repeat,
                        v -> each(lf, e -> e.repeat = Math.round(v)), 1f, 1f, 16f),
                new LeafKnob("Step", () -> el.spread, v -> each(lf, e -> e.spread = v), 0.05f, 0f, 3f),
                new LeafKnob("Jitter", () -> el.jitter, v -> each(lf, e -> e.jitter = v), 0.05f, 0f, 1f))));
        out.put(head + "colour", wrap(List.of(
                new LeafKnob("Hue", () -> el.hue, v -> each(lf, e -> e.hue = v), 10f, -360f, 720f),
                new LeafKnob("Saturation", () -> el.sat, v -> each(lf, e -> e.sat = v), 0.05f, 0f, 1f),
                new LeafKnob("Brightness", () -> el.val, v -> each(lf, e -> e.val = v), 0.05f, 0f, 1f))));
        out.put(head + "pattern", wrap(List.of(
                new LeafKnob("Effect", () -> (float) el.motif.ordinal(), v -> {
                    FruitPaint.Motif m = FruitPaint.Motif.values()[Math.max(0,
                            Math.min(FruitPaint.Motif.values().length - 1, Math.round(v)))];
                    for (SculptLeaf.Element e : lf.chosen()) e.motif = m;
                }, 1f, 0f, FruitPaint.Motif.values().length - 1f, MOTIF_NAMES),
                new LeafKnob("Strength", () -> el.motifAmount, v -> each(lf, e -> e.motifAmount = v), 0.05f, 0f, 1f),
                new LeafKnob("Extent", () -> el.motifExtent, v -> each(lf, e -> e.motifExtent = v), 0.05f, 0.05f, 1f),
                new LeafKnob("Hue offset", () -> el.motifHue, v -> each(lf, e -> e.motifHue = v), 10f, -180f, 180f),
                new LeafKnob("Brightness offset", () -> el.motifVal, v -> each(lf, e -> e.motifVal = v),
                        0.05f, 0f, 2f))));
        out.put(head + "finish", wrap(List.of(
                new LeafKnob("Irregularity", () -> el.roughness, v -> each(lf, e -> e.roughness = v),
                        0.05f, 0f, 1f),
                new LeafKnob("Draw order", () -> (float) el.depth,
                        v -> each(lf, e -> e.depth = Math.round(v)), 1f, -8f, 8f))));
        return out;
    }

    /** Adds a fruit, its first element in the hue opposite the leaf's. */
    private void addAccent() {
        SculptLeaf lf = SculptSession.leaf();
        SculptLeaf.Fruit f = new SculptLeaf.Fruit();
        for (FruitShape.Part p : FruitShape.fresh(0).parts())
            f.parts.add(SculptLeaf.Element.of(p));
        SculptLeaf.Element petal = f.parts.get(0);
        // The opposite hue: a leaf hue of 300 gives 120, and 600 gives 60.
        petal.hue = (lf.hue + 180f) % 360f;
        petal.sat = 0.6f;
        // The fruit is lighter than the leaf by 0.25, capped at 1.
        petal.val = Math.min(1f, lf.value + 0.25f);
        lf.fruits.add(f);
        lf.fruit = lf.fruits.size() - 1;
        lf.element = 0;
        afterFruitEdit("Fruit " + lf.fruits.size() + " added.");
    }

    /** Removes the fruit on display. */
    private void removeAccent() {
        SculptLeaf lf = SculptSession.leaf();
        if (lf.fruits.isEmpty()) return;
        // The index is clamped before removal. Selection then moves to the previous fruit, or
        // stays at 0.
        lf.fruits.remove(Math.max(0, Math.min(lf.fruits.size() - 1, lf.fruit)));
        lf.fruit = Math.max(0, lf.fruit - 1);
        lf.element = 0;
        afterFruitEdit(lf.fruits.isEmpty() ? "No fruit left." : "Fruit removed.");
    }

    private void addElement() {
        SculptLeaf lf = SculptSession.leaf();
        SculptLeaf.Fruit f = lf.current();
        // The cap of 12 matches the one used to enable the element buttons in the rail.
        if (f == null || f.parts.size() >= 12) return;
        SculptLeaf.Element e = SculptLeaf.Element.of(FruitShape.Part.fresh(0));
        if (!f.parts.isEmpty()) { // same colour as the last element, drawn above it
            SculptLeaf.Element last = f.parts.get(f.parts.size() - 1);
            e.hue = last.hue; e.sat = last.sat; e.val = last.val;
            // One step deeper than the last element, so the new one is drawn above it.
            e.depth = last.depth + 1;
        }
        f.parts.add(e);
        lf.element = f.parts.size() - 1;
        afterFruitEdit("Element " + f.parts.size() + " added.");
    }

    /** Duplicates the selected element, slightly offset. */
    private void dupElement() {
        SculptLeaf lf = SculptSession.leaf();
        SculptLeaf.Fruit f = lf.current();
        SculptLeaf.Element src = lf.selected();
        if (f == null || src == null || f.parts.size() >= 12) return;
        SculptLeaf.Element e = SculptLeaf.Element.of(src.freeze());
        e.x += 0.12f; // beside the original, not on top of it
        f.parts.add(e);
        lf.element = f.parts.size() - 1;
        afterFruitEdit("Element duplicated.");
    }

    /** Deletes the edited element (at least one stays). */
    private void delElement() {
        SculptLeaf lf = SculptSession.leaf();
        SculptLeaf.Fruit f = lf.current();
        if (f == null || f.parts.size() <= 1) return;
        f.parts.remove(Math.max(0, Math.min(f.parts.size() - 1, lf.element)));
        lf.element = Math.max(0, lf.element - 1);
        afterFruitEdit("Element deleted.");
    }

    /** Common epilogue of the flower edits: inspector reopened, preview redrawn,
     *  status reported. */
    private void afterFruitEdit(String message) {
        inspector.reopen("texture");
        previewLeaf(SculptSession.leaf());
        status = message;
    }

    /** Refreshes the preview card and the flower view; the edited species
     *  follows the current leaf file. */
    private void previewLeaf(SculptLeaf lf) {
        SpeciesEditing.leaf = leafFile;
        SculptLeafPreview.update(lf, leafTab == LeafTab.FLEURS);
        SculptFruitStage.update(lf);
    }

    /** Wraps leaf knobs as inspector knobs; a knob with labels shows the label
     *  of its rounded value. */
    private List<WoodTuner.Knob> wrap(List<LeafKnob> knobs) {
        List<WoodTuner.Knob> out = new ArrayList<>();
        for (LeafKnob k : knobs) {
            // Whole-step knobs show no decimals. Finer ones show two.
            String fmt = k.step() >= 1 ? "%.0f" : "%.2f";
            out.add(new WoodTuner.Knob("Leaf", k.name(),
                    () -> { String[] l = k.labels(); if (l != null)
                            { int i = Math.max(0, Math.min(l.length - 1,
                            Math.round(k.get().get()))); return l[i]; }
                            return String.format(fmt, k.get().get()); },
                    delta -> { k.set().accept(Math.max(k.min(),
                            Math.min(k.max(), k.get().get() + delta * k.step()))); previewLeaf(SculptSession.leaf()); },
                    "", () -> true,
                    () -> k.max() <= k.min() ? 0f : (k.get().get() - k.min()) / (k.max() - k.min()),
                    fraction -> {
                        k.set().accept(k.min() + fraction * (k.max() - k.min()));
                        previewLeaf(SculptSession.leaf());
                    }));
        }
        return out;
    }

    private static void each(SculptLeaf lf, Consumer<SculptLeaf.Element> what) {
        for (SculptLeaf.Element e : lf.chosen()) what.accept(e);
    }

    /**
     * Labels are indexed by the rounded knob value, which is the enum ordinal. The array must keep
     * the same length and order as FruitShape.Repeat, and MOTIF_NAMES as FruitPaint.Motif.
     */
    private static final String[] REPEAT_NAMES =
            { "single", "ring", "line", "mirror" };
    private static final String[] MOTIF_NAMES =
            { "flat", "gradient", "volume", "border", "midrib", "speckled" };

    /** A leaf knob: name, reading, writing, step and span. With {@code labels},
     *  it is a choice and the value is rounded to the label index. */
    private record LeafKnob(String name, Supplier<Float> get,
                            Consumer<Float> set,
                            float step, float min, float max, String[] labels) {
        LeafKnob(String name, Supplier<Float> get,
                 Consumer<Float> set, float step, float min, float max) {
            this(name, get, set, step, min, max, null);
        }
    }

    /** Which half of the leaf editor is shown: the leaf or the flowers. */
    private enum LeafTab { FEUILLE, FLEURS }
    private LeafTab leafTab = LeafTab.FEUILLE;

    /** Set when knobs changed; the foliage is rebuilt on the next frame. */
    private boolean foliageDirty;

    /** Ghost of the cell a left click would place. */
    private void foliageHover(SculptTree tree) {
        int w = witness(tree);
        SculptFoliage foliage = SculptSession.foliage();
        SculptCellPick.Hit hit = w < 0 ? null
                : SculptCellPick.pick(tree.nodes(), w, foliage.tuft(w));
        // A hit with a zero normal puts the ghost on the hit cell itself. Otherwise it goes on the
        // neighbour across the face. foliageClick places on the same cell.
        SculptRenderer.ghost = hit == null ? null
                : (hit.nx() == 0 && hit.ny() == 0 && hit.nz() == 0 ? hit.cell() : hit.adjacent());
    }

    private void foliageEdit(boolean paste) {
        SculptTree t = SculptSession.current();
        if (t == null) return;
        SculptFoliage f = SculptSession.foliage();
        int w = witness(t);
        int n = paste ? f.pasteInto(w, leafClip) : f.clearOrgan(w);
        status = n == 0 ? (paste ? "Rien a coller." : "Organe deja vide.")
                : n + (paste ? " cellule(s) collee(s)." : " cellule(s) effacee(s).");
        if (modelView) refreshModel();     // the change only shows in the real tree
        rebuildWidgets();                  // the count of the current witness
    }

    private List<SculptFoliage.Cell> leafClip = List.of();

    /** Left button places a cell on the witness' tuft, right button removes one. */
    private boolean foliageClick(SculptTree tree, MouseButtonEvent event) {
        int w = witness(tree);
        if (w < 0) return true;
        SculptPick.update(event.x(), event.y());
        SculptFoliage foliage = SculptSession.foliage();
        SculptCellPick.Hit hit = SculptCellPick.pick(tree.nodes(), w, foliage.tuft(w));
        if (hit == null) return true;
        if (event.button() == 0) {
            if (hit.nx() == 0 && hit.ny() == 0 && hit.nz() == 0) foliage.add(w, hit.cell());
            else foliage.add(w, hit.adjacent());
        } else if (event.button() == 1) {
            foliage.remove(w, hit.cell());
        }
        if (modelView) refreshModel();     // the change only shows in the real tree
        rebuildWidgets();
        return true;
    }

    /** The witness node of the selected organ type, or -1 when there is none. */
    private int witness(SculptTree tree) {
        // Roles are recomputed on each call, so the witness follows the tree after any edit.
        if (tree == null) return -1;
        List<Integer> organs = SculptFoliage.organsOfType(tree.nodes(),
                SculptRoles.compute(tree.nodes()), organ);
        if (organs.isEmpty()) return -1;
        return organs.get(Math.floorMod(witnessIndex, organs.size()));
    }

    private void nudge(WoodTuner.Knob k, int dir) {
        k.nudge().accept(dir);
        if (modelView && !rawRender) refreshModel();
    }

    /** Back to the game's base settings. */
    private void resetParams() {
        Map<Field, Object> base = WoodTunerConfig.base();
        if (base == null) {
            status = "Only inside the workshop.";
            return;
        }
        WoodTunerConfig.applyAll(base);
        WoodTuner.rebuildFoliage();
        WoodTreeCache.refresh();
        foliageDirty = true;
        status = "Settings back to the game's.";
    }

    private static boolean onPanel(double mouseX) {
        return mouseX < PANEL_W;
    }

    private boolean onProcPanel(double mouseX) {
        // The right column starts strictly after width - PROC_W, while the left one ends before
        // PANEL_W. The pixels in between belong to the 3D space.
        return mouseX > width - PROC_W;
    }

    /** Inspector section key of the current mode. */
    private String modeKey() {
        return mode == Mode.FOLIAGE ? "feuillage" : mode == Mode.TEXTURE ? "texture" : "shape";
    }

    /** Rebuilds the solid view from the current tree, or clears it when the
     *  view is off. Single-player only. */
    private void refreshModel() {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer server = mc.getSingleplayerServer();
        // Without an integrated server, as in multiplayer, the solid view is neither built nor
        // cleared.
        if (server == null) { status = "Solid view: single-player only."; return; }
        if (modelView && mc.level != null) {
            // The tree is built in the server level of the client's current dimension.
            ServerLevel level = server.getLevel(mc.level.dimension());
            SculptModel.rebuildOn(server, level,
                    SculptSession.current(), SculptSession.foliage(), rawRender);
        } else {
            SculptModel.clearOn(server);
        }
    }

}
