/*
 * Drives the atelier from the title screen through GameHost scripts and checks its world, screens,
 * files and model registry. Before and after each test every pack is deleted, no pack is selected,
 * the species, leaves and export folders are emptied, a fixed author name is set and the catalogue
 * filter and search are cleared. Helpers read back the texts the open screen drew and its class
 * line, and tests click fixed points of the 854x480 screen, so moving a button means changing its
 * coordinates here. Tests cover the atelier world, the packs screen, add-ons, the catalogue, the
 * game's forms, publishing to a local showcase server and the card sketches.
 */
package net.jaltator.wood.client.species;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.fml.loading.FMLPaths;
import net.jaltator.wood.GameHost;
import net.jaltator.wood.WoodPaths;
import net.jaltator.wood.species.SpeciesModels;
import net.jaltator.wood.species.SpeciesVanillaCache;
import net.jaltator.wood.species.WoodAuthor;
import net.jaltator.wood.species.WoodPacks;
import showcase.ShowcaseSite;

/** The atelier from the title screen's button: its world, the packs screen, the catalogue, the game's forms, publishing. */
class AtelierJobsTest {

    /**
     * The species key used with SpeciesModels to read and check birch models.
     */
    private static final Identifier BIRCH = Identifier.fromNamespaceAndPath("minecraft", "birch_log");

    @BeforeEach
    void fresh() throws IOException {
        // Going back to the title first means no world is open while packs and folders are
        // deleted.
        GameHost.run("title", "tick");
        for (String p : WoodPacks.list()) WoodPacks.delete(p);
        WoodPacks.select(null);
        GameHost.wipe(WoodPaths.species());
        GameHost.wipe(WoodPaths.leaves());
        GameHost.wipe(WoodPaths.export());
        // A non-empty author keeps the catalogue from asking for a name; the test of that prompt
        // clears it itself.
        WoodAuthor.set("Ana");
        SpeciesFilter.clear();
        SpeciesFilter.setSearch("");
    }

    @AfterEach
    void leave() throws IOException {
        // the game's forms still queued are read before the world closes
        for (int i = 0; i < 20 && SpeciesVanillaCache.pending() > 0; i++) GameHost.run("tick");
        GameHost.run("esc", "title", "tick");
        // Resetting again leaves the next test a clean start even if this one created packs or
        // files.
        fresh();
    }

    /** The texts the open screen drew in its last frame. */
    private static List<String> texts() {
        List<String> out = new ArrayList<>();
        // Keeps only "  text at" lines, cut after the first ": ", so "  text at 10,20: Pack name"
        // gives "Pack name".
        for (String l : GameHost.run("screen")) if (l.startsWith("  text at ")) out.add(l.substring(l.indexOf(": ") + 2));
        return out;
    }

    /**
     * The second output line of "screen" is the "screen: class (WxH)" line the asserts compare.
     */
    private static String screen() { return GameHost.run("screen").get(1); }

    private static boolean shows(String start) { return texts().stream().anyMatch(t -> t.startsWith(start)); }

    /**
     * The 450 ms wait lets hover-only controls, such as a card's rename and delete buttons,
     * appear.
     */
    private static void hover(int x, int y) { GameHost.run("move " + x + " " + y, "wait 450"); }

    private static void openAtelier() { GameHost.run("click 835 10", "tick 3"); }

    /** Packs screen: the New pack card after n packs; a name typed over the offered one. */
    private static void newPack(int n, String name) {
        // Cards are 166 px apart from x = 90: the first at 90, the second at 256.
        GameHost.run("click " + (90 + 166 * n) + " 120");
        // One backspace per character of the offered name clears it before typing.
        for (int i = 0; i < "MyTrees".length(); i++) GameHost.run("key BACKSPACE");
        GameHost.run("type " + name, "key ENTER", "tick 2");
    }

    /** Two models and a leaf saved before any pack existed: the first pack takes them in. */
    static void savedBeforePacks() throws IOException {
        // The birch model carries a form and a leaf look, the oak neither; the catalogue filter
        // test relies on the oak being the tree with no form.
        GameHost.model(WoodPaths.species().resolve("minecraft.birch_log/1.json"), "Paper birch", "minecraft:birch", "paper_birch", false, 6);
        GameHost.model(WoodPaths.species().resolve("minecraft.oak_log/1.json"), "Crooked oak", null, null, false, 6);
        Files.writeString(WoodPaths.leaves().resolve("paper_birch.json"),
                "{\"format_version\":1,\"applies_to\":\"minecraft:block/birch_leaves\",\"look\":{\"leafFluffy\":true}}");
    }

    /**
     * The first player of the integrated server, read server-side for mode, position and rotation.
     */
    private static ServerPlayer player() { return Minecraft.getInstance().getSingleplayerServer().getPlayerList().getPlayers().get(0); }

    private static JsonObject json(Path file) throws IOException { return JsonParser.parseString(Files.readString(file)).getAsJsonObject(); }

    @Test
    void titleButtonCreatesPreparesThenReopensTheAtelier() throws IOException {
        // The atelier folder is emptied and removed so the button must create the world, not
        // reopen it.
        Path world = FMLPaths.GAMEDIR.get().resolve("saves").resolve(AtelierWorld.LEVEL_ID);
        GameHost.wipe(world);
        Files.deleteIfExists(world);
        GameHost.run("tick");
        // The logo button covers 830..850 by 4..24, so clicking (835, 10) presses it.
        assertTrue(GameHost.run("screen").stream().anyMatch(l -> l.contains("image at 830,4 20x20: tactilewood:textures/gui/wood_logo.png")));
        assertTrue(GameHost.run("click 835 10").contains("created world tactilewood-atelier-2; player at 0.5 64.0 0.5"));
        GameHost.run("tick 3");
        assertEquals("screen: net.jaltator.wood.client.species.PackScreen (854x480)", screen());
        JsonObject dat = json(world.resolve("level.dat"));
        // The level.dat written here parses as JSON, so its keys are read with Gson.
        assertEquals("SPECTATOR", dat.get("game_type").getAsString());
        assertEquals("tactilewood:atelier", dat.get("dimension_type").getAsString());
        assertEquals("tactilewood:atelier", dat.getAsJsonObject("generator").get("biome").getAsString());
        assertEquals(0, dat.getAsJsonObject("generator").getAsJsonArray("layers").size());
        // spectator at the stage, looking down on it
        assertEquals(GameType.SPECTATOR, player().gameMode());
        // After setup the player stands above the stage at (9.5, 67, 9.5) with yaw -135.
        assertEquals(9.5, player().getX());
        assertEquals(67.0, player().getY());
        assertEquals(-135f, player().getYRot());
        // something left on the stage, rain: the next visit clears both
        GameHost.run("/setblock 5 64 5 minecraft:stone", "/weather rain", "/time set 1000", "title");
        // Reopening places the player directly at the stage position, not at spawn.
        assertTrue(GameHost.run("click 835 10").contains("opened world tactilewood-atelier-2; player at 9.5 67.0 9.5"));
        GameHost.run("tick 3");
        assertTrue(GameHost.block(5, 64, 5).isAir());
        assertEquals("screen: net.jaltator.wood.client.species.PackScreen (854x480)", screen());
        GameHost.run("title");
        JsonObject level = json(world.resolve("level.json"));
        // level.json is read only after closing to the title, once it holds the saved state.
        assertFalse(level.get("raining").getAsBoolean());
        // the atelier's rules stop the day clock at the noon it set
        assertEquals(6000, level.get("day_time").getAsLong());
    }

    @Test
    void theWorldListHidesTheAtelierOnly() {
        openAtelier();
        // Another world is made so the list shows it and the check can tell a hidden atelier from
        // an empty list.
        GameHost.run("title", "play listed", "title");
        List<String> worlds = GameHost.run("worlds");
        assertTrue(worlds.contains("world listed"));
        assertFalse(worlds.contains("world tactilewood-atelier-2"));
        // the folder is a world all the same: the mod's handler took it out of the list
        assertTrue(Minecraft.getInstance().getLevelSource().findLevelCandidates().levels().contains(AtelierWorld.LEVEL_ID));
    }

    @Test
    void packsScreenMakesEntersRenamesDeletesAndLeaves() throws IOException {
        openAtelier();
        newPack(0, "Oaks");
        // Making a pack also selects it and enters its catalogue.
        assertEquals("screen: net.jaltator.wood.client.species.AtelierScreen (854x480)", screen());
        assertEquals("Oaks", WoodPacks.current());
        // (790, 22) leads back out of the catalogue to the packs screen.
        GameHost.run("click 790 22", "tick");
        newPack(1, "Elms");
        GameHost.run("click 790 22", "tick");
        // The list comes back sorted by name, whatever the order of creation.
        assertEquals(List.of("Elms", "Oaks"), WoodPacks.list());
        // a click on a card selects it and opens its catalogue
        GameHost.run("click 256 120", "tick");
        assertEquals("Oaks", WoodPacks.current());
        assertTrue(screen().contains("AtelierScreen"));
        GameHost.run("click 790 22", "tick");
        // R: an emptied name is refused, a new one renames
        hover(100, 100);
        // Four backspaces clear "Elms"; Enter on the empty name leaves the list unchanged.
        GameHost.run("click 139 57", "tick");
        assertTrue(texts().contains("Pack name"));
        for (int i = 0; i < 4; i++) GameHost.run("key BACKSPACE");
        GameHost.run("key ENTER", "tick");
        assertEquals(List.of("Elms", "Oaks"), WoodPacks.list());
        // Renaming keeps the list sorted: Ashes before Oaks.
        GameHost.run("click 139 57", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "type Ashes", "key ENTER", "tick");
        assertEquals(List.of("Ashes", "Oaks"), WoodPacks.list());
        // x: asks first; Esc keeps the pack, Enter deletes it
        hover(260, 100);
        // Delete opens a confirmation naming the pack; Esc and Enter decide.
        GameHost.run("click 318 57", "tick");
        assertTrue(texts().contains("Delete Oaks ?"));
        GameHost.run("esc", "tick");
        assertEquals(List.of("Ashes", "Oaks"), WoodPacks.list());
        GameHost.run("click 318 57", "key ENTER", "tick");
        assertEquals(List.of("Ashes"), WoodPacks.list());
        // The add-ons button asks the host to open the add-ons page in a browser.
        assertTrue(GameHost.run("click 580 22").contains("[open uri] https://tactile-addons.example/addons/?module=wood"));
        GameHost.run("click 790 22", "tick");
        assertEquals("screen: net.minecraft.client.gui.screens.TitleScreen (854x480)", screen());
    }

    @Test
    void packsPastTheScreenWidthWrapToANewRow() {
        // Five cards and a sixth New card need x = 90 + 166 * 5 = 920, past the 854 px width, so
        // the New card wraps to a row 166 px lower, at y = 286.
        for (String p : List.of("A", "B", "C", "D", "E")) WoodPacks.create(p);
        openAtelier();
        // five cards fill the row at 854 px: the New pack card starts the next row
        GameHost.run("click 90 286", "tick");
        assertTrue(texts().contains("New pack name"));
    }

    @Test
    void addonsModalSwitchesATreeOffAndOn() throws IOException {
        // An add-on folder with one birch model and a pack.json giving its author.
        Path addon = WoodPaths.addons().resolve("Forest");
        GameHost.model(addon.resolve("species/minecraft.birch_log/1.json"), "Tall birch", null, null, false, 6);
        Files.writeString(addon.resolve("pack.json"), "{\"author\":\"Bo\"}");
        try {
            openAtelier();
            GameHost.run("click 686 22", "click 600 185", "tick");
            assertTrue(texts().containsAll(List.of("ADD-ONS", "Forest   by Bo", "minecraft:birch_log", "Tall birch")));
            // left of the box, at the tree's row: nothing switches
            GameHost.run("click 100 233", "tick");
            assertEquals(1, SpeciesModels.of(BIRCH).size());
            // Switching a tree off writes "pack#species#id" to addons.json and hides that model;
            // switching it on again removes the entry and brings the model back.
            GameHost.run("click 300 233", "tick");
            assertTrue(Files.readString(WoodPaths.file("addons.json")).contains("Forest#minecraft:birch_log#1"));
            assertTrue(SpeciesModels.of(BIRCH).isEmpty());
            GameHost.run("click 300 233", "tick");
            assertFalse(Files.readString(WoodPaths.file("addons.json")).contains("Forest#"));
            assertEquals(1, SpeciesModels.of(BIRCH).size());
        } finally {
            // Cleanup runs even on failure, so later tests see no add-on and no addons.json.
            GameHost.wipe(addon);
            Files.delete(addon);
            Files.deleteIfExists(WoodPaths.file("addons.json"));
        }
    }

    @Test
    void catalogueAsksTheAuthorThenSearchesAndFilters() throws IOException {
        savedBeforePacks();
        // An empty author makes the catalogue ask for a name when a pack is entered.
        WoodAuthor.set("");
        openAtelier();
        newPack(0, "Oaks");
        assertTrue(texts().contains("Your name (credit on what you make)"));
        GameHost.run("type Ana", "key ENTER", "tick");
        assertEquals("Ana", WoodAuthor.get());
        assertTrue(texts().containsAll(List.of("birch", "dark_oak", "oak", "spruce")));
        // The search ignores case: "OAK" finds both dark_oak and oak.
        GameHost.run("click 560 22", "type OAK", "tick");
        List<String> found = texts();
        assertTrue(found.containsAll(List.of("dark_oak", "oak")) && !found.contains("birch") && !found.contains("spruce"), found.toString());
        // Esc closes the search and brings back the full list.
        GameHost.run("esc", "tick");
        assertTrue(texts().contains("spruce"));
        // the mod filter: only the trees with no form (the free oak)
        GameHost.run("esc", "click 470 22", "tick");
        assertTrue(texts().containsAll(List.of("FILTER BY MOD", "Minecraft", "no form")));
        // Picks "no form" and applies, leaving only the oak with its model and a header count of
        // one.
        GameHost.run("click 300 229", "click 550 310", "tick");
        List<String> shown = texts();
        assertTrue(shown.contains("Mods (1)") && shown.contains("oak"), shown.toString());
        assertFalse(shown.contains("birch") || shown.contains("spruce"), shown.toString());
    }

    @Test
    void catalogueRenamesDeletesAndStartsModels() throws IOException {
        savedBeforePacks();
        openAtelier();
        newPack(0, "Oaks");
        // Opens the birch row, then unfolds its case; each wait lets the hover layout settle
        // before the next click.
        GameHost.run("tick 5", "click 60 110");
        GameHost.run("wait 450");
        GameHost.run("click 140 90");
        GameHost.run("wait 450");
        // shows matches by prefix, so labels cut short on the card such as "Paper" still match.
        assertTrue(shows("from ..") && shows("Paper") && shows("variant"));
        hover(250, 90);
        GameHost.run("click 268 62", "tick");
        assertTrue(texts().contains("Model name"));
        // Backspaces as many times as the old name has characters.
        for (int i = 0; i < "Paper birch".length(); i++) GameHost.run("key BACKSPACE");
        GameHost.run("type Silver birch", "key ENTER", "tick");
        assertEquals("Silver birch", SpeciesModels.mine(BIRCH).get(0).name());
        hover(250, 90);
        GameHost.run("click 282 62", "tick");
        assertTrue(SpeciesModels.mine(BIRCH).isEmpty());
        // Deleting the model also removes its file from the species folder.
        assertFalse(Files.exists(SpeciesModels.dir(BIRCH).resolve("1.json")));
        // "+" starts a variant of the game's birch in the sculpt screen
        GameHost.run("wait 450");
        // The "+" on the game's birch starts a new variant in the sculpt screen.
        GameHost.run("click 262 95", "tick");
        assertEquals("screen: net.jaltator.wood.species.sculpt.SculptScreen (854x480)", screen());
        assertTrue(texts().contains("birch / birch"));
    }

    @Test
    void aScrolledCatalogueLeavesTheHeaderItsClicks() throws IOException {
        // Six birch models make the catalogue tall enough to scroll.
        for (int i = 1; i <= 6; i++)
            GameHost.model(WoodPaths.species().resolve("minecraft.birch_log/" + i + ".json"), "Birch " + i, "minecraft:birch", null, false, 6);
        openAtelier();
        newPack(0, "Birches");
        GameHost.run("scroll 400 300 -2", "tick", "click 60 60");
        GameHost.run("wait 450");
        GameHost.run("click 140 50");
        GameHost.run("wait 450");
        assertTrue(shows("Birch 5"));
        // "All mods" over the cards scrolled under the header: the filter opens, not a card
        GameHost.run("click 460 22", "tick");
        assertEquals("screen: net.jaltator.wood.client.species.AtelierScreen (854x480)", screen());
        assertTrue(texts().contains("FILTER BY MOD"));
    }

    @Test
    void unfoldingAGameCaseShowsItsImportedTree() throws Exception {
        // a fresh session: nothing read from the game yet
        for (String name : new String[] {"CACHE", "FAILED"}) {
            Field f = SpeciesVanillaCache.class.getDeclaredField(name);
            f.setAccessible(true);
            ((Map<?, ?>) f.get(null)).clear();
        }
        openAtelier();
        newPack(0, "Oaks");
        // The catalogue shows its reading message while the forms are still queued.
        assertTrue(texts().stream().anyMatch(t -> t.startsWith("reading the game's forms...")));
        GameHost.run("tick 5");
        Path cached = SpeciesModels.dir(BIRCH).resolve("_vanilla").resolve("minecraft.birch.json");
        // The imported birch is cached under the species folder's _vanilla directory with more
        // than one node.
        assertTrue(json(cached).getAsJsonArray("nodes").size() > 1);
        // grown high above the stage, then taken away again
        assertEquals(0, GameHost.count(0, 154, 96, 6, s -> !s.isAir()));
        GameHost.run("click 60 110");
        GameHost.run("wait 450");
        GameHost.run("click 140 90");
        GameHost.run("wait 450");
        assertTrue(shows("from ..") && shows("edit"));
    }

    @Test
    void publishExportsAndPostsToTheShowcase(@org.junit.jupiter.api.io.TempDir Path site) throws Exception {
        // Port 0 lets the showcase bind any free port; the system property points publishing at it
        // until the finally clears it.
        ShowcaseSite showcase = ShowcaseSite.start(site, 0);
        System.setProperty("tactilewood.showcase", showcase.address());
        try {
            savedBeforePacks();
            openAtelier();
            newPack(0, "Oaks");
            GameHost.run("click 680 22", "tick");
            // Both saved models start picked.
            assertTrue(texts().containsAll(List.of("PUBLISH", "2 model(s) picked", "Crooked oak", "Paper birch")));
            // only the birch goes
            GameHost.run("click 300 210", "click 590 300", "tick");
            Path dir = WoodPaths.export().resolve("Oaks");
            assertTrue(Files.isRegularFile(dir.resolve("species/minecraft.birch_log/1.json")));
            assertFalse(Files.exists(dir.resolve("species/minecraft.oak_log")));
            assertTrue(Files.isRegularFile(dir.resolve("leaves/paper_birch.json")));
            // The zip is written next to the export folder, named after the pack.
            assertTrue(Files.isRegularFile(dir.resolveSibling("Oaks.zip")));
            assertEquals(1, json(dir.resolve("pack.json")).get("version").getAsInt());
            // Publishing gives version 1 both to the export and to the pack's own pack.json.
            assertEquals(1, json(WoodPaths.root().resolve("Packs/Oaks/pack.json")).get("version").getAsInt());
            assertTrue(texts().contains("Describe your creation"));
            GameHost.run("type A paper birch.", "key ENTER", "tick");
            assertTrue(texts().contains("Publish \"Oaks\" ?"));
            GameHost.run("key ENTER");
            // Polls up to a hundred times, 100 ms and a tick each, for the showcase's reply.
            for (int i = 0; i < 100 && !texts().contains("\"Oaks\" is on the showcase (#1)"); i++) GameHost.run("wait 100", "tick");
            assertTrue(texts().containsAll(List.of("\"Oaks\" is on the showcase (#1)", "Published")));
            // The showcase stores the first submission under "1" with the typed description.
            assertTrue(Files.readString(site.resolve("1/submission.json")).contains("A paper birch."));
        } finally {
            showcase.stop();
            System.clearProperty("tactilewood.showcase");
        }
    }

    @Test
    void cardsShowTheFlatSketchWithoutAGpu() throws IOException {
        savedBeforePacks();
        openAtelier();
        newPack(0, "Oaks");
        GameHost.run("tick");
        // the head card of the oak row (third) carries its model: bark lines and leaf squares, no portrait
        GuiGraphicsExtractor frame = Minecraft.getInstance().lastFrame;
        // Fills with the expected colours inside the y range 282..400, the third row's card, stand
        // for its bark lines and leaf squares.
        assertTrue(frame.drawn.stream().anyMatch(d -> d.kind().equals("fill") && d.color() == 0xFF6B4F2A && d.y0() > 282 && d.y1() < 400));
        assertTrue(frame.drawn.stream().anyMatch(d -> d.kind().equals("fill") && d.color() == 0x99588A3A && d.y0() > 282 && d.y1() < 400));
        // No blit means no image, so no portrait, was drawn.
        assertTrue(frame.drawn.stream().noneMatch(d -> d.kind().equals("blit")));
    }
}
