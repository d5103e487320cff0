package net.jaltator.wood.cut;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.jaltator.wood.registry.ModAttachments;
import net.jaltator.wood.registry.ModBlocks;
import net.jaltator.wood.tree.CutParams;
import net.jaltator.wood.tree.TreeBlocks;
import net.jaltator.wood.tree.WoodBakeState;
import net.jaltator.wood.tree.WoodFelledLogs;
import net.jaltator.wood.tree.WoodTreeLogs;
import net.jaltator.wood.tree.WoodTreeTags;

/**
 * Regrows cut trees. A stump gets a marker (its due time) on its chunk so the
 * regrow survives unloading. On chunk load, markers are re-queued into an
 * in-memory list that the server tick drains; a due stump is replaced by
 * saplings, which are bonemealed a few ticks later.
 */
public final class WoodRegrow {
    private WoodRegrow() {}

    /**
     * Watches are checked only on server ticks that are a multiple of this, so a stump regrows up
     * to 19 ticks after its due time. The check counts server ticks, while due times use each
     * level's game time.
     */
    private static final int CHECK_INTERVAL = 20;

    /** Marks the stump to regrow after {@link CutParams#regrowTicks}. */
    public static void schedule(ServerLevel level, BlockPos stump) {
        // Zero or a negative setting turns regrowing off, and no marker or watch is created.
        if (CutParams.regrowTicks <= 0) return;
        long due = level.getGameTime() + CutParams.regrowTicks;
        // The shift gives chunk coordinates and rounds toward negative infinity, so x = -17 maps
        // to chunk -2, where dividing by 16 would give -1.
        ChunkAccess chunk = level.getChunk(stump.getX() >> 4, stump.getZ() >> 4);
        List<ModAttachments.Regrow> list = new ArrayList<>(chunk.getData(ModAttachments.REGROW));
        // Each stump has at most one marker in its chunk, so rescheduling replaces the due time.
        list.removeIf(r -> r.pos() == stump.asLong());
        list.add(new ModAttachments.Regrow(stump.asLong(), due));
        chunk.setData(ModAttachments.REGROW, list);
        // Scheduling the same stump again replaces its earlier watch.
        WATCHED.removeIf(w -> w.level() == level && w.pos() == stump.asLong());
        WATCHED.add(new Watch(level, stump.asLong(), due));
    }

    /** Drops the stump's regrow marker from its chunk. */
    private static void forget(ServerLevel level, BlockPos stump) {
        ChunkAccess chunk = level.getChunk(stump.getX() >> 4, stump.getZ() >> 4);
        // With no attachment or no matching marker the chunk is left untouched. The list is
        // written back only when something was removed.
        if (!chunk.hasData(ModAttachments.REGROW)) return;
        List<ModAttachments.Regrow> kept = new ArrayList<>(chunk.getData(ModAttachments.REGROW));
        if (kept.removeIf(r -> r.pos() == stump.asLong())) {
            chunk.setData(ModAttachments.REGROW, kept);
        }
    }

    /**
     * These in-memory watches are rebuilt from chunk markers on load and trimmed on unload. The
     * chunk attachment is what persists.
     */
    private static final List<Watch> WATCHED = new ArrayList<>();

    /** Most saplings a single regrow plants. */
    private static final int MAX_SAPLINGS = 4;

    /**
     * Clears the stump {@code any} belongs to, along with its root markers and
     * nearby root blocks, then plants up to four saplings on the stump's lowest
     * layer and queues them for bonemeal.
     */
    private static void sprout(ServerLevel level, BlockPos any) {
        BlockState state = level.getBlockState(any);
        // This is checked again at due time. If the stump is gone or no sapling matches the log,
        // nothing happens, and since the caller has already dropped the marker, the stump never
        // regrows.
        if (!TreeBlocks.isLog(state)) return;
        Block sapling = saplingFor(state.getBlock());
        if (sapling == null) return;

        List<BlockPos> stump = stumpLogs(level, any);
        // Find the base before clearing anything. Markers may sit a block
        // either side of each log; they go with the wood they described.
        BlockPos base = stump.get(0);
        for (BlockPos p : stump) if (p.getY() < base.getY()) base = p;
        for (BlockPos p : stump)
            for (int dy = -1; dy <= 1; dy++) {
                BlockPos root = p.offset(0, dy, 0);
                WoodTreeTags.untagRoot(level, root);
                WoodBakeState.clearBaked(level, root);
            }
        WoodTreeLogs.unregister(level, stump);
        // Neither the log removal nor the root clearing sends neighbour updates or spawns drops.
        // Felled pieces swept with the stump lose their marks, as a bucked piece does.
        for (BlockPos p : stump) {
            level.setBlock(p, Blocks.AIR.defaultBlockState(),
                    Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS);
            WoodFelledLogs.remove(level, p);
        }
        clearRoots(level, base);

        BlockState young = sapling.defaultBlockState();
        int baseY = base.getY();
        List<BlockPos> planted = new ArrayList<>();
        // Only the base layer is planted. A 2x2 stump gives four saplings, and a wider base stops
        // at MAX_SAPLINGS. A spot must be air after clearing and must be able to hold the sapling.
        for (BlockPos p : stump)
            if (p.getY() == baseY && planted.size() < MAX_SAPLINGS
                    && level.getBlockState(p).isAir() && young.canSurvive(level, p)) {
                level.setBlock(p, young, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                planted.add(p);
            }
        // If nothing could be planted, no bloom is queued.
        if (planted.isEmpty()) return;

        // Bonemealed by the tick listener a few ticks later.
        BLOOMS.add(new Bloom(level, base.asLong(), level.getGameTime() + BLOOM_DELAY));
    }

    // Ticks between planting and bonemealing.
    private static final int BLOOM_DELAY = 3;

    private record Watch(ServerLevel level, long pos, long due) {}
    private record Bloom(ServerLevel level, long base, long due) {}

    private static final List<Bloom> BLOOMS = new ArrayList<>();

    /** Two bonemeal passes on the sapling at the base. */
    private static void bloom(ServerLevel level, BlockPos base) {
        // Only the base position is bonemealed. If the block there is no longer bonemealable, the
        // bloom does nothing.
        BlockState at = level.getBlockState(base);
        if (at.getBlock() instanceof BonemealableBlock bone) {
            bone.performBonemeal(level, level.getRandom(), base, at);
            // The state is read again because the first pass may have changed the block. The
            // second pass runs only if the block still accepts bonemeal.
            BlockState after = level.getBlockState(base);
            if (after.getBlock() instanceof BonemealableBlock again)
                again.performBonemeal(level, level.getRandom(), base, after);
        }
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            // Both lists hold ServerLevel references, so they are emptied when the server stops.
            BLOOMS.clear();
            WATCHED.clear();
        });
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Load e) -> {
            // A loading chunk's markers return to the watch list with their stored due times. A
            // stump that came due while unloaded regrows at the next check.
            if ((e.getLevel()) instanceof ServerLevel level && ((LevelChunk) e.getChunk()).hasData(ModAttachments.REGROW))
                for (ModAttachments.Regrow r : ((LevelChunk) e.getChunk()).getData(ModAttachments.REGROW))
                    WATCHED.add(new Watch(level, r.pos(), r.due()));
        });
        // Unwatch on unload: any marker re-queues from the chunk attachment
        // when the chunk next loads.
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Unload e) -> {
            if (e.getLevel() instanceof ServerLevel level) {
                ChunkPos cp = e.getChunk().getPos();
                // This uses the same shift as schedule, so a watch matches the chunk its marker is
                // stored in.
                WATCHED.removeIf(w -> w.level() == level
                        && BlockPos.getX(w.pos()) >> 4 == cp.x()
                        && BlockPos.getZ(w.pos()) >> 4 == cp.z());
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // Blooms are handled every tick. Both loops run backwards so that remove(i) does not
            // skip the next entry.
            for (int i = BLOOMS.size() - 1; i >= 0; i--) {
                Bloom b = BLOOMS.get(i);
                // Each entry is compared against its own level's game time.
                if (b.level().getGameTime() < b.due()) continue;
                BLOOMS.remove(i);
                bloom(b.level(), BlockPos.of(b.base()));
            }
            if (e.getServer().getTickCount() % CHECK_INTERVAL != 0) return;
            for (int i = WATCHED.size() - 1; i >= 0; i--) {
                Watch w = WATCHED.get(i);
                if (w.level().getGameTime() < w.due()) continue;
                WATCHED.remove(i);
                BlockPos pos = BlockPos.of(w.pos());
                // The marker is dropped before sprouting, so it is gone even when sprout returns
                // early.
                forget(w.level(), pos);
                sprout(w.level(), pos);
            }
        });
    }

    /**
     * The stump search box reaches 4 blocks either side of the lowest log and 8 blocks up from it.
     */
    private static final int STUMP_RADIUS = 4;
    private static final int STUMP_HEIGHT = 8;
    private static final int STUMP_MAX = 64;

    /**
     * Looks up to three blocks above {@code base} for a log. If one is found
     * with air or replaceable blocks below it, the gap is filled with that log
     * and the filled blocks are registered. Anything solid in the way stops it.
     */
    public static void closeFoot(LevelAccessor level, BlockPos base) {
        BlockState grown = null;
        int gap = 0;
        // i = 0 checks the base itself. A log there means a gap of 0, and nothing is filled.
        for (int i = 0; i <= 3; i++) {
            BlockState s = level.getBlockState(base.above(i));
            if (TreeBlocks.isLog(s)) { grown = s; gap = i; break; }
            if (!s.isAir() && !s.canBeReplaced()) return;
        }
        if (grown == null) return;
        if (gap == 0) return; // the log already stands on the base

        List<BlockPos> filled = new ArrayList<>(gap);
        // For example, a log found at base+2 gives a gap of 2. Base and base+1 take that log's
        // exact state and are registered under base.
        for (int i = 0; i < gap; i++) {
            BlockPos p = base.above(i);
            level.setBlock(p, grown, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            filled.add(p);
        }
        WoodTreeLogs.register(level, base.asLong(), filled);
    }

    /**
     * Walks down to the lowest log under {@code any}, then flood-fills connected
     * logs (3x3x3 neighbourhood) within a bounded box above it, up to
     * {@link #STUMP_MAX} positions.
     */
    private static List<BlockPos> stumpLogs(ServerLevel level, BlockPos any) {
        BlockPos start = any;
        // Walking down first anchors the search box at the lowest log of this column. No found log
        // lies below it, so sprout's base is at this height.
        while (TreeBlocks.isLog(level.getBlockState(start.below())))
            start = start.below();
        List<BlockPos> found = new ArrayList<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        queue.add(start); seen.add(start.asLong());
        found.add(start);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The cap is checked once per dequeued log, and one step can add up to 26 more, so the
        // list can end above 64 positions.
        while (!queue.isEmpty() && found.size() < STUMP_MAX) {
            BlockPos p = queue.poll();
            for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
            for (int dz = -1; dz <= 1; dz++) {
                if ((dx | dy | dz) == 0) continue;
                int nx = p.getX() + dx, ny = p.getY() + dy, nz = p.getZ() + dz;
                if (Math.abs(nx - start.getX()) > STUMP_RADIUS || Math.abs(nz - start.getZ()) > STUMP_RADIUS
                        || ny < start.getY() || ny > start.getY() + STUMP_HEIGHT) continue;
                cursor.set(nx, ny, nz);
                // Every tested position is marked seen, log or not, so each is read once. The
                // cursor is reused, so stored positions are copied with immutable().
                if (seen.add(cursor.asLong()) && TreeBlocks.isLog(level.getBlockState(cursor))) {
                    BlockPos next = cursor.immutable();
                    found.add(next); queue.add(next);
                }
            }
        }
        return found;
    }

    /** Removes root blocks around the base without drops. */
    private static void clearRoots(ServerLevel level, BlockPos base) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // This covers 11 x 11 columns from 3 below the base to 2 above, 726 positions in all.
        for (int dx = -5; dx <= 5; dx++)
        for (int dz = -5; dz <= 5; dz++)
        for (int dy = -3; dy <= 2; dy++) {
            cursor.set(base.getX() + dx, base.getY() + dy, base.getZ() + dz);
            if (level.getBlockState(cursor).is(ModBlocks.ROOT.get()))
                level.setBlock(cursor.immutable(), Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS);
        }
    }

    /** The sapling, propagule or fungus named after the log, or null if none is registered. */
    private static Block saplingFor(Block log) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(log);
        String path = id.getPath();
        for (String cut : new String[]{"_log", "_wood", "_stem", "_hyphae"}) {
            // For example, stripped_oak_log gives oak, and then oak_sapling, oak_propagule and
            // oak_fungus are tried in the log's namespace. crimson_stem gives crimson_fungus.
            if (!path.endsWith(cut)) continue;
            String stem = path.substring(0, path.length() - cut.length()).replace("stripped_", "");
            for (String suffix : new String[]{"_sapling", "_propagule", "_fungus"}) {
                Block b = BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath(id.getNamespace(), stem + suffix));
                // A name that is not registered counts as no match, whether the lookup gives null
                // or air.
                if (b != null && b != Blocks.AIR) return b;
            }
        }
        return null;
    }
}
