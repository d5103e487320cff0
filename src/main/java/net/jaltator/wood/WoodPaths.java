package net.jaltator.wood;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.neoforged.fml.loading.FMLPaths;
import net.jaltator.wood.species.WoodPacks;

/**
 * Tactile: Wood files live under one folder: <gamedir>/Tactile/Wood - species, leaf
 * swatches, exports, the addon folder. When a pack is current, species and leaves
 * live in that pack's folder instead. The subfolders are created on first use.
 *
 * The first call also migrates the files an older version left loose in the config
 * folder.
 */
public final class WoodPaths {
    private WoodPaths() {}

    /**
     * This is set before migrating, so the migration is tried once per process even if every move
     * fails.
     */
    private static boolean moved;

    public static Path root() {
        Path root = FMLPaths.GAMEDIR.get().resolve("Tactile").resolve("Wood");
        if (!moved) {
            moved = true;
            migrate(root);
        }
        return root;
    }

    public static Path species() {
        String pack = WoodPacks.current();
        // The current pack is looked up on each call, so switching packs redirects later reads and
        // writes at once.
        return dir(pack == null ? root().resolve("Species") : WoodPacks.dir(pack).resolve("species"));
    }

    public static Path leaves() {
        String pack = WoodPacks.current();
        return dir(pack == null ? root().resolve("Leaves") : WoodPacks.dir(pack).resolve("leaves"));
    }

    public static Path export() {
        return dir(root().resolve("Export"));
    }

    public static Path addons() {
        return dir(root().resolve("Addons"));
    }

    /**
     * Unlike the folder getters, this creates nothing. The root exists only once a subfolder
     * getter ran or a migration moved something into it.
     */
    public static Path file(String name) {
        return root().resolve(name);
    }

    /**
     * A failure to create the folder is ignored, and the path is returned anyway.
     */
    private static Path dir(Path p) {
        try {
            Files.createDirectories(p);
        } catch (IOException ignored) {
        }
        return p;
    }

    /** Old config-folder names -> new names under Tactile/Wood/. */
    private static void migrate(Path root) {
        String[][] legacy = {
            {"tactilewood-species", "Species"},
            {"tactilewood-leaves", "Leaves"},
            {"tactilewood-export", "Export"},
            {"tactilewood-addons", "Addons"},
            {"tactilewood-addons.json", "addons.json"},
            {"tactilewood-author.json", "author.json"},
            {"tactilewood-tuner.json", "tuner.json"},
        };
        Path configDir = FMLPaths.CONFIGDIR.get();
        for (String[] pair : legacy) {
            Path from = configDir.resolve(pair[0]);
            Path to = root.resolve(pair[1]);
            // An existing destination wins, and the legacy file is then left in the config folder
            // untouched.
            if (!Files.exists(from) || Files.exists(to)) {
                continue; // nothing to move, or already migrated
            }
            try {
                Files.createDirectories(root);
                // An atomic move either moves the whole entry or throws. Across file stores it
                // throws, so the warning is logged and the legacy file stays where it was.
                Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
                TactileWood.LOGGER.info("Tactile: Wood — moved {} to {}", pair[0], to);
            } catch (IOException e) {
                TactileWood.LOGGER.warn("Tactile: Wood — could not move {}: {}", pair[0], e.toString());
            }
        }
    }
}
