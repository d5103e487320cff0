/*
 * Mod entry point: the loader builds this class with the mod event bus. The constructor attaches
 * the four deferred registers to that bus, then calls each feature's static register hook, then
 * logs the jar's version.
 */
package net.jaltator.wood;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.jaltator.wood.bake.WoodAdopter;
import net.jaltator.wood.bake.WoodBaker;
import net.jaltator.wood.command.TactileWoodCommands;
import net.jaltator.wood.cut.WoodCutting;
import net.jaltator.wood.cut.WoodFelling;
import net.jaltator.wood.cut.WoodRegrow;
import net.jaltator.wood.registry.ModAttachments;
import net.jaltator.wood.registry.ModBlocks;
import net.jaltator.wood.registry.ModEntities;
import net.jaltator.wood.registry.ModSounds;
import net.jaltator.wood.species.SpeciesCommands;
import net.jaltator.wood.species.sculpt.SculptCommands;
import net.jaltator.wood.tree.TreeBlocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tactile: Wood — entry point.
 *
 * Registers the deferred registers on the mod bus, then the static hooks.
 */
@Mod(TactileWood.MOD_ID)
public final class TactileWood {
    public static final String MOD_ID = "tactilewood";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public TactileWood(IEventBus modBus, ModContainer container) {
        // Deferred registers must be attached to the mod bus during construction so their entries
        // exist when the registration events fire; the static hooks below come after them.
        ModAttachments.ATTACHMENT_TYPES.register(modBus);
        ModBlocks.BLOCKS.register(modBus);
        ModEntities.ENTITY_TYPES.register(modBus);
        ModSounds.SOUNDS.register(modBus);

        TreeBlocks.register();
        TactileWoodCommands.register();
        SpeciesCommands.register();
        SculptCommands.register();
        // Auto-bake, auto-cut and regrowth.
        WoodBaker.register();
        WoodAdopter.register();
        WoodCutting.register();
        WoodFelling.register();
        WoodRegrow.register();
        // getImplementationVersion reads the jar manifest and is null without one, as when running
        // from unpacked classes, so the log line then shows (dev).
        String tagged = TactileWood.class.getPackage().getImplementationVersion();
        LOGGER.info("Tactile: Wood {} (NeoForge 26.1) initialised.", tagged == null ? "(dev)" : tagged);
    }
}
