package net.jaltator.wood.mixin;

import net.minecraft.world.level.levelgen.feature.TreeFeature;

import org.spongepowered.asm.mixin.Mixin;

/**
 * After a worldgen tree is placed, pick a model for its species and case, pin it to the trunk base
 * and stamp its wood + foliage there, then tag the root. Skipped while importing.
 */
@Mixin(TreeFeature.class)
public class TreeFeatureMixin {

    @org . spongepowered . asm . mixin . injection . Inject(
            method = "place",
            at = @org . spongepowered . asm . mixin . injection . At("RETURN"))
    private void tactilewood$tagRoot(net.minecraft.world.level.levelgen.feature.FeaturePlaceContext<net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration> ctx, org . spongepowered . asm . mixin . injection . callback . CallbackInfoReturnable<Boolean> cir) {
        // False means the feature placed nothing, so there is no tree to model or tag.
        if (!cir.getReturnValueZ()) return;
        net.minecraft.core.RegistryAccess regs = ctx.level().registryAccess();
        // Called on every placement before caseOf and speciesOf, using this level's registry
        // access.
        net.jaltator.wood.species.SpeciesCases.index(regs);
        String caseName = net.jaltator.wood.species.SpeciesCases.caseOf(ctx.config());
        net.minecraft.resources.Identifier species = net.jaltator.wood.species.SpeciesCases.speciesOf(ctx.config());
        // Pick the model for this worldgen tree; nothing is stamped while importing.
        net.jaltator.wood.species.SpeciesModels.Model m = (species != null && caseName != null)
                ? net.jaltator.wood.species.SpeciesModels.pick(species, caseName, ctx.origin().asLong()) : null;
        // While importing, or when species, case or model is missing, no model is set and nothing
        // is stamped. The root is still tagged below.
        if (m != null && !net.jaltator.wood.tree.WoodTreeTags.importing) {
            net.jaltator.wood.tree.WoodTreeTags.setModel(ctx.level(), ctx.origin(),
                    net.jaltator.wood.species.SpeciesModels.ref(species, m));
            // Stamp the wood + foliage for this pick at the trunk base.
            net.jaltator.wood.bake.WoodStamp.place(ctx.level(), ctx.origin(), m.tree(), m.foliage());
        }
        // Runs for every successful placement, and caseName may be null here.
        net.jaltator.wood.tree.WoodTreeTags.tagRoot(ctx.level(), ctx.origin(), caseName);
    }
}
