/*
 * Tests for the /tactilewood scantest, bake and revert commands, typed through GameHost as a
 * player of the booted game. Each run returns the game's output as tagged lines such as [chat],
 * [particles] or [server], and the tests match those lines exactly or by regex. Most tests first
 * place and bake a spruce with bakedSpruce, then aim the player by teleporting with a yaw and
 * pitch. Refusals are checked against the translated text of their language keys.
 */
package net.jaltator.wood.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.jaltator.wood.GameHost;
import net.jaltator.wood.registry.ModBlocks;

/** /tactilewood scantest, bake and revert typed by the player of the booted game, and their refusals. */
class TactileWoodCommandsTest {

    @AfterEach
    void leave() { GameHost.run("title"); }

    /**
     * The expected chat line is built from the current language's text for the key, so refusal
     * checks don't depend on wording.
     */
    private static String chat(String key) { return "[chat] " + Language.getInstance().getOrDefault(key); }

    /**
     * String.matches must match the whole line, so patterns whose line continues end in ".*".
     */
    private static boolean has(List<String> out, String regex) { return out.stream().anyMatch(l -> l.matches(regex)); }

    /** A spruce at 3 64 12, baked; the player 2.5 blocks north of its trunk. */
    private static void bakedSpruce(String world) {
        // Ten ticks let the placed spruce be baked. The player stands at z 9.5, 2.5 blocks north
        // of the trunk at z 12, with yaw 0 facing south and pitch 0 level. The crosshair therefore
        // lands on the log at 3 65 12, which is the position scantest reports.
        GameHost.run("play " + world, "/place feature minecraft:spruce 3 64 12", "tick 10", "/tp 3.5 64 9.5 0 0");
    }

    @Test
    void scantestOnALogReportsTheTreeAndShowsItsRoles() {
        bakedSpruce("scan");
        List<String> out = GameHost.run("/tactilewood scantest");
        assertTrue(out.contains("[chat] === scantest @ 3, 65, 12 ==="));
        assertTrue(out.contains("[chat] Tagged root (tree): YES"));
        assertTrue(out.contains("[chat] Wood: spruce_log"));
        assertTrue(has(out, "\\[chat] Logs: \\d+ .*Feuilles : \\d+"));
        assertTrue(has(out, "\\[chat] Box: .* → .*"));
        assertTrue(has(out, "\\[chat] Server registry: owner=\\d+ \\(registered\\).*"));
        // A white dust marks the centre of the tree's root block, 3.5 64.5 12.5. Green dust is
        // matched only by colour and size.
        assertTrue(has(out, "\\[particles] minecraft:dust #FFFFFF 1.30 x1 at 3.50 64.50 12.50"));
        assertTrue(has(out, "\\[particles] minecraft:dust #33CC33 0.80 .*"));
    }

    @Test
    void scantestRefusesAirAndBlocksThatAreNoLog() {
        bakedSpruce("scanrefused");
        // Yaw 180 faces north, away from the tree, so the player looks at air. Pitch 90 looks
        // straight down at the ground under the player, which is no log.
        assertTrue(GameHost.run("/tp 3.5 64 9.5 180 0", "/tactilewood scantest").contains(chat("tactilewood.cmd.look_at_log")));
        assertTrue(GameHost.run("/tp 3.5 64 9.5 0 90", "/tactilewood scantest").contains(chat("tactilewood.cmd.not_a_log")));
        // the server console is no player
        MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
        // The server's own command source has no player, so the refusal is written to the [server]
        // output.
        assertEquals(List.of("[server] " + Language.getInstance().getOrDefault("tactilewood.cmd.player_only")), GameHost.capture(() ->
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "tactilewood scantest")));
    }

    @Test
    void bakeQueuesTaggedUnbakedTreesAndSaysSoWhenThereAreNone() {
        List<String> out = GameHost.run("play nothingtobake", "/tactilewood bake");
        // In a fresh world with no tree, bake finds no tagged root within its default radius of 4
        // chunks.
        assertTrue(has(out, "\\[chat] Tactile: Wood — no tagged root to bake in this radius \\(4 chunks\\)\\..*"));

        bakedSpruce("bake");
        GameHost.run("/tactilewood revert");
        // Reverting first leaves the tagged spruce unbaked, with no ROOT blocks around it, so bake
        // has something to queue.
        assertEquals(0, GameHost.count(3, 60, 12, 6, s -> s.is(ModBlocks.ROOT.get())));
        out = GameHost.run("/tactilewood bake 2");
        // Only the queue is built here. ROOT blocks appear only after the ten ticks below, because
        // writing is spread across ticks.
        assertTrue(out.contains("[chat] Tactile: Wood — 1 tree(s) queued for bake (radius 2 chunks). Writing is budgeted across ticks."));
        GameHost.run("tick 10");
        assertTrue(GameHost.count(3, 60, 12, 6, s -> s.is(ModBlocks.ROOT.get())) > 0);
        // baked trees are not queued again
        assertTrue(has(GameHost.run("/tactilewood bake"), "\\[chat] Tactile: Wood — no tagged root.*"));
    }

    @Test
    void chunksOutsideOneToSixteenAreRefusedByTheParser() {
        GameHost.run("play radius");
        // Brigadier limits the radius to 1 to 16. The error position counts from after the slash,
        // so "tactilewood bake " is 17 characters long and the number starts at 17, while
        // "tactilewood revert " puts it at 19.
        assertTrue(has(GameHost.run("/tactilewood bake 17"), "\\[chat] Integer must not be more than 16, found 17 at position 17: .*"));
        assertTrue(has(GameHost.run("/tactilewood revert 0"), "\\[chat] Integer must not be less than 1, found 0 at position 19: .*"));
    }

    @Test
    void revertRestoresTheBakedBlocks() {
        bakedSpruce("revert");
        // The baked tree holds blocks with PERSISTENT set to true, which revert must clear.
        assertTrue(GameHost.count(3, 60, 12, 6, s -> s.hasProperty(BlockStateProperties.PERSISTENT) && s.getValue(BlockStateProperties.PERSISTENT)) > 0);
        List<String> out = GameHost.run("/tactilewood revert 1");
        // The regex [1-9]\d* requires at least one restored block.
        assertTrue(has(out, "\\[chat] Tactile: Wood — revert: [1-9]\\d* block\\(s\\) restored \\(radius 1 chunks\\)\\."));
        assertEquals(0, GameHost.count(3, 60, 12, 6, s -> s.is(ModBlocks.ROOT.get())));
        // the plain tree again: a straight 7-log trunk
        for (int y = 64; y < 71; y++) assertTrue(GameHost.block(3, y, 12).is(Blocks.SPRUCE_LOG));
        assertEquals(7, GameHost.count(3, 60, 12, 6, s -> s.is(Blocks.SPRUCE_LOG)));
        assertEquals(0, GameHost.count(3, 60, 12, 6, s -> s.hasProperty(BlockStateProperties.PERSISTENT) && s.getValue(BlockStateProperties.PERSISTENT)));
        // A second revert finds nothing more to restore.
        assertTrue(has(GameHost.run("/tactilewood revert"), "\\[chat] Tactile: Wood — revert: 0 block\\(s\\) restored.*"));
    }
}
