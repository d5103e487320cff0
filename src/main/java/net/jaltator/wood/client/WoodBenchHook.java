package net.jaltator.wood.client;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.tree.GrowthParams;

/**
 * Integration avec Tactile: Bench : une commande client
 * {@code tactilewood bench preset <nom>} qui regle le detail du feuillage, et un
 * descripteur JSON qui declare ces presets au mod voisin quand il est charge.
 */
public final class WoodBenchHook {

    /**
     * The descriptor is written only when a mod with this id is loaded. Otherwise register() adds
     * the command and writes no file.
     */
    private static final String BENCH_MOD_ID = "tactilebench";

    /** Le descripteur lu par Tactile: Bench : l'option feuillage et ses variantes,
     *  chacune associee a la commande qui l'applique. */
    private static final String DESCRIPTOR = """
            {
              "module": "Tactile: Wood",
              "setting": "foliage detail",
              "variants": [
                { "label": "off",     "command": "tactilewood bench preset off" },
                { "label": "low",     "command": "tactilewood bench preset low" },
                { "label": "medium",  "command": "tactilewood bench preset medium" },
                { "label": "high",    "command": "tactilewood bench preset high" },
                { "label": "extreme", "command": "tactilewood bench preset extreme" },
                { "label": "off-again", "command": "tactilewood bench preset off" }
              ]
            }
            """;

    private WoodBenchHook() {}

    public static void register() {
        // /tactilewood bench preset <nom>, commande cote client uniquement.
        NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent e) ->
                e.getDispatcher().register(Commands.literal("tactilewood")
                        .then(Commands.literal("bench")
                                .then(Commands.literal("preset")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .executes(ctx -> {
                                            String name = StringArgumentType.getString(ctx, "name");
                                            boolean ok = apply(name);
                                            // The same reply is sent for known and unknown
                                            // presets. Only the return value, 1 or 0, tells the
                                            // dispatcher whether it worked.
                                            ctx.getSource().sendSuccess(
                                                    () -> Component.literal(ok
                                                            ? "Tactile: Wood — bench preset: " + name
                                                            : "Tactile: Wood — unknown bench preset: " + name),
                                                    false);
                                            return ok ? 1 : 0;
                                        }))))));
        // Runs once per register() call, not per command. The default writer options truncate, so
        // each run replaces the file.
        writeDescriptor();
    }

    private static boolean apply(String preset) {
        // Lowercasing with Locale.ROOT makes "HIGH" match "high" under any default locale. Each
        // preset maps to a tuft card count, and -1 marks an unknown name.
        int cards = switch (preset.toLowerCase(Locale.ROOT)) {
            case "off" -> 0;
            case "low" -> 2;
            case "medium" -> 4;
            case "high" -> 6;
            case "extreme" -> 8;
            default -> -1;
        };
        // An unknown name returns before any setting is touched.
        if (cards < 0) return false;
        // Les journaux de perf sont coupes pendant les mesures du banc.
        WoodDebugParams.perfLogs = false;
        // "off" coupe le rendu des touffes ; sinon le nombre de cartes est applique.
        GrowthParams.renderEnabled = cards > 0;
        // For "off", tuftCards keeps its previous value and only rendering is switched off.
        if (cards > 0) GrowthParams.tuftCards = cards;
        // Called after both fields are set, so the option sees the final values.
        WoodTuner.applyOption();
        return true;
    }

    /** Ecrit le descripteur dans config/tactile-bench/providers, seulement si
     *  Tactile: Bench est charge. */
    private static void writeDescriptor() {
        if (!ModList.get().isLoaded(BENCH_MOD_ID)) return;
        Path dir = Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config").resolve("tactile-bench").resolve("providers");
        try {
            Files.createDirectories(dir);
            try (Writer w = Files.newBufferedWriter(dir.resolve("tactilewood.json"),
                    StandardCharsets.UTF_8)) {
                w.write(DESCRIPTOR);
            }
        } catch (IOException e) {
            // A write failure is only logged. register() still completes and the command stays
            // usable.
            TactileWood.LOGGER.warn("Tactile: Wood — could not declare itself to Tactile: Bench", e);
        }
    }
}
