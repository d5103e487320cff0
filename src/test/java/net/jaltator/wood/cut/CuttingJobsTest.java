/*
 * Tests for the tree-cutting jobs, played through GameHost commands in a booted game. Most tests
 * place an oak at ROOT and aim the player at CUT. Presses are sent with "attack" or "hold", spaced
 * by ticks, and checks run on the tagged output lines and on the server and client level state.
 * Some tests change static CutParams fields, which leave() restores after every test.
 * Save-and-load tests leave to the title with work in flight, and may rewrite the saved level.json
 * before loading it again. The nested Rules class checks the cooldown, the chop count formula and
 * the fall side on their own.
 */
package net.jaltator.wood.cut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.FMLPaths;
import net.jaltator.wood.GameHost;
import net.jaltator.wood.client.WoodFallAnim;
import net.jaltator.wood.registry.ModAttachments;
import net.jaltator.wood.registry.ModBlocks;
import net.jaltator.wood.tree.CutParams;
import net.jaltator.wood.tree.DetectedTree;
import net.jaltator.wood.tree.TreeBlocks;
import net.jaltator.wood.tree.TreeScanner;
import net.jaltator.wood.tree.WoodFelledLogs;
import net.jaltator.wood.tree.WoodTreeLogs;

/** The cutting jobs played from the console of the booted game, on an oak placed at 3 64 0 and cut at 3 65 0. */
class CuttingJobsTest {
    /**
     * CUT is one block above ROOT. With the player standing on the ground level with ROOT and
     * looking straight ahead, the crosshair lands on CUT.
     */
    private static final BlockPos ROOT = new BlockPos(3, 64, 0), CUT = ROOT.above();
    /**
     * Group 1 is the hit just counted and group 2 the number of hits the tree needs.
     */
    private static final Pattern CHOP = Pattern.compile("\\[overlay] Chop (\\d+) of (\\d+)");

    @AfterEach
    void leave() {
        // These CutParams fields are static, so a value a test sets would carry into later tests
        // unless it is put back here.
        CutParams.giantLimit = 0;
        CutParams.branchHitScale = 0.3f;
        CutParams.regrowTicks = 24000;
        CutParams.crownWither = 200;
        CutParams.crownWitherSpread = 60;
        GameHost.run("title");
    }

    /** A world with the oak baked, the player west of the cut looking east at it (so the tree falls south). */
    private static void oak(String world, String... more) {
        // Yaw -90 faces east, so the player at x 1.5 looks at the trunk at x 3. The extra commands
        // run afterwards in the same world.
        GameHost.run("play " + world, "/place feature minecraft:oak 3 64 0", "tick 10", "/tp 1.5 64 0.5 -90 0");
        GameHost.run(more);
    }

    private static long count(List<String> out, String prefix) { return out.stream().filter(l -> l.startsWith(prefix)).count(); }

    /** Presses on the cut, a cooldown apart, until the tree falls; the output of them all. */
    private static List<String> chopDown() {
        List<String> out = new ArrayList<>();
        // Each round is one press plus six ticks, so that the cooldown has passed before the next
        // press. The loop stops as soon as a FallPayload line appears, or after 40 rounds, and the
        // caller checks the fall itself.
        for (int i = 0; i < 40 && out.stream().noneMatch(l -> l.startsWith("[packet] FallPayload")); i++) out.addAll(GameHost.run("attack", "tick 6"));
        return out;
    }

    @Test
    void survivalPressCountsAHitOnlyWithAnAxe() {
        oak("chop");
        // With a bare hand in survival the press is refused and no chop is counted.
        List<String> out = GameHost.run("attack");
        assertTrue(out.contains("[overlay] You need an axe to chop this tree."));
        assertEquals(0, count(out, "[overlay] Chop"));

        // Six ticks first let the bare-hand press's cooldown run out. The first axe hit then
        // counts 1 of 8, and the log stays standing.
        out = GameHost.run("tick 6", "/give minecraft:iron_axe", "attack");
        assertTrue(out.contains("[overlay] Chop 1 of 8"));
        assertTrue(out.contains("[sound] minecraft:item.axe.strip at 3.50 65.50 0.50"));
        assertTrue(TreeBlocks.isLog(GameHost.level().getBlockState(CUT)));
    }

    @Test
    void giantTreeIsTooMassive() {
        // With the limit lowered to 20 the dark oak is refused as too massive, and no chop is
        // counted.
        CutParams.giantLimit = 20;
        List<String> out = GameHost.run("play giant", "/place feature minecraft:dark_oak 3 64 0", "tick 10",
                "/tp 1.5 64 0.5 -90 0", "/give minecraft:iron_axe", "attack");
        assertTrue(out.contains("[overlay] This tree is too massive to fell with an axe."));
        assertEquals(0, count(out, "[overlay] Chop"));
    }

    @Test
    void lastHitFellsTheTreeAfterTheClientHeardOfIt() {
        // Short wither times let the laid crown vanish within this test. A regrow time of 1000 is
        // checked below as due > now + 900.
        CutParams.crownWither = 10;
        CutParams.crownWitherSpread = 10;
        CutParams.regrowTicks = 1000;
        oak("fell", "/give minecraft:iron_axe");
        // a burl the bake grew on the trunk above the cut
        BlockPos burl = new BlockPos(3, 68, -1);
        assertTrue(GameHost.level().getBlockState(burl).is(ModBlocks.ROOT.get()));
        List<String> out = chopDown();
        // The last Chop overlay shown is one short of the total, for example "Chop 7 of 8". The
        // final hit fells the tree instead of showing a count.
        Matcher last = CHOP.matcher(out.stream().filter(l -> l.startsWith("[overlay] Chop")).reduce((a, b) -> b).orElseThrow());
        assertTrue(last.matches());
        assertEquals(Integer.parseInt(last.group(2)) - 1, Integer.parseInt(last.group(1)));
        // The client must receive the fall packet before the crack sound plays. Its ticks=24
        // matches the "tick 24" after which the fall has ended.
        int packet = out.indexOf("[packet] FallPayload[cut=BlockPos{x=3, y=65, z=0}, dir=0, ticks=24]");
        assertTrue(packet >= 0 && packet < out.indexOf("[sound] tactilewood:tree_crack at 3.50 65.50 0.50"));
        // the client animates the tree while it still stands
        BlockPos top = CUT.above(4);
        assertTrue(WoodFallAnim.isFalling(CUT));
        assertTrue(TreeBlocks.isLog(Minecraft.getInstance().level.getBlockState(top)));

        out = GameHost.run("tick 24");
        for (String sound : List.of("tree_rush", "tree_impact", "tree_thud")) assertTrue(count(out, "[sound] tactilewood:" + sound) > 0, sound);
        assertFalse(WoodFallAnim.isFalling(CUT));
        ServerLevel level = GameHost.level();
        assertTrue(level.getBlockState(top).isAir());
        assertTrue(level.getBlockState(burl).isAir(), "the burl went with the tree");
        // The felled trunk above the stump is unregistered, while ROOT, the stump, stays
        // registered.
        assertFalse(WoodTreeLogs.isRegistered(level, CUT));
        assertTrue(WoodTreeLogs.isRegistered(level, ROOT));
        // laid south of the stump as felled pieces, the crown with them
        int felled = 0, lying = 0;
        for (int x = -1; x <= 7; x++)
            for (int y = 62; y <= 67; y++)
                for (int z = 1; z <= 9; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    if (WoodFelledLogs.is(level, p) && TreeBlocks.isLog(level.getBlockState(p))) felled++;
                    if (TreeBlocks.isLog(level.getBlockState(p))) lying++;
                }
        assertTrue(felled >= 6 && felled == lying, "felled " + felled + " of " + lying);
        assertTrue(GameHost.count(3, 63, 5, 4, TreeBlocks::isLeaf) > 0);
        long now = level.getGameTime();
        // The regrow record sits in chunk 0, 0, which holds ROOT, and is keyed by ROOT.asLong().
        assertTrue(level.getChunk(0, 0).getData(ModAttachments.REGROW).stream().anyMatch(r -> r.pos() == ROOT.asLong() && r.due() > now + 900));

        GameHost.run("tick 25");
        // With crownWither and its spread at 10, the laid leaves are gone after these 25 more
        // ticks.
        assertEquals(0, GameHost.count(3, 63, 5, 4, TreeBlocks::isLeaf));
    }

    @Test
    void creativePressFellsAtOnceAndASecondPressDoesNothing() {
        oak("creative", "/gamemode creative");
        // In creative the first press fells the tree. The second press, five ticks later, sends no
        // second packet and plays no second crack.
        List<String> out = GameHost.run("attack", "tick 5", "attack");
        assertEquals(1, count(out, "[packet] FallPayload"));
        assertEquals(1, count(out, "[sound] tactilewood:tree_crack"));
        assertTrue(WoodFelling.isFalling(GameHost.level(), CUT.above(2)));

        // Twenty-five ticks outlast the 24-tick fall, after which the trunk above the cut is
        // unregistered and gone.
        GameHost.run("tick 25");
        assertFalse(WoodTreeLogs.isRegistered(GameHost.level(), CUT));
        assertTrue(GameHost.level().getBlockState(CUT.above(4)).isAir());
    }

    @Test
    void branchCutByHandDetachesItAndItsLeavesIntoAFallingBranchThatShatters() {
        // With this scale a branch tip takes three hits, as the overlay below counts.
        CutParams.branchHitScale = 2f;
        oak("branch");
        ServerLevel level = GameHost.level();
        BlockPos tip = new BlockPos(3, 67, -2), leaf = new BlockPos(3, 67, -3);
        // A scan from the cut labels the block north of the trunk at y 67 as a branch tip.
        assertEquals(DetectedTree.Role.BRANCH_TIP, TreeScanner.scan(level, CUT).roles.get(tip));
        // a leaf only the fork tip reaches; the crosshair on the tip from below
        GameHost.run("/fill 2 66 -4 4 68 -3 air", "/fill 2 66 -2 2 68 -2 air", "/fill 4 66 -2 4 68 -2 air",
                "/setblock 3 68 -2 air", "/setblock 3 67 -3 minecraft:oak_leaves", "/tp 3.5 64 -1.5 0 -90", "tick");

        List<String> out = GameHost.run("attack", "tick 5", "attack", "tick 5");
        assertTrue(out.contains("[overlay] Branch hit 1 of 3"));
        assertTrue(out.contains("[overlay] Branch hit 2 of 3"));
        // After two of three hits the tip still stands.
        assertTrue(TreeBlocks.isLog(level.getBlockState(tip)));

        out = GameHost.run("attack");
        // The third hit removes the tip, unregisters it, and takes the leaf that only the tip
        // reached.
        assertTrue(level.getBlockState(tip).isAir());
        assertFalse(WoodTreeLogs.isRegistered(level, tip));
        assertTrue(level.getBlockState(leaf).isAir());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[particles] minecraft:block Block{minecraft:oak_leaves}")));
        assertTrue(TreeBlocks.isLeaf(GameHost.block(3, 70, 0)), "the crown the trunk reaches stays");
        // it lands at the player's feet, breaks, and its log and stick are picked up
        out = GameHost.run("tick 40");
        // Forty ticks let the falling branch land and break. The log particles and the pickup of
        // one log and one stick follow.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[particles] minecraft:block Block{minecraft:oak_log}[axis=y] x12")));
        assertTrue(out.contains("[inventory] 1 minecraft:oak_log (hand), 1 minecraft:stick"));
        // The branch cut leaves the trunk at the cut standing.
        assertTrue(TreeBlocks.isLog(level.getBlockState(CUT)));
    }

    /** The saved world's entities name a log id that is no longer registered. */
    private static void unregister(String world, String log) throws IOException {
        Path saved = FMLPaths.GAMEDIR.get().resolve("saves").resolve(world).resolve("level.json");
        // Every occurrence of the log id in the saved entities becomes an unregistered id, so the
        // reload has to fall back for them.
        Files.writeString(saved, Files.readString(saved).replace(log, "minecraft:gone_log"));
    }

    @Test
    void branchInFlightOfALogNoLongerRegisteredDropsAnOakLog() throws IOException {
        CutParams.branchHitScale = 2f;
        oak("branch_gone", "/fill 2 66 -4 4 68 -3 air", "/fill 2 66 -2 2 68 -2 air", "/fill 4 66 -2 4 68 -2 air",
                "/setblock 3 68 -2 air", "/tp 3.5 64 -1.5 0 -90", "tick", "attack", "tick 5", "attack", "tick 5", "attack", "title");
        unregister("branch_gone", "minecraft:oak_log");
        // On reload the branch lands with an unregistered log id and still gives an oak log and a
        // stick.
        List<String> out = GameHost.run("play branch_gone", "tick 40");
        assertTrue(out.contains("[inventory] 1 minecraft:oak_log (hand), 1 minecraft:stick"));
    }

    @Test
    void axeBucksAFelledPieceIntoTwoLogPiecesABareHandCannotBreakIt() {
        GameHost.run("play buck", "/setblock 4 64 3 minecraft:oak_log[axis=z]", "tick");
        ServerLevel level = GameHost.level();
        BlockPos piece = new BlockPos(4, 64, 3);
        // A lone z-axis log marked as a felled piece stands in for one left by a fall.
        WoodFelledLogs.add(level, List.of(piece));
        // From 4.5 64 0.5, yaw 0 faces south and pitch 30 looks down at the piece. Seventy ticks
        // of holding with a bare hand leave it intact.
        GameHost.run("/tp 4.5 64 0.5 0 30", "tick", "attack", "hold 70");
        assertTrue(TreeBlocks.isLog(level.getBlockState(piece)));

        // One axe press bucks the piece. The block and its felled mark are removed.
        List<String> out = GameHost.run("/give minecraft:iron_axe", "attack", "tick 10");
        assertTrue(level.getBlockState(piece).isAir());
        assertFalse(WoodFelledLogs.is(level, piece));
        assertTrue(out.contains("[sound] minecraft:item.axe.strip at 4.50 64.50 3.50"));
        // walking onto the two halves: a whole log each
        out = GameHost.run("/tp 4.5 64 2.5 0 30", "tick 2");
        // Standing on the spot of the two halves picks up both, one whole log each.
        assertEquals(2, count(out, "[sound] minecraft:entity.item.pickup"));
        assertTrue(out.contains("[inventory] 1 minecraft:iron_axe (hand), 2 minecraft:oak_log"));
    }

    @Test
    void logPieceInFlightKeepsItsLogThroughASaveAndLoad() {
        GameHost.run("play buck_saved", "/setblock 4 64 3 minecraft:spruce_log[axis=z]", "/give minecraft:iron_axe", "tick");
        WoodFelledLogs.add(GameHost.level(), List.of(new BlockPos(4, 64, 3)));
        // The title is reached one tick after the buck, with the halves still in flight. Ten ticks
        // after reloading they have landed.
        GameHost.run("/tp 4.5 64 0.5 0 30", "tick", "attack", "tick", "title", "play buck_saved", "tick 10");
        List<String> out = GameHost.run("/tp 4.5 64 2.5 0 30", "tick 2");
        // The halves still give spruce logs, so the log id survives the save and load.
        assertTrue(out.contains("[inventory] 1 minecraft:iron_axe (hand), 2 minecraft:spruce_log"));
    }

    @Test
    void logPieceOfALogNoLongerRegisteredGivesAnOakLog() throws IOException {
        GameHost.run("play buck_gone", "/setblock 4 64 3 minecraft:spruce_log[axis=z]", "/give minecraft:iron_axe", "tick");
        WoodFelledLogs.add(GameHost.level(), List.of(new BlockPos(4, 64, 3)));
        GameHost.run("/tp 4.5 64 0.5 0 30", "tick", "attack", "tick", "title");
        unregister("buck_gone", "minecraft:spruce_log");
        GameHost.run("play buck_gone", "tick 10");
        List<String> out = GameHost.run("/tp 4.5 64 2.5 0 30", "tick 2");
        // With the spruce id rewritten in the save, the halves fall back to oak logs.
        assertTrue(out.contains("[inventory] 1 minecraft:iron_axe (hand), 2 minecraft:oak_log"));
    }

    @Test
    void rightClickOnATreeLogIsCancelled() {
        // The log at 3 65 4 belongs to no tree. The two oak logs given are for placing.
        oak("use", "/setblock 3 65 4 minecraft:oak_log", "/give minecraft:oak_log 2", "tick");
        GameHost.run("use", "tick");
        // A right click on the tree at the cut would place a log on its west face at 2 65 0, and
        // it is cancelled.
        assertTrue(GameHost.block(2, 65, 0).isAir());
        // a log of no tree takes the one placed against it
        GameHost.run("/tp 1.5 64 4.5 -90 0", "use", "tick");
        // The same click on the lone log places a block against it.
        assertTrue(GameHost.block(2, 65, 4).is(Blocks.OAK_LOG));
    }

    /** The felled pieces lying south of the stump, marked. */
    private static List<BlockPos> felledPieces(ServerLevel level) {
        List<BlockPos> out = new ArrayList<>();
        for (int x = -1; x <= 7; x++)
            for (int y = 62; y <= 67; y++)
                for (int z = 1; z <= 9; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    // This uses the same box as the fell test. Pieces are collected in x, y, z
                    // order, so two scans of the same pieces give equal lists.
                    if (WoodFelledLogs.is(level, p) && TreeBlocks.isLog(level.getBlockState(p))) out.add(p);
                }
        return out;
    }

    @Test
    void dueStumpGivesWayToSaplingsThatGrowIntoATaggedTree() {
        // With a regrow time of 40, the stump is due shortly after the fall.
        CutParams.regrowTicks = 40;
        oak("regrow", "/give minecraft:iron_axe");
        chopDown();
        GameHost.run("tick 30");
        ServerLevel level = GameHost.level();
        assertTrue(TreeBlocks.isLog(level.getBlockState(ROOT)));
        assertTrue(level.getBlockState(CUT).isAir());
        List<BlockPos> pieces = felledPieces(level);
        // After the fall and 30 ticks, the stump at ROOT stands, the cut is empty, and a piece
        // lies against the stump at z 1.
        assertTrue(pieces.contains(new BlockPos(3, 65, 1)), "a piece against the stump");
        int t = 0;
        while (!level.getBlockState(ROOT).is(Blocks.OAK_SAPLING) && t++ < 60) GameHost.run("tick");
        assertTrue(level.getBlockState(ROOT).is(Blocks.OAK_SAPLING), "planted");
        // the regrowth swept the pieces in the stump's box (4 blocks about it, none below) with their marks;
        // the ones beyond stay marked
        List<BlockPos> beyond = pieces.stream().filter(p -> p.getZ() > 4 || p.getY() < ROOT.getY()).toList();
        assertFalse(beyond.isEmpty());
        // Both lists come from scans in the same order, so equality means exactly the outer pieces
        // keep their marks.
        assertEquals(beyond, felledPieces(level));
        for (BlockPos p : pieces)
            if (!beyond.contains(p)) assertFalse(WoodFelledLogs.is(level, p) || TreeBlocks.isLog(level.getBlockState(p)), p.toString());

        // Ten ticks let the sapling grow into a tree that is tagged at ROOT and registered from
        // the cut up.
        GameHost.run("tick 10");
        assertTrue(TreeBlocks.isLog(level.getBlockState(CUT.above(3))));
        assertTrue(level.getChunk(0, 0).getData(ModAttachments.TREE_ROOTS).contains(ROOT.asLong()));
        assertTrue(WoodTreeLogs.isRegistered(level, CUT));
        // The outer pieces are not taken into the regrown tree's registry.
        for (BlockPos p : beyond) assertFalse(WoodTreeLogs.isRegistered(level, p), "the regrown tree holds " + p);
    }

    @Test
    void heldButtonChopsATreeLogAtTheModsPaceWherePlainLogsBreak() {
        oak("hold", "/setblock 3 65 4 minecraft:oak_log", "/give minecraft:iron_axe", "tick");
        List<String> out = GameHost.run("hold 30");
        // "[overlay] " is ten characters, so substring(10, 16) keeps "Chop n" for single-digit n.
        // Five chops in 30 ticks shows that holding runs at the cooldown's pace and not the
        // block-breaking pace.
        assertEquals(List.of("Chop 1", "Chop 2", "Chop 3", "Chop 4", "Chop 5"),
                out.stream().filter(l -> l.startsWith("[overlay] Chop")).map(l -> l.substring(10, 16)).toList());
        // Five hits are short of the total, so the log at the cut still stands.
        assertTrue(TreeBlocks.isLog(GameHost.block(3, 65, 0)));

        // an iron axe breaks a plain log in ten ticks
        GameHost.run("/tp 1.5 64 4.5 -90 0", "hold 6");
        // After six ticks of holding on the untagged log it still stands, and twelve more ticks
        // break it.
        assertTrue(TreeBlocks.isLog(GameHost.block(3, 65, 4)));
        GameHost.run("hold 12");
        assertTrue(GameHost.block(3, 65, 4).isAir());
    }

    /** What the jobs rest on. */
    @Nested
    class Rules {
        @Test
        void pressesWithinTheCooldownCountOnce() {
            oak("cooldown", "/give minecraft:iron_axe");
            // The second and third presses come one and five ticks after the first, inside the
            // cooldown, so only the first counts.
            List<String> out = GameHost.run("attack", "tick", "attack", "tick 4", "attack");
            assertEquals(1, count(out, "[overlay] Chop"));
            // MinecraftAttackMixin swallows the press at the head of startAttack while the cooldown runs
            assertFalse(Minecraft.getInstance().startAttack());
            // One more tick ends the cooldown, and the next press counts as hit 2.
            out = GameHost.run("tick", "attack");
            assertTrue(out.contains("[overlay] Chop 2 of 8"));
        }

        @Test
        void hitsNeededGrowWithTheSquareRootOfTheLogsAbove() {
            // No logs and a negative count both give the floor of 2 hits, 16 logs give 8, and 5000
            // is capped at CutParams.chopsMax.
            assertEquals(2, WoodCutting.chopsFor(0));
            assertEquals(2, WoodCutting.chopsFor(-3));
            assertEquals(8, WoodCutting.chopsFor(16));
            assertEquals(CutParams.chopsMax, WoodCutting.chopsFor(5000));
        }

        @Test
        void treeFallsToTheRightOfThePlayer() {
            oak("side");
            // yaw 0 faces south, 90 west, 180 north, -90 east
            Map<Integer, Direction> fall = Map.of(0, Direction.WEST, 90, Direction.NORTH, 180, Direction.EAST, -90, Direction.SOUTH);
            for (var e : fall.entrySet()) {
                GameHost.run("/tp 1.5 64 0.5 " + e.getKey() + " 0");
                assertEquals(e.getValue(), WoodCutting.fallSide(Minecraft.getInstance().player));
            }
        }
    }
}
