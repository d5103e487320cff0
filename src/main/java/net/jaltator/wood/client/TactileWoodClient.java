package net.jaltator.wood.client;

import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.jaltator.wood.registry.ModEntities;
import net.jaltator.wood.tree.GrowthParams;

/**
 * The Tactile: Wood client entry: config load, renderer and model wiring,
 * client commands and the title-screen shortcut.
 */
@EventBusSubscriber(modid = "tactilewood", value = Dist.CLIENT)
public final class TactileWoodClient {

    /**
     * Static holder for event handlers; never instantiated.
     */
    private TactileWoodClient() {}

    @SubscribeEvent
    static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.LOG_PIECE.get(), LogPieceRenderer::new);
        event.registerEntityRenderer(ModEntities.FALLING_BRANCH.get(), FallingBranchRenderer::new);
    }

    @SubscribeEvent
    static void onClientSetup(FMLClientSetupEvent event) {
        // The config is loaded before anything below runs, so the startup log at the end of this
        // method reports the loaded values.
        WoodTunerConfig.load();
        WoodDefaults.capture();
        // Register this mod's own options screen with the mod list.
        net.neoforged.fml.ModList.get().getModContainerById("tactilewood")
                .ifPresent(c -> c.registerExtensionPoint(
                        net.neoforged.neoforge.client.gui.IConfigScreenFactory.class,
                        (mc, parent) -> new WoodOptionsScreen(parent)));
        WoodTreeCache.register();
        WoodSectionRenderer.register();
        WoodSkeletonRenderer.register();
        net.jaltator.wood.species.sculpt.SculptRenderer.register();
        net.jaltator.wood.client.species.AtelierGrid.register();
        WoodClientScanTest.register();
        WoodBenchHook.register();

        // `/tactilewood tuner` opens the tuner screen on the next client tick.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.RegisterClientCommandsEvent e) ->
                        e.getDispatcher().register(
                                net.minecraft.commands.Commands.<
                                        net.minecraft.commands.CommandSourceStack>literal("tactilewood")
                                        .then(net.minecraft.commands.Commands.literal("tuner")
                                                .executes(ctx -> { openTunerNextTick = true; return 1; }))));

        // Atelier shortcut: a button in the title screen's top-right corner.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.<ScreenEvent.Init.Post>addListener(e -> {
            if (e.getScreen() instanceof net.minecraft.client.gui.screens.TitleScreen title) {
                // Bounds sit 4 px from the top and right edges: x = width - 24 plus a width of 20
                // ends at width - 4.
                e.addListener(new LogoButton(net.minecraft.client.gui.components.Button
                        .builder(net.minecraft.network.chat.Component.empty(),
                                b -> net.jaltator.wood.client.species.AtelierWorld.open(title))
                        .bounds(title.width - 24, 4, 20, 20)
                        .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                                net.minecraft.network.chat.Component.literal(
                                        "Tactile: Wood \u2014 species workshop")))));
            }
        });

        WoodFreezeProbe.register();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.<net.neoforged.neoforge.client.event.ClientTickEvent.Post>addListener(e -> {
            // Per-tick client updates, then the deferred tuner open.
            net.jaltator.wood.client.WoodShaderState.tick();
            net.jaltator.wood.client.WoodNotices.tick(net.minecraft.client.Minecraft.getInstance());
            net.jaltator.wood.client.species.AtelierWorld.tick(
                    net.minecraft.client.Minecraft.getInstance());
            net.jaltator.wood.client.species.SpeciesIconCache.tick();
            net.jaltator.wood.client.species.SpeciesPreviews.tick();

            // The flag is cleared even when a screen is already open, so the request is dropped
            // rather than retried on a later tick.
            if (openTunerNextTick) {
                openTunerNextTick = false;
                net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
                // Only opens over the bare game view; it never replaces another screen.
                if (mc.screen == null) mc.setScreen(new net.jaltator.wood.client.WoodTunerScreen());
            }
        });

        net.jaltator.wood.TactileWood.LOGGER.info(
                "Tactile: Wood \u2014 options: rendering={}, fluffy={}, painted texture={}, roots={}, foliage detail={} cards, perf logs={}.",
                GrowthParams.renderEnabled ? "ON" : "OFF (vanilla look)",
                GrowthParams.leafFluffy ? "ON" : "OFF",
                net.jaltator.wood.tree.TextureParams.painted ? "ON" : "OFF",
                net.jaltator.wood.tree.ProcParams.rootsEnabled ? "ON" : "OFF",
                GrowthParams.tuftCards,
                net.jaltator.wood.client.WoodDebugParams.perfLogs ? "ON" : "OFF");
        net.jaltator.wood.TactileWood.LOGGER.info(
                "Tactile: Wood \u2014 client bootstrap ready.");
    }

    @SubscribeEvent
    static void onRegisterSpriteSources(net.neoforged.neoforge.client.event.RegisterSpriteSourcesEvent event) {
        event.register(net.jaltator.wood.client.texture.WoodTuftSprites.ID,
                net.jaltator.wood.client.texture.WoodTuftSprites.CODEC);
    }

    /**
     * Per-tree leaf colour variation: wrap each leaf block's tint sources with
     * {@link WoodLeafTintSource} (a single wrapper around {@code null} when the
     * block has none). Runs at LOWEST priority so sources registered by others
     * are already present and get wrapped too.
     */
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    static void onBlockTintSources(net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.BlockTintSources event) {
        int wrapped = 0;
        for (net.minecraft.world.level.block.Block block
                : net.minecraft.core.registries.BuiltInRegistries.BLOCK) {
            // Only blocks whose default state is a leaf are wrapped; other states of the same
            // block get the same sources through the block registration.
            if (!net.jaltator.wood.tree.TreeBlocks.isLeaf(block.defaultBlockState())) continue;
            java.util.List<net.minecraft.client.color.block.BlockTintSource> layers =
                    event.getBlockColors().getTintSources(block.defaultBlockState());
            java.util.List<net.minecraft.client.color.block.BlockTintSource> out =
                    new java.util.ArrayList<>(Math.max(1, layers.size()));
            if (layers.isEmpty()) {
                // With no existing sources, a single wrapper over null still gives the block
                // per-tree variation.
                out.add(new WoodLeafTintSource(null));
            } else {
                for (var src : layers) out.add(new WoodLeafTintSource(src));
            }
            // Registers the wrapped list for the block, so it takes the place of the sources read
            // above.
            event.register(out, block);
            wrapped++;
        }
        net.jaltator.wood.TactileWood.LOGGER.info(
                "Tactile: Wood \u2014 {} leaf blocks wrapped (per-tree colour variation).", wrapped);
    }

    /** Non-tree, non-occluding blocks with a facing: candidates to sit against a trunk. */
    private static boolean attachable(net.minecraft.world.level.block.state.BlockState state) {
        // Tree blocks and full occluding blocks are never candidates, so vines reach their own
        // branch when models are wrapped.
        if (net.jaltator.wood.tree.TreeBlocks.isLog(state)
                || net.jaltator.wood.tree.TreeBlocks.isLeaf(state)
                || net.jaltator.wood.tree.TreeBlocks.isVine(state) || state.canOcclude()) return false;
        return state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)
                || state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.FACING)
                || state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.ATTACH_FACE);
    }

    /**
     * Leaf detection by texture: a model whose particle sprite name ends in
     * {@code _leaves} counts as a leaf, so modded leaf models are caught too.
     */
    private static boolean leafTextured(net.minecraft.client.renderer.block.dispatch.BlockStateModel model) {
        try {
            net.minecraft.client.resources.model.sprite.Material.Baked particle = model.particleMaterial();
            return particle != null
                    && particle.sprite().contents().name().getPath().endsWith("_leaves");
        } catch (RuntimeException unbaked) {
            return false;   // sprite not readable: not treated as a leaf
        }
    }

    /**
     * Wrap baked log, leaf, attachable and vine models with this mod's model
     * wrappers.
     */
    @SubscribeEvent
    static void onModifyBakingResult(net.neoforged.neoforge.client.event.ModelEvent.ModifyBakingResult event) {
        // Baked models changed: drop cached sprites and leaf captures.
        net.jaltator.wood.client.WoodSectionRenderer.invalidateSprites();
        // Caches are dropped before wrapping so nothing built from the previous baking survives a
        // reload.
        WoodMaskedLeafModel.invalidate();
        WoodLeafQuads.invalidate();
        var models = event.getBakingResult().blockStateModels();
        int wrappedLogs = 0, wrappedLeaves = 0, wrappedVines = 0, wrappedAttached = 0;
        for (java.util.Map.Entry<BlockState, net.minecraft.client.renderer.block.dispatch.BlockStateModel> e
                : models.entrySet()) {
            // Branch order matters: a state matching several tests gets only the first wrapper.
            // Logs win over leaf textures, and leaf-textured blocks get the leaf wrapper even when
            // they have a facing.
            if (net.jaltator.wood.tree.TreeBlocks.isLog(e.getKey())) {
                e.setValue(new WoodMaskedLogModel(e.getValue()));
                wrappedLogs++;
            } else if (net.jaltator.wood.tree.TreeBlocks.isLeaf(e.getKey())
                    || leafTextured(e.getValue())) {
                // Textured like a leaf counts as a leaf.
                e.setValue(new WoodMaskedLeafModel(e.getValue()));
                wrappedLeaves++;
            } else if (attachable(e.getKey())) {
                // Moved toward the trunk only when a single supporting log resolves.
                e.setValue(new WoodAttachedModel(e.getValue()));
                wrappedAttached++;
            } else if (net.jaltator.wood.tree.TreeBlocks.isVine(e.getKey())) {
                // Vines get the leaf wrapper.
                e.setValue(new WoodMaskedLeafModel(e.getValue()));
                wrappedVines++;
            }
        }
        net.jaltator.wood.TactileWood.LOGGER.info(
                "Tactile: Wood \u2014 {} log models + {} leaf + {} vine + {} attached-object models wrapped.",
                wrappedLogs, wrappedLeaves, wrappedVines, wrappedAttached);
    }

    /** Open the tuner on the next client tick. */
    private static boolean openTunerNextTick;

    private static final net.minecraft.resources.Identifier WOOD_LOGO =
            net.minecraft.resources.Identifier.fromNamespaceAndPath("tactilewood", "textures/gui/wood_logo.png");
    /**
     * Equal to the button side (20), so the centring offset in extractContents is (20 - 20) / 2 =
     * 0.
     */
    private static final int LOGO_SIDE = 20;

    /** Square icon button: vanilla's button backing with the logo drawn
     *  centred on top, scaled down to fit. */
    private static final class LogoButton extends net.minecraft.client.gui.components.Button {
        LogoButton(net.minecraft.client.gui.components.Button.Builder builder) { super(builder); }

        @Override
        public void extractContents(net.minecraft.client.gui.GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
            // Vanilla backing first, so the logo draws on top of it.
            extractDefaultSprite(g);
            // The whole 256x256 logo texture is scaled into a LOGO_SIDE square.
            g.blit(net.minecraft.client.renderer.RenderPipelines.GUI_TEXTURED, WOOD_LOGO,
                    getX() + (getWidth() - LOGO_SIDE) / 2, getY() + (getHeight() - LOGO_SIDE) / 2,
                    0.0F, 0.0F, LOGO_SIDE, LOGO_SIDE, 256, 256, 256, 256);
        }
    }

}
