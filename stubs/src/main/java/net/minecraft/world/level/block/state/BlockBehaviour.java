// Stand-in for Minecraft's BlockBehaviour: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.PushReaction;

/** What a block's states share: its properties and the rules it answers for them. */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    /** Whether the state may stand at pos; blocks that need support say otherwise. */
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, LevelReader level, BlockPos pos);
    }

    /** Only the flags the stand-in reads are kept; the rest of the chain is accepted as is. */
    public static class Properties {
        boolean canOcclude = true, isAir, replaceable, drops = true;
        /** Hardness: how long a hand takes to break it (0: at once). */
        float destroyTime;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;

        public static Properties of() { return new Properties(); }

        public Properties strength(float strength) { destroyTime = strength; return this; }
        public Properties sound(SoundType soundType) { this.soundType = soundType; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties noLootTable() { drops = false; return this; }
        public Properties isSuffocating(StatePredicate predicate) { return this; }
        public Properties isViewBlocking(StatePredicate predicate) { return this; }
        public Properties pushReaction(PushReaction reaction) { return this; }
        public Properties air() { isAir = true; return replaceable(); }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> emission) { lightEmission = emission; return this; }
    }
}
