package net.jaltator.wood.cut;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.jaltator.wood.net.FallPayload;
import net.jaltator.wood.registry.ModBlocks;
import net.jaltator.wood.tree.CutParams;
import net.jaltator.wood.tree.FallCurve;
import net.jaltator.wood.tree.TreeBlocks;
import net.jaltator.wood.tree.WoodChops;
import net.jaltator.wood.tree.WoodCrown;
import net.jaltator.wood.tree.WoodFelledLogs;
import net.jaltator.wood.tree.WoodTreeLeaves;
import net.jaltator.wood.tree.WoodTreeLogs;

/**
 * Felling: the tree above the cut topples along the fall direction. Clients animate the fall while
 * the tree still stands; when it ends the logs are laid on the ground as felled pieces, the crown
 * lies with them and wilts later, and the stump is left to regrow.
 */
public final class WoodFelling {
    private WoodFelling() {}

    /** Most logs one fall takes, as many as the client animation takes. */
    private static final int MAX_LOGS = 8000;
    /** Deepest a lying trunk looks down for ground. */
    private static final int GROUND_DEPTH = 32;
    /** Blocks a piece may climb to find room when its own cell is taken. */
    private static final int PILE_UP = 3;
    /** Flags 2|16|32: sync to clients, skip neighbour shape updates, suppress drops. */
    private static final int FLAGS = 2 | 16 | 32;

    /** A tree in the air: what it took when it started, and when it lands. */
    private static final class Fall {
        final ServerLevel level;
        final BlockPos cut;
        final Direction dir;
        final long owner;
        final Set<BlockPos> logs;
        final WoodCrown.CutCrown crown;
        final BlockState log;
        final boolean creative;
        final int height;
        final long rushAt;
        final long due;
        boolean rushed;

        Fall(ServerLevel level, BlockPos cut, Direction dir, long owner, Set<BlockPos> logs, WoodCrown.CutCrown crown,
             BlockState log, boolean creative, int height, long rushAt, long due) {
            this.level = level;
            this.cut = cut;
            this.dir = dir;
            this.owner = owner;
            this.logs = logs;
            this.crown = crown;
            this.log = log;
            this.creative = creative;
            this.height = height;
            this.rushAt = rushAt;
            this.due = due;
        }
    }

    /** A fallen leaf and the game time it drops at. */
    private record Wilt(ServerLevel level, BlockPos pos, long due) {}

    // Both lists are in-memory only: a fall or a wilt under way is dropped when the server stops.
    private static final List<Fall> FALLS = new ArrayList<>();
    private static final List<Wilt> WILTS = new ArrayList<>();

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            // Both lists hold ServerLevel references.
            FALLS.clear();
            WILTS.clear();
        });
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // Backwards, so that remove(i) does not skip the next entry. Each entry is compared
            // against its own level's game time.
            for (int i = FALLS.size() - 1; i >= 0; i--) {
                Fall f = FALLS.get(i);
                long now = f.level.getGameTime();
                if (!f.rushed && now >= f.rushAt) {
                    f.rushed = true;
                    WoodFellSound.rush(f.level, f.cut, f.dir, f.height);
                }
                if (now < f.due) continue;
                FALLS.remove(i);
                land(f);
            }
            for (int i = WILTS.size() - 1; i >= 0; i--) {
                Wilt w = WILTS.get(i);
                if (w.level().getGameTime() < w.due()) continue;
                WILTS.remove(i);
                BlockState s = w.level().getBlockState(w.pos());
                // A leaf broken or replaced meanwhile is left alone.
                if (!TreeBlocks.isLeaf(s)) continue;
                w.level().sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                        w.pos().getX() + 0.5, w.pos().getY() + 0.5, w.pos().getZ() + 0.5, 1, 0.2, 0.2, 0.2, 0.0);
                clearKeepingFluid(w.level(), w.pos());
            }
        });
    }

    /** True while {@code pos} is a log of a tree of this level that is still falling. */
    public static boolean isFalling(ServerLevel level, BlockPos pos) {
        for (Fall f : FALLS) if (f.level == level && f.logs.contains(pos)) return true;
        return false;
    }

    public static void fell(ServerLevel level, BlockPos cut, Direction dir) {
        fell(level, cut, dir, false);
    }

    /**
     * Fells the tree above {@code cut} toward {@code dir}: the logs at or above the cut that share
     * its owner, and the crown they carry. The world changes only when the fall ends. A creative fell
     * lays plain logs, not felled pieces: a creative player breaks blocks outright, which would leave
     * the felled marks behind.
     */
    public static void fell(ServerLevel level, BlockPos cut, Direction dir, boolean creative) {
        BlockState log = level.getBlockState(cut);
        if (!TreeBlocks.isLog(log) || isFalling(level, cut)) return;
        BlockPos pivot = cut.immutable();
        long owner = WoodTreeLogs.lookup(level).ownerOf(pivot);
        Set<BlockPos> logs = fallingLogs(level, pivot, owner);
        int top = pivot.getY();
        for (BlockPos p : logs) top = Math.max(top, p.getY());
        int height = top - pivot.getY() + 1;
        // The crown is split while the tree stands, as the clients split it when their fall starts.
        WoodCrown.CutCrown crown = WoodCrown.cutCrown(level, logs, owner);
        // Example: with fallTicks 30, a 32-block tree falls in 30 * sqrt(4) = 60 ticks.
        int ticks = Math.max(1, Math.round(CutParams.fallTicks * (float) Math.sqrt(height / 8.0)));
        long now = level.getGameTime();
        FALLS.add(new Fall(level, pivot, dir, owner, logs, crown, log, creative, height, now + rushTick(ticks), now + ticks));
        // Sent while the tree and its registrations still stand: the clients flood it from the cut.
        PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(pivot.getX() >> 4, pivot.getZ() >> 4),
                new FallPayload(pivot, dir.get2DDataValue(), ticks));
        WoodFellSound.crack(level, pivot, log);
    }

    /** Removes the block without drops, leaving the water a waterlogged block held. */
    static void clearKeepingFluid(ServerLevel level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        boolean wet = s.hasProperty(BlockStateProperties.WATERLOGGED) && s.getValue(BlockStateProperties.WATERLOGGED);
        level.setBlock(pos, (wet ? Blocks.WATER : Blocks.AIR).defaultBlockState(), FLAGS);
    }

    /**
     * Logs 26-connected to the cut with the cut's owner, never below the cut: the same set the
     * client animation floods.
     */
    private static Set<BlockPos> fallingLogs(ServerLevel level, BlockPos cut, long owner) {
        var registry = WoodTreeLogs.lookup(level);
        Set<BlockPos> logs = new LinkedHashSet<>();
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        logs.add(cut);
        q.add(cut);
        var m = new BlockPos.MutableBlockPos();
        while (!q.isEmpty() && logs.size() < MAX_LOGS) {
            BlockPos p = q.poll();
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        if ((dx | dy | dz) == 0 || p.getY() + dy < cut.getY()) continue;
                        m.set(p.getX() + dx, p.getY() + dy, p.getZ() + dz);
                        if (logs.contains(m) || !TreeBlocks.isLog(level.getBlockState(m))) continue;
                        if (registry.ownerOf(m.getX(), m.getY(), m.getZ()) != owner) continue;
                        BlockPos n = m.immutable();
                        logs.add(n);
                        q.add(n);
                    }
        }
        return logs;
    }

    /**
     * The root blocks the bake grew on these logs (the burls of the trunk): 26-connected to them
     * through root blocks, never below {@code minY}.
     */
    private static Set<BlockPos> rootsOn(ServerLevel level, Set<BlockPos> logs, int minY) {
        Set<BlockPos> seen = new HashSet<>(logs), roots = new LinkedHashSet<>();
        ArrayDeque<BlockPos> q = new ArrayDeque<>(logs);
        while (!q.isEmpty()) {
            BlockPos p = q.poll();
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos n = p.offset(dx, dy, dz);
                        if (n.getY() < minY || !seen.add(n) || !level.getBlockState(n).is(ModBlocks.ROOT.get())) continue;
                        roots.add(n);
                        q.add(n);
                    }
        }
        return roots;
    }

    /** The first tick at which the falling tree leans past the rush angle. */
    private static long rushTick(int ticks) {
        for (int t = 1; t < ticks; t++)
            if (FallCurve.angle((float) t / ticks) >= WoodFellSound.RUSH_ANGLE) return t;
        return ticks;
    }

    /** The fall ends: the standing tree is cleared and laid on the ground in front of its stump. */
    private static void land(Fall f) {
        ServerLevel level = f.level;
        BlockPos cut = f.cut;
        // What still stands of the tree; a block broken meanwhile is not laid.
        Map<BlockPos, BlockState> logs = new LinkedHashMap<>();
        for (BlockPos p : f.logs) {
            BlockState s = level.getBlockState(p);
            if (TreeBlocks.isLog(s)) logs.put(p, s);
        }
        Map<BlockPos, BlockState> leaves = new LinkedHashMap<>();
        for (BlockPos p : f.crown.falling()) {
            BlockState s = level.getBlockState(p);
            if (TreeBlocks.isLeaf(s)) leaves.put(p, s);
        }
        // Every claim of the cut crown is withdrawn; released leaves stay in place for the trees
        // that also claim them.
        WoodTreeLeaves.unregister(level, f.owner, f.crown.full());
        WoodTreeLogs.unregister(level, f.logs);
        for (BlockPos p : f.logs) WoodChops.remove(level, p);
        for (BlockPos p : logs.keySet()) clearKeepingFluid(level, p);
        for (BlockPos p : leaves.keySet()) clearKeepingFluid(level, p);
        for (BlockPos p : rootsOn(level, f.logs, cut.getY())) clearKeepingFluid(level, p);

        // One station per block along the fall; station k carries the blocks k - 1 above the cut.
        int logStations = 0, stations = 0;
        for (BlockPos p : logs.keySet()) logStations = Math.max(logStations, p.getY() - cut.getY() + 1);
        for (BlockPos p : leaves.keySet()) stations = Math.max(stations, p.getY() - cut.getY() + 1);
        int[] lift = new int[Math.max(logStations, stations) + 1];
        int free = Math.min(logStations, walk(level, cut, f.dir, lift));

        List<BlockPos> laid = new ArrayList<>();
        for (var e : logs.entrySet()) {
            BlockPos at = room(level, turned(cut, f.dir, e.getKey(), lift));
            if (at == null) continue;
            level.setBlock(at, lying(e.getValue(), f.dir), FLAGS);
            laid.add(at);
        }
        // Leaves only take open cells; the ones with no room fall apart.
        List<BlockPos> fallen = new ArrayList<>();
        for (var e : leaves.entrySet()) {
            BlockPos at = turned(cut, f.dir, e.getKey(), lift);
            if (at == null) continue;
            BlockState s = level.getBlockState(at);
            if (!s.isAir() && !s.canBeReplaced()) continue;
            level.setBlock(at, e.getValue(), FLAGS);
            fallen.add(at);
        }
        if (!f.creative) WoodFelledLogs.add(level, laid);
        if (CutParams.crownWither > 0) wilt(level, laid, fallen);

        // A tree with no room in front comes down where it stands.
        if (free == 0) WoodFellSound.collapse(level, cut, f.log);
        else WoodFellSound.impact(level, cut, f.dir, free, f.log);

        BlockPos stump = stumpUnder(level, cut, f.owner);
        if (stump != null) WoodRegrow.schedule(level, stump);
    }

    /**
     * Walks the lying trunk's line out from the stump, one station a block along {@code dir}, and
     * fills {@code lift} with each station's height over the cut. The line climbs or drops at most
     * fallSlopeMax a block: steeper ground above it is crushed, ground falling away leaves the trunk
     * overhanging, and after more than fallSpanMax unsupported stations it snaps and goes on from
     * the ground below. Returns the stations before the first one something other than terrain
     * blocks.
     */
    private static int walk(ServerLevel level, BlockPos cut, Direction dir, int[] lift) {
        float slope = Math.max(0F, CutParams.fallSlopeMax);
        float y = cut.getY();
        int overhang = 0;
        int free = -1;
        for (int k = 1; k < lift.length; k++) {
            int x = cut.getX() + dir.getStepX() * k, z = cut.getZ() + dir.getStepZ() * k;
            int ground = ground(level, x, Math.round(y) + 1 + (int) Math.ceil(slope), z);
            if (ground >= y) {
                // Example: slope 0.5 on a 3-block rise climbs half a block and crushes the rest.
                y = Math.min(ground, y + slope);
                overhang = 0;
            } else {
                y = Math.max(ground, y - slope);
                if (Math.round(y) <= ground) overhang = 0;
                else if (++overhang > CutParams.fallSpanMax) {
                    y = ground;
                    overhang = 0;
                }
            }
            lift[k] = Math.round(y) - cut.getY();
            if (free < 0 && blocked(level.getBlockState(new BlockPos(x, cut.getY() + lift[k], z)))) free = k - 1;
        }
        return free < 0 ? lift.length - 1 : free;
    }

    /** The height a log resting in this column sits at: the first cell down from {@code top} with support under it. */
    private static int ground(ServerLevel level, int x, int top, int z) {
        var m = new BlockPos.MutableBlockPos();
        for (int y = top; y > top - GROUND_DEPTH; y--)
            if (supports(level.getBlockState(m.set(x, y - 1, z)))) return y;
        return top - GROUND_DEPTH;
    }

    /** Firm enough to carry a lying log: not air, plants or leaves. */
    private static boolean supports(BlockState s) {
        return !s.isAir() && !s.canBeReplaced() && !TreeBlocks.isLeaf(s);
    }

    /** A cell no piece may take: another log, or a block that is neither open nor terrain to crush. */
    private static boolean blocked(BlockState s) {
        return TreeBlocks.isLog(s) || !(s.isAir() || s.canBeReplaced() || TreeBlocks.isLeaf(s) || s.canOcclude());
    }

    /** The cell itself when a piece may take it, else the first free one up to PILE_UP above; null for none. */
    private static BlockPos room(ServerLevel level, BlockPos at) {
        if (at == null) return null;
        for (int i = 0; i <= PILE_UP; i++) {
            BlockPos p = at.above(i);
            if (!blocked(level.getBlockState(p))) return p;
        }
        return null;
    }

    /**
     * Where a block of the standing tree lies once down: turned a right angle about the cut toward
     * {@code dir}, one block off the stump, lifted by its station. Null below the cut or past the
     * stations.
     */
    private static BlockPos turned(BlockPos cut, Direction dir, BlockPos p, int[] lift) {
        int k = p.getY() - cut.getY() + 1;
        if (k < 1 || k >= lift.length) return null;
        Direction side = dir.getClockWise();
        int dx = p.getX() - cut.getX(), dz = p.getZ() - cut.getZ();
        // Height over the cut becomes distance along the fall; reach along the fall becomes depth.
        int along = dx * dir.getStepX() + dz * dir.getStepZ();
        int across = dx * side.getStepX() + dz * side.getStepZ();
        return new BlockPos(cut.getX() + dir.getStepX() * k + side.getStepX() * across,
                cut.getY() - along + lift[k],
                cut.getZ() + dir.getStepZ() * k + side.getStepZ() * across);
    }

    /** The log turned as the tree turned: upright logs lie along the fall, logs along the fall stand up. */
    private static BlockState lying(BlockState s, Direction dir) {
        if (!s.hasProperty(BlockStateProperties.AXIS)) return s;
        Direction.Axis a = s.getValue(BlockStateProperties.AXIS);
        if (a == Direction.Axis.Y) return TreeBlocks.withAxis(s, dir.getAxis());
        return a == dir.getAxis() ? TreeBlocks.withAxis(s, Direction.Axis.Y) : s;
    }

    /**
     * Queues the fallen leaves to drop crownWither ticks from now, spread over crownWitherSpread
     * ticks, the ones farthest from the wood first.
     */
    private static void wilt(ServerLevel level, List<BlockPos> wood, List<BlockPos> leaves) {
        // Steps out from the wood through the fallen leaves.
        Map<BlockPos, Integer> depth = new HashMap<>();
        Set<BlockPos> left = new HashSet<>(leaves);
        ArrayDeque<BlockPos> q = new ArrayDeque<>(wood);
        for (BlockPos p : wood) depth.put(p, 0);
        while (!q.isEmpty()) {
            BlockPos p = q.poll();
            int d = depth.get(p);
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos n = p.offset(dx, dy, dz);
                        if (left.remove(n)) {
                            depth.put(n, d + 1);
                            q.add(n);
                        }
                    }
        }
        // Leaves the flood never reached hang loose and go first.
        List<BlockPos> order = new ArrayList<>(leaves);
        order.sort(Comparator.comparingInt((BlockPos p) -> depth.getOrDefault(p, Integer.MAX_VALUE)).reversed());
        long start = level.getGameTime() + CutParams.crownWither;
        int spread = Math.max(1, CutParams.crownWitherSpread);
        for (int i = 0; i < order.size(); i++)
            WILTS.add(new Wilt(level, order.get(i), start + (long) spread * i / order.size()));
    }

    /** A log of the same tree just under the cut, straight below first; null when the cut took the whole trunk. */
    private static BlockPos stumpUnder(ServerLevel level, BlockPos cut, long owner) {
        var registry = WoodTreeLogs.lookup(level);
        BlockPos found = null;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos p = cut.offset(dx, -1, dz);
                if (!TreeBlocks.isLog(level.getBlockState(p)) || registry.ownerOf(p) != owner) continue;
                if (dx == 0 && dz == 0) return p;
                if (found == null) found = p;
            }
        return found;
    }
}
