package net.jaltator.wood.client;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.jaltator.wood.tree.GrowthParams;
import net.jaltator.wood.tree.TreeBlocks;

/**
 * Darkens leaf colour by how buried a block is in the canopy: a ray is walked
 * from the block toward the canopy light direction, and every leaf or opaque
 * block along it adds occlusion, weighted more heavily the closer it is.
 */
@SuppressWarnings("deprecation")
public final class WoodLeafBurial {

	private WoodLeafBurial() {}

	/* Per-thread one-entry cache of the last position, world and light settings, and its burial value. */
	private static final ThreadLocal<long[]> LAST_POS = ThreadLocal.withInitial(() -> new long[]{ Long.MIN_VALUE });
	private static final ThreadLocal<float[]> LAST_VALUE = ThreadLocal.withInitial(() -> new float[1]);
	private static final ThreadLocal<Object[]> LAST_WORLD = ThreadLocal.withInitial(() -> new Object[1]);
	private static final ThreadLocal<double[]> LAST_PARAMS = ThreadLocal.withInitial(() -> new double[3]);

	/**
	 * Scales the RGB channels of the colour by the burial at the position, leaving alpha untouched.
	 */
	public static int apply(int color, BlockAndTintGetter world, BlockPos pos) {
		final var power = GrowthParams.leafBurial;
		// Zero or negative power, or a muted shader state, leaves the colour untouched.
		if (power <= 0F || world == null || WoodShaderState.muted()) return color;

		// Example: power 0.5 and burial 0.6 give mul 0.7. Power above 1 can make mul negative;
		// channel() then clamps to 0.
		final var mul = 1F - (power * at(world, pos));

		// >>> keeps alpha in 0..255 even when the top bit is set.
		final var a = color >>> 24;
		final var r = channel((color >> 16 & 0xff) * mul);
		final var g = channel((color >>  8 & 0xff) * mul);
		final var b = channel((color       & 0xff) * mul);

		return a << 24 | r << 16 | g << 8 | b;
	}

	/** Burial value in [0, 1] for the position. */
	public static float at(BlockAndTintGetter world, BlockPos pos) {
		final var key = pos.asLong();
		final long[] lastPos = LAST_POS.get();
		final float[] lastValue = LAST_VALUE.get();
		final Object[] lastWorld = LAST_WORLD.get();
		final double[] lastParams = LAST_PARAMS.get();
		final double azDeg = GrowthParams.canopyLightAzimuth;
		final double elDeg = GrowthParams.canopyLightElevation;
		final int rangeSetting = GrowthParams.leafBurialRange;
		if (lastPos[0] == key && lastWorld[0] == world && lastParams[0] == azDeg
				&& lastParams[1] == elDeg && lastParams[2] == rangeSetting) return lastValue[0];

		// Unit vector: azimuth turns in the x/z plane, elevation lifts toward +y.
		final var az = Math.toRadians(azDeg);
		final var el = Math.toRadians(elDeg);
		final var ce = Math.cos(el);
		final var lx = Math.cos(az) * ce;
		final var ly = Math.sin(el);
		final var lz = Math.sin(az) * ce;

		// At least 1, so the weight total below is never zero.
		final int range = Math.max(1, rangeSetting);

		final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
		/* Nearer blockers weigh more: step d contributes range - d + 1. */
		float weighted = 0F;
		for (int d = 1; d <= range; d++) {
			// Each step samples the block nearest the point d blocks along the ray. At shallow
			// angles, two steps can land on the same block.
			m.set(
					pos.getX() + (int) Math.round(lx * d),
					pos.getY() + (int) Math.round(ly * d),
					pos.getZ() + (int) Math.round(lz * d)
			);

			final BlockState s = world.getBlockState(m);
			boolean blocks = TreeBlocks.isLeaf(s) || s.canOcclude();

			if (blocks) weighted += range - d + 1F;
		}

		/* Sum of all weights, so a fully blocked ray gives 1. */
		final float total = range * (range + 1F) / 2F;
		final float value = weighted / total;

		lastPos[0] = key;
		lastValue[0] = value;
		lastWorld[0] = world;
		lastParams[0] = azDeg;
		lastParams[1] = elDeg;
		lastParams[2] = rangeSetting;

		return value;
	}
	/**
	 * Clamps to 0..255 before rounding.
	 */
	private static int channel(float v) {
		if (v < 0F) return 0;
		if (v > 255F) return 255;
		return Math.round(v);
	}
}
