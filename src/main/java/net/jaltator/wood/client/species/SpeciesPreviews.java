package net.jaltator.wood.client.species;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.species.SpeciesModels;

/**
 * Renders preview pictures of the exported species models next to the export.
 *
 * Capped at MAX per run. One bake in flight at a time, started from tick(); a bake
 * that does not come back within PATIENCE ticks is given up on.
 */
public final class SpeciesPreviews {

    /**
     * A total for the whole run across all species, not a limit per species.
     */
    public static final int MAX = 24;

    private SpeciesPreviews() {}

    private record Shot(Identifier species, SpeciesModels.Model model) {}

    private static final ArrayDeque<Shot> QUEUE = new ArrayDeque<>();
    /**
     * One run at a time. start() resets everything and drops the previous run's callback without
     * calling it.
     */
    private static Path target;
    private static List<Path> made;
    private static Consumer<List<Path>> done;
    /**
     * Volatile because the bake callback clears it.
     */
    private static volatile boolean flying;
    /** Identifies the current bake; a callback carrying an older value is ignored. */
    private static volatile int bakeId;
    private static int patience;

    private static final int PATIENCE = 60; // ticks before a bake is given up on

    public static void start(Path exported, Consumer<List<Path>> out) {
        QUEUE.clear();
        target = exported;
        made = new java.util.ArrayList<>();
        done = out;
        flying = false;
        bakeId++;
        patience = PATIENCE;

        Path speciesDir = exported.resolve("species");
        for (var entry : SpeciesModels.all().entrySet()) {
            Identifier species = entry.getKey();
            Path folder = speciesDir.resolve(SpeciesModels.dir(species).getFileName().toString());
            // Species without an exported folder are skipped, and so are models without a .json
            // file.
            if (!java.nio.file.Files.isDirectory(folder)) continue;
            for (var m : entry.getValue()) {
                if (QUEUE.size() >= MAX) break;
                if (java.nio.file.Files.isRegularFile(folder.resolve(m.id() + ".json")))
                    QUEUE.add(new Shot(species, m));
            }
        }
        // With nothing to shoot, the callback runs at once with an empty list.
        if (QUEUE.isEmpty()) finish();
    }

    /** Starts the next bake once the previous one has come back or timed out. */
    public static void tick() {
        if (done == null) return;
        if (flying) {
            // Counts down while a bake is out. After 60 ticks the bake is abandoned, and the next
            // one starts on the following tick.
            if (--patience > 0) return;
            net.jaltator.wood.TactileWood.LOGGER.warn(
                    "Tactile: Wood — a preview never came back; publishing without it.");
            flying = false; // drop it and move on
            bakeId++;
            patience = PATIENCE;
            return;
        }
        Shot shot = QUEUE.poll();
        // Finishes only when the queue is empty and no bake is in flight.
        if (shot == null) { finish(); return; }

        flying = true;
        patience = PATIENCE;
        final int id = ++bakeId;
        SpeciesIconBaker.bake(
                shot.model().tree(), shot.model().foliage(),
                SpeciesIconCache.logState(shot.species()),
                SpeciesIconCache.leafState(shot.species()),
                shot.model().leaf(),
                img -> {
                    // The image is closed, and flying cleared for the current bake, even if writing throws.
                    try { if (id == bakeId) write(img); } finally {
                        if (img != null) img.close();
                        if (id == bakeId) flying = false;
                    }
                });
    }

    private static void write(NativeImage img) {
        if (img == null || target == null) return;
        // For an export at "pack", this writes "pack-preview-1.png" beside it. The number counts
        // only files written so far, so a failed write leaves no gap.
        Path png = target.resolveSibling(target.getFileName() + "-preview-" + (made.size() + 1) + ".png");
        try {
            img.writeToFile(png);
            made.add(png);
        } catch (java.io.IOException e) {
            net.jaltator.wood.TactileWood.LOGGER.warn("Tactile: Wood — preview not written ({}): {}", png, e.toString());
        }
    }

    private static void finish() {
        var out = done;
        var paths = made == null ? java.util.List.<Path>of() : made;
        // State is cleared before the callback runs, so the callback may call start() again.
        done = null;
        target = null;
        made = null;
        QUEUE.clear();
        if (out != null) out.accept(paths);
    }
}
