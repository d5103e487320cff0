package net.jaltator.wood.species;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

/**
 * Where the library's packs live on disk, and which pack is being built.
 *
 *   Packs/&lt;name&gt;/
 *       pack.json       format_version, id, author
 *       species/
 *       leaves/
 */
public final class WoodPacks {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static String current;
    private static boolean read;

    private WoodPacks() {}

    /** The Packs root, created on first touch. */
    public static java.nio.file.Path root() {
        java.nio.file.Path p = net.jaltator.wood.WoodPaths.root().resolve("Packs");
        // A failure to create the directory is ignored. The path is returned either way.
        try { java.nio.file.Files.createDirectories(p); } catch (java.io.IOException ignored) {}
        return p;
    }

    /** One pack's directory — unchecked; {@link #list} is what vouches one exists. */
    public static java.nio.file.Path dir(String pack) { return root().resolve(pack); }

    /** Every pack — each is a directory under {@link #root}.
     *  Loose files at the root are not packs. */
    public static java.util.List<String> list() {
        java.util.List<String> out = new java.util.ArrayList<>();
        try (java.util.stream.Stream<java.nio.file.Path> files =
                     java.nio.file.Files.list(root())) {
            // Only directories count, sorted by path, so names come back in order.
            for (java.nio.file.Path p : files.filter(java.nio.file.Files::isDirectory).sorted().toList())
                out.add(p.getFileName().toString());
        } catch (java.io.IOException ignored) {}
        return out;
    }

    /** The pack being built, or null. Read once; a pack whose directory no
     *  longer exists is no pack. */
    public static String current() {
        if (!read) {
            read = true;
            java.nio.file.Path f = net.jaltator.wood.WoodPaths.file("packs.json");
            if (java.nio.file.Files.isRegularFile(f)) {
                try {
                    JsonObject root = GSON.fromJson(java.nio.file.Files.readString(f),
                            JsonObject.class);
                    if (root != null && root.has("current"))
                        current = root.get("current").getAsString();
                } catch (java.io.IOException | RuntimeException e) {
                    net.jaltator.wood.TactileWood.LOGGER.warn(
                            "Tactile: Wood — current pack unreadable: {}", e.toString());
                }
            }
        }
        // Checked on every call, so a pack whose directory has gone is dropped from memory even
        // after the first read.
        if (current != null && !java.nio.file.Files.isDirectory(dir(current))) current = null;
        return current;
    }

    /** Selects a pack — or none — and reloads the species models. */
    public static void select(String pack) {
        // Not checked against list(). Null writes an empty object, which reads back as no pack.
        current = pack;
        read = true;
        JsonObject root = new JsonObject();
        if (pack != null) root.addProperty("current", pack);
        try {
            java.nio.file.Files.writeString(
                    net.jaltator.wood.WoodPaths.file("packs.json"), GSON.toJson(root));
        } catch (java.io.IOException e) {
            net.jaltator.wood.TactileWood.LOGGER.warn(
                    "Tactile: Wood — current pack not written: {}", e.toString());
        }
        // Species models are reloaded after the selection changes.
        SpeciesModels.reload();
    }

    /** A pack's identity and version: which pack, and which state of it. */
    public record Identity(String id, int version) {}

    /** The manifest being read and written: the selected pack's once one is
     *  selected, the shared default's otherwise. */
    private static java.nio.file.Path manifest() {
        // Resolved per call, so reads and writes follow whichever pack is current.
        String pack = WoodPacks.current();
        return pack == null
                ? net.jaltator.wood.WoodPaths.file("pack.json")
                : dir(pack).resolve("pack.json");
    }

    /** This pack's identity — minted once when missing; the recorded version
     *  (0 if none). Read per call: the manifest belongs to whichever pack is
     *  current. */
    public static Identity identity() {
        JsonObject root = readManifest();
        String id = root.has("id") ? root.get("id").getAsString() : null;
        // A negative recorded version reads as 0.
        int version = root.has("version") ? Math.max(0, root.get("version").getAsInt()) : 0;
        if (id == null || id.isBlank()) {
            id = java.util.UUID.randomUUID().toString();
            root.addProperty("id", id);
            writeManifest(root);
        }
        return new Identity(id, version);
    }

    /** Records the pack's version, at least 1. */
    public static void setVersion(int version) {
        JsonObject root = readManifest();
        // Anything below 1 is stored as 1.
        root.addProperty("version", Math.max(1, version));
        writeManifest(root);
    }

    private static JsonObject readManifest() {
        java.nio.file.Path f = manifest();
        if (java.nio.file.Files.isRegularFile(f)) {
            try {
                JsonObject root = GSON.fromJson(java.nio.file.Files.readString(f), JsonObject.class);
                if (root != null) return root;
            } catch (java.io.IOException | RuntimeException e) {
                net.jaltator.wood.TactileWood.LOGGER.warn(
                        "Tactile: Wood — pack manifest unreadable: {}", e.toString());
            }
        }
        return new JsonObject();
    }

    private static void writeManifest(JsonObject root) {
        try {
            java.nio.file.Files.writeString(manifest(), GSON.toJson(root));
        } catch (java.io.IOException e) {
            net.jaltator.wood.TactileWood.LOGGER.warn(
                    "Tactile: Wood — pack manifest not written: {}", e.toString());
        }
    }

    /** Creates a pack and selects it. The first pack claims anything saved
     *  before packs existed; every later pack starts empty. */
    public static boolean create(String name) {
        // Characters outside letters, digits, space, underscore and hyphen become underscores,
        // then the ends are trimmed. For example, "../x " becomes "___x".
        String clean = name == null ? "" : name.replaceAll("[^A-Za-z0-9 _-]", "_").trim();
        if (clean.isEmpty()) return false;
        java.nio.file.Path dir = dir(clean);
        try {
            // Taken before the directory is made, since the new directory would itself count as a
            // pack.
            boolean first = list().isEmpty();
            // An existing name is not refused. Its pack.json is kept as it is.
            java.nio.file.Files.createDirectories(dir);
            if (first) {
                adopt(net.jaltator.wood.WoodPaths.root().resolve("Species"), dir.resolve("species"));
                adopt(net.jaltator.wood.WoodPaths.root().resolve("Leaves"), dir.resolve("leaves"));
            } else {
                java.nio.file.Files.createDirectories(dir.resolve("species"));
                java.nio.file.Files.createDirectories(dir.resolve("leaves"));
            }
            JsonObject root = new JsonObject();
            root.addProperty("format_version", 1);
            root.addProperty("id", java.util.UUID.randomUUID().toString());
            String who = net.jaltator.wood.species.WoodAuthor.get();
            if (who != null) root.addProperty("author", who);
            if (!java.nio.file.Files.exists(dir.resolve("pack.json")))
                java.nio.file.Files.writeString(dir.resolve("pack.json"), GSON.toJson(root));
        } catch (java.io.IOException e) {
            net.jaltator.wood.TactileWood.LOGGER.warn(
                    "Tactile: Wood — could not create pack {}: {}", clean, e.toString());
            return false;
        }
        // Selected only once the directory and manifest were written.
        select(clean);
        return true;
    }

    /** Renames a pack on disk; the selection follows if it was current. */
    public static boolean rename(String from, String to) {
        String clean = to == null ? "" : to.replaceAll("[^A-Za-z0-9 _-]", "_").trim();
        // An empty result, an unchanged name or a name already taken is refused.
        if (clean.isEmpty() || clean.equals(from) || java.nio.file.Files.exists(dir(clean))) return false;
        boolean wasCurrent = from.equals(current());
        try {
            // If the file system cannot move atomically, this throws an IOException and the rename
            // returns false.
            java.nio.file.Files.move(dir(from), dir(clean), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (java.io.IOException e) {
            net.jaltator.wood.TactileWood.LOGGER.warn(
                    "Tactile: Wood — could not rename pack {}: {}", from, e.toString());
            return false;
        }
        if (wasCurrent) select(clean);
        return true;
    }

    /** Deletes a pack — its files, leaves included. Refuses anything outside
     *  the Packs directory. */
    public static boolean delete(String pack) {
        // Normalising resolves ".." before the prefix check. A name that resolves to the Packs
        // root itself is refused.
        java.nio.file.Path target = dir(pack).toAbsolutePath().normalize();
        java.nio.file.Path packsRoot = root().toAbsolutePath().normalize();
        if (!target.startsWith(packsRoot) || target.equals(packsRoot)) return false;
        boolean wasCurrent = pack.equals(current());
        try (java.util.stream.Stream<java.nio.file.Path> walk =
                     java.nio.file.Files.walk(target)) {
            // Reverse order visits children before their directory, so each directory is empty
            // when it is deleted.
            for (java.nio.file.Path p : walk.sorted(java.util.Comparator.reverseOrder()).toList())
                java.nio.file.Files.deleteIfExists(p);
        } catch (java.io.IOException e) {
            net.jaltator.wood.TactileWood.LOGGER.warn(
                    "Tactile: Wood — could not delete pack {}: {}", pack, e.toString());
            return false;
        }
        if (wasCurrent) select(null);
        return true;
    }

    /** Adopts an old flat directory into a pack once, then gets out of the way. */
    private static void adopt(java.nio.file.Path from, java.nio.file.Path to) throws java.io.IOException {
        // Moves the old directory only while it exists and the target does not. Otherwise it just
        // makes sure the target exists.
        if (java.nio.file.Files.isDirectory(from) && !java.nio.file.Files.exists(to)) {
            java.nio.file.Files.move(from, to, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            net.jaltator.wood.TactileWood.LOGGER.info(
                    "Tactile: Wood — {} adopted into the first pack.", from.getFileName());
            return;
        }
        java.nio.file.Files.createDirectories(to);
    }
}
