/*
 * Drives the booted game through GameHost command scripts and checks the client's printed render
 * lines. Each test runs commands, picks one section's line by its section coordinates, and pulls
 * counts or colours out of it with regular expressions. The tuner's static fields are saved before
 * each test and put back after it, so tuner settings changed through clicks do not reach the next
 * test. Tests that need a tree call bakedSpruce, which places a spruce, lets the bake settle and
 * draws one frame with the player facing the trunk. Perf logs, the client scan command and the
 * options notice are checked through the same printed output.
 */
package net.jaltator.wood.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.jaltator.wood.GameHost;
import net.jaltator.wood.client.texture.WoodTuftSprites;
import net.jaltator.wood.entity.FallingBranchEntity;
import net.jaltator.wood.entity.LogPieceEntity;
import net.jaltator.wood.tree.TextureParams;
import net.jaltator.wood.tree.WoodTreeLogs;

/** The client's drawing jobs through the booted game's render line: tree geometry, leaf tints, tuft sprites,
 *  the fall and its pieces, perf logs, the client scan test and the one-time notice. */
class WoodRenderJobsTest {

    /**
     * Matcher.matches() must cover the whole line, hence the leading and trailing ".*"; the group
     * is the six lowercase hex digits after "tints mean #".
     */
    private static final Pattern TINT = Pattern.compile(".*, tints mean #([0-9a-f]{6}),.*");
    /**
     * Reads SOLID only when it is the first entry of the models map, closed by a comma or a brace;
     * "models {SOLID=120, CUTOUT=30}" gives 120, while a line with another layer first does not
     * match.
     */
    private static final Pattern SOLID_QUADS = Pattern.compile(".*: models \\{SOLID=(\\d+)[,}].*");
    /**
     * Captures the vertex count after "added SOLID"; "; added SOLID 96 vertices" gives 96.
     */
    private static final Pattern SOLID_ADDED = Pattern.compile(".*; added SOLID (\\d+) vertices.*");

    /**
     * Tuner field values captured by keepTuner, keyed by the reflected Field, handed back to
     * restoreTuner after the test.
     */
    private Map<Field, Object> before;

    /**
     * Runs before every test, so every change a test makes to the captured tuner fields is undone
     * in restore.
     */
    @BeforeEach
    void keep() { before = GameHost.keepTuner(); }

    @AfterEach
    void restore() { GameHost.restoreTuner(before); }

    /** The render line of a section, or "" when it printed none. */
    private static String section(List<String> out, int x, int y, int z) {
        // The trailing ": " keeps section 0 4 0 from also matching a line such as "section 0 4 05:
        // ". Only the first matching line is used.
        String head = "  section " + x + " " + y + " " + z + ": ";
        return out.stream().filter(l -> l.startsWith(head)).findFirst().orElse("");
    }

    private static int solidQuads(String line) {
        Matcher m = SOLID_QUADS.matcher(line);
        // No match reads as 0, so a missing or differently shaped line fails the "> 0" and
        // comparison asserts instead of throwing.
        return m.matches() ? Integer.parseInt(m.group(1)) : 0;
    }

    private static int solidAdded(String line) {
        Matcher m = SOLID_ADDED.matcher(line);
        // Same rule as solidQuads: an absent line or count yields 0.
        return m.matches() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** A world with a spruce at (5, 64, 5) baked and drawn once (its background scans applied), the player facing its trunk with an axe. */
    private static List<String> bakedSpruce(String world) {
        // The spruce at (5, 64, 5) lies in section (0, 4, 0), since 5 / 16 = 0 and 64 / 16 = 4;
        // forty ticks give the bake time to write its blocks.
        GameHost.run("play " + world, "/place feature minecraft:spruce 5 64 5", "tick 40");
        // Lets pending background work finish before the frame is drawn, so the render line
        // reflects the finished bake.
        GameHost.settle();
        // Yaw 0 faces +z, so from z = 3.5 the player looks at the trunk at z = 5; pitch 20 tilts
        // the view down a little. The axe is given for the chop tests that follow.
        return GameHost.run("/give minecraft:iron_axe", "/tp 5.5 64 3.5 0 20", "tick 1", "render");
    }

    @Nested
    class TreeRendering {
        @Test
        void bakedTreeIsDrawnAsPrismsAndTuftsWithAllItsLogCubesMasked() {
            // The blocks the bake writes over several ticks reach the client cache, scanned in the background or not.
            for (boolean background : new boolean[]{true, false}) {
                // Each mode gets its own world name, "render_tree_true" or "render_tree_false", so
                // the second pass starts from a fresh world.
                WoodDebugParams.scanAsync = background;
                String trunk = section(bakedSpruce("render_tree_" + background), 0, 4, 0);
                // The box 0..15, 64..79, 0..15 is exactly section (0, 4, 0), so this counts the
                // registered logs that the section's line should report.
                int logs = WoodTreeLogs.registeredIn(GameHost.level(), 0, 64, 0, 15, 79, 15).size();
                assertTrue(solidAdded(trunk) > 0, trunk);
                // Every registered log of the section must appear under "none from" with exactly
                // that count; more than ten rules out a tree too small to tell anything.
                assertTrue(logs > 10 && trunk.matches(".*none from \\{[^}]*minecraft:spruce_log=" + logs + "[,}].*"), logs + " logs: " + trunk);
                // Leaves must be reshaped in place and the section must emit at least one CUTOUT
                // quad for them.
                assertTrue(trunk.matches(".*models \\{[^}]*CUTOUT=[1-9]\\d*.*reshaped in place \\{[^}]*minecraft:spruce_leaves=[1-9].*"), trunk);
            }
        }

        @Test
        void wallTorchOnTheTrunkIsMovedAndALoneLogKeepsItsCube() {
            bakedSpruce("render_torch");
            // A north-facing wall torch hangs on the block south of it, here the trunk block at
            // (5, 66, 5).
            String torch = section(GameHost.run("/setblock 5 66 4 minecraft:wall_torch[facing=north]", "tick 1", "render"), 0, 4, 0);
            assertTrue(torch.matches(".*reshaped in place \\{[^}]*minecraft:wall_torch=1[,}].*"), torch);
            // (13, 64, 13) is in the same section but not part of the tree, so this log is not
            // registered and keeps its plain cube.
            String lone = section(GameHost.run("/setblock 13 64 13 minecraft:oak_log", "tick 1", "render"), 0, 4, 0);
            assertFalse(lone.contains("minecraft:oak_log"), lone);
            // Its cube shows but its bottom, on the grass.
            assertEquals(solidQuads(torch) + 5, solidQuads(lone), lone);
        }

        @Test
        void withTreeRenderingOffAWallTorchOnTheTrunkKeepsItsPlace() {
            bakedSpruce("render_torch_off");
            // The options screen: "Tree Rendering" off, then Done.
            GameHost.run("mods", "tick", "click 400 130", "click 400 280");
            String torch = section(GameHost.run("/setblock 5 66 4 minecraft:wall_torch[facing=north]", "tick 1", "render"), 0, 4, 0);
            // With tree rendering off the torch is not reshaped, so its name appears nowhere in
            // the section's line.
            assertFalse(torch.contains("minecraft:wall_torch"), torch);
        }

        @Test
        void chopNotchChangesTheTrunkGeometry() {
            int whole = solidAdded(section(bakedSpruce("render_chop"), 0, 4, 0));
            // One attack and two ticks make the first notch, which the overlay reports.
            List<String> out = GameHost.run("attack", "tick 2", "render");
            assertTrue(out.contains("[overlay] Chop 1 of 7"), out.toString());
            int notched = solidAdded(section(out, 0, 4, 0));
            // The notch cuts into the prism, which adds faces, so SOLID vertices rise.
            assertTrue(notched > whole, whole + " -> " + notched);
        }
    }

    @Nested
    class LeafTints {
        @Test
        void twoTreesGetTheirOwnLeafColour() {
            // The second spruce at (40, 64, 40) falls in section (2, 4, 2), since 40 / 16 = 2.
            GameHost.run("play render_tints", "/place feature minecraft:spruce 5 64 5", "/place feature minecraft:spruce 40 64 40", "tick 40");
            GameHost.settle();
            List<String> out = GameHost.run("render");
            Matcher a = TINT.matcher(section(out, 0, 4, 0)), b = TINT.matcher(section(out, 2, 4, 2));
            assertTrue(a.matches() && b.matches(), out.toString());
            // Each tree's mean tint must differ from the other's, and the first must also differ
            // from the fixed colour.
            assertNotEquals(a.group(1), b.group(1));
            assertNotEquals("48b518", a.group(1));
        }

        @Test
        void biomeTintOffLeavesThePaintedTuftsUntinted() {
            GameHost.run("play render_untinted", "/place feature minecraft:spruce 5 64 5", "tick 40");
            // The tuner's Foliage tab: "Biome tint" -.
            String tree = section(GameHost.run("/tactilewood tuner", "tick", "click 330 28", "click 205 158", "esc", "tick", "render"), 0, 4, 0);
            assertTrue(tree.contains("reshaped in place"), tree);
            assertFalse(tree.contains("tints"), tree);
        }

        @Test
        void aBlockPlacedOverALeafShadesItAtTheNextRebuild() {
            // A single leaf block with open sky above; its tint is read, then read again after
            // stone covers it.
            GameHost.run("play render_covered", "/setblock 5 64 5 minecraft:oak_leaves", "tick");
            Matcher open = TINT.matcher(section(GameHost.run("render"), 0, 4, 0));
            Matcher covered = TINT.matcher(section(GameHost.run("/setblock 5 65 5 minecraft:stone", "tick", "render"), 0, 4, 0));
            assertTrue(open.matches() && covered.matches());
            assertNotEquals(open.group(1), covered.group(1));
        }

        @Test
        void colourVariationOffTakesTheBarkTintOffTheTreeItKeeps() {
            String tinted = section(bakedSpruce("render_variation_off"), 0, 4, 0);
            // The tuner's Variation tab: "Colour variation" - from 1 down to 0.
            List<String> lines = new java.util.ArrayList<>(List.of("/tactilewood tuner", "tick", "click 200 28"));
            // Twenty presses on the minus button bring the value down to 0.
            lines.addAll(java.util.Collections.nCopies(20, "click 205 200"));
            lines.addAll(List.of("esc", "tick 40", "render"));
            String plain = section(GameHost.run(lines.toArray(String[]::new)), 0, 4, 0);
            assertTrue(plain.contains("added SOLID"), plain);
            // Only the part from "added SOLID" on is compared, so the check looks at the emitted
            // vertices and not at the counts before them.
            assertNotEquals(tinted.substring(tinted.indexOf("added SOLID")), plain.substring(plain.indexOf("added SOLID")));
        }
    }

    @Nested
    class TuftSprites {
        private static TextureAtlasSprite sprite(Identifier id) {
            // Looks the sprite up in the block atlas; an id the atlas lacks gives the
            // missing-texture sprite, which the oak_log check depends on.
            return Minecraft.getInstance().getAtlasManager().get(new SpriteId(TextureAtlas.LOCATION_BLOCKS, id));
        }

        @Test
        void everyLeafTextureOfThePacksGetsATuftOfOpaqueOrClearPixelsAndAnAccentSprite() {
            for (String leaves : List.of("oak_leaves", "spruce_leaves", "birch_leaves", "dark_oak_leaves")) {
                Identifier texture = Identifier.fromNamespaceAndPath("minecraft", "block/" + leaves);
                TextureAtlasSprite tuft = sprite(WoodTuftSprites.tuftIdFor(texture));
                assertEquals(WoodTuftSprites.tuftIdFor(texture), tuft.contents().name());
                // The tuft is 16 texels scaled by the upscale factor, e.g. 64 wide when upscale is
                // 4.
                assertEquals(16 * TextureParams.upscale, tuft.contents().width());
                assertEquals(WoodTuftSprites.accentIdFor(texture), sprite(WoodTuftSprites.accentIdFor(texture)).contents().name());
            }
            // only leaf textures get tufts
            Identifier log = WoodTuftSprites.tuftIdFor(Identifier.fromNamespaceAndPath("minecraft", "block/oak_log"));
            // A log texture gets no tuft, so its tuft id resolves to the missing-texture sprite.
            assertEquals(MissingTextureAtlasSprite.getLocation(), sprite(log).contents().name());

            var img = sprite(WoodTuftSprites.tuftIdFor(Identifier.fromNamespaceAndPath("minecraft", "block/oak_leaves"))).contents().getOriginalImage();
            int opaque = 0;
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++) {
                    // The unsigned shift takes the top byte as alpha in 0..255; a signed shift
                    // would make opaque pixels negative.
                    int a = img.getPixel(x, y) >>> 24;
                    assertTrue(a == 0 || a == 255, "alpha " + a);
                    if (a == 255) opaque++;
                }
            // At least one opaque pixel, so the tuft is not blank.
            assertTrue(opaque > 0);
        }
    }

    @Nested
    class FallAndPieces {
        @Test
        void fellAnimatesTheTreeThenEnds() {
            bakedSpruce("render_fall");
            // Chops until the tree falls, then a frame while it falls.
            boolean fell = false;
            // Up to forty rounds of holding the attack five ticks, stopping at the first fall
            // packet cut at (5, 65, 5).
            for (int i = 0; i < 40 && !fell; i++)
                fell = GameHost.run("hold 5").stream().anyMatch(l -> l.startsWith("[packet] FallPayload[cut=BlockPos{x=5, y=65, z=5}"));
            assertTrue(fell);
            String falling = section(GameHost.run("render"), 0, 4, 0);
            // While falling, the tree is drawn as CUTOUT vertices, and its leaves get no block
            // models.
            assertTrue(falling.matches(".*; added CUTOUT [1-9]\\d* vertices.*"), falling);
            assertTrue(falling.matches(".*none from \\{[^}]*minecraft:spruce_leaves=[1-9].*"), falling);
            // Forty ticks later the fall is over and the section adds no CUTOUT vertices.
            assertFalse(section(GameHost.run("tick 40", "render"), 0, 4, 0).contains("added CUTOUT"));
        }

        @Test
        void logPieceAndFallingBranchRenderersEmitTheirMeshes() {
            GameHost.run("play render_pieces");
            var level = GameHost.level();
            // The assert below expects this call to leave exactly two log_piece entities.
            LogPieceEntity.split(level, 3.5, 64.05, 3.5, Blocks.OAK_LOG, 2, level.getRandom());
            // A branch from (6, 66, 3) to (9, 67, 3), with its renderer expected to emit a mesh.
            FallingBranchEntity.spawn(level, new BlockPos(6, 66, 3), new BlockPos(9, 67, 3), Blocks.OAK_LOG, 0.2f, 1, 2);
            List<String> out = GameHost.run("render");
            // Each piece must print its own line with a non-zero vertex count.
            assertEquals(2, out.stream().filter(l -> l.matches("  entity tactilewood:log_piece at .*: solid_moving_block [1-9]\\d* vertices")).count(), out.toString());
            assertTrue(out.stream().anyMatch(l -> l.matches("  entity tactilewood:falling_branch at .*: solid_moving_block [1-9]\\d* vertices")), out.toString());
        }
    }

    @Test
    void perfLogsPrintTheirPeriodicSummaries() {
        // The flag is cleared right after the run and before the asserts, so a failing assert
        // still leaves it off.
        WoodDebugParams.perfLogs = true;
        // A window with work in it: a tree scanned, its sections built.
        List<String> out = GameHost.run("play render_perf", "/place feature minecraft:spruce 5 64 5", "tick 10", "render", "tick 200");
        WoodDebugParams.perfLogs = false;
        assertTrue(out.stream().anyMatch(l -> l.contains("Tactile: Wood [PERF client 5s] scans=")), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.contains("Tactile: Wood [PERF client 5s]   images : ")), out.toString());
    }

    @Test
    void perfLogsCountTheChunksOfTheirOwnWindowOnly() {
        WoodDebugParams.perfLogs = true;
        // Two walks onto new ground, each in a logged window; between them a walk back, in a window
        // with nothing to log.
        List<String> out = GameHost.run("tick", "play render_perf_chunks trees", "tick 100", "/tp 0.5 64 600", "tick 100",
                "/tp 0.5 64 0.5", "tick 100", "/tp 0.5 64 1200", "tick 100");
        WoodDebugParams.perfLogs = false;
        // Drops everything from " — " on, so only the leading part of each per-chunk line is
        // compared.
        List<String> perChunk = out.stream().filter(l -> l.contains("[PERF serveur 5s]   PAR CHUNK : ")).map(l -> l.replaceAll(" — .*", "")).toList();
        // The walk back logs nothing, so the last two lines come from the two walks onto new
        // ground; each must count only its own window's chunks, giving equal lines. At least two
        // such lines are needed, or get throws.
        assertEquals(perChunk.get(perChunk.size() - 2), perChunk.getLast(), out.toString());
    }

    @Nested
    class ScanTestClient {
        @Test
        void onALogAndOnALeafItPrintsItsDiagnosticsOnAnythingElseItSaysSo() {
            bakedSpruce("render_scan");
            List<String> log = GameHost.run("/tactilewood scantestclient");
            // At pitch 20 from (5.5, 64, 3.5) the targeted block is the trunk at (5, 65, 5).
            assertTrue(log.contains("[chat] === scantest CLIENT @ 5, 65, 5 ==="), log.toString());
            assertTrue(log.contains("[chat] Wood: minecraft:spruce_log  |  masked by the index: YES"), log.toString());
            assertTrue(log.stream().anyMatch(l -> l.startsWith("[chat] CLIENT summary: ")), log.toString());
            // Moving up to y 70 puts a leaf of the crown in view.
            List<String> leaf = GameHost.run("/tp 5.5 70 3.5 0 20", "tick 1", "/tactilewood scantestclient");
            assertTrue(leaf.stream().anyMatch(l -> l.startsWith("[chat] === scantest CLIENT (leaf) @ ")), leaf.toString());
            assertTrue(leaf.stream().anyMatch(l -> l.startsWith("[chat] Nearest registered log: ")), leaf.toString());
            // on anything else it says so
            List<String> out = GameHost.run("/tp 0.5 64 0.5 0 90", "tick 1", "/tactilewood scantestclient");
            assertTrue(out.contains("[chat] The targeted block is neither a log nor a leaf."), out.toString());
        }
    }

    @Test
    void optionsNoticeShowsOnceAndNotAfterARestart() {
        String notice = "[chat] Tactile: Wood — tree display options are in Mods > Tactile: Wood > Config.";
        // Clears the seen flag so the notice may show in this run.
        WoodNotices.optionsHintSeen = false;
        List<String> first = GameHost.run("tick", "play render_notice", "tick 121");
        // Exactly one notice in the first visit, however long the visit runs.
        assertEquals(1, first.stream().filter(notice::equals).count(), first.toString());
        // A second visit in the same session stays silent.
        assertFalse(GameHost.run("title", "tick", "play render_notice", "tick 130").contains(notice));
        // A new start reads the flag back from tuner.json.
        WoodNotices.optionsHintSeen = false;
        // Reloading the config must set the flag back to seen from the saved file, since the
        // in-memory flag was just cleared.
        WoodTunerConfig.load();
        assertFalse(GameHost.run("title", "tick", "play render_notice", "tick 130").contains(notice));
    }

    @Test
    void optionsNoticeWaitsUntilTheWorkshopGivesTheSettingsBack() {
        String notice = "[chat] Tactile: Wood — tree display options are in Mods > Tactile: Wood > Config.";
        WoodNotices.optionsHintSeen = false;
        // Its delay runs out in the species workshop, then two visits to a world.
        List<String> out = GameHost.run("title", "tick", "click 835 10", "tick 140", "title", "tick",
                "play render_notice_workshop", "tick 130", "title", "tick", "play render_notice_workshop", "tick 130");
        assertEquals(1, out.stream().filter(notice::equals).count(), out.toString());
    }
}
