package net.jaltator.wood.cut;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.jaltator.wood.client.WoodTreeCache;
import net.jaltator.wood.entity.LogPieceEntity;
import net.jaltator.wood.registry.ModAttachments;
import net.jaltator.wood.tree.CutParams;
import net.jaltator.wood.tree.DetectedTree;
import net.jaltator.wood.tree.TreeBlocks;
import net.jaltator.wood.tree.TreeScanner;
import net.jaltator.wood.tree.WoodChops;
import net.jaltator.wood.tree.WoodFelledLogs;
import net.jaltator.wood.tree.WoodTreeLogs;

/** Cutting events: left-click chopping, bucking felled logs, blocking right-clicks on tree logs. */
public final class WoodCutting {
    private WoodCutting() {
    }

    // per-player cooldown, split client/server map so singleplayer doesn't cross-cancel.
    private static final Map<UUID, Long> LAST_CHOP = new HashMap<>();
    private static final Map<UUID, Long> LAST_CHOP_CLIENT = new HashMap<>();

    // short-lived scan cache so repeated clicks don't rescan the tree every time.
    private record CachedScan(DetectedTree tree, long tick) {
    }

    /**
     * Keyed by the clicked position, not by tree, so clicks on different logs of one tree scan
     * separately.
     */
    private static final Map<Long, CachedScan> SCAN_CACHE = new HashMap<>();
    private static final int SCAN_TTL = 10;

    /**
     * Client and server keep separate cooldowns.
     */
    private static Map<UUID, Long> registry(Level level) {
        return level.isClientSide() ? LAST_CHOP_CLIENT : LAST_CHOP;
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(WoodCutting::onLeftClick);
        NeoForge.EVENT_BUS.addListener(WoodCutting::onRightClick);
        // Clear caches per server session so a reused player-UUID / recycled log position
        // from a prior world can't inherit stale cooldown or belong to a phantom tree.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            LAST_CHOP.clear();
            LAST_CHOP_CLIENT.clear();
            SCAN_CACHE.clear();
            WoodBranch.reset();
        });
    }

    // right-clicks on registered tree logs are cancelled.
    private static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        if (TreeBlocks.isLog(level.getBlockState(pos)) && WoodTreeLogs.isRegistered(level, pos)) {
            event.setCanceled(true);
            return;
        }
    }

    private static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        Player player = event.getEntity();

        // creative: a click fells the tree at once.
        if (player.isCreative()) {
            // Only the start of a click fells the tree. The event is cancelled on both sides so
            // the log is not broken outright.
            if (TreeBlocks.isLog(state) && WoodTreeLogs.isRegistered(level, pos)
                    && event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
                event.setCanceled(true);
                if (level instanceof ServerLevel server) {
                    // Prevents a second fell while this tree is still falling.
                    if (WoodFelling.isFalling(server, pos)) return;
                    WoodFelling.fell(server, pos, fallSide(player), true);
                }
            }
            return;
        }

        // felled piece: block its break; axe buck in survival.
        if (TreeBlocks.isLog(state) && WoodFelledLogs.is(level, pos)) {
            // Cancelled before the tool check, so a felled piece can't be broken by hand either.
            event.setCanceled(true);
            if (!player.getItemInHand(InteractionHand.MAIN_HAND).is(ItemTags.AXES)) return;
            if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;
            if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
                buck(server, sp, pos, state);
            }
            return;
        }

        if (TreeBlocks.isLog(state) && WoodTreeLogs.isRegistered(level, pos)) {
            // Cancel every action on a registered log, not just START.
            event.setCanceled(true);

            // only the start of a click counts as a hit.
            if (event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) return;

            ItemStack tool = player.getItemInHand(InteractionHand.MAIN_HAND);

            // client: local feedback and chop prediction only.
            if (level.isClientSide()) {
                // Branch cutting is decided on the server, and the client only plays a tap.
                if (WoodTreeCache.isBranch(pos)) {
                    level.playLocalSound(pos, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.5F, 1.1F, false);
                    return;
                }
                if (!tool.is(ItemTags.AXES)) {
                    level.playLocalSound(pos, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.4F, 0.8F, false);
                    return;
                }
                // Prediction goes through the client cooldown map, so it paces like the server.
                if (ready(player, level)) {
                    WoodChops.clientPredict(pos, chopsNeeded(level, pos), fallSide(player).get2DDataValue());
                    // rebuild nearby tree meshes once per chop
                    WoodTreeCache.remeshAround(pos);
                }
                return;
            }

            if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
                if (WoodFelling.isFalling(server, pos)) return; // already falling

                // The tree may be up to SCAN_TTL ticks old.
                DetectedTree tree = scanCached(server, pos);
                DetectedTree.Role role = tree.roles.get(pos);

                // Side branches and fork tips are cut separately.
                if (role == DetectedTree.Role.BRANCH || role == DetectedTree.Role.BRANCH_TIP) {
                    // Branch hits skip the axe requirement and the chop cooldown, because
                    // WoodBranch paces them itself.
                    WoodBranch.hit(server, sp, pos, tree);
                    return;
                }

                if (!tool.is(ItemTags.AXES)) {
                    sp.sendOverlayMessage(Component.translatable("tactilewood.cut.need_axe"));
                    return;
                }
                // Placed after the axe check, so a bare-hand click doesn't start the cooldown.
                if (!ready(player, level)) return; // hits paced by the chop cooldown

                Direction fall = fallSide(player);
                int above = countLogsAbove(server, pos);
                // A giantLimit of 0 or less disables the check. countLogsAbove stops just past the
                // limit, so exceeding it is still seen.
                if (CutParams.giantLimit > 0 && above > CutParams.giantLimit) {
                    server.playSound(null, pos, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.7F, 0.5F);
                    sp.sendOverlayMessage(Component.translatable("tactilewood.cut.too_massive"));
                    return;
                }
                ModAttachments.Chop chop = WoodChops.hit(server, pos, chopsFor(above), fall.get2DDataValue());
                // Damage applies on every chop, including the one that fells the tree.
                tool.hurtAndBreak(CutParams.axeDamage, sp, EquipmentSlot.MAINHAND);
                server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 6, 0.25, 0.25, 0.25, 0.0);
                if (chop.hits() >= chop.need()) {
                    WoodFelling.fell(server, pos, fall);
                } else {
                    // Pitch rises from 0.8 toward 1.2 as hits approach need.
                    float pitch = 0.8F + 0.4F * ((float) chop.hits() / chop.need());
                    server.playSound(null, pos, SoundEvents.AXE_STRIP, SoundSource.BLOCKS, 0.9F, pitch);
                    sp.sendOverlayMessage(Component.translatable("tactilewood.cut.chops", chop.hits(), chop.need()));
                }
            }
            return;
        }
        // everything else untouched
    }

    /**
     * Facing north, the tree falls east, to the player's right.
     */
    public static Direction fallSide(Player player) {
        return player.getDirection().getClockWise();
    }

    /**
     * A single timestamp shared by every caller, not per player.
     */
    private static long lastHold = Long.MIN_VALUE;

    /**
     * True once the chop pace has elapsed for a held click on a registered log.
     * Branches use the branch pace, two ticks with an axe.
     */
    public static boolean holdReady(Player player, Level level, BlockPos pos) {
        if (!TreeBlocks.isLog(level.getBlockState(pos)) || !WoodTreeLogs.isRegistered(level, pos)) {
            return false;
        }
        long now = level.getGameTime();
        // If game time went backwards, the pace counts as elapsed.
        long since = now - lastHold < 0 ? Long.MAX_VALUE : now - lastHold;
        if (since < 2) return false; // at least two ticks between holds
        int pace = CutParams.chopCooldown;
        if (WoodTreeCache.isBranch(pos)) {
            // The axe pace of 2 matches WoodBranch.AXE_COOLDOWN.
            pace = player.getMainHandItem().is(ItemTags.AXES) ? 2 : Math.max(1, CutParams.branchCooldown);
        }
        if (since < pace) return false;
        // Updated only on success, so rejected polls don't extend the wait.
        lastHold = now;
        return true;
    }

    /** Per-player chop cooldown; false if too soon. */
    private static boolean ready(Player player, Level level) {
        long now = level.getGameTime();
        Map<UUID, Long> reg = registry(level);
        Long last = reg.get(player.getUUID());
        if (last != null && now - last >= 0 && now - last < CutParams.chopCooldown) return false;
        reg.put(player.getUUID(), now);
        return true;
    }

    /**
     * No drops from setBlock. The yield comes from the log pieces, which are split along Z for
     * Z-axis logs and along X otherwise.
     */
    private static void buck(ServerLevel level, ServerPlayer player, BlockPos pos, BlockState state) {
        WoodFelledLogs.remove(level, pos);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2 | 16 | 32);
        level.playSound(null, pos, SoundEvents.AXE_STRIP, SoundSource.BLOCKS, 1.0F, 0.9F);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 10, 0.3, 0.3, 0.3, 0.0);
        // split axis follows the log's axis
        int axis = state.hasProperty(BlockStateProperties.AXIS)
                && state.getValue(BlockStateProperties.AXIS) == Direction.Axis.Z ? 2 : 0;
        // Spawned just above the block's floor.
        LogPieceEntity.split(level, pos.getX() + 0.5, pos.getY() + 0.05, pos.getZ() + 0.5,
                state.getBlock(), axis, level.getRandom());
        player.getItemInHand(InteractionHand.MAIN_HAND).hurtAndBreak(CutParams.axeDamage, player, EquipmentSlot.MAINHAND);
    }

    /** True when the chop cooldown is still running for this left-click on a registered log. */
    public static boolean swingSuppressed(Player player, Level level, BlockPos pos) {
        if (player.isCreative()) return false;
        if (!TreeBlocks.isLog(level.getBlockState(pos)) || !WoodTreeLogs.isRegistered(level, pos)) {
            return false;
        }
        // Read-only: the cooldown is never stamped here, and a player with no record is never
        // suppressed.
        Long last = registry(level).get(player.getUUID());
        long since = last == null ? Long.MAX_VALUE : level.getGameTime() - last;
        return since >= 0 && since < CutParams.chopCooldown;
    }

    /** Cached scan; re-scans at most every SCAN_TTL ticks per position. */
    private static DetectedTree scanCached(ServerLevel level, BlockPos pos) {
        long now = level.getGameTime();
        CachedScan c = SCAN_CACHE.get(pos.asLong());
        // Inclusive TTL: a scan at tick 100 is reused through tick 110.
        if (c != null && now - c.tick() >= 0 && now - c.tick() <= SCAN_TTL) return c.tree();
        // Expired entries are pruned only when the cache holds more than 64. Fresh entries stay,
        // so the cache can grow past 64.
        if (SCAN_CACHE.size() > 64) SCAN_CACHE.entrySet().removeIf(e -> now - e.getValue().tick() > SCAN_TTL);
        DetectedTree tree = TreeScanner.scan(level, pos);
        SCAN_CACHE.put(pos.asLong(), new CachedScan(tree, now));
        return tree;
    }

    /** Hits needed for a tree of {@code logsAbove} logs above the cut. */
    public static int chopsFor(int logsAbove) {
        int cap = CutParams.chopsMax;
        // Example: base 2 and 1.5 per square root with 16 logs gives round(2 + 6) = 8. The result
        // is kept within 1..chopsMax, and negative counts count as 0.
        int n = Math.round(CutParams.chopsBase + CutParams.chopsPerSqrt * (float) Math.sqrt(Math.max(0, logsAbove)));
        return Math.max(1, Math.min(cap, n));
    }

    /** Chops needed: synced {@link WoodChops} record, else computed from the logs above. */
    private static int chopsNeeded(Level level, BlockPos pos) {
        int[] c = WoodChops.client(pos.asLong());
        return c != null ? c[1] : chopsFor(countLogsAbove(level, pos));
    }

    /** Connected logs of the same tree above the cut point, capped. */
    public static int countLogsAbove(LevelReader level, BlockPos from) {
        // One past giantLimit, so an over-limit tree is detectable without walking all of it.
        final int cap = CutParams.giantLimit > 0 ? CutParams.giantLimit + 1 : 6000;
        // flood fill over same-owner logs at or above the starting height
        var registry = WoodTreeLogs.lookup(level);
        long owner = registry.ownerOf(from);
        Set<Long> seen = new HashSet<>();
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        seen.add(from.asLong());
        q.add(from.immutable());
        int count = 0;
        var m = new BlockPos.MutableBlockPos();
        while (!q.isEmpty() && count <= cap) {
            BlockPos p = q.poll();
            // Logs at the starting height aren't counted, but the fill still spreads through them.
            if (p.getY() > from.getY()) count++;
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        // The fill never goes below the starting height, so the stump and roots
                        // are excluded.
                        if ((dx | dy | dz) == 0 || p.getY() + dy < from.getY()) continue;
                        m.set(p.getX() + dx, p.getY() + dy, p.getZ() + dz);
                        if (!seen.contains(m.asLong()) && TreeBlocks.isLog(level.getBlockState(m))
                                && registry.ownerOf(m.getX(), m.getY(), m.getZ()) == owner) { // nested tree isn't ours
                            seen.add(m.asLong());
                            q.add(m.immutable());
                        }
                    }
        }
        return count;
    }
}
