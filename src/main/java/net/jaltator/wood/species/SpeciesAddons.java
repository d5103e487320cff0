/*
 * Reads add-on packs from the add-ons folder and turns them into extra species models and leaf
 * profiles. `reload` loads the disabled-tree keys from addons.json first. It then walks each pack
 * folder in name order: it reads the optional pack.json manifest, checks the mods that manifest
 * requires, and reads every species model file through `SpeciesModels.readForeign`, keeping only
 * enabled trees. `setEnabled` changes the shared disabled set, writes it back, and asks
 * `SpeciesModels` to rebuild. `leaves` separately scans each pack's leaves folder and stores each
 * profile under a pack-qualified name.
 */
package net.jaltator.wood.species;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.WoodPaths;

/**
 * Imports add-on packs from the add-ons folder: the species models and leaves each pack folder
 * provides.
 *
 * <p>Every model is read through the engine's own loader, qualified with the pack folder so two
 * packs may both name a tree the same. A per-tree disable flag is read before that tree joins a
 * species set, so disabled trees are left out of the returned models.
 */
public final class SpeciesAddons {
    private SpeciesAddons() {}

    /**
     * Pretty printing keeps the saved addons.json readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** One authored pack as the settings page lists it. */
    public record Pack(String folder, String author, List<net.minecraft.resources.Identifier> species,
        int models, List<String> missing) {}

    /**
     * Rebuilt from scratch on every `reload`, one entry per pack folder, in folder-name order.
     */
    private static final List<Pack> PACKS = new ArrayList<>();
    /**
     * Holds the `key` strings of switched-off trees; insertion order is kept so `save` writes them
     * back in a stable order.
     */
    private static final java.util.Set<String> DISABLED = new java.util.LinkedHashSet<>();
    /**
     * Lets `packs` trigger the first read lazily; it is set at the start of `reload`, not the end.
     */
    private static boolean loaded;

    public static Path root() {
        return WoodPaths.addons();
    }

    private static Path settings() {
        return WoodPaths.file("addons.json");
    }

    /** The packs found by the last read, for the settings page. */
    public static List<Pack> packs() {
        // The first call reads the folder, so the settings page works before the catalogue has
        // asked for models.
        if (!loaded) reload();
        return List.copyOf(PACKS);
    }

    /** The persistence key of one authored tree. */
    public static String key(String pack, net.minecraft.resources.Identifier species, int id) {
        // For example, pack "oaks", species minecraft:oak_log and id 3 give
        // "oaks#minecraft:oak_log#3".
        return pack + "#" + species + "#" + id;
    }

    public static boolean enabled(String pack, net.minecraft.resources.Identifier species, int id) {
        // A tree is on unless listed, so trees in newly added packs start enabled.
        return !DISABLED.contains(key(pack, species, id));
    }

    /** Flip one authored tree, save the setting and rebuild the catalogue. */
    public static void setEnabled(String pack, net.minecraft.resources.Identifier species, int id, boolean on) {
        String k = key(pack, species, id);
        // Turning a tree on removes its key and turning it off adds it; repeating either call
        // leaves the set unchanged.
        if (on) DISABLED.remove(k); else DISABLED.add(k);
        // The setting is written before the rebuild, so what is saved matches what the rebuilt
        // catalogue uses.
        save();
        SpeciesModels.reload();
    }

    /** Reads every pack and returns the qualified models per species. */
    public static synchronized Map<net.minecraft.resources.Identifier, List<SpeciesModels.Model>> reload() {
        loaded = true;
        PACKS.clear();
        // Settings must be loaded before any pack is read, because `readPack` filters through
        // `enabled`.
        loadSettings();
        Map<net.minecraft.resources.Identifier, List<SpeciesModels.Model>> out = new HashMap<>();
        Path dir = root();
        if (!Files.isDirectory(dir)) {
            // The folder is created so there is a place to drop packs; if that fails, the result
            // is simply empty.
            try { Files.createDirectories(dir); } catch (IOException ignored) { }
            return out;
        }
        try (Stream<Path> folders = Files.list(dir)) {
            // Sorting makes the pack order, and so the order of models appended per species, the
            // same on every run.
            for (Path pack : folders.filter(Files::isDirectory).sorted().toList()) readPack(pack, out);
        } catch (IOException e) {
            TactileWood.LOGGER.warn("Tactile: Wood — add-ons folder unreadable: {}", e.toString());
        }
        if (!PACKS.isEmpty()) TactileWood.LOGGER.info("Tactile: Wood — {} add-on pack(s) loaded.", PACKS.size());
        return out;
    }

    private static void readPack(Path pack, Map<net.minecraft.resources.Identifier, List<SpeciesModels.Model>> out) {
        String folder = pack.getFileName().toString();
        String author = null;
        Set<String> requires = new java.util.LinkedHashSet<>();
        Path manifest = pack.resolve("pack.json");
        if (Files.isRegularFile(manifest)) {
            try {
                JsonObject j = GSON.fromJson(Files.readString(manifest), JsonObject.class);
                if (j != null) {
                    // A non-string author or a malformed requires entry throws, is logged below,
                    // and leaves the rest of the manifest unread.
                    author = j.has("author") ? j.get("author").getAsString() : null;
                    JsonArray req = j.getAsJsonArray("requires");
                    if (req != null) req.forEach(e -> requires.add(e.getAsString()));
                }
            } catch (IOException | RuntimeException e) {
                TactileWood.LOGGER.warn("Tactile: Wood — manifest of {} unreadable: {}", folder, e.toString());
            }
        }

        // Declared dependencies that are not loaded are listed as missing; the pack imports anyway.
        List<String> missing = new ArrayList<>();
        for (String mod : requires) {
            // Missing mods are only recorded for the settings page; they do not stop the import.
            if (!net.neoforged.fml.ModList.get().isLoaded(mod)) missing.add(mod);
        }

        List<net.minecraft.resources.Identifier> speciesIn = new ArrayList<>();
        int count = 0;
        Path speciesDir = pack.resolve("species");
        if (Files.isDirectory(speciesDir)) {
            try (Stream<Path> dirs = Files.list(speciesDir)) {
                for (Path sd : dirs.filter(Files::isDirectory).sorted().toList()) {
                    net.minecraft.resources.Identifier sp = speciesOf(sd.getFileName().toString());
                    // Folders whose name does not parse, or whose species is not a registered
                    // block, are skipped without a warning.
                    if (sp == null || !BuiltInRegistries.BLOCK.containsKey(sp)) continue;
                    List<SpeciesModels.Model> models = new ArrayList<>();
                    // Set when any model parsed, even a disabled one, so the species still appears
                    // in the pack listing and can be switched back on.
                    boolean any = false;
                    try (Stream<Path> files = Files.list(sd)) {
                        for (Path f : files.filter(Files::isRegularFile).sorted().toList()) {
                            String fn = f.getFileName().toString();
                            // Files starting with an underscore are skipped.
                            if (!fn.endsWith(".json") || fn.startsWith("_")) continue;
                            SpeciesModels.Model m = SpeciesModels.readForeign(f, sp, folder, author);
                            if (m == null) continue;
                            any = true;
                            if (enabled(folder, sp, m.id())) models.add(m);
                        }
                    }
                    if (any) speciesIn.add(sp);
                    if (!models.isEmpty()) {
                        // Models for the same species from several packs are merged into one list
                        // in pack order.
                        out.computeIfAbsent(sp, k -> new ArrayList<>()).addAll(models);
                        count += models.size();
                    }
                }
            } catch (IOException e) {
                // An I/O failure stops reading further species of this pack, but the pack is still
                // listed with what was collected.
                TactileWood.LOGGER.warn("Tactile: Wood — pack {} unreadable: {}", folder, e.toString());
            }
        }
        // Listed even with every tree disabled.
        PACKS.add(new Pack(folder, author, speciesIn, count, missing));
    }

    /** Every leaf an add-on ships, re-named with its pack. */
    public static Map<String, net.jaltator.wood.client.texture.LeafProfile> leaves() {
        Map<String, net.jaltator.wood.client.texture.LeafProfile> out = new HashMap<>();
        Path dir = root();
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> folders = Files.list(dir)) {
            for (Path pack : folders.filter(Files::isDirectory).sorted().toList()) {
                Path leaves = pack.resolve("leaves");
                if (!Files.isDirectory(leaves)) continue;
                try (Stream<Path> files = Files.list(leaves)) {
                    for (Path f : files.filter(Files::isRegularFile).toList()) {
                        if (!f.getFileName().toString().endsWith(".json")) continue;
                        try {
                            net.jaltator.wood.client.texture.LeafProfile p =
                                net.jaltator.wood.client.texture.LeafProfile.read(f);
                            out.put(qualify(pack.getFileName().toString(), p.name()), p);
                        } catch (Exception e) {
                            TactileWood.LOGGER.warn("Tactile: Wood — leaf {} of pack {} unreadable: {}",
                                f.getFileName(), pack.getFileName(), e.toString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            TactileWood.LOGGER.warn("Tactile: Wood — add-on leaves unreadable: {}", e.toString());
        }
        return out;
    }

    /** A pack's name for one of its leaves: {@code pack/leaf}, or the leaf alone without a pack. */
    public static String qualify(String pack, String leaf) {
        // For example, pack "autumn" and leaf "maple" give "autumn/maple"; a null or blank leaf is
        // returned unchanged.
        if (leaf == null || leaf.isBlank()) return leaf;
        return pack == null ? leaf : pack + "/" + leaf;
    }

    public static Path imagesOf(String pack) {
        // This is the images folder under the pack's leaves folder, for example
        // root/autumn/leaves/images.
        return root().resolve(pack).resolve("leaves").resolve("images");
    }

    private static net.minecraft.resources.Identifier speciesOf(String folder) {
        // The name is split at its first dot: "minecraft.oak_log" gives minecraft:oak_log, and
        // "a.b.c" gives namespace a with path b.c.
        int dot = folder.indexOf('.');
        // A leading dot, a trailing dot, or no dot at all gives no species.
        if (dot <= 0 || dot == folder.length() - 1) return null;
        try {
            return net.minecraft.resources.Identifier.fromNamespaceAndPath(
                folder.substring(0, dot), folder.substring(dot + 1));
        } catch (RuntimeException e) {
            // Characters that `Identifier` rejects give no species rather than an exception.
            return null;
        }
    }

    /**
     * This lists every parsed tree of one pack and species, including disabled ones, with no
     * author, so each can be shown with its switch.
     */
    public static List<SpeciesModels.Model> listing(String pack, net.minecraft.resources.Identifier species) {
        Path sd = root().resolve(pack).resolve("species")
            .resolve(species.getNamespace() + "." + species.getPath());
        List<SpeciesModels.Model> out = new ArrayList<>();
        if (!Files.isDirectory(sd)) return out;
        try (Stream<Path> files = Files.list(sd)) {
            for (Path f : files.filter(Files::isRegularFile).sorted().toList()) {
                String fn = f.getFileName().toString();
                if (!fn.endsWith(".json") || fn.startsWith("_")) continue;
                SpeciesModels.Model m = SpeciesModels.readForeign(f, species, pack, null);
                if (m != null) out.add(m);
            }
        } catch (IOException ignored) { }
        return out;
    }

    private static void loadSettings() {
        // Cleared first so keys dropped from the file do not linger from an earlier read.
        DISABLED.clear();
        Path f = settings();
        if (!Files.isRegularFile(f)) return;
        try {
            JsonObject j = GSON.fromJson(Files.readString(f), JsonObject.class);
            JsonArray off = j == null ? null : j.getAsJsonArray("disabled");
            // Any non-string entry throws, is logged, and stops reading the remaining entries.
            if (off != null) off.forEach(e -> DISABLED.add(e.getAsString()));
        } catch (IOException | RuntimeException e) {
            TactileWood.LOGGER.warn("Tactile: Wood — add-on settings unreadable: {}", e.toString());
        }
    }

    private static void save() {
        JsonObject j = new JsonObject();
        JsonArray off = new JsonArray();
        DISABLED.forEach(off::add);
        j.add("disabled", off);
        try {
            // The whole file is rewritten with only the disabled list.
            Files.writeString(settings(), GSON.toJson(j));
        } catch (IOException e) {
            TactileWood.LOGGER.warn("Tactile: Wood — add-on settings not written: {}", e.toString());
        }
    }
}
