package net.jaltator.wood.bake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.jaltator.wood.GameHost;
import net.jaltator.wood.registry.ModAttachments;
import net.jaltator.wood.registry.ModBlocks;
import net.jaltator.wood.tree.AdoptParams;
import net.jaltator.wood.tree.TreeBlocks;
import net.jaltator.wood.tree.WoodBakeState;
import net.jaltator.wood.tree.WoodTreeLogs;

/** Trees placed, generated and found on disk, through the booted game: tagged, then baked. */
class TreeBakeJobsTest {

    @AfterEach
    void leave() {
        AdoptParams.bakeDeferBeyond = 0;
        GameHost.run("title");
    }

    private static boolean branchLog(BlockState s) {
        return TreeBlocks.isLog(s) && s.getValue(BlockStateProperties.AXIS) != Direction.Axis.Y;
    }

    private static boolean persistentLeaf(BlockState s) {
        return TreeBlocks.isLeaf(s) && s.getValue(BlockStateProperties.PERSISTENT);
    }

    private static List<BlockPos> roots(ServerLevel level) {
        List<BlockPos> out = new ArrayList<>();
        for (LevelChunk c : level.loadedChunks()) for (long r : c.getData(ModAttachments.TREE_ROOTS)) out.add(BlockPos.of(r));
        return out;
    }

    @Test
    void placedTreeIsTaggedAtOnceThenBakedOverTheTicks() {
        List<String> out = GameHost.run("play placed", "/place feature minecraft:spruce 3 64 12", "/place feature minecraft:oak 12 64 12");
        assertTrue(out.contains("[chat] Placed feature \"minecraft:spruce\" at 3, 64, 12"));
        ServerLevel level = GameHost.level();
        BlockPos spruce = new BlockPos(3, 64, 12), oak = new BlockPos(12, 64, 12);
        assertTrue(level.getChunk(0, 0).getData(ModAttachments.TREE_ROOTS).containsAll(List.of(spruce.asLong(), oak.asLong())));
        assertFalse(WoodBakeState.isBaked(level, spruce));
        assertEquals(0, GameHost.count(3, 60, 12, 8, s -> s.is(ModBlocks.ROOT.get())));

        GameHost.run("tick 10");
        assertTrue(WoodBakeState.isBaked(level, spruce));
        assertTrue(WoodBakeState.isBaked(level, oak));
        assertTrue(GameHost.count(3, 60, 12, 6, TreeBakeJobsTest::branchLog) > 0);
        assertTrue(GameHost.count(3, 60, 12, 6, s -> s.is(ModBlocks.ROOT.get())) > 0);
        assertTrue(GameHost.count(3, 60, 12, 6, TreeBakeJobsTest::persistentLeaf) > 0);
        for (int y = 64; y < 71; y++) assertTrue(WoodTreeLogs.isRegistered(level, new BlockPos(3, y, 12)));
        assertTrue(WoodTreeLogs.isRegistered(level, oak));
    }

    @Test
    void generatedTreesAreTaggedAndBakedAtGeneration() {
        GameHost.run("play generated trees");
        ServerLevel level = GameHost.level();
        List<BlockPos> roots = roots(level);
        assertTrue(roots.size() > 10, "trees: " + roots.size());
        for (BlockPos r : roots) assertTrue(WoodBakeState.isBaked(level, r), "baked at generation: " + r);
        assertTrue(roots.stream().anyMatch(r -> GameHost.count(r.getX(), r.getY() - 4, r.getZ(), 6, TreeBakeJobsTest::persistentLeaf) > 0));
    }

    @Test
    void generatedTreesFarFromPlayersAreDeferredThenBakedLive() {
        AdoptParams.bakeDeferBeyond = 24;
        GameHost.run("play deferred trees");
        ServerLevel level = GameHost.level();
        // a tree bakes once the 7x7 chunks around it are loaded: within the view distance less 3 of the player
        int reach = level.getServer().getPlayerList().getViewDistance() - 3;
        List<BlockPos> near = roots(level).stream().filter(r -> Math.abs(r.getX() >> 4) <= reach && Math.abs(r.getZ() >> 4) <= reach).toList();
        assertFalse(near.isEmpty());
        assertTrue(roots(level).stream().anyMatch(r -> !WoodBakeState.isBaked(level, r)), "some tree deferred");

        // deferred roots go to the live queue on the next tick, then bake a few a tick
        for (int i = 0; i < 40 && near.stream().anyMatch(r -> !WoodBakeState.isBaked(level, r)); i++) GameHost.run("tick 10");
        for (BlockPos r : near) assertTrue(WoodBakeState.isBaked(level, r), "baked live: " + r);
    }

    @Test
    void treesDeferredInAStoppedWorldDoNotQueueInTheNextOne() throws ReflectiveOperationException {
        AdoptParams.bakeDeferBeyond = 24;
        // Left at once: its far trees still wait for the live queue when the server stops.
        GameHost.run("play deferredleft trees", "title", "play deferrednext", "tick");
        Field queue = WoodBaker.class.getDeclaredField("QUEUE");
        queue.setAccessible(true);
        assertEquals(0, ((Collection<?>) queue.get(null)).size());
    }

    @Test
    void bakeWritesOutsideTheRegionWaitInTheirChunkUntilItLoads() {
        GameHost.run("play pending");
        ServerLevel level = GameHost.level();
        // Generation of chunk 10: a tree at the east edge of its writable 3x3 bakes past it, into chunk 12 (beyond the view distance).
        WorldGenRegion region = new WorldGenRegion(level, new ChunkPos(10, 0));
        level.registryAccess().lookupOrThrow(Registries.CONFIGURED_FEATURE)
                .getValue(Identifier.fromNamespaceAndPath("minecraft", "dark_oak"))
                .place(region, level.getChunkSource().getGenerator(), RandomSource.create(1), new BlockPos(190, 64, 8));
        assertFalse(level.hasChunk(12, 0));
        ChunkAccess east = region.getChunk(12, 0);
        List<ModAttachments.PendingWrite> pending = new ArrayList<>(east.getData(ModAttachments.PENDING_WRITES));
        assertFalse(pending.isEmpty());
        for (ModAttachments.PendingWrite w : pending) assertEquals(12, BlockPos.getX(w.pos()) >> 4);

        // The player walks there: the chunk loads, and the next server tick applies what it waited for.
        GameHost.run("/tp 200 64 8", "tick");
        assertTrue(level.hasChunk(12, 0));
        assertTrue(east.getData(ModAttachments.PENDING_WRITES).isEmpty());
        for (ModAttachments.PendingWrite w : pending) assertEquals(w.state(), level.getBlockState(BlockPos.of(w.pos())));
        assertEquals(pending.size(), east.getData(ModAttachments.BAKED_ORIGINALS).size());
    }

    @Test
    void bakeWritesIntoALoadedChunkLandOnTheNextServerTick() {
        GameHost.run("play pendingloaded", "tick");
        ServerLevel level = GameHost.level();
        // Generation of chunk 2: the tree at the east edge of its writable 3x3 bakes into chunk 4,
        // loaded around the player.
        WorldGenRegion region = new WorldGenRegion(level, new ChunkPos(2, 0));
        level.registryAccess().lookupOrThrow(Registries.CONFIGURED_FEATURE)
                .getValue(Identifier.fromNamespaceAndPath("minecraft", "dark_oak"))
                .place(region, level.getChunkSource().getGenerator(), RandomSource.create(1), new BlockPos(62, 64, 2));
        List<ModAttachments.PendingWrite> pending = new ArrayList<>(level.getChunk(4, 0).getData(ModAttachments.PENDING_WRITES));
        assertFalse(pending.isEmpty());

        GameHost.run("tick");
        assertTrue(level.getChunk(4, 0).getData(ModAttachments.PENDING_WRITES).isEmpty());
        for (ModAttachments.PendingWrite w : pending) assertEquals(w.state(), level.getBlockState(BlockPos.of(w.pos())));
    }

    @Test
    void aCellBakedTwiceIsRevertedToItsStateBeforeTheFirstBake() {
        // The first revert reaches the oak's root chunk but not chunk 2, where its canopy stays baked;
        // the second bake saves those cells again.
        GameHost.run("play rebake", "/place feature minecraft:oak 30 64 8", "tick 30", "/tp 8.5 64 8.5",
                "/tactilewood revert 1", "/tactilewood bake 1", "tick 30", "/tactilewood revert 4");
        assertEquals(0, GameHost.count(30, 64, 8, 6, TreeBakeJobsTest::persistentLeaf));
    }

    @Test
    void treeBuiltBeforeTheModSawItIsAdoptedWhenItsChunkLoadsFromDisk() {
        // Built and saved without a single tick: the mod never got to mark the chunk.
        GameHost.run("play adopt", "/fill 8 67 6 8 69 10 minecraft:oak_leaves", "/fill 6 67 8 10 69 8 minecraft:oak_leaves",
                "/fill 8 64 8 8 69 8 minecraft:oak_log", "/setblock 8 70 8 minecraft:oak_leaves", "quit");
        List<String> out = GameHost.run("play adopt");
        assertTrue(out.contains("opened world adopt; player at 0.5 64.0 0.5"));
        ServerLevel level = GameHost.level();
        BlockPos root = new BlockPos(8, 64, 8);
        assertFalse(level.getChunk(0, 0).getData(ModAttachments.TREE_ROOTS).contains(root.asLong()));

        // every chunk loaded from disk waits its turn for adoption, a few a tick
        for (int i = 0; i < 40 && !WoodBakeState.isBaked(level, root); i++) GameHost.run("tick 10");
        assertTrue(level.getChunk(0, 0).getData(ModAttachments.TREE_ROOTS).contains(root.asLong()));
        assertTrue(level.getChunk(0, 0).getData(ModAttachments.ADOPT_DONE));
        assertTrue(WoodBakeState.isBaked(level, root));
        assertTrue(WoodTreeLogs.isRegistered(level, root.above(5)));
    }

    @Test
    void aChunkThatUnloadsBeforeItsAdoptionLeavesTheQueue() throws ReflectiveOperationException {
        GameHost.run("play adoptgone", "quit");
        // Its chunks queued for adoption as they load from disk, the player goes away at once and
        // waits a pass of the queue.
        GameHost.run("play adoptgone", "tick", "/tp 500 64 500", "tick 300");
        Field queue = WoodAdopter.class.getDeclaredField("QUEUE");
        queue.setAccessible(true);
        // The jobs of the chunks left behind are gone: they come back on the next load.
        assertEquals(0, ((Collection<?>) queue.get(null)).size());
    }

    @Test
    void treeDataComesBackFromDiskThroughTheCodecs() {
        GameHost.run("play saved", "/place feature minecraft:spruce 3 64 12", "tick 10", "/tp 3.5 64 9.5 0 0", "quit");
        List<String> out = GameHost.run("play saved", "/tactilewood scantest");
        assertTrue(out.contains("[chat] Tagged root (tree): YES"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[chat] Server registry: owner=") && l.contains("(registered)")), "registered");
        assertTrue(GameHost.count(3, 60, 12, 6, s -> s.is(ModBlocks.ROOT.get())) > 0);

        out = GameHost.run("/tactilewood revert");
        assertTrue(out.stream().anyMatch(l -> l.matches("\\[chat] Tactile: Wood — revert: [1-9]\\d* block\\(s\\) restored.*")));
        assertEquals(0, GameHost.count(3, 60, 12, 6, s -> s.is(ModBlocks.ROOT.get())));
        assertEquals(0, GameHost.count(3, 60, 12, 6, TreeBakeJobsTest::persistentLeaf));
    }
}
