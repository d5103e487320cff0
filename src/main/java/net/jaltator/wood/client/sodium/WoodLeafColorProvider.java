package net.jaltator.wood.client.sodium;

import net.caffeinemc.mods.sodium.client.model.color.ColorProvider;
import net.caffeinemc.mods.sodium.client.model.quad.ModelQuadView;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.jaltator.wood.client.WoodCanopyShade;
import net.jaltator.wood.client.WoodColorVariation;
import net.jaltator.wood.client.WoodFreezeProbe;
import net.jaltator.wood.tree.GrowthParams;

/**
 * Décorateur du {@link ColorProvider} feuilles : il DÉLÈGUE d'abord à l'origine (teinte de
 * biome conservée) puis module chaque sommet selon l'ombrage de canopée de
 * {@link WoodCanopyShade}. Chaque appel signale à {@link WoodColorVariation} que le chemin
 * par sommet est actif.
 */
public final class WoodLeafColorProvider implements ColorProvider<BlockState> {
    private final ColorProvider<BlockState> delegate;

    public WoodLeafColorProvider(ColorProvider<BlockState> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void getColors(LevelSlice slice, BlockPos pos, BlockPos.MutableBlockPos scratch,
                          BlockState state, ModelQuadView quad, int[] colors, boolean blend) {
        // Marque le chemin par sommet comme prouvé, puis mesure séparément les allocations
        // du délégué et les nôtres quand la sonde est active.
        WoodColorVariation.markPerVertexProven();
        boolean measure = WoodFreezeProbe.measuring();
        // -1 is only a placeholder when the probe is off; it is never read in that case.
        long allocStart = measure ? WoodFreezeProbe.allocatedBytes() : -1L;
        // The delegate runs first so that colors already hold the biome tint that ours() then
        // scales.
        delegate.getColors(slice, pos, scratch, state, quad, colors, blend);
        // allocStart is reset so the delegate's bytes and ours are reported apart.
        if (measure) { WoodFreezeProbe.delegateAlloc(WoodFreezeProbe.allocatedBytes() - allocStart); allocStart = WoodFreezeProbe.allocatedBytes(); }
        try {
            ours(pos, quad, colors);
        } finally {
            // In finally so our allocation is still reported if ours() throws.
            if (measure) WoodFreezeProbe.colorAlloc(WoodFreezeProbe.allocatedBytes() - allocStart);
        }
    }

    /** Variation couleur maison, APRÈS l'origine (teinte de biome conservée) : multiplie la
     *  couleur de chaque sommet par l'ombrage de canopée à sa position monde. */
    private void ours(BlockPos pos, ModelQuadView quad, int[] colors) {
        // Seulement si l'ombrage par sommet est actif, avec feuillage touffu et un gradient positif.
        if (!GrowthParams.canopyPerVertex || !GrowthParams.leafFluffy || GrowthParams.canopyGradient <= 0f) return;
        WoodCanopyShade.Shade s = WoodCanopyShade.at(pos.asLong());
        // No shade entry for this block: colors keep exactly what the delegate wrote.
        if (s == null) return;

        // Niveau d'ombre évalué à la position monde de chacun des 4 sommets du quad.
        for (int i = 0; i < 4; i++) {
            double wx = pos.getX() + quad.getX(i);
            double wy = pos.getY() + quad.getY(i);
            double wz = pos.getZ() + quad.getZ(i);
            colors[i] = scale(colors[i], WoodCanopyShade.shade(WoodCanopyShade.levelAt(s, wx, wy, wz)));
        }
    }

    /** Multiplie les RGB d'un ARGB par un facteur (alpha inchangé), chaque canal borné à 0..255. */
    private static int scale(int packed, float mul) {
        // Unsigned shift keeps alpha in 0..255 even when the top bit is set.
        int a = packed >>> 24;
        int r = clamp(Math.round(((packed >> 16) & 0xFF) * mul));
        int g = clamp(Math.round(((packed >> 8) & 0xFF) * mul));
        int b = clamp(Math.round((packed & 0xFF) * mul));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * A factor above 1 can overflow a channel: 200 × 1.5 = 300 becomes 255.
     */
    private static int clamp(int v) { return v < 0 ? 0 : Math.min(v, 255); }
}
