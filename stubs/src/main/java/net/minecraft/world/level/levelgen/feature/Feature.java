// Stand-in for Minecraft's Feature: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

/** A kind of thing world generation places, driven by a configuration. */
public abstract class Feature<FC> {
    public static final Feature<TreeConfiguration> TREE = new TreeFeature();

    public abstract boolean place(FeaturePlaceContext<FC> context);
}
