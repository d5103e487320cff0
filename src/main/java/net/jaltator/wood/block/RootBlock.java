package net.jaltator.wood.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A baked root cell, sized from the radius of the root segment it stands for. The registry's
 * properties make it non-occluding, drop-free and destroyed when pushed.
 */
public class RootBlock extends Block {

    /** Thickness class, 0 thinnest to 3 thickest. */
    public static final IntegerProperty SIZE = IntegerProperty.create("size", 0, 3);

    public RootBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(SIZE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SIZE);
    }

    /**
     * The size for a segment radius (blocks): size n covers a half-width of about (n + 1) / 8,
     * clamped to 0..3.
     */
    public static int sizeFor(float r) {
        // Example: r 0.1 gives 0, r 0.25 gives 1, r 0.375 gives 2, anything from 0.44 up gives 3.
        // NaN rounds to 0 and lands on 0.
        return Math.max(0, Math.min(3, Math.round(r * 8f) - 1));
    }
}
