package net.jaltator.wood.client;

import java.util.Set;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Wraps a leaf's tint source: the delegate's in-world colour is varied by {@link WoodColorVariation}
 *  and then passed through {@link WoodLeafBurial}, memoized per thread. */
final class WoodLeafTintSource implements BlockTintSource {
    private final BlockTintSource delegate;
    /** Neutral tint when there is no delegate. */
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * The delegate may be null; every method then falls back to WHITE or an empty property set.
     */
    WoodLeafTintSource(BlockTintSource delegate) { this.delegate = delegate; }

    /** The delegate's plain colour, without variation or burial. */
    @Override public int color(BlockState state) { return delegate == null ? WHITE : delegate.color(state); }

    /** Last input and result for this thread, keyed on level, pos, state and the variation generation. */
    private static final ThreadLocal<Memo> MEMO = ThreadLocal.withInitial(Memo::new);

    /**
     * The sentinel values make the first lookup on each thread miss.
     */
    private static final class Memo { long pos = Long.MIN_VALUE; BlockState state; BlockAndTintGetter level; int generation = Integer.MIN_VALUE; int color; }

    @Override
    public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
        long key = pos.asLong();
        int gen = WoodColorVariation.generation();
        // Each render thread gets its own memo, so no locking is needed. It holds one entry, so
        // only back-to-back queries for the same pos and state hit.
        Memo m = MEMO.get();
        // The state is compared by identity, and a generation bump invalidates every thread's
        // memo.
        if (m.pos == key && m.state == state && m.level == level && m.generation == gen) {
            WoodFreezeProbe.tintHit();
            return m.color;
        }
        int computed = computeInWorld(state, level, pos);
        m.pos = key; m.state = state; m.level = level; m.generation = gen; m.color = computed;
        return computed;
    }

    private int computeInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
        // Allocation accounting, only while the probe is measuring.
        boolean measure = WoodFreezeProbe.measuring();
        // -1 marks a reading that was not taken; the check below skips those.
        long a0 = measure ? WoodFreezeProbe.allocatedBytes() : -1;
        int raw = delegate == null ? WHITE : delegate.colorInWorld(state, level, pos);
        long a1 = measure ? WoodFreezeProbe.allocatedBytes() : -1;
        // Variation is applied before burial, so burial acts on the varied colour.
        int base = WoodColorVariation.tint(raw, pos);
        int burialArgb = WoodLeafBurial.apply(base, level, pos);
        if (measure) {
            long a2 = WoodFreezeProbe.allocatedBytes();
            if (a0 >= 0 && a2 >= 0)
                WoodFreezeProbe.tintAlloc(a2 - a0, a1 >= 0 ? a1 - a0 : 0);
        }
        return burialArgb;
    }

    @Override
    public Set<Property<?>> relevantProperties() {
        return delegate == null ? Set.of() : delegate.relevantProperties();
    }
}
