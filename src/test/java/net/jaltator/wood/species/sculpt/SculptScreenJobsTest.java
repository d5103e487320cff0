package net.jaltator.wood.species.sculpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.jaltator.wood.GameHost;
import net.jaltator.wood.client.WoodTunerConfig;
import net.jaltator.wood.client.texture.LeafImages;
import net.jaltator.wood.client.texture.WoodLeafProfiles;
import net.jaltator.wood.registry.ModAttachments;
import net.jaltator.wood.species.WoodAuthor;
import net.jaltator.wood.species.WoodPacks;

/** The sculpt screen's jobs from the console: shape, camera, foliage, leaf editor, saving, solid view, leaving. */
class SculptScreenJobsTest {

    private static final int W = 854, H = 480;
    private static final Pattern TEXT = Pattern.compile("  text at (-?\\d+),(-?\\d+): (.*)");

    @BeforeEach
    void freeSculpt(TestInfo info) {
        GameHost.run("title", "play sculpt-" + info.getTestMethod().orElseThrow().getName(), "tick 2",
                "/tactilewood sculpt new", "tick");
        press("Shape");
    }

    /** No specimen left behind: its overlay would draw in the next world. */
    @AfterEach
    void leave() { GameHost.run("/tactilewood sculpt leave", "title"); }

    private static List<String> run(String... lines) { return GameHost.run(lines); }

    private static SculptTree tree() { return SculptSession.current(); }

    private static SculptTree.Node node(int id) { return tree().node(id); }

    /** Where a world point shows: the pick's camera (the player's eye and view, the fov setting). */
    private static int[] pixel(double x, double y, double z) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 eye = mc.gameRenderer.getMainCamera().position(), f = mc.player.getViewVector(1f);
        Vec3 r = f.cross(new Vec3(0, 1, 0)).normalize(), u = r.cross(f).normalize();
        double dx = x - eye.x, dy = y - eye.y, dz = z - eye.z, depth = dx * f.x + dy * f.y + dz * f.z;
        double t = Math.tan(Math.toRadians(mc.options.fov().get()) / 2);
        double sx = (dx * r.x + dy * r.y + dz * r.z) / (depth * t * W / H), sy = (dx * u.x + dy * u.y + dz * u.z) / (depth * t);
        return new int[] {(int) Math.round((sx + 1) * W / 2), (int) Math.round((1 - sy) * H / 2)};
    }

    private static int[] pixel(SculptTree.Node n) { return pixel(n.x(), n.y(), n.z()); }

    /** How far ahead of the eye the point lies, along the view. */
    private static double depth(SculptTree.Node n) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 eye = mc.gameRenderer.getMainCamera().position(), f = mc.player.getViewVector(1f);
        return (n.x() - eye.x) * f.x + (n.y() - eye.y) * f.y + (n.z() - eye.z) * f.z;
    }

    private static String at(int[] p, int dx, int dy) { return (p[0] + dx) + " " + (p[1] + dy); }

    /** Left click (press and release) on a bone's joint; "shift" to add it. */
    private static void clickOn(SculptTree.Node n, String... mods) {
        String m = mods.length > 0 ? " 0 " + String.join(" ", mods) : "";
        run("click " + at(pixel(n), 0, 0) + m, "release " + at(pixel(n), 0, 0) + m);
    }

    /** Right-drag from a node: a new bone, dragged by (dx, dy) pixels. */
    private static void extrude(SculptTree.Node from, int dx, int dy) {
        int[] p = pixel(from);
        run("click " + at(p, 0, 0) + " 1", "drag " + at(p, dx, dy) + " " + dx + " " + dy + " 1", "release " + at(p, dx, dy) + " 1");
    }

    /** The first text of the last frame equal to the words, else starting with them, from x on: {x, y}. */
    private static int[] text(String words, int fromX) {
        int[] start = null;
        for (String l : run("tick", "screen")) {
            Matcher m = TEXT.matcher(l);
            if (!m.matches() || Integer.parseInt(m.group(1)) < fromX) continue;
            int[] p = {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
            if (m.group(3).equals(words)) return p;
            if (start == null && m.group(3).startsWith(words)) start = p;
        }
        if (start == null) throw new AssertionError("no text " + words);
        return start;
    }

    private static boolean shows(String words) {
        return run("tick", "screen").stream().anyMatch(l -> l.matches("  text at -?\\d+,-?\\d+: " + Pattern.quote(words) + ".*"));
    }

    /** Clicks a drawn text (a rail button); the left column is scrolled to its end, then to its top, when the
     *  text lies off the screen. */
    private static void press(String words) {
        int[] p = null;
        for (int tries = 0; p == null; tries++) {
            try {
                p = text(words, 0);
                if (p[0] < 132 && (p[1] < 0 || p[1] > H - 12)) p = null;
            } catch (AssertionError e) {
                if (tries == 2) throw e;
            }
            if (p == null) run("scroll 60 240 " + (tries == 0 ? -30 : 60));
        }
        run("click " + at(p, 3, 3), "tick");
    }

    @Test
    void shapeMode() {
        // right-drags grow bones: a trunk, then two branches from its top
        extrude(node(0), 0, -100);
        extrude(node(1), 70, -50);
        extrude(node(1), -70, -50);
        assertEquals(4, tree().nodes().size());
        assertTrue(node(1).y() > node(0).y() + 1.5f);
        assertEquals(1, node(2).parent());
        // a click selects, Shift+click adds
        clickOn(node(2));
        clickOn(node(3), "shift");
        assertEquals(Set.of(2, 3), tree().selection());
        // holding on a bone and moving drags the whole selection; X keeps the move on the world X
        SculptTree.Node a2 = node(2), a3 = node(3);
        int[] p = pixel(a2);
        run("click " + at(p, 0, 0), "drag " + at(p, 30, -30) + " 30 -30", "key X", "drag " + at(p, 40, -40) + " 10 -10",
                "release " + at(p, 40, -40));
        float dx = node(2).x() - a2.x();
        assertTrue(Math.abs(dx) > 0.3f);
        assertEquals(a2.y(), node(2).y(), 1e-4f);
        assertEquals(a2.z(), node(2).z(), 1e-4f);
        assertEquals(dx, node(3).x() - a3.x(), 1e-4f);
        assertEquals(a3.y(), node(3).y(), 1e-4f);
        // R turns the selection about its parent: Esc puts it back, Enter keeps a turn about Z
        run("click 200 440", "release 200 440");
        clickOn(node(2));
        List<SculptTree.Node> before = tree().nodes();
        p = pixel(node(2));
        run("key R", "drag " + at(p, 0, 50) + " 0 50", "esc");
        assertEquals(before, tree().nodes());
        run("key R", "key Z", "drag " + at(p, 0, 60) + " 0 60", "key ENTER");
        assertEquals(before.get(2).z(), node(2).z(), 1e-4f);
        assertNotEquals(before.get(2).y(), node(2).y(), 1e-2f);
        assertEquals(dist(before.get(2), before.get(1)), dist(node(2), node(1)), 1e-3);
        // Shift+D copies the selection and carries the copy: Enter keeps it, Esc drops it
        p = pixel(node(2));
        run("key D shift", "drag " + at(p, 20, 0) + " 20 0", "key ENTER");
        assertEquals(5, tree().nodes().size());
        run("key D shift", "drag " + at(p, 40, 0) + " 20 0", "esc");
        assertEquals(5, tree().nodes().size());
        // the selection falls back to the root with the active bone, not left on the dropped copy
        assertEquals(Set.of(0), tree().selection());
        // P detaches: Esc hangs the piece back, a click drops it on the nearest other bone
        run("click 200 440", "release 200 440");
        clickOn(node(3));
        p = pixel(node(3));
        run("key P", "drag " + at(p, -10, 0) + " -10 0", "esc");
        assertEquals(1, node(3).parent());
        run("key P", "drag " + at(p, -10, 0) + " -10 0");
        assertEquals(-1, node(3).parent());
        run("click " + at(p, -10, 0), "release " + at(p, -10, 0));
        assertTrue(node(3).parent() >= 0);
        // Delete; Ctrl+Z brings it back, Ctrl+Shift+Z takes it again
        run("key DELETE");
        assertEquals(4, tree().nodes().size());
        run("key Z ctrl");
        assertEquals(5, tree().nodes().size());
        run("key Z ctrl shift");
        assertEquals(4, tree().nodes().size());
        run("key Z ctrl");
        // the wheel over a bone thickens it; the notches of one run are one undo step
        float r2 = node(2).radius();
        p = pixel(node(2));
        run("scroll " + at(p, 0, 0) + " 1", "scroll " + at(p, 0, 0) + " 1");
        assertEquals(r2 * 1.08f * 1.08f, node(2).radius(), 1e-4f);
        run("key Z ctrl");
        assertEquals(r2, node(2).radius(), 1e-6f);
        // Shift+wheel forces the bone's role, and back to automatic
        run("scroll " + at(p, 0, 0) + " 1 shift");
        assertEquals(0, node(2).role());
        assertTrue(shows("Bone 2 : Trunk"));
        run("scroll " + at(p, 0, 0) + " -1 shift");
        assertEquals(-1, node(2).role());
        // a copy carried and dropped with Esc leaves no move to repeat: Shift+R thickens the root in place
        SculptTree.Node root = node(0);
        clickOn(node(2));
        run("key D shift", "drag " + at(p, 20, 0) + " 20 0", "esc", "key R shift");
        assertEquals(List.of(root.x(), root.y(), root.z(), root.radius() * 1.08f),
                List.of(node(0).x(), node(0).y(), node(0).z(), node(0).radius()));
        // with nothing selected, the wheel over a bone thickens it and selects nothing
        run("click 200 440", "release 200 440", "scroll " + at(p, 0, 0) + " 1");
        assertEquals(Set.of(), tree().selection());
        // Ctrl+Z during a grab is swallowed: the new bone still follows the cursor, on no axis
        p = pixel(node(1));
        run("click " + at(p, 0, 0) + " 1", "key Z ctrl", "drag " + at(p, 40, 0) + " 40 0 1", "release " + at(p, 40, 0) + " 1");
        assertEquals(p[0] + 40, pixel(node(tree().selected()))[0], 2);
    }

    private static double dist(SculptTree.Node a, SculptTree.Node b) {
        return Math.sqrt(Math.pow(a.x() - b.x(), 2) + Math.pow(a.y() - b.y(), 2) + Math.pow(a.z() - b.z(), 2));
    }

    @Test
    void camera() {
        extrude(node(0), 100, -11);
        float yaw = SculptCamera.yaw(), pitch = SculptCamera.pitch();
        // middle-drag orbits: half a degree a pixel
        run("click 200 300 2", "drag 380 340 180 40 2", "release 380 340 2");
        assertEquals((yaw + 90) % 360, SculptCamera.yaw(), 1e-3);
        assertEquals(pitch + 20, SculptCamera.pitch(), 1e-3);
        // the look point stays where it was on screen, at the centre of the 3D space
        int[] root = pixel(node(0));
        assertEquals(375, root[0], 1);
        assertEquals(240, root[1], 1);
        // Shift+middle-drag pans: the specimen follows the cursor
        run("click 300 300 2 shift", "drag 250 300 -50 0 2 shift", "release 250 300 2 shift");
        assertEquals(325, pixel(node(0))[0], 1);
        assertEquals(240, pixel(node(0))[1], 1);
        // '.' frames the selected bone in the centre, 4 blocks away
        clickOn(node(1));
        run("key PERIOD");
        assertEquals(375, pixel(node(1))[0], 1);
        assertEquals(240, pixel(node(1))[1], 1);
        assertEquals(4, depth(node(1)), 1e-3);
        // Ctrl+wheel zooms, even over a bone
        int[] p = pixel(node(1));
        run("scroll " + at(p, 0, 0) + " 3 ctrl");
        assertEquals(4 * Math.pow(0.88, 3), depth(node(1)), 1e-3);
        // a click on the gizmo's Z end looks along Z, level
        int[] z = text("Z", 500);
        run("click " + at(z, 2, 4));
        assertEquals(180, SculptCamera.yaw(), 1e-3);
        assertEquals(0, SculptCamera.pitch(), 1e-3);
    }

    @Test
    void foliageMode() {
        // a trunk 0-1-2 and a short tip 3 from node 1
        extrude(node(0), 0, -100);
        extrude(node(1), 0, -100);
        extrude(node(1), 40, 0);
        assertEquals(2, SculptRoles.compute(tree().nodes()).get(3));
        press("Foliage");
        press("Tip");
        assertTrue(shows("Witness: Tip 1/1"));
        SculptFoliage f = SculptSession.foliage();
        // a left click on the bare witness' block lights it, the next one the cell in front, a right click takes that back
        double[] frame = SculptFoliage.frameOf(tree().nodes(), 3);
        int[] c = pixel(frame[0], frame[1], frame[2]);
        SculptFoliage.Cell origin = new SculptFoliage.Cell(0, 0, 0);
        run("click " + at(c, 0, 0));
        assertEquals(Set.of(origin), f.tuft(3));
        run("click " + at(c, 0, 0));
        assertEquals(2, f.tuft(3).size());
        run("click " + at(c, 0, 0) + " 1");
        assertEquals(Set.of(origin), f.tuft(3));
        // copied onto the first trunk organ, then onto the bare ones
        press("Copy");
        press("Trunk");
        press("Paste");
        assertEquals(Set.of(origin), f.tuft(0));
        press("Copy onto");
        assertEquals(Set.of(origin), f.tuft(1));
        assertEquals(Set.of(origin), f.tuft(2));
        // the next witness stripped, then Ctrl+Z
        press("Witness");
        press("Clear");
        assertTrue(f.tuft(1).isEmpty());
        run("key Z ctrl");
        assertEquals(Set.of(origin), f.tuft(1));
    }

    @Test
    void foliageUndoAfterADouse() {
        extrude(node(0), 0, -100);
        extrude(node(1), 0, -100);
        press("Foliage");
        press("Trunk");
        SculptFoliage f = SculptSession.foliage();
        Set<SculptFoliage.Cell> origin = Set.of(new SculptFoliage.Cell(0, 0, 0));
        // a cell lit then doused on the witness, the bare organ cleared: two Ctrl+Z bring the cell back
        double[] frame = SculptFoliage.frameOf(tree().nodes(), 0);
        int[] c = pixel(frame[0], frame[1], frame[2]);
        run("click " + at(c, 0, 0), "click " + at(c, 0, 0) + " 1");
        press("Clear");
        run("key Z ctrl", "key Z ctrl");
        assertEquals(origin, f.tuft(0));
        // the same on the next witness, then the first one copied onto it: two Ctrl+Z bring its cell back
        press("Witness");
        frame = SculptFoliage.frameOf(tree().nodes(), 1);
        c = pixel(frame[0], frame[1], frame[2]);
        run("click " + at(c, 0, 0), "click " + at(c, 0, 0) + " 1");
        press("Trunk");
        press("Copy onto");
        run("key Z ctrl", "key Z ctrl");
        assertEquals(origin, f.tuft(1));
    }

    /** A digest of the leaf preview card's pixels. */
    private static int card() {
        NativeImage img = ((DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(SculptLeafPreview.ID)).getPixels();
        int h = 1;
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) h = 31 * h + img.getPixel(x, y);
        return h;
    }

    @Test
    void textureMode() throws Exception {
        // one of the player's own images: a leaf shape on a clear ground
        NativeImage img = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) img.setPixel(x, y, (x - 8) * (x - 8) + (y - 8) * (y - 8) * 3 < 12 ? 0xFF3C8C28 : 0);
        img.writeToFile(LeafImages.file("maple"));
        // a name no identifier can hold is left out of the picker
        img.writeToFile(LeafImages.file("My Leaf"));
        extrude(node(0), 0, -100);
        press("Texture");
        // the starting model's button: the game's leaves (the test pack's *_leaves.png) and the player's images
        int[] from = text("STARTING MODEL", 0);
        run("click " + at(from, 6, 21), "tick");
        assertTrue(shows("START FROM A LEAF"));
        assertTrue(shows("Oak") && shows("Birch"));
        int[] card = text("maple", 0);
        run("click " + at(card, 4, -30), "tick");
        assertTrue(shows("Model: maple"));
        // a knob of the inspector redraws the preview card
        SculptLeaf lf = SculptSession.leaf();
        float area = lf.area;
        int before = card();
        run("click 837 " + (text("Size", 600)[1] + 15), "tick");
        assertEquals(area + 0.5f, lf.area, 1e-4f);
        assertNotEquals(before, card());
        // the library: save, save a copy, reopen one, delete the other
        press("Save the leaf");
        assertTrue(Files.isRegularFile(SculptLeafIO.dir().resolve("maple.json")));
        press("Save a copy");
        assertTrue(Files.isRegularFile(SculptLeafIO.dir().resolve("maple_2.json")));
        press("Reopen a leaf");
        assertTrue(shows("MES FEUILLES"));
        run("click " + at(text("maple_2", 0), 4, -30) + " 1", "tick");
        assertFalse(Files.exists(SculptLeafIO.dir().resolve("maple_2.json")));
        run("click " + at(text("maple", 0), 4, -30), "tick");
        assertTrue(shows("Leaf: maple."));
        // the flower stage: a fruit of two elements; its petal dragged up; one element more
        press("Flowers");
        press("+ Add a fruit");
        assertEquals(2, lf.fruits.get(0).parts.size());
        float py = lf.fruits.get(0).parts.get(0).y;
        run("click 462 240", "drag 462 200 0 -40", "release 462 200");
        assertEquals(py - 40 / 158.4f, lf.fruits.get(0).parts.get(0).y, 0.02f);
        press("+ Element");
        assertEquals(3, lf.fruits.get(0).parts.size());
        // applied: the leaf saved again and the resources reloaded, which reads the leaf profiles afresh
        assertFalse(WoodLeafProfiles.named().containsKey("maple"));
        press("Apply to the");
        run("scroll 60 240 60");
        assertTrue(shows("Applied: maple."));
        assertTrue(WoodLeafProfiles.named().containsKey("maple"));
        assertEquals(1, JsonParser.parseString(Files.readString(SculptLeafIO.dir().resolve("maple.json"))).getAsJsonObject()
                .getAsJsonArray("accents").size());
        // a save that fails while applying is told as such, not as applied
        Files.delete(SculptLeafIO.dir().resolve("maple.json"));
        Files.createDirectory(SculptLeafIO.dir().resolve("maple.json"));
        press("Apply to the");
        Files.delete(SculptLeafIO.dir().resolve("maple.json"));
        run("scroll 60 240 60");
        assertTrue(shows("Could not save"));
    }

    @Test
    void savingAndOpening() throws Exception {
        extrude(node(0), 0, -100);
        SculptSession.foliage().add(1, new SculptFoliage.Cell(0, 1, 0));
        press("Save");
        assertTrue(shows("Saved."));
        JsonObject saved = JsonParser.parseString(Files.readString(SculptIO.dir().resolve("specimen.json"))).getAsJsonObject();
        assertEquals(2, saved.getAsJsonArray("nodes").size());
        assertEquals("[[0,1,0]]", saved.getAsJsonArray("foliage").get(0).getAsJsonObject().get("cells").toString());
        // a free specimen is no species model
        assertFalse(run("/tactilewood species list", "tick").stream().anyMatch(l -> l.contains("specimen")));
        // another one on disk, after an unreadable one: Open… says so, then steps on through both, each set where the
        // player (carrying the camera) is
        Files.writeString(SculptIO.dir().resolve("broken.json"), "{");
        Files.writeString(SculptIO.dir().resolve("other.json"), "{\"nodes\":[{\"id\":0,\"parent\":-1,\"x\":40,\"y\":70,\"z\":40,\"r\":0.5},"
                + "{\"id\":1,\"parent\":0,\"x\":40,\"y\":73,\"z\":40,\"r\":0.3},{\"id\":2,\"parent\":1,\"x\":41,\"y\":75,\"z\":40,\"r\":0.2}]}");
        Vec3 here = Minecraft.getInstance().player.position();
        press("Open…");
        assertTrue(shows("Unreadable file"));
        press("Open…");
        assertEquals("other", SculptSession.name());
        assertEquals(3, tree().nodes().size());
        assertEquals(here.y, node(0).y(), 1e-4);
        assertEquals(here.y + 3, node(1).y(), 1e-4);
        assertTrue(shows("Opened: other"));
        press("Open…");
        assertEquals("specimen", SculptSession.name());
        assertEquals(2, tree().nodes().size());
        assertEquals(Set.of(new SculptFoliage.Cell(0, 1, 0)), SculptSession.foliage().tuft(1));
    }

    @Test
    void solidView() {
        run("/setblock 0 65 0 minecraft:stone", "tick");
        extrude(node(0), 0, -100);
        SculptSession.foliage().add(1, new SculptFoliage.Cell(2, 0, 0));
        double[] frame = SculptFoliage.frameOf(tree().nodes(), 1);
        BlockPos leaf = BlockPos.containing(frame[0] + 2, frame[1], frame[2]);
        long root = new BlockPos(0, 64, 0).asLong();
        press("Solid view");
        run("tick 2");
        assertTrue(GameHost.block(0, 64, 0).is(Blocks.OAK_LOG));
        assertTrue(GameHost.block(0, 65, 0).is(Blocks.OAK_LOG));
        BlockState leaves = GameHost.level().getBlockState(leaf);
        assertTrue(leaves.is(Blocks.OAK_LEAVES) && leaves.getValue(LeavesBlock.PERSISTENT));
        assertTrue(GameHost.level().getChunk(0, 0).getData(ModAttachments.TREE_ROOTS).contains(root));
        // off: the world as it was, untagged
        press("Solid view");
        run("tick 2");
        assertTrue(GameHost.block(0, 64, 0).isAir());
        assertTrue(GameHost.block(0, 65, 0).is(Blocks.STONE));
        assertTrue(GameHost.level().getBlockState(leaf).isAir());
        assertFalse(GameHost.level().getChunk(0, 0).getData(ModAttachments.TREE_ROOTS).contains(root));
    }

    @Test
    void leavingFreeMode() throws Exception {
        Field solid = SculptScreen.class.getDeclaredField("modelView");
        solid.setAccessible(true);
        try {
            extrude(node(0), 0, -100);
            press("Solid view");
            run("tick 2");
            assertTrue(GameHost.block(0, 64, 0).is(Blocks.OAK_LOG));
            // the rail's way out, as /tactilewood sculpt leave: the screen closed, the specimen and its blocks gone
            press("← Leave free mode");
            assertEquals("screen: none", run("tick", "screen").get(2));
            assertNull(SculptSession.current());
            assertTrue(run("render").stream().noneMatch(l -> l.contains("custom geometry")));
            assertTrue(GameHost.block(0, 64, 0).isAir());
        } finally {
            solid.set(null, false);
        }
    }

    @Test
    void leavingForTheWorkshop() throws Exception {
        for (String p : WoodPacks.list()) WoodPacks.delete(p);
        WoodPacks.select(null);
        WoodAuthor.set("Ana");
        Field solid = SculptScreen.class.getDeclaredField("modelView");
        solid.setAccessible(true);
        try {
            // the atelier, a new pack, the birch's game form, a variant of it
            run("title", "click 835 10", "tick 3", "click 90 120", "key ENTER", "tick 5", "click 60 110");
            run("wait 450");
            run("click 140 90");
            run("wait 450");
            run("click " + at(text("variant", 0), 7, -15), "tick");
            assertTrue(shows("birch / birch"));
            // a knob turned, the solid view on, the variant saved
            Map<Field, Object> settings = WoodTunerConfig.snapshotAll();
            int[] falloff = text("Thickness falloff", 600);
            run("click 837 " + (falloff[1] + 15), "tick");
            assertNotEquals(settings, WoodTunerConfig.snapshotAll());
            press("Solid view");
            run("tick 2");
            assertTrue(GameHost.block(0, 64, 0).is(Blocks.BIRCH_LOG));
            press("Save the variant");
            assertTrue(shows("Variant saved."));
            assertTrue(run("/tactilewood species list").stream().anyMatch(l -> l.contains("minecraft:birch_log")));
            // back to the catalogue: the specimen taken out of the world, the settings as they were
            press("← Workshop");
            run("tick 2");
            assertEquals("screen: net.jaltator.wood.client.species.AtelierScreen (854x480)", run("screen").get(1));
            assertTrue(GameHost.block(0, 64, 0).isAir());
            assertEquals(settings, WoodTunerConfig.snapshotAll());
        } finally {
            solid.set(null, false);
            for (String p : WoodPacks.list()) WoodPacks.delete(p);
            WoodPacks.select(null);
        }
    }
}
