package net.jaltator.wood.species;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

/**
 * Who this world attributes its work to: a pseudo you choose, and a token
 * minted once and kept in the author file.
 */
public final class WoodAuthor {

    private WoodAuthor() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static String name;
    private static boolean read;

    private static java.nio.file.Path file() {
        return net.jaltator.wood.WoodPaths.file("author.json");
    }

    /** Your pseudo in this world, or null if none was chosen. */
    public static String get() {
        // Read from the file once. After that get() serves the cached value, which set() also
        // updates.
        if (!read) {
            read = true;
            JsonObject root = readFile();
            if (root.has("author")) {
                String v = root.get("author").getAsString();
                // A blank pseudo in the file counts as none.
                name = v == null || v.isBlank() ? null : v;
            }
        }
        return name;
    }

    /** Whether a pseudo was chosen. */
    public static boolean known() { return get() != null; }

    /** Chooses your pseudo in this world. */
    public static void set(String pseudo) {
        // Blank or null clears the pseudo. Anything else is stored trimmed.
        name = pseudo == null || pseudo.isBlank() ? null : pseudo.trim();
        read = true;
        // The file is re-read so the token and any other keys survive the rewrite.
        JsonObject root = readFile();
        if (name == null) root.remove("author");
        else root.addProperty("author", name);
        writeFile(root);
    }

    /** Your token — minted the first time, then reused. */
    public static String token() {
        // Not cached: every call reads the file, so the token on disk is the one returned.
        JsonObject root = readFile();
        if (root.has("token")) {
            String v = root.get("token").getAsString();
            if (v != null && !v.isBlank()) return v;
        }
        // A random UUID with its dashes removed: 32 hex characters.
        String minted = java.util.UUID.randomUUID().toString().replace("-", "");
        root.addProperty("token", minted);
        writeFile(root);
        return minted;
    }

    private static JsonObject readFile() {
        java.nio.file.Path f = file();
        if (java.nio.file.Files.isRegularFile(f)) {
            try {
                JsonObject root = GSON.fromJson(java.nio.file.Files.readString(f), JsonObject.class);
                // A file holding only JSON null reads as an empty object, the same as a missing or
                // unreadable one.
                if (root != null) return root;
            } catch (java.io.IOException | RuntimeException e) {
                net.jaltator.wood.TactileWood.LOGGER.warn(
                        "Tactile: Wood — author file unreadable: {}", e.toString());
            }
        }
        return new JsonObject();
    }

    private static void writeFile(JsonObject root) {
        try {
            // Overwrites the whole file with the given object.
            java.nio.file.Files.writeString(file(), GSON.toJson(root));
        } catch (java.io.IOException e) {
            net.jaltator.wood.TactileWood.LOGGER.warn(
                    "Tactile: Wood — author file not written: {}", e.toString());
        }
    }
}
