package net.jaltator.wood.species;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.resources.Identifier;
import net.neoforged.fml.ModList;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.WoodPaths;
import net.jaltator.wood.client.texture.LeafProfile;
import net.jaltator.wood.client.texture.WoodLeafProfiles;

/**
 * Pack export: writes a pack directory under the exports root and a zip of
 * it next to it.
 *
 * <p>The layout: a {@code pack.json} manifest naming the required mods, then
 * {@code species/<ns>.<path>/} with the model files copied as-is (and the
 * species sheet as {@code _species.json} when present), then
 * {@code leaves/<name>.json} copied whole plus the images they reference
 * under {@code leaves/images/}.
 */
public final class SpeciesPack {

    private SpeciesPack() {}

    public static final int FORMAT_VERSION = 1;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** The exports root. */
    public static Path exportRoot() {
        return WoodPaths.export();
    }

    /** Export every own model into a fresh folder. */
    public static Path export() throws IOException {
        return export(null, null);
    }

    /**
     * Write a pack under {@code exportRoot()/<folder>} containing only the
     * chosen models ({@link #key}) — or every own model when {@code chosen}
     * is null. An existing folder of the same name is wiped first, so a
     * smaller selection never leaves earlier files inside. Without a folder
     * name a free one is picked. The manifest lists the mods the exported
     * models and leaves use.
     */
    public static Path export(Set<String> chosen, String folder) throws IOException {
        // A blank or null folder name picks a free "RenameMe" folder. A given name is cleaned
        // first.
        Path dir = folder == null || folder.isBlank()
                ? freeFolder("RenameMe")
                : exportRoot().resolve(clean(folder));
        // The pack id is carried along; the version counts the exports.
        WoodPacks.Identity identity = WoodPacks.identity();
        // Stored only after pack.json is written, so an export that throws leaves the saved
        // version unchanged.
        int version = identity.version() + 1;
        // wipe refuses any path outside the exports root or the root itself.
        if (java.nio.file.Files.exists(dir)) wipe(dir);
        Files.createDirectories(dir);
        List<Identifier> species = new ArrayList<>();
        // Only own models are exported; pack addons never are.
        for (Identifier sp : SpeciesModels.all().keySet()) {
            // chosen keys are key(species, id) — a species passes if ANY of its own models is chosen
            if (chosen == null || SpeciesModels.mine(sp).stream().anyMatch(m -> chosen.contains(key(sp, m.id())))) {
                species.add(sp);
            }
        }

        Set<String> leaves = new LinkedHashSet<>();
        JsonArray contents = new JsonArray();
        Set<String> mods = new LinkedHashSet<>();
        // Leaves whose profile carries no look; recorded in the manifest and logged.
        Set<String> incomplete = new LinkedHashSet<>();
        int models = 0;

        Path speciesDir = dir.resolve("species");
        for (Identifier sp : species) {
            mods.add(sp.getNamespace());
            Path src = SpeciesModels.dir(sp);
            Path dst = speciesDir.resolve(src.getFileName().toString());
            Files.createDirectories(dst);
            // An IOException here aborts the export, leaving the pack folder partly written.
            try (Stream<Path> files = Files.list(src)) {
                for (Path f : files.filter(java.nio.file.Files::isRegularFile).toList()) {
                    String fn = f.getFileName().toString();
                    if (!fn.endsWith(".json")) continue;
                    // With no selection, every .json file is copied, including files that failed
                    // to load, so models counts files rather than loaded models.
                    if (chosen != null) {
                        int id;
                        try {id = Integer.parseInt(fn.substring(0, fn.length() - 5));}
                        catch (NumberFormatException e) {continue;}
                        if (!chosen.contains(key(sp, id))) continue;
                    }
                    Files.copy(f, dst.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                    models++;
                }
            }
            // The species sheet beside the species folder, copied as
            // _species.json when present; its absence is no error.
            Path sheet = SpeciesModels.dir(sp).getParent().resolve(sp.getNamespace() + "." + sp.getPath() + ".json");
            if (java.nio.file.Files.isRegularFile(sheet)) {
                Files.copy(sheet, dst.resolve("_species.json"), StandardCopyOption.REPLACE_EXISTING);
            }
            // The manifest names the models (marking those that replace the
            // game's tree), the mods their cases belong to, and their leaves.
            JsonObject entry = new JsonObject();
            entry.addProperty("species", sp.toString());
            JsonArray names = new JsonArray();
            // Names come from the loaded models while the files came from disk, so the two lists
            // can differ.
            for (SpeciesModels.Model m : SpeciesModels.mine(sp)) {
                if (chosen != null && !chosen.contains(key(sp, m.id()))) continue;
                String caseMod = SpeciesCases.modOf(m.caseName());
                if (caseMod != null) mods.add(caseMod);
                names.add(m.name() + (m.replacesVanilla() ? " (replaces the game's)" : ""));
                if (m.leaf() != null && !m.leaf().isBlank()) leaves.add(m.leaf());
            }
            entry.add("models", names);
            // The leaf profile claiming the species' own leaves travels too.
            String claimed = claimFor(sp);
            if (claimed != null) leaves.add(claimed);
            contents.add(entry);
        }

        // Leaf profiles: the file copied whole, plus the image it references.
        Path leavesDir = dir.resolve("leaves");
        // Reloaded so that byName and forTexture reflect the profile files now on disk.
        WoodLeafProfiles.reload();
        int images = 0;
        if (!leaves.isEmpty()) {
            Files.createDirectories(leavesDir);
            for (String name : leaves) {
                Path f = WoodLeafProfiles.dir().resolve(name + ".json");
                // A profile with no file is skipped but still counts in the manifest's leaves
                // total.
                if (!java.nio.file.Files.isRegularFile(f)) continue;
                Files.copy(f, leavesDir.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                LeafProfile p = WoodLeafProfiles.byName(name);
                if (p != null) {
                    // Such a profile still ships; it is only listed in leaves_without_look and
                    // logged.
                    if (p.look() == null || p.look().isEmpty()) incomplete.add(name);
                    // A source under tactilewood:file/<name> is a local image to ship.
                    if (p.source() != null && "tactilewood".equals(p.source().getNamespace())
                            && p.source().getPath().startsWith("file/")) {
                        // A source of tactilewood:file/birch ships images/birch.png.
                        images += copyImage(p.source().getPath().substring("file/".length()), leavesDir);
                    }
                    if (p.appliesTo() != null) mods.add(p.appliesTo().getNamespace());
                    if (p.source() != null) mods.add(p.source().getNamespace());
                }
            }
        }
        // Removed after every source has added its namespace, so no later add can bring these
        // back.
        mods.remove("minecraft"); // the base game is not a dependency
        mods.remove("tactilewood"); // nor is this mod itself

        JsonObject root = new JsonObject();
        root.addProperty("format_version", FORMAT_VERSION);
        root.addProperty("id", identity.id());
        String who = WoodAuthor.get();
        if (who != null) root.addProperty("author", who);
        root.addProperty("version", version);
        root.addProperty("species", species.size());
        root.addProperty("models", models);
        root.addProperty("leaves", leaves.size());
        JsonArray req = new JsonArray();
        mods.forEach(req::add);
        root.add("requires", req);
        // Display names of the required mods, when they are loaded.
        if (!mods.isEmpty()) {
            JsonObject names = new JsonObject();
            for (String id : mods) {
                String label = modDisplayName(id);
                if (label != null) names.addProperty(id, label);
            }
            if (!names.isEmpty()) root.add("requires_names", names);
        }
        root.add("contents", contents);
        if (!incomplete.isEmpty()) {
            JsonArray warn = new JsonArray();
            incomplete.forEach(warn::add);
            root.add("leaves_without_look", warn);
        }
        // Written after all content, so its counts are final.
        Files.writeString(dir.resolve("pack.json"), GSON.toJson(root));
        WoodPacks.setVersion(version);

        // Run after pack.json, so the zip includes the manifest. A failure here does not fail the
        // export.
        archive(dir);

        TactileWood.LOGGER.info("Tactile: Wood — pack exported to {} ({} species, {} models, {} leaves, {} images).",
                dir, species.size(), models, leaves.size(), images);
        if (!incomplete.isEmpty()) {
            TactileWood.LOGGER.warn("Tactile: Wood — {} leaf/leaves travel WITHOUT their look (saved before it moved into the profile): {}. Reopen and save them to complete the pack.", incomplete.size(), incomplete);
        }
        return dir;
    }

    /** The pack's zip, next to its folder: "&lt;pack&gt;.zip". */
    public static Path archiveOf(Path dir) {
        // The pack folder "trees" gives "trees.zip" beside it, outside the folder being zipped.
        return dir.resolveSibling(dir.getFileName().toString() + ".zip");
    }

    /** Zip the pack into {@link #archiveOf}, entries rooted at the folder
     * name. A failure is logged only; the folder stays. */
    private static void archive(Path dir) {
        Path zip = archiveOf(dir);
        String top = dir.getFileName().toString();
        // An existing zip of the same name is truncated and replaced.
        try (ZipOutputStream out = new ZipOutputStream(
                new BufferedOutputStream(java.nio.file.Files.newOutputStream(zip)));
             Stream<Path> walk = Files.walk(dir)) {
            // Sorted so the entry order is the same on every export.
            for (Path p : walk.filter(java.nio.file.Files::isRegularFile).sorted().toList()) {
                // Zip entries use '/', so Windows separators are converted.
                String entry = top + "/" + dir.relativize(p).toString().replace('\\', '/');
                out.putNextEntry(new ZipEntry(entry));
                java.nio.file.Files.copy(p, out);
                out.closeEntry();
            }
        } catch (IOException e) {
            TactileWood.LOGGER.warn("Tactile: Wood — pack archive not written for {}: {}", dir, e.toString());
        }
    }

    /** True if a pack folder with this name already exists under the
     * exports root. */
    public static boolean exists(String folder) {
        // Cleaned the same way export cleans, so both check the same folder.
        return folder != null && !folder.isBlank()
                && java.nio.file.Files.isDirectory(exportRoot().resolve(clean(folder)));
    }

    /** Delete a pack folder and everything under it — only inside the
     * exports root: a path that escapes the root, or the root itself, is
     * refused. */
    private static void wipe(Path dir) throws IOException {
        // Comparing normalized absolute paths keeps ".." segments from slipping past the check.
        Path root = exportRoot().toAbsolutePath().normalize();
        Path target = dir.toAbsolutePath().normalize();
        if (!target.startsWith(root) || target.equals(root)) {
            throw new IOException("refus d'effacer hors du dossier d'export : " + target);
        }
        try (Stream<Path> walk = Files.walk(target)) {
            // Reverse order deletes children before their directories.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                java.nio.file.Files.deleteIfExists(p);
            }
        }
    }

    private static String modDisplayName(String id) {
        try {
            return ModList.get().getModContainerById(id)
                    .map(c -> c.getModInfo().getDisplayName()).orElse(null);
        } catch (RuntimeException e) {
            return null; // the mod list is not available
        }
    }

    /** The selection key for a model — the picker and the exporter must
     * agree on the spelling. */
    public static String key(Identifier species, int id) {return species + "#" + id;}

    /** The name of the leaf profile claiming the species' leaves texture
     * (derived from its path), or null. */
    private static String claimFor(Identifier species) {
        // "oak_log" gives oak_leaves, looked up as <ns>:block/oak_leaves.
        String path = species.getPath()
                .replace("_log", "_leaves").replace("_stem", "_leaves").replace("_wood", "_leaves");
        Identifier tex = Identifier.fromNamespaceAndPath(species.getNamespace(), "block/" + path);
        LeafProfile p = WoodLeafProfiles.forTexture(tex);
        return p == null ? null : p.name();
    }

    /** Copy a profile's image into leaves/images/; returns 1 if copied. */
    private static int copyImage(String name, Path leavesDir) throws IOException {
        Path src = WoodLeafProfiles.dir().resolve("images").resolve(name + ".png");
        if (!java.nio.file.Files.isRegularFile(src)) return 0;
        Path dst = leavesDir.resolve("images");
        Files.createDirectories(dst);
        Files.copy(src, dst.resolve(src.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        return 1;
    }

    /** Pick a not-yet-used subfolder name under the exports root. */
    private static Path freeFolder(String name) {
        Path root = exportRoot();
        String base = clean(name);
        Path dir = root.resolve(base);
        // Tries "RenameMe", then "RenameMe-2" up to "RenameMe-999". If all of these exist, the
        // last one is returned anyway and export then wipes it.
        for (int i = 2; java.nio.file.Files.exists(dir) && i < 1000; i++) dir = root.resolve(base + "-" + i);
        return dir;
    }

    private static String clean(String name) {
        // trimmed, so a trailing space does not make a different folder
        String out = name.replaceAll("[^A-Za-z0-9 _-]", "_").trim();
        return out.isEmpty() ? "RenameMe" : out;
    }

}
