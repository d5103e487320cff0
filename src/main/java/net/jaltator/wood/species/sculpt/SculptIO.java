package net.jaltator.wood.species.sculpt;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The specimen folder and the sculpt JSON format: the skeleton (ids, parents, positions, radii,
 * roles) and the foliage cells of each tuft.
 */
public final class SculptIO {

    private SculptIO() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public static java.nio.file.Path dir() {
        return net.jaltator.wood.WoodPaths.species().resolve("sculpt");
    }

    /** The saved specimens (file names without the .json), sorted. */
    public static List<String> list() {
        java.nio.file.Path d = dir();
        // A missing folder lists as empty rather than failing.
        if (!java.nio.file.Files.isDirectory(d)) return List.of();
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.list(d)) {
            return files.map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".json"))
                    .map(n -> n.substring(0, n.length() - ".json".length()))
                    .sorted().toList();
        } catch (java.io.IOException | RuntimeException e) {
            net.jaltator.wood.TactileWood.LOGGER.warn(
                    "Tactile: Wood — could not read the specimen folder: {}", e.toString());
            return List.of();
        }
    }

    /** The version written as {@code format_version} by {@link #save}. */
    public static final int FORMAT_VERSION = 1;

    /** Write the sculpt into {@code root} as the {@code nodes} / {@code foliage} arrays. No I/O. */
    public static void writeSculpt(JsonObject root, SculptTree tree, SculptFoliage foliage) {
        JsonArray arr = new JsonArray();
        for (SculptTree.Node n : tree.nodes()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", n.id());
            o.addProperty("parent", n.parent());
            o.addProperty("x", n.x());
            o.addProperty("y", n.y());
            o.addProperty("z", n.z());
            o.addProperty("r", n.radius());
            // A role of -1 is left out; every reader here restores -1 when the key is absent.
            if (n.role() != -1) o.addProperty("role", n.role());
            arr.add(o);
        }
        root.add("nodes", arr);
        // each non-empty tuft: its node and its cells as [x, y, z] triples
        JsonArray tufts = new JsonArray();
        for (int id : foliage.organs()) {
            java.util.Set<SculptFoliage.Cell> cells = foliage.tuft(id);
            // Empty tufts are not written, so they do not come back on reload.
            if (cells.isEmpty()) continue;
            JsonObject o = new JsonObject();
            o.addProperty("node", id);
            JsonArray cellArr = new JsonArray();
            for (SculptFoliage.Cell c : cells) {
                JsonArray t = new JsonArray();
                t.add(c.x());
                t.add(c.y());
                t.add(c.z());
                cellArr.add(t);
            }
            o.add("cells", cellArr);
            tufts.add(o);
        }
        root.add("foliage", tufts);
    }

    /** Read a sculpted specimen from an already-parsed JSON object: the {@code nodes} array and,
     *  if present, the {@code foliage} tufts. Null = nothing usable. */
    public static Specimen readSculpt(JsonObject root) {
        // Any malformed entry, in nodes or in foliage, throws and makes the whole specimen null;
        // loadSpecimen instead keeps the tree and drops the foliage.
        if (root == null || !root.has("nodes")) return null;
        try {
            List<SculptTree.Node> nodes = new ArrayList<>();
            for (var el : root.getAsJsonArray("nodes")) {
                JsonObject o = el.getAsJsonObject();
                nodes.add(new SculptTree.Node(o.get("id").getAsInt(), o.get("parent").getAsInt(),
                        o.get("x").getAsFloat(), o.get("y").getAsFloat(), o.get("z").getAsFloat(),
                        o.get("r").getAsFloat(), o.has("role") ? o.get("role").getAsInt() : -1));
            }
            if (nodes.isEmpty()) return null;
            SculptFoliage foliage = new SculptFoliage();
            // Foliage is optional; a missing or non-array value leaves it empty.
            if (root.has("foliage") && root.get("foliage").isJsonArray()) {
                for (var el : root.getAsJsonArray("foliage")) {
                    JsonObject o = el.getAsJsonObject();
                    List<SculptFoliage.Cell> cells = new ArrayList<>();
                    for (var ce : o.getAsJsonArray("cells")) {
                        var t = ce.getAsJsonArray();
                        cells.add(new SculptFoliage.Cell(t.get(0).getAsInt(), t.get(1).getAsInt(), t.get(2).getAsInt()));
                    }
                    foliage.set(o.get("node").getAsInt(), cells);
                }
            }
            return new Specimen(new SculptTree(nodes), foliage);
        } catch (RuntimeException e) {
            net.jaltator.wood.TactileWood.LOGGER.warn("Tactile: Wood — specimen unreadable: {}", e.toString());
            return null;
        }
    }

    /** Save the sculpt under a name: {@code format_version}, the skeleton and the foliage of the
     *  current session, pretty-printed into the specimen folder. */
    public static java.nio.file.Path save(String name, SculptTree tree) throws java.io.IOException {
        // Same node and tuft layout as writeSculpt, plus format_version; keep the two in step so
        // both outputs read back the same way.
        JsonObject root = new JsonObject();
        root.addProperty("format_version", FORMAT_VERSION);
        JsonArray arr = new JsonArray();
        for (SculptTree.Node n : tree.nodes()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", n.id());
            o.addProperty("parent", n.parent());
            o.addProperty("x", n.x());
            o.addProperty("y", n.y());
            o.addProperty("z", n.z());
            o.addProperty("r", n.radius());
            if (n.role() != -1) o.addProperty("role", n.role());
            arr.add(o);
        }
        root.add("nodes", arr);
        // The foliage comes from the session, not from the tree argument.
        SculptFoliage foliage = SculptSession.foliage();
        JsonArray tufts = new JsonArray();
        for (int id : foliage.organs()) {
            java.util.Set<SculptFoliage.Cell> cells = foliage.tuft(id);
            if (cells.isEmpty()) continue;
            JsonObject o = new JsonObject();
            o.addProperty("node", id);
            JsonArray arr2 = new JsonArray();
            for (SculptFoliage.Cell c : cells) {
                JsonArray t = new JsonArray();
                t.add(c.x());
                t.add(c.y());
                t.add(c.z());
                arr2.add(t);
            }
            o.add("cells", arr2);
            tufts.add(o);
        }
        root.add("foliage", tufts);
        java.nio.file.Files.createDirectories(dir());
        // Distinct names can sanitize to the same file, and writeString replaces an existing one:
        // "My Oak" and "my oak!" both write my-oak.json.
        java.nio.file.Path file = dir().resolve(sanitize(name) + ".json");
        java.nio.file.Files.writeString(file, GSON.toJson(root));
        return file;
    }

    /** What a load returns — the tree AND its foliage, the sculpt in its whole. */
    public record Specimen(SculptTree tree, SculptFoliage foliage) {}

    /** Load a saved specimen — the skeleton and its foliage. Null if the skeleton is unusable
     *  (missing, corrupt, no nodes); unreadable foliage is skipped and leaves it empty. */
    public static Specimen loadSpecimen(String name) {
        // The file is read twice, once for the tree and again for the foliage; a foliage failure
        // is only logged.
        SculptTree tree = load(name);
        if (tree == null) return null;
        SculptFoliage foliage = new SculptFoliage();
        try {
            JsonObject root = GSON.fromJson(java.nio.file.Files.readString(dir().resolve(sanitize(name) + ".json")), JsonObject.class);
            if (root != null && root.has("foliage") && root.get("foliage").isJsonArray()) {
                for (var el : root.getAsJsonArray("foliage")) {
                    JsonObject o = el.getAsJsonObject();
                    List<SculptFoliage.Cell> cells = new ArrayList<>();
                    for (var ce : o.getAsJsonArray("cells")) {
                        var t = ce.getAsJsonArray();
                        cells.add(new SculptFoliage.Cell(t.get(0).getAsInt(), t.get(1).getAsInt(), t.get(2).getAsInt()));
                    }
                    foliage.set(o.get("node").getAsInt(), cells);
                }
            }
        } catch (java.io.IOException | RuntimeException e) {
            net.jaltator.wood.TactileWood.LOGGER.warn("Tactile: Wood — templates of {} unreadable, skipped: {}", name, e.toString());
        }
        return new Specimen(tree, foliage);
    }

    /** Load a saved specimen's tree — null if it is missing, unreadable or has no nodes. */
    public static SculptTree load(String name) {
        java.nio.file.Path file = dir().resolve(sanitize(name) + ".json");
        try {
            JsonObject root = GSON.fromJson(java.nio.file.Files.readString(file), JsonObject.class);
            // Gson yields null for an empty file.
            if (root == null || !root.has("nodes")) return null;
            List<SculptTree.Node> nodes = new ArrayList<>();
            for (var el : root.getAsJsonArray("nodes")) {
                JsonObject o = el.getAsJsonObject();
                // A missing field makes get return null and the call throw; the catch turns that
                // into a null tree.
                nodes.add(new SculptTree.Node(o.get("id").getAsInt(), o.get("parent").getAsInt(),
                        o.get("x").getAsFloat(), o.get("y").getAsFloat(), o.get("z").getAsFloat(),
                        o.get("r").getAsFloat(), o.has("role") ? o.get("role").getAsInt() : -1));
            }
            return nodes.isEmpty() ? null : new SculptTree(nodes);
        } catch (java.io.IOException | RuntimeException e) {
            net.jaltator.wood.TactileWood.LOGGER.warn("Tactile: Wood — specimen {} unreadable: {}", name, e.toString());
            return null;
        }
    }

    /** A tree re-based so its ROOT node lands at the given world point. */
    public static SculptTree placedAt(SculptTree tree, float wx, float wy, float wz) {
        return placedAt(tree, wx, wy, wz, 0);
    }

    /** {@link #placedAt}, turned by {@code quarters}×90° about the root's vertical axis. */
    public static SculptTree placedAt(SculptTree tree, float wx, float wy, float wz, int quarters) {
        // The root is the node with id 0, or the first listed node when none has that id.
        SculptTree.Node root = tree.node(0) != null ? tree.node(0) : tree.nodes().get(0);
        // Only the height is shifted by the root's offset; x and z are rebuilt from offsets around
        // the root.
        float dy = wy - root.y();
        // Normalizes any count to 0..3, e.g. -1 becomes 3 and 5 becomes 1.
        int q = ((quarters % 4) + 4) % 4;
        List<SculptTree.Node> moved = new ArrayList<>(tree.nodes().size());
        for (SculptTree.Node n : tree.nodes()) {
            float ox = n.x() - root.x();
            float oz = n.z() - root.z();
            // Each quarter maps the offset (ox, oz) to (-oz, ox), e.g. (2, 0) becomes (0, 2) at q
            // = 1 and (-2, 0) at q = 2.
            float rx = q == 0 ? ox : q == 1 ? -oz : q == 2 ? -ox : oz;
            float rz = q == 0 ? oz : q == 1 ? ox : q == 2 ? -oz : -ox;
            moved.add(n.at(wx + rx, n.y() + dy, wz + rz));
        }
        return new SculptTree(moved);
    }

    /** A file-safe name: lower case, runs of other characters collapsed to '-', "specimen" if empty. */
    private static String sanitize(String name) {
        // A null name is handled like an empty one and ends as "specimen".
        String s = name == null ? "" : name.trim().toLowerCase();
        // Runs outside [a-z0-9_-] become one dash and edge dashes are trimmed, e.g. "  Big Oak #2
        // " gives big-oak-2 and "!!!" gives specimen.
        s = s.replaceAll("[^a-z0-9_-]+", "-").replaceAll("^-+|-+$", "");
        return s.isEmpty() ? "specimen" : s;
    }
}
