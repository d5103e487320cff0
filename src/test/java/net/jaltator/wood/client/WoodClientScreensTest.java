/*
 * Drives the booted game through GameHost console lines ("screen", "click x y", "esc", "tick",
 * "mods") and checks the client's screens and settings. Widgets are found by reading the printed
 * screen dump and matching a label, then clicked at their centre. Each test snapshots the tuner's
 * settings first and restores and saves them after, so changed static params and tuner.json do not
 * leak into later tests. Values are checked both on the static fields and in tuner.json. Where a
 * check needs a clean start, the game runs again in a separate JVM on a fresh game folder.
 */
package net.jaltator.wood.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.locale.Language;
import net.jaltator.wood.GameHost;
import net.jaltator.wood.WoodPaths;
import net.jaltator.wood.tree.GrowthParams;
import net.jaltator.wood.tree.ProcParams;
import net.jaltator.wood.tree.TextureParams;
import net.jaltator.wood.tree.WoodShapeParams;

/** The client's screens and settings without a tree: the tuner, the options screen, the bench presets, tuner.json. */
class WoodClientScreensTest {

    /**
     * Matches a dump line for one widget: groups 1 to 4 are x, y, width and height, and group 5 is
     * the label. Because the label capture is greedy, a label with quotes inside runs up to the
     * last quote on the line.
     */
    private static final Pattern WIDGET = Pattern.compile("  widget \\S+ \\[(-?\\d+),(-?\\d+) (\\d+)x(\\d+)] '(.*)'.*");

    /**
     * Settings snapshot keyed by field, taken before each test and written back after it.
     */
    private Map<Field, Object> before;

    /**
     * keepTuner first runs an empty batch, which boots the game on the very first test, and only
     * then takes the snapshot.
     */
    @BeforeEach
    void keep() { before = GameHost.keepTuner(); }

    /**
     * Returns to the title screen, then applies and saves the snapshot, so later tests and fresh
     * starts read the old settings from disk.
     */
    @AfterEach
    void restore() { GameHost.restoreTuner(before); }

    /** The bounds of the open screen's widget whose label starts with the text: x, y, w, h. */
    private static int[] widget(String label) {
        // Each call dumps the open screen anew. The first widget in dump order whose label starts
        // with the text wins, so a short prefix can hit an earlier widget.
        for (String line : GameHost.run("screen")) {
            Matcher m = WIDGET.matcher(line);
            if (m.matches() && m.group(5).startsWith(label))
                return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4))};
        }
        // Failing here ends the test, instead of passing back bounds the caller would click
        // blindly.
        throw new AssertionError("no widget " + label);
    }

    private static List<String> click(int x, int y) { return GameHost.run("click " + x + " " + y); }

    private static void click(String label) {
        int[] b = widget(label);
        // Clicks the centre of the bounds: for example [10,20 40x20] gives a click at 30, 30.
        click(b[0] + b[2] / 2, b[1] + b[3] / 2);
    }

    /** The tuner's + (dir 1) or - button of the row whose text starts with the knob's name. */
    private static void nudge(String knob, int dir) {
        // The trailing " : " limits the match to the knob's row, whose label reads like "Branching
        // levels : 3".
        int[] b = widget(knob + " : ");
        // The + button sits 225 px right of the row's left edge and the - button 201 px right,
        // both 4 px down. These offsets are fixed here and must follow the tuner's layout.
        click(b[0] + (dir > 0 ? 225 : 201), b[1] + 4);
    }

    /**
     * Needs the whole label between quotes, unlike the prefix match in widget.
     */
    private static boolean shows(String label) { return GameHost.run("screen").stream().anyMatch(l -> l.contains("'" + label + "'")); }

    /**
     * The dump's second line is expected to read "screen: <class>" or "screen: none".
     */
    private static String screenClass() { return GameHost.run("screen").get(1); }

    private static JsonObject saved(String section) throws Exception {
        // Reads tuner.json again on every call, so the result reflects the last save, not the
        // fields in memory.
        return JsonParser.parseString(Files.readString(WoodPaths.file("tuner.json"))).getAsJsonObject().getAsJsonObject(section);
    }

    /** The game started anew in its own JVM, as the start command starts it, on a game folder and console lines. */
    static List<String> newStart(Path gameDir, String... lines) throws Exception {
        // The console lines go to a temp file in the working directory, which becomes the child's
        // last argument.
        Path script = Files.write(Files.createTempFile(Path.of("").toAbsolutePath(), "lines", ".txt"), List.of(lines));
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main",
                "--gameDir", gameDir.toString(), script.toString()).redirectErrorStream(true).start();
        // All output is read before waiting. Otherwise a full pipe could stall the child, and
        // waitFor would never return.
        List<String> out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        // A non-zero exit fails with the child's whole output, stderr included through
        // redirectErrorStream.
        assertEquals(0, p.waitFor(), String.join("\n", out));
        return out;
    }

    @Test
    void tunerOpensOnTheNextTickSwitchesTabsStepsAKnobAndSavesForTheNextStart() throws Exception {
        // A known starting value, so the row must read 3 before the nudge.
        ProcParams.rootTiers = 3;
        GameHost.run("play tuner");
        List<String> out = GameHost.run("/tactilewood tuner", "screen");
        // The command succeeds at once but no screen opens yet; the tuner appears only after the
        // next tick.
        assertTrue(out.contains("[client command] result 1"));
        assertTrue(out.contains("screen: none"));
        GameHost.run("tick");
        assertTrue(screenClass().startsWith("screen: net.jaltator.wood.client.WoodTunerScreen"));
        assertTrue(shows("[ Shape ]"));
        // Kept for the new JVM below, which clicks the Roots tab at these same coordinates.
        int[] roots = widget("Roots");

        click("Roots");
        assertTrue(shows("[ Roots ]"));
        assertTrue(shows("Branching levels : 3"));
        nudge("Branching levels", 1);
        assertTrue(shows("Branching levels : 4"));
        assertEquals(4, ProcParams.rootTiers);

        // Save writes tuner.json; the value is read back from its ProcParams section.
        click("Save");
        assertTrue(shows("Saved!"));
        assertEquals(4, saved("ProcParams").get("rootTiers").getAsInt());

        // never over another screen: the open tuner stays as it is, and the request is dropped
        GameHost.run("/tactilewood tuner", "tick");
        assertTrue(shows("Saved!"));
        assertTrue(shows("[ Roots ]"));
        // Escape closes the tuner, and the tick that follows leaves no screen open.
        GameHost.run("esc", "tick");
        assertEquals("screen: none", screenClass());

        // The fresh folder holds only the copied tuner.json. Seeing 4 in that JVM proves the level
        // was loaded from disk at start.
        Path fresh = Files.createTempDirectory(Path.of("").toAbsolutePath(), "game");
        Files.createDirectories(fresh.resolve("Tactile/Wood"));
        Files.copy(WoodPaths.file("tuner.json"), fresh.resolve("Tactile/Wood/tuner.json"));
        out = newStart(fresh, "play again", "/tactilewood tuner", "tick", "click " + (roots[0] + 5) + " " + (roots[1] + 5), "screen", "quit");
        assertTrue(out.stream().anyMatch(l -> l.contains("'Branching levels : 4'")), String.join("\n", out));
    }

    @Test
    void regenAllRebakesTheTreesAroundThePlayerOnTheServer() {
        // the second tree stands 7 chunks out: as far as the world bakes, within the server's view distance
        GameHost.run("play regen", "/place feature minecraft:spruce 3 64 12", "/place feature minecraft:spruce 115 64 12", "tick 20",
                "/tactilewood tuner", "tick");
        // The second spruce stands at x 115, in chunk 7. A count of 2 therefore shows that regen
        // reached it as well as the tree in chunk 0.
        click("Regen all");
        assertTrue(shows("Regen started!"));
        // The server reports the re-bake only on the tick after the click.
        List<String> out = GameHost.run("tick");
        assertTrue(out.stream().anyMatch(l -> l.contains("regen: 2 tree(s) re-baked (radius 10 chunks")), String.join("\n", out));
    }

    @Test
    void optionsRowsCycleAreSavedAndTheCardsRowStartsOnTheNearestPreset() throws Exception {
        GameHost.run("mods");
        assertTrue(screenClass().startsWith("screen: net.jaltator.wood.client.WoodOptionsScreen"));
        // Each row gives the language key suffix, the getter, and the tuner.json section and field
        // it is saved under.
        Object[][] rows = {
                {"render", (BooleanSupplier) () -> GrowthParams.renderEnabled, "GrowthParams", "renderEnabled"},
                {"fluffy", (BooleanSupplier) () -> GrowthParams.leafFluffy, "GrowthParams", "leafFluffy"},
                {"texture", (BooleanSupplier) () -> TextureParams.painted, "TextureParams", "painted"},
                {"roots", (BooleanSupplier) () -> ProcParams.rootsEnabled, "ProcParams", "rootsEnabled"},
                {"perflogs", (BooleanSupplier) () -> WoodDebugParams.perfLogs, "WoodDebugParams", "perfLogs"},
        };
        for (Object[] row : rows) {
            BooleanSupplier value = (BooleanSupplier) row[1];
            boolean was = value.getAsBoolean();
            click(Language.getInstance().getOrDefault("tactilewood.options." + row[0]) + ":");
            // One click flips the field and saves it, with no Save button involved.
            assertEquals(!was, value.getAsBoolean(), (String) row[0]);
            assertEquals(!was, saved((String) row[2]).get((String) row[3]).getAsBoolean(), (String) row[0]);
        }
        // Set before the screen reopens, so the cards row starts from 4 (MEDIUM).
        GrowthParams.tuftCards = 4;
        GameHost.run("esc", "mods");
        List<Integer> cards = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            click(Language.getInstance().getOrDefault("tactilewood.options.cards") + ":");
            cards.add(saved("GrowthParams").get("tuftCards").getAsInt());
        }
        // From MEDIUM the presses go HIGH, EXTREME, then wrap to LOW and back to MEDIUM.
        assertEquals(List.of(6, 8, 2, 4), cards);

        click(Language.getInstance().getOrDefault("gui.done"));
        assertTrue(screenClass().startsWith("screen: net.minecraft.client.gui.screens.TitleScreen"));

        // the cards row starts on the nearest preset, ties going lower: the card count after one press tells the
        // preset shown (the next in LOW, MEDIUM, HIGH, EXTREME)
        int[][] startAndNext = {{0, 4}, {2, 4}, {3, 4}, {5, 6}, {7, 8}, {8, 2}, {12, 2}};
        // Example: 5 is 1 from both 4 and 6, so the tie goes to 4 (MEDIUM) and one press gives 6.
        // 3 ties between 2 and 4, so it goes to LOW and the press gives 4. 12 is nearest EXTREME,
        // so the press wraps to 2.
        for (int[] c : startAndNext) {
            GrowthParams.tuftCards = c[0];
            GameHost.run("mods");
            click(Language.getInstance().getOrDefault("tactilewood.options.cards") + ":");
            assertEquals(c[1], GrowthParams.tuftCards, "from " + c[0]);
            GameHost.run("esc");
        }
    }

    @Test
    void benchPresetsSetAndSaveTheCardsOffStopsRenderingAndAnUnknownNameGetsZero() throws Exception {
        // Set true first, so the assertion below shows that the preset turns it off.
        WoodDebugParams.perfLogs = true;
        List<String> out = GameHost.run("/tactilewood bench preset high");
        assertTrue(out.contains("[chat] Tactile: Wood — bench preset: high"));
        assertTrue(out.contains("[client command] result 1"));
        assertEquals(6, GrowthParams.tuftCards);
        assertTrue(GrowthParams.renderEnabled);
        assertFalse(WoodDebugParams.perfLogs);
        assertEquals(6, saved("GrowthParams").get("tuftCards").getAsInt());

        // An unknown name reports result 0 and leaves the card count from "high" unchanged.
        out = GameHost.run("/tactilewood bench preset huge");
        assertTrue(out.contains("[chat] Tactile: Wood — unknown bench preset: huge"));
        assertTrue(out.contains("[client command] result 0"));
        assertEquals(6, GrowthParams.tuftCards);

        // each preset picks its cards; off only stops rendering
        String[] names = {"low", "MEDIUM", "High", "extreme"};
        int[] cards = {2, 4, 6, 8};
        for (int i = 0; i < names.length; i++) {
            GameHost.run("/tactilewood bench preset " + names[i]);
            assertEquals(cards[i], GrowthParams.tuftCards, names[i]);
            assertTrue(GrowthParams.renderEnabled);
        }
        GameHost.run("/tactilewood bench preset off");
        assertFalse(GrowthParams.renderEnabled);
        // "off" keeps the cards of the last preset, 8 from extreme, and saves only the render
        // switch.
        assertEquals(8, GrowthParams.tuftCards);
        assertFalse(saved("GrowthParams").get("renderEnabled").getAsBoolean());
    }

    private static int knob(String tab, String name) {
        // The knob list depends on the current params, as the drawn check shows, so the index is
        // looked up again each time; -1 means no such row.
        List<WoodTuner.Knob> knobs = WoodTuner.knobs();
        for (int i = 0; i < knobs.size(); i++)
            if (knobs.get(i).tab().equals(tab) && knobs.get(i).name().equals(name)) return i;
        return -1;
    }

    private static void nudgeTimes(String tab, String name, int dir, int times) {
        // Looks the index up on every step, so a step that changes the list is followed.
        for (int i = 0; i < times; i++) WoodTuner.nudgeAt(knob(tab, name), dir);
    }

    @Test
    void knobsStepByTheirStepAndStayInTheirRange() {
        // Starting at 1, one step gives 1.05. A hundred steps either way clamp at 0.05 and 2.
        WoodShapeParams.carryExponent = 1f;
        nudgeTimes("Shape", "Thickness falloff", 1, 1);
        assertEquals(1.05f, WoodShapeParams.carryExponent, 1e-4);
        nudgeTimes("Shape", "Thickness falloff", -1, 100);
        assertEquals(0.05f, WoodShapeParams.carryExponent, 1e-4);
        nudgeTimes("Shape", "Thickness falloff", 1, 100);
        assertEquals(2f, WoodShapeParams.carryExponent, 1e-4);

        // Branching levels clamp to the range 1 to 8.
        ProcParams.rootTiers = 2;
        nudgeTimes("Roots", "Branching levels", -1, 5);
        assertEquals(1, ProcParams.rootTiers);
        nudgeTimes("Roots", "Branching levels", 1, 20);
        assertEquals(8, ProcParams.rootTiers);

        // One step from 100 gives 132, a step of 32. Ten steps down would go below zero and stop
        // at 0.
        net.jaltator.wood.tree.AdoptParams.bakeDeferBeyond = 100;
        nudgeTimes("Adoption", "Defer bake beyond (blocks)", 1, 1);
        assertEquals(132, net.jaltator.wood.tree.AdoptParams.bakeDeferBeyond);
        nudgeTimes("Adoption", "Defer bake beyond (blocks)", -1, 10);
        assertEquals(0, net.jaltator.wood.tree.AdoptParams.bakeDeferBeyond);

        // a switch: + sets it, - clears it, whatever it was
        ProcParams.rootsEnabled = false;
        // Two + presses leave the switch set rather than toggling it back.
        nudgeTimes("Roots", "Enabled", 1, 2);
        assertTrue(ProcParams.rootsEnabled);
        assertEquals("oui", WoodTuner.knobs().get(knob("Roots", "Enabled")).value().get());
        nudgeTimes("Roots", "Enabled", -1, 1);
        assertFalse(ProcParams.rootsEnabled);

        // the texture filters show only without drawn leaves, the leaf rows only with them
        TextureParams.drawn = true;
        // With drawn leaves the Blur row is absent and the Depth steps row present; without them
        // it is the other way round.
        assertEquals(-1, knob("Texture", "Blur"));
        assertTrue(knob("Leaf", "Depth steps") >= 0);
        TextureParams.drawn = false;
        assertTrue(knob("Texture", "Blur") >= 0);
        assertEquals(-1, knob("Leaf", "Depth steps"));
    }

    @Test
    void legacyConfigFilesMoveUnderTactileWoodAtStart() throws Exception {
        Path game = Files.createTempDirectory(Path.of("").toAbsolutePath(), "game");
        Path config = Files.createDirectories(game.resolve("config"));
        // The legacy tuner sets 6 cards, which the new start prints as "foliage detail=6 cards".
        Files.writeString(config.resolve("tactilewood-tuner.json"), "{\"GrowthParams\":{\"tuftCards\":6}}");
        Files.createDirectories(config.resolve("tactilewood-species"));
        Files.writeString(config.resolve("tactilewood-species/oak.json"), "{}");
        Files.writeString(config.resolve("tactilewood-author.json"), "{\"name\":\"old\"}");
        // an existing destination wins: the legacy file then stays where it was
        Path wood = Files.createDirectories(game.resolve("Tactile/Wood"));
        Files.writeString(wood.resolve("author.json"), "{\"name\":\"new\"}");

        // Only "quit" runs, so every move checked below happens at start.
        List<String> out = newStart(game, "quit");
        assertTrue(out.stream().anyMatch(l -> l.contains("foliage detail=6 cards")), String.join("\n", out));
        assertTrue(Files.exists(wood.resolve("tuner.json")));
        assertFalse(Files.exists(config.resolve("tactilewood-tuner.json")));
        assertTrue(Files.exists(wood.resolve("Species/oak.json")));
        assertFalse(Files.exists(config.resolve("tactilewood-species")));
        assertEquals("{\"name\":\"new\"}", Files.readString(wood.resolve("author.json")));
        assertTrue(Files.exists(config.resolve("tactilewood-author.json")));
    }

    @Test
    void addonLeavesLoadAtStartEvenWhereTheLeafFolderCannotBeMade() throws Exception {
        Path game = Files.createTempDirectory(Path.of("").toAbsolutePath(), "game");
        Path wood = Files.createDirectories(game.resolve("Tactile/Wood"));
        // A plain file named Leaves blocks the path, so the leaf folder cannot be made there.
        Files.writeString(wood.resolve("Leaves"), "");
        GameHost.write(wood.resolve("Addons/forest/leaves/red.json"), "{\"format_version\":1}");

        List<String> out = newStart(game, "quit");
        // The one addon leaf still applies despite the blocked folder.
        assertTrue(out.stream().anyMatch(l -> l.contains("1 authored leaf/leaves applied.")), String.join("\n", out));
    }
}
