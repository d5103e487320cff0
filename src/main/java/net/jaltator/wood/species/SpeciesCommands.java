/*
 * Registers an operator-only "/tactilewood species" command with two subcommands, list and reload,
 * and runs them against SpeciesModels. The list handler gathers every species that has models,
 * reports each model, and returns how many models it printed. The reload handler reloads the
 * models, clears the client leaf caches when running on the client, and returns the reload count.
 * register only adds a listener, so it must run before RegisterCommandsEvent is posted.
 */
package net.jaltator.wood.species;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.jaltator.wood.client.WoodLeafLook;
import net.jaltator.wood.client.WoodLeafQuads;

/**
 * The operator commands on the models.
 *
 * <p>{@code /tactilewood species list} — the species that have models, with their models (id, name, tree case).
 *
 * <p>{@code /tactilewood species reload} — reloads the models. On the client it also invalidates the cached
 * leaf looks and quads.
 */
public final class SpeciesCommands {

    private SpeciesCommands() {
    }

    public static void register() {
        // The command tree is built again each time the event fires, so it reaches every new
        // dispatcher.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
                event.getDispatcher().register(
                        Commands.literal("tactilewood")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .then(Commands.literal("species")
                                        .then(Commands.literal("list")
                                                .executes(c -> list(c.getSource())))
                                        .then(Commands.literal("reload")
                                                .executes(c -> reload(c.getSource()))))));
    }

    private static int list(CommandSourceStack source) {
        // Own and add-on models, as picking sees them: SpeciesModels.of for every species that has either.
        Map<Identifier, List<SpeciesModels.Model>> all = new HashMap<>();
        for (Identifier sp : SpeciesModels.all().keySet()) all.put(sp, SpeciesModels.of(sp));
        // An add-on species enters only when SpeciesModels.of gives it models; a species found in
        // both loops is stored once under the same key.
        for (SpeciesAddons.Pack p : SpeciesAddons.packs())
            for (Identifier sp : p.species()) if (!SpeciesModels.of(sp).isEmpty()) all.put(sp, SpeciesModels.of(sp));
        if (all.isEmpty()) {
            source.sendSuccess(() -> Component.literal(
                    "Tactile: Wood — no model. Every tree is the one the game placed, with the global settings."), false);
            // Zero is the command result when there are no models, separate from the message sent
            // above.
            return 0;
        }
        // Models are counted, not species: two species with 3 and 1 models return 4.
        int count = 0;
        source.sendSuccess(() -> Component.literal("=== models (" + all.size() + " species) ==="), false);
        // The map is a HashMap, so species come out in no fixed order.
        for (Map.Entry<Identifier, List<SpeciesModels.Model>> e : all.entrySet()) {
            source.sendSuccess(() -> Component.literal("  " + e.getKey()), false);
            for (SpeciesModels.Model m : e.getValue()) {
                count++;
                String what = m.params().isEmpty()
                        ? "follows the global settings"
                        : m.params().size() + " setting(s) of its own";
                source.sendSuccess(() -> Component.literal("      · " + m.id() + " — " + m.name()
                                + (m.caseName() == null ? "  [free]" : "  [" + m.caseName() + "]")
                                + (m.replacesVanilla() ? "  replaces the game" : "")
                                + "  — " + what),
                        false);
            }
        }
        return count;
    }

    private static int reload(CommandSourceStack source) {
        int n = SpeciesModels.reload();
        // The leaf look and quad invalidation is skipped on a dedicated server.
        if (FMLEnvironment.getDist().isClient()) {
            WoodLeafLook.invalidate();
            WoodLeafQuads.invalidate();
        }
        source.sendSuccess(() -> Component.literal("Tactile: Wood — "
                + n + " model(s) reloaded. Trees ALREADY baked keep their shape (frozen in the world): the new values apply to later scans and to generation."), false);
        // The number of models reloaded becomes the command result.
        return n;
    }
}
