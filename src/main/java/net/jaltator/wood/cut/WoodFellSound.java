package net.jaltator.wood.cut;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.jaltator.wood.registry.ModSounds;

/** Fell-timeline sounds, placed from the cut, the fall direction and the trunk length. */
final class WoodFellSound {
    private static final float LOWEST = 0.5F;

    private WoodFellSound() {
    }

    /** Where the stump gives way: crack, then snap, then the log's break sound. */
    static void crack(ServerLevel level, BlockPos cut, BlockState log) {
        level.playSound(null, cut, ModSounds.TREE_CRACK.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
        level.playSound(null, cut, ModSounds.TREE_SNAP.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
        // the log's break sound at a lower pitch
        level.playSound(null, cut, breakVoice(log), SoundSource.BLOCKS, 0.9F, 0.5F);
    }

    // rush source sits 30 deg off vertical, leaning toward the fall direction.
    static final double RUSH_ANGLE = Math.toRadians(30);

    /** One rush sound placed along the trunk, leaning toward the fall direction. */
    static void rush(ServerLevel level, BlockPos cut, Direction dir, int length) {
        // Example: length 10 puts the sound 5 blocks out toward the fall and about 8.66 blocks up.
        double reach = length * Math.sin(RUSH_ANGLE);
        double high = length * Math.cos(RUSH_ANGLE);
        level.playSound(null, cut.getX() + 0.5 + dir.getStepX() * reach, cut.getY() + high,
                cut.getZ() + 0.5 + dir.getStepZ() * reach, ModSounds.TREE_RUSH.get(), SoundSource.BLOCKS,
                1.0F, 1.0F);
    }

    /** Ground impact: impact sound midway, thud at the end, break voice at stump and end, then a rush at the end. */
    static void impact(ServerLevel level, BlockPos cut, Direction dir, int free, BlockState log) {
        // end is free blocks from the cut along the fall direction.
        BlockPos end = cut.relative(dir, free);
        // impact sound midway along the fallen trunk; thud at the end
        double half = free * 0.5;
        level.playSound(null, cut.getX() + 0.5 + dir.getStepX() * half, cut.getY() + 0.5,
                cut.getZ() + 0.5 + dir.getStepZ() * half, ModSounds.TREE_IMPACT.get(), SoundSource.BLOCKS,
                1.0F, 1.0F);
        level.playSound(null, end, ModSounds.TREE_THUD.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
        // break voice at the stump, slightly higher at the end
        level.playSound(null, cut, breakVoice(log), SoundSource.BLOCKS, 1.0F, 0.5F);
        // At the end, the break voice plays at 0.55 against 0.5 at the stump.
        level.playSound(null, end, breakVoice(log), SoundSource.BLOCKS, 1.0F, 0.55F);
        level.playSound(null, end, ModSounds.TREE_RUSH.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    /** In-place collapse: snap + thud + break voice at the base. */
    static void collapse(ServerLevel level, BlockPos cut, BlockState log) {
        level.playSound(null, cut, ModSounds.TREE_SNAP.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
        level.playSound(null, cut, ModSounds.TREE_THUD.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
        level.playSound(null, cut, breakVoice(log), SoundSource.BLOCKS, 1.0F, 0.5F);
    }

    /** The log's own break sound. */
    private static SoundEvent breakVoice(BlockState state) {
        // Taken from the log's own sound type, so each wood type sounds its own.
        return state.getSoundType().getBreakSound();
    }
}
