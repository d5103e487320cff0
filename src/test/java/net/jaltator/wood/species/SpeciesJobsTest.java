/*
 * Drives a running game through GameHost to test species models end to end. Each test writes model
 * JSON files into the mod's folders, calls SpeciesModels.reload() so they are read, opens its own
 * world with "play <name>", and then checks three things: the chat lines and return values of the
 * species commands, the model and case keys that tree placement records in chunk attachments, and
 * the seeded pick. The model registry and GrowthSelection.freeChance are static and shared across
 * tests, so the AfterEach hook puts both back before the next test runs.
 */
package net.jaltator.wood.species;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.jaltator.wood.GameHost;
import net.jaltator.wood.WoodPaths;
import net.jaltator.wood.registry.ModAttachments;
import net.jaltator.wood.species.sculpt.SculptScreen;
import net.jaltator.wood.species.sculpt.SculptSession;
import net.jaltator.wood.tree.TreeBlocks;

/** Species models written into the game folder, then listed, reloaded, picked at placement; add-ons; free sculpt. */
class SpeciesJobsTest {

    /**
     * Species are keyed by their log block id, and own models are stored under
     * SpeciesModels.dir(species).
     */
    private static final Identifier OAK = Identifier.fromNamespaceAndPath("minecraft", "oak_log");
    private static final Identifier BIRCH = Identifier.fromNamespaceAndPath("minecraft", "birch_log");

    @AfterEach
    void leave() throws IOException {
        // pickIsSeeded... sets freeChance to 1 and then to 0. Restoring 0.05 gives every later
        // test the 5% free draw that the pick test's counts expect.
        SpeciesModels.GrowthSelection.freeChance = 0.05f;
        GameHost.wipe(WoodPaths.species());
        GameHost.wipe(WoodPaths.addons());
        Files.deleteIfExists(WoodPaths.file("addons.json"));
        // The folders are empty by now. Reloading makes the in-memory model lists match them, so
        // the next test starts with no model.
        SpeciesModels.reload();
        // Leaves the world, so the next test's "play" starts from the title screen.
        GameHost.run("title");
    }

    /**
     * The file path of an own model is the species folder plus "<id>.json". For example, own(OAK,
     * 5) resolves to 5.json, which modelFileRoundTrip compares with the path that save returns.
     */
    private static Path own(Identifier species, int id) { return SpeciesModels.dir(species).resolve(id + ".json"); }

    /** A command typed by the player: its chat lines go to out, its result comes back. */
    private static int command(String line, List<String> out) {
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        // The lambda cannot assign a local variable, so the dispatcher's result is passed out
        // through a one-cell array.
        int[] result = new int[1];
        out.addAll(GameHost.capture(() -> {
            try {
                // Runs as the first online player, as if typed in chat. A syntax error becomes an
                // AssertionError, so a bad command fails the test instead of being swallowed.
                result[0] = server.getCommands().getDispatcher().execute(line, server.getPlayerList().getPlayers().get(0).createCommandSourceStack());
            } catch (CommandSyntaxException e) {
                throw new AssertionError(e);
            }
        }));
        return result[0];
    }

    private static String modelAt(int x, int y, int z) {
        // The chunk is found with x >> 4 and z >> 4, which floors for negative values (-1 gives
        // chunk -1). Keys are packed with BlockPos.asLong. An unrecorded position gives null.
        // Values read "pack|species|id", with an empty pack for the player's own models.
        return GameHost.level().getChunk(x >> 4, z >> 4).getData(ModAttachments.TREE_MODELS).get(BlockPos.asLong(x, y, z));
    }

    private static String caseAt(int x, int y, int z) {
        return GameHost.level().getChunk(x >> 4, z >> 4).getData(ModAttachments.TREE_CASES).get(BlockPos.asLong(x, y, z));
    }

    @Test
    void listSaysNoModelThenOneLinePerModel() {
        GameHost.run("play specieslist");
        List<String> out = new ArrayList<>();
        // With no model, the command returns 0 and prints a single line.
        assertEquals(0, command("tactilewood species list", out));
        assertEquals(List.of("[chat] Tactile: Wood — no model. Every tree is the one the game placed, with the global settings."), chatOf(out));

        // Judging by the list output, a null case makes the model free, and the boolean is
        // replacesVanilla.
        GameHost.model(own(OAK, 1), "Tall oak", "minecraft:oak", null, true, 9);
        GameHost.model(own(OAK, 2), "Wild oak", null, null, false, 7);
        SpeciesModels.reload();
        out.clear();
        // The return value counts models, not species: two oak models under one species give 2.
        assertEquals(2, command("tactilewood species list", out));
        assertEquals(List.of("[chat] === models (1 species) ===", "[chat]   minecraft:oak_log",
                "[chat]       · 1 — Tall oak  [minecraft:oak]  replaces the game  — follows the global settings",
                "[chat]       · 2 — Wild oak  [free]  — follows the global settings"), chatOf(out));
    }

    @Test
    void listShowsTheAddonModelsThatPickingSees() {
        // Add-on layout: addons/<pack>/species/<namespace.path>/<id>.json, with the ':' of the
        // species id written as '.'.
        GameHost.model(WoodPaths.addons().resolve("forest/species/minecraft.birch_log/1.json"), "Pack birch", "minecraft:birch", null, true, 8);
        SpeciesModels.reload();
        GameHost.run("play specieslistaddon");
        List<String> out = new ArrayList<>();
        assertEquals(1, command("tactilewood species list", out));
        assertEquals(List.of("[chat] === models (1 species) ===", "[chat]   minecraft:birch_log",
                "[chat]       · 1 — Pack birch  [minecraft:birch]  replaces the game  — follows the global settings"), chatOf(out));
    }

    /**
     * The captured output holds more than chat, so only lines tagged "[chat]" are compared.
     */
    private static List<String> chatOf(List<String> out) { return out.stream().filter(l -> l.startsWith("[chat]")).toList(); }

    @Test
    void reloadReadsChangedFilesAgain() {
        GameHost.model(own(OAK, 1), "Tall oak", "minecraft:oak", null, true, 9);
        GameHost.run("play speciesreload");
        // The first read happens before the files change, so the checks below prove that the
        // reload command reads the disk again.
        SpeciesModels.reload();
        GameHost.model(own(OAK, 1), "Renamed oak", "minecraft:oak", null, false, 9);
        GameHost.model(own(BIRCH, 1), "Birch", "minecraft:birch", null, false, 8);
        List<String> out = new ArrayList<>();
        // 2 is the model count after the reload: the renamed oak plus the new birch.
        assertEquals(2, command("tactilewood species reload", out));
        assertTrue(out.contains("[chat] Tactile: Wood — 2 model(s) reloaded. Trees ALREADY baked keep their shape (frozen in the world): the new values apply to later scans and to generation."));
        SpeciesModels.Model m = SpeciesModels.mine(OAK).get(0);
        assertEquals("Renamed oak", m.name());
        assertFalse(m.replacesVanilla());
    }

    @Test
    void placementPicksTheModelRecordsItAndStampsIt() {
        GameHost.model(own(OAK, 1), "Tall oak", "minecraft:oak", null, true, 9);
        SpeciesModels.reload();
        // The oak case has a model that replaces the game tree, while birch has none. The trees
        // stand 10 blocks apart, so their counts do not overlap.
        GameHost.run("play speciespick", "/place feature minecraft:oak 5 64 5", "/place feature minecraft:birch 15 64 5");
        // the oak: its model recorded on the root, its wood stamped 9 high with persistent leaves, before any bake tick
        assertEquals("|minecraft:oak_log|1", modelAt(5, 64, 5));
        assertEquals("minecraft:oak", caseAt(5, 64, 5));
        assertTrue(TreeBlocks.isLog(GameHost.block(5, 73, 5)));
        // Persistent leaves mark the model's stamped crown. The game's own birch below has none.
        assertTrue(GameHost.count(5, 70, 5, 4, s -> TreeBlocks.isLeaf(s) && s.getValue(BlockStateProperties.PERSISTENT)) > 20);
        // the birch has no model: the game's tree stays, 6 high
        assertNull(modelAt(15, 64, 5));
        assertEquals("minecraft:birch", caseAt(15, 64, 5));
        // The game birch's log ends at y 69, so its trunk is shorter than the model oak's.
        assertTrue(TreeBlocks.isLog(GameHost.block(15, 69, 5)));
        assertFalse(TreeBlocks.isLog(GameHost.block(15, 70, 5)));
        assertEquals(0, GameHost.count(15, 64, 5, 4, s -> TreeBlocks.isLeaf(s) && s.getValue(BlockStateProperties.PERSISTENT)));
    }

    @Test
    void addonModelsTakePartInThePickUnlessSwitchedOff() {
        Path pack = WoodPaths.addons().resolve("forest");
        GameHost.write(pack.resolve("pack.json"), "{\"author\": \"Ana\"}");
        // Both models replace the game and share the birch case, so every placement gets one of
        // them and never null.
        GameHost.model(pack.resolve("species/minecraft.birch_log/1.json"), "Pack birch", "minecraft:birch", null, true, 8);
        GameHost.model(pack.resolve("species/minecraft.birch_log/2.json"), "Other birch", "minecraft:birch", null, true, 10);
        SpeciesModels.reload();
        GameHost.run("play speciesaddons");
        Set<String> picked = new HashSet<>();
        // Eight trees, at x = 0, 12, …, 84, give the pick enough draws to land on both models.
        for (int x = 0; x < 96; x += 12) {
            GameHost.run("/place feature minecraft:birch " + x + " 64 5");
            picked.add(modelAt(x, 64, 5));
        }
        assertEquals(Set.of("forest|minecraft:birch_log|1", "forest|minecraft:birch_log|2"), picked);

        // A disabled entry is written "pack#species#id". It removes only model 2 from the pick.
        GameHost.write(WoodPaths.file("addons.json"), "{\"disabled\": [\"forest#minecraft:birch_log#2\"]}");
        SpeciesModels.reload();
        picked.clear();
        for (int x = 0; x < 96; x += 12) {
            // A new row at z 25, so the new trees do not land on the first row's blocks.
            GameHost.run("/place feature minecraft:birch " + x + " 64 25");
            picked.add(modelAt(x, 64, 25));
        }
        assertEquals(Set.of("forest|minecraft:birch_log|1"), picked);
    }

    /** The debug quads the level's frame gets from the mod's custom geometry hooks. */
    private static int overlays() {
        RenderType quads = RenderTypes.debugQuads();
        int[] n = new int[1];
        // Posts the event with an empty render state and counts only the submissions in the debug
        // quads render type. An open sculpt specimen adds one, and leaving removes it.
        NeoForge.EVENT_BUS.post(new SubmitCustomGeometryEvent(new LevelRenderState(), new PoseStack(),
                (pose, type, renderer) -> { if (type == quads) n[0]++; }));
        return n[0];
    }

    @Test
    void sculptStartsLoadsAndLeavesFreeMode() {
        // Sculpt specimens live in species/sculpt and are loaded by file name without ".json".
        GameHost.model(WoodPaths.species().resolve("sculpt").resolve("willow.json"), "willow", null, null, false, 6);
        GameHost.run("play speciessculpt");
        int before = overlays();
        List<String> out = GameHost.run("/tactilewood sculpt new");
        assertTrue(out.contains("[chat] Tactile: Wood — new free specimen at your feet."));
        assertTrue(Minecraft.getInstance().screen instanceof SculptScreen);
        assertEquals(before + 1, overlays());

        // Loading after a teleport shows that load works away from the first specimen's spot.
        out = GameHost.run("/tp 20 64 20", "/tactilewood sculpt load willow");
        assertTrue(out.contains("[chat] Tactile: Wood — specimen willow opened (4 nodes)."));
        // with its foliage, as the screen's Open loads it: the model's tuft of 59 cells at the top
        assertEquals(59, SculptSession.foliage().tuft(2).size());
        assertTrue(Minecraft.getInstance().screen instanceof SculptScreen);
        assertTrue(GameHost.run("/tactilewood sculpt load nothing").contains(
                "[chat] Tactile: Wood — no readable specimen \"nothing\" in " + WoodPaths.species().resolve("sculpt") + "."));

        out = GameHost.run("/tactilewood sculpt leave");
        assertTrue(out.contains("[chat] Tactile: Wood — free mode left."));
        assertEquals(before, overlays());
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void caseIndexGroupsTreeFeaturesByTheirJsonWithoutDecorators() {
        GameHost.model(own(OAK, 1), "Tall oak", "minecraft:oak", null, true, 9);
        SpeciesModels.reload();
        GameHost.run("play speciescases", "/place feature minecraft:oak_bees_005 5 64 5");
        // the oak with bees is the oak but for its decorators: the same case, so the oak's model
        assertEquals("minecraft:oak", caseAt(5, 64, 5));
        assertEquals("|minecraft:oak_log|1", modelAt(5, 64, 5));
        var features = GameHost.level().registryAccess().lookup(Registries.CONFIGURED_FEATURE).orElseThrow();
        ConfiguredFeature<?, ?> bees = features.getValue(Identifier.fromNamespaceAndPath("minecraft", "oak_bees_005"));
        // caseOf ignores decorators, so oak_bees_005 resolves to the plain oak case and takes the
        // oak's model.
        assertEquals("minecraft:oak", SpeciesCases.caseOf((TreeConfiguration) bees.config()));
        assertEquals(OAK, SpeciesCases.speciesOf((TreeConfiguration) bees.config()));
        // Oak logs have exactly one case, the bees variant folding into it.
        assertEquals(List.of("minecraft:oak"), SpeciesCases.casesOf(OAK).stream().map(SpeciesCases.TreeCase::name).toList());
    }

    @Test
    void pickIsSeededLeavesTheGameItsSlotAndDrawsFreeModelsAtTheirChance() {
        GameHost.run("play speciesrules");
        GameHost.model(own(OAK, 1), "Tall oak", "minecraft:oak", null, false, 9);
        GameHost.model(own(OAK, 2), "Wild oak", null, null, false, 7);
        SpeciesModels.reload();
        int game = 0, free = 0, tall = 0;
        // Model 1 is case-bound without replacing the game, and model 2 is free. The first pick
        // must match the second pick for the same seed, so picks are deterministic.
        for (long seed = 0; seed < 2000; seed++) {
            SpeciesModels.Model m = SpeciesModels.pick(OAK, "minecraft:oak", seed);
            assertEquals(m, SpeciesModels.pick(OAK, "minecraft:oak", seed));
            if (m == null) game++;
            else if (m.id() == 2) free++;
            else tall++;
        }
        // 5% free, then the game's tree and the case model half each
        assertTrue(free > 60 && free < 150, "free " + free);
        assertTrue(game > 800 && tall > 800, game + " / " + tall);
        // another case: only the free draw
        assertNull(SpeciesModels.pick(OAK, "minecraft:spruce", 1));

        SpeciesModels.GrowthSelection.freeChance = 1;
        // At chance 1, the free model wins even for a case that has no model.
        assertEquals(2, SpeciesModels.pick(OAK, "minecraft:spruce", 1).id());
        SpeciesModels.GrowthSelection.freeChance = 0;
        GameHost.model(own(OAK, 1), "Tall oak", "minecraft:oak", null, true, 9);
        SpeciesModels.reload();
        // With free draws off and model 1 now replacing the game, the game's half disappears, so
        // every seed yields id 1.
        for (long seed = 0; seed < 200; seed++) assertEquals(1, SpeciesModels.pick(OAK, "minecraft:oak", seed).id());
    }

    @Test
    void modelFileRoundTrip() throws IOException {
        GameHost.run("play speciesfile");
        GameHost.model(own(OAK, 4), "Tall oak", "minecraft:oak", null, true, 9);
        SpeciesModels.reload();
        SpeciesModels.Model m = SpeciesModels.mine(OAK).get(0);
        JsonObject params = new JsonObject();
        // Saving with id 0 gives the next id after the highest existing one: here 4 becomes 5. The
        // copy then comes second in mine(OAK).
        Path f = SpeciesModels.save(OAK, 0, "Copy", m.caseName(), true, m.tree(), m.foliage(), "willow", params);
        assertEquals(own(OAK, 5), f);
        SpeciesModels.Model back = SpeciesModels.mine(OAK).get(1);
        assertEquals(5, back.id());
        assertEquals("Copy", back.name());
        assertEquals("minecraft:oak", back.caseName());
        assertTrue(back.replacesVanilla());
        assertEquals("willow", back.leaf());
        assertEquals(m.tree().nodes(), back.tree().nodes());
        assertEquals(m.foliage().tuft(2), back.foliage().tuft(2));
        assertNotNull(back.archetype());
    }
}
