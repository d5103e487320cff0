/*
 * Handles axe or hand hits on side-branch logs: hit paces each player, gathers the branch growing
 * out of the hit log, counts hits against a size-based target and calls detach once the target is
 * met. detach picks the tip, sizes the yield, clears the branch's crown leaves, removes the logs
 * and hands the branch to a falling entity. HITS (per anchor position) and LAST (per player) are
 * static maps shared by every level and player, emptied together by reset.
 */
package net.jaltator.wood.cut;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.jaltator.wood.entity.FallingBranchEntity;
import net.jaltator.wood.tree.CutParams;
import net.jaltator.wood.tree.DetectedTree;
import net.jaltator.wood.tree.TreeBlocks;
import net.jaltator.wood.tree.WoodChops;
import net.jaltator.wood.tree.WoodCrown;
import net.jaltator.wood.tree.WoodTreeLeaves;
import net.jaltator.wood.tree.WoodTreeLogs;

/** Cutting side branches and fork tips; a cut branch falls with its crown. */
public final class WoodBranch {
    private WoodBranch() {
    }

    // keyed [hits, need, lastHitTick]; pruned when stale.
    private static final Map<Long, int[]> HITS = new HashMap<>();
    /**
     * Tick of each player's last accepted hit; it is stamped before the branch is checked, so a
     * click that finds nothing still uses up the pace.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    private static final int STALE = 120; // 6s
    /**
     * The search stops expanding once it holds 40 or more blocks, but all children of the block
     * being expanded are still added, so a branch can end slightly above 40.
     */
    private static final int MAX_BRANCH = 40;
    /** Branch axe interval in ticks. */
    public static final int AXE_COOLDOWN = 2;

    public static void hit(ServerLevel level, ServerPlayer player, BlockPos anchor, DetectedTree tree) {
        long now = level.getGameTime();
        ItemStack tool = player.getMainHandItem();
        boolean axe = tool.is(ItemTags.AXES);

        Long last = LAST.get(player.getUUID());
        int cd = axe ? AXE_COOLDOWN : Math.max(1, CutParams.branchCooldown);
        // The now - last >= 0 test ignores a stamp from a later game time. Example with cd 2 and
        // last 100: now 101 is rejected and now 102 passes.
        if (last != null && now - last >= 0 && now - last < cd) return;
        LAST.put(player.getUUID(), now);

        List<BlockPos> branch = subtree(tree, anchor);
        if (branch.isEmpty()) return;
        int size = branch.size();

        BlockState logState = level.getBlockState(anchor);
        if (!TreeBlocks.isLog(logState)) return;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, logState),
                anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5, 5, 0.25, 0.25, 0.25, 0.0);

        // Worked example, assuming branchHitScale 0.5 and a 6-block branch: 1 + round(3.0) = 4
        // hits, then clamped to the range 1 to branchHitMax. An axe always needs just one hit.
        int need = axe ? 1 : Math.max(1, Math.min(CutParams.branchHitMax,
                1 + Math.round(size * CutParams.branchHitScale)));
        pruneStale(now);
        // Keyed by position only, so hits from different players on one anchor add up; need is
        // rewritten on each hit because the branch may have changed size.
        int[] rec = HITS.computeIfAbsent(anchor.asLong(), k -> new int[]{0, need, 0});
        rec[1] = need;
        rec[2] = (int) now;
        rec[0]++;

        if (axe) tool.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);

        if (rec[0] < need) {
            // Pitch climbs from 0.7 toward 1.2 as hits accumulate; 2 of 4 hits gives 0.95.
            float pitch = 0.7F + 0.5F * ((float) rec[0] / need);
            level.playSound(null, anchor, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.8F, pitch);
            player.sendOverlayMessage(Component.translatable("tactilewood.cut.branch_hits", rec[0], need));
            return;
        }
        // The record is dropped first, so a later hit at this position starts again from zero.
        HITS.remove(anchor.asLong());
        detach(level, anchor, tree, branch, logState);
    }

    private static void detach(ServerLevel level, BlockPos anchor, DetectedTree tree, List<BlockPos> branch,
                               BlockState logState) {
        // The tip is the block farthest from the anchor by squared distance. On ties the first one
        // found is kept, and a one-block branch uses the anchor itself.
        BlockPos tip = anchor;
        double best = -1;
        for (BlockPos p : branch) {
            double d = p.distSqr(anchor);
            if (d > best) {
                best = d;
                tip = p;
            }
        }

        // Branch blocks touching the anchor (26-connectivity); >=2 = fork.
        int baseCluster = 0;
        Set<Long> set = new HashSet<>();
        for (BlockPos p : branch) set.add(p.asLong());
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    if (set.contains(BlockPos.asLong(anchor.getX() + dx, anchor.getY() + dy, anchor.getZ() + dz))) {
                        baseCluster++;
                    }
                }
        int size = branch.size();
        // Two or more touching blocks means the branch forks right at the anchor, so a short fork
        // still counts as thick.
        boolean thick = baseCluster >= 2 || size >= CutParams.branchThickSize;
        int logs;
        int sticks;
        if (thick) {
            logs = clamp(Math.round(size * CutParams.branchYieldLog), 1, CutParams.branchYieldMax);
            // a few shake-out sticks, scaled by branch size
            sticks = clamp(Math.round(size * 0.25F), 0, 3);
        } else {
            sticks = clamp(Math.round(size * CutParams.branchYieldStick), 0, CutParams.branchYieldMax);
            logs = size >= 3 ? 2 : 1;
        }
        logs = Math.max(1, logs); // at least one log
        float radius = thick ? 0.28F : 0.16F;

        // The owner id limits crown detection and leaf unregistering to this tree, so leaves of a
        // neighbouring tree stay.
        long owner = WoodTreeLogs.lookup(level).ownerOf(anchor);
        // Leaves of the cut crown are unregistered and cleared.
        var crown = WoodCrown.cutCrown(level, new HashSet<>(branch), owner);
        Set<BlockPos> leaves = crown.falling();
        WoodTreeLeaves.unregister(level, owner, crown.full());
        // Every crown leaf is unregistered, but only the falling set is cleared, and only
        // positions that still hold a leaf.
        for (BlockPos p : leaves) {
            BlockState s = level.getBlockState(p);
            if (TreeBlocks.isLeaf(s)) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                        p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 1, 0.2, 0.2, 0.2, 0.0);
                WoodFelling.clearKeepingFluid(level, p);
            }
        }

        for (BlockPos p : branch) {
            WoodChops.remove(level, p);
            // Flag 2 updates clients, 16 skips neighbour shape updates and 32 suppresses drops;
            // the yield comes from the falling entity instead.
            level.setBlock(p, Blocks.AIR.defaultBlockState(), 2 | 16 | 32);
        }
        WoodTreeLogs.unregister(level, branch);

        FallingBranchEntity.spawn(level, anchor, tip, logState.getBlock(), radius, logs, sticks);
        level.playSound(null, anchor, SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 1.0F, 0.9F);
    }

    /**
     * Breadth-first walk from the anchor over tree.children, keeping only BRANCH and BRANCH_TIP
     * children that are not erased. The anchor is always included whatever its role, and packed
     * longs stop a block from being visited twice.
     */
    private static List<BlockPos> subtree(DetectedTree tree, BlockPos anchor) {
        List<BlockPos> out = new ArrayList<>();
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        Set<Long> seen = new HashSet<>();
        q.add(anchor);
        seen.add(anchor.asLong());
        out.add(anchor);
        while (!q.isEmpty() && out.size() < MAX_BRANCH) {
            BlockPos p = q.poll();
            List<BlockPos> children = tree.children.get(p);
            if (children == null) continue;
            for (BlockPos c : children) {
                DetectedTree.Role role = tree.roles.get(c);
                if (role != DetectedTree.Role.BRANCH && role != DetectedTree.Role.BRANCH_TIP) continue;
                if (tree.erased.contains(c) || !seen.add(c.asLong())) continue;
                out.add(c);
                q.add(c);
            }
        }
        return out;
    }

    private static void pruneStale(long now) {
        // Stale means more than 120 ticks since the record's last hit.
        HITS.entrySet().removeIf(e -> now - e.getValue()[2] > STALE);
    }

    /**
     * Called when the server stops so that cooldowns and hit counts do not carry into the next
     * world.
     */
    static void reset() {
        HITS.clear();
        LAST.clear();
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
