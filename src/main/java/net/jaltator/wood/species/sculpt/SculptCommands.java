package net.jaltator.wood.species.sculpt;

import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.jaltator.wood.species.SpeciesEditing;

/**
 * The free sculpt, outside the species workshop.
 *
 * <p>{@code /tactilewood sculpt new} — a fresh specimen at the player, opened in the sculpt screen.
 *
 * <p>{@code /tactilewood sculpt load <name>} — a saved specimen, skeleton and foliage, moved to the
 * player and opened.
 *
 * <p>{@code /tactilewood sculpt leave [keep]} — ends free mode: the specimen is dropped, the sculpt
 * screen closed and the solid view's blocks are put back, or with {@code keep} left standing in the
 * world.
 *
 * <p>The sculpt lives on the local client, so the commands exist only where the server shares the
 * client's process (single player); a dedicated server registers none and loads no client class.
 */
public final class SculptCommands {

    private SculptCommands() {
    }

    public static void register() {
        if (!FMLEnvironment.getDist().isClient()) return;
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
                event.getDispatcher().register(
                        Commands.literal("tactilewood")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("sculpt")
                                        .then(Commands.literal("new")
                                                .executes(c -> start(c.getSource())))
                                        .then(Commands.literal("load")
                                                .then(Commands.argument("name", StringArgumentType.word())
                                                        .executes(c -> load(c.getSource(), StringArgumentType.getString(c, "name")))))
                                        .then(Commands.literal("leave")
                                                .executes(c -> leave(c.getSource(), false))
                                                .then(Commands.literal("keep")
                                                        .executes(c -> leave(c.getSource(), true)))))));
    }

    private static int start(CommandSourceStack source) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.translatable("tactilewood.cmd.player_only"));
            return 0;
        }
        // Free mode: no species edit stays open behind the specimen.
        SpeciesEditing.clear();
        SculptSession.begin((float) player.getX(), (float) player.getY(), (float) player.getZ(), 0.5f);
        SculptScreen.open();
        source.sendSuccess(() -> Component.literal("Tactile: Wood — new free specimen at your feet."), false);
        return 1;
    }

    private static int load(CommandSourceStack source, String name) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.translatable("tactilewood.cmd.player_only"));
            return 0;
        }
        SculptIO.Specimen spec = SculptIO.loadSpecimen(name);
        if (spec == null) {
            source.sendFailure(Component.literal("Tactile: Wood — no readable specimen \"" + name + "\" in " + SculptIO.dir() + "."));
            return 0;
        }
        SpeciesEditing.clear();
        // Re-based at the player, like the screen's Open.
        SculptTree tree = spec.tree();
        SculptSession.adopt(SculptIO.placedAt(tree, (float) player.getX(), (float) player.getY(), (float) player.getZ()), spec.foliage(), name);
        SculptScreen.open();
        source.sendSuccess(() -> Component.literal("Tactile: Wood — specimen " + name + " opened (" + tree.nodes().size() + " nodes)."), false);
        return tree.nodes().size();
    }

    private static int leave(CommandSourceStack source, boolean keep) {
        leave(keep);
        source.sendSuccess(() -> Component.literal(keep
                ? "Tactile: Wood — free mode left; the solid view stays in the world."
                : "Tactile: Wood — free mode left."), false);
        return 1;
    }

    /** Leaves free mode, on the server thread: the command's work, and the sculpt screen's own exit. */
    static void leave(boolean keep) {
        // Commands run on the server thread, where the solid view is written.
        if (keep) SculptModel.forget();
        else SculptModel.clear();
        SculptSession.discard();
        SpeciesEditing.clear();
        // Leaving closes the sculpt screen.
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            if (mc.screen instanceof SculptScreen) mc.setScreen(null);
        });
    }
}
