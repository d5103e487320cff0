package net.jaltator.wood.species;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.random.RandomGenerator;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.WoodPaths;
import net.jaltator.wood.species.sculpt.SculptFoliage;
import net.jaltator.wood.species.sculpt.SculptIO;
import net.jaltator.wood.species.sculpt.SculptTree;

/**
 * Species models: the sculpt pair (a tree draft and a foliage draft) stored
 * as json, one folder per species, plus the pack addons bound to a species.
 *
 * <p>A model may carry a {@code case} narrowing the saplings it can grow
 * out of; models without one are free. Growth picks deterministically from
 * a seed, and a null pick means the game's own tree grows.
 */
public final class SpeciesModels {

    /**
     * Static holder only; it is never instantiated.
     */
    private SpeciesModels() {}

    /**
     * Written into every saved model file as format_version. The reading side shown here does not
     * check it.
     */
    public static final int FORMAT_VERSION = 1;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * One model: the sculpt pair, its archetype, its leaf profile name (null
     * = the species' natural leaves), its parameter bindings, the pack it
     * came from (null = the author's own) and its author.
     */
    public record Model(int id, String name, String caseName, boolean replacesVanilla,
            SculptTree tree, SculptFoliage foliage, SpeciesArchetype archetype, String leaf,
            List<SpeciesParams.Binding> params, String pack, String author) {
        /** True for the author's own models, false for a pack's. */
        public boolean mine() {return pack == null;}
    }

    /** The draw's dials. */
    public static final class GrowthSelection {
        private GrowthSelection() {}
        /** Chance a growth draws a FREE model (no case). */
        public static float freeChance = 0.05f;
    }

    /** species → its own models, sorted by id. */
    private static final Map<Identifier, List<Model>> MODELS = new ConcurrentHashMap<>();

    /** species → the pack models bound to it. */
    private static final Map<Identifier, List<Model>> ADDONS = new ConcurrentHashMap<>();

    /**
     * Set at the start of reload, so a reload that throws still counts as loaded. Later reads then
     * do not retry it on every call.
     */
    private static volatile boolean loaded;

    private static Path root() {
        return WoodPaths.species();
    }

    /** The species' folder: &lt;species root&gt;/&lt;ns&gt;.&lt;path&gt;/ */
    public static Path dir(Identifier species) {
        return root().resolve(species.getNamespace() + "." + species.getPath());
    }

    /** The models of a species — its own first, then the pack addons bound
     * to it (an empty list when neither side has any). */
    public static List<Model> of(Identifier species) {
        if (!loaded) reload();
        List<Model> mine = MODELS.getOrDefault(species, List.of());
        List<Model> theirs = ADDONS.getOrDefault(species, List.of());
        // With no addons, the stored list itself is returned rather than a copy. It is already
        // sorted by id.
        if (theirs.isEmpty()) return mine;
        List<Model> all = new ArrayList<>(mine.size() + theirs.size());
        all.addAll(mine);
        all.addAll(theirs);
        return all;
    }

    /** The author's own models only. */
    public static List<Model> mine(Identifier species) {
        if (!loaded) reload();
        return MODELS.getOrDefault(species, List.of());
    }

    /** The model's full identity: {@code pack|species|id} — the id alone is
     * unique only within one source, so the pack is part of it. The empty
     * pack is the author's own tree. */
    public static String ref(Identifier species, Model m) {
        // For model 3 of tactilewood:oak, an own model gives "|tactilewood:oak|3" and pack "p"
        // gives "p|tactilewood:oak|3".
        return (m.pack() == null ? "" : m.pack()) + "|" + species + "|" + m.id();
    }

    /** The model a {@link #ref} names among the species' current models, or
     * null when it is gone or the ref does not parse. */
    public static Model byRef(String ref) {
        if (ref == null) return null;
        // The pack is everything before the first bar and the id everything after the last, so the
        // species is what lies between. A ref with a single bar has a == b and is rejected.
        int a = ref.indexOf('|');
        int b = ref.lastIndexOf('|');
        if (a < 0 || b <= a) return null;
        String pack = ref.substring(0, a);
        Identifier species = Identifier.tryParse(ref.substring(a + 1, b));
        int id;
        try {id = Integer.parseInt(ref.substring(b + 1));}
        catch (NumberFormatException e) {return null;}
        // Both the species and the id must parse before any lookup is made.
        if (species == null) return null;
        for (Model m : of(species)) {
            // A null pack is compared as "", the same spelling ref writes.
            if (m.id() == id && pack.equals(m.pack() == null ? "" : m.pack())) {
                return m;
            }
        }
        return null;
    }

    /**
     * Deterministic choice for one growth: with chance
     * {@link GrowthSelection#freeChance} a free model (no case) wins;
     * otherwise a model whose case matches is drawn, the game's own tree
     * taking one extra slot unless one of them replaces it.
     *
     * @return the model to grow, or null = the game's own tree.
     */
    public static Model pick(Identifier species, String caseName, long seed) {
        List<Model> all = of(species);
        if (all.isEmpty()) {
            return null;
        }
        // The same seed always produces the same sequence, so a given growth draws the same model
        // every time. The order of the rng calls below is part of that outcome, and reordering
        // them changes the pick for existing seeds.
        RandomGenerator rng = new Random(seed * -7046029254386353131L + 7146057691288625177L);
        List<Model> free = new ArrayList<>();
        List<Model> inCase = new ArrayList<>();
        for (Model m : all) {
            if (m.caseName() == null) {
                free.add(m);
            } else if (m.caseName().equals(caseName)) {
                inCase.add(m);
            }
        }
        // The free roll is drawn only when free models exist, so without them the rng is not
        // advanced here.
        if (!free.isEmpty() && rng.nextFloat() < GrowthSelection.freeChance) {
            return free.get(rng.nextInt(free.size()));
        }
        // Reached when there are no case models and the free roll did not win (or could not be
        // made).
        if (inCase.isEmpty()) {
            return null; // the game's own tree answers
        }
        // Unless a case model replaces the game's tree, slot 0 is the game's own.
        boolean replaced = false;
        for (Model m : inCase) {
            replaced |= m.replacesVanilla();
        }
        // With 3 case models and none replacing, nextInt(4) is drawn: 0 is the game's tree and
        // 1..3 are the models, each 1 in 4. One replacing model removes the game's slot for the
        // whole case, giving nextInt(3).
        int k = rng.nextInt(inCase.size() + (replaced ? 0 : 1));
        if (!replaced) return k == 0 ? null : inCase.get(k - 1);
        return inCase.get(k);
    }

    /** Re-read the pack addons and every species folder; returns the number
     * of own models loaded. */
    public static synchronized int reload() {
        loaded = true;
        // Both maps are rebuilt from disk, so entries for deleted files disappear.
        var addons = SpeciesAddons.reload();
        ADDONS.keySet().retainAll(addons.keySet());
        ADDONS.putAll(addons);
        Path d = root();
        if (!Files.isDirectory(d)) {
            MODELS.clear();
            return 0;
        }
        Map<Identifier, List<Model>> fresh = new HashMap<>();
        int count = 0;
        try (Stream<Path> dirs = Files.list(d)) {
            for (Path folder : dirs.filter(Files::isDirectory).toList()) {
                String folderName = folder.getFileName().toString();
                // The sculpt folder sits among the species folders but holds no models.
                if (folderName.equals("sculpt")) continue; // not a species folder
                Identifier species = speciesOfFolder(folderName);
                // Folders without a namespace dot, or whose name does not parse, are skipped.
                if (species == null) continue;
                List<Model> models = readFolder(folder);
                // A species with no readable model gets no entry, and of() then returns an empty
                // list for it.
                if (!models.isEmpty()) {
                    fresh.put(species, models);
                    count += models.size();
                }
            }
        } catch (IOException | RuntimeException e) {
            TactileWood.LOGGER.warn("Tactile: Wood — could not read the species models: {}", e.toString());
        }
        MODELS.keySet().retainAll(fresh.keySet());
        MODELS.putAll(fresh);
        TactileWood.LOGGER.info("Tactile: Wood — {} species model(s) loaded across {} species.",
                count, MODELS.size());
        return count;
    }

    private static List<Model> readFolder(Path folder) {
        List<Model> out = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path f : files.filter(p -> p.getFileName().toString().endsWith(".json")).toList()) {
                Model m = read(f);
                if (m != null) out.add(m);
            }
        } catch (IOException | RuntimeException e) {
            TactileWood.LOGGER.warn("Tactile: Wood — folder {} unreadable: {}", folder.getFileName(), e.toString());
        }
        // Files.list gives no order, hence the sort. All non-numeric file names read as id 0, and
        // the stable sort keeps their listing order.
        out.sort(Comparator.comparingInt(Model::id));
        return out;
    }

    /**
     * A model from another pack: read like an own model, then tagged with
     * its pack and author.
     */
    public static Model readForeign(Path f, Identifier species, String pack, String author) {
        Model m = read(f);
        // Everything but pack and author is taken as read. An unreadable file stays null.
        return m == null ? null
                : new Model(m.id(), m.name(), m.caseName(), m.replacesVanilla(),
                        m.tree(), m.foliage(), m.archetype(), m.leaf(), m.params(), pack, author);
    }

    private static Model read(Path f) {
        try {
            JsonObject root = GSON.fromJson(Files.readString(f), JsonObject.class);
            // The sculpt pair is read by SculptIO; the rest is naming, case,
            // leaf, author and parameters.
            SculptIO.Specimen sp = SculptIO.readSculpt(root);
            if (sp == null) return null;
            String base = f.getFileName().toString();
            int id = 0;
            try {
                // Strips ".json" (5 characters), so "12.json" gives 12. A non-numeric name keeps
                // id 0.
                id = Integer.parseInt(base.substring(0, base.length() - 5));
            } catch (NumberFormatException ignored) {}
            SpeciesArchetype archetype = SpeciesArchetype.from(sp.tree(), sp.foliage());
            // A sculpt with no matching archetype is skipped without a warning.
            if (archetype == null) {
                return null; // no archetype fits this sculpt
            }
            // With no name, "Model 12" is used for file 12.json.
            String name = root.has("name") ? root.get("name").getAsString() : "Model " + id;
            // case and leaf accept an explicit json null as absent. A missing replaces_vanilla
            // reads as false.
            String caseName = root.has("case") && !root.get("case").isJsonNull() ? root.get("case").getAsString() : null;
            boolean replaces = root.has("replaces_vanilla") && root.get("replaces_vanilla").getAsBoolean();
            String leaf = root.has("leaf") && !root.get("leaf").isJsonNull() ? root.get("leaf").getAsString() : null;
            String author = root.has("author") ? root.get("author").getAsString() : null;
            List<SpeciesParams.Binding> params = SpeciesParams.read(
                    root.has("params") ? root.getAsJsonObject("params") : null);
            return new Model(id, name, caseName, replaces, sp.tree(), sp.foliage(), archetype, leaf, params, null, author);
        } catch (IOException | RuntimeException e) {
            TactileWood.LOGGER.warn("Tactile: Wood — model {} unreadable, skipped: {}", f.getFileName(), e.toString());
            return null;
        }
    }

    /**
     * Rename an own model: rewrites the name and nothing else; true if the
     * file was read and written.
     */
    public static boolean rename(Identifier species, int id, String name) {
        Path f = dir(species).resolve(id + ".json");
        try {
            JsonObject root = GSON.fromJson(Files.readString(f), JsonObject.class);
            // An empty file parses to null.
            if (root == null) {
                return false;
            }
            // Every other field is kept, but the whole file is rewritten in pretty-printed form.
            root.addProperty("name", name);
            Files.writeString(f, GSON.toJson(root));
            // A full re-read, so the new name shows through of() and mine().
            reload();
            return true;
        } catch (IOException | RuntimeException e) {
            TactileWood.LOGGER.warn("Tactile: Wood — could not rename model {}: {}", f.getFileName(), e.toString());
            return false;
        }
    }

    /**
     * Write a model: the sculpt pair plus naming, case, leaf and parameters.
     * {@code id > 0} rewrites that model; any other id takes the next free
     * number. {@code params}, when non-empty, is written as the file's
     * parameter table, in the shape {@link SpeciesParams#read} takes.
     *
     * @return the written file.
     */
    public static Path save(Identifier species, int id, String name, String caseName, boolean replacesVanilla, SculptTree tree, SculptFoliage foliage, String leaf, com.google.gson.JsonObject params) throws IOException {
        Path folder = dir(species);
        Files.createDirectories(folder);
        // With 1.json and 4.json present, a new model gets id 5. An existing file with the given
        // id is overwritten.
        int useId = id > 0 ? id : nextId(folder);
        // Built from scratch: fields of an older file that are not written below are not carried
        // over.
        JsonObject root = new JsonObject();
        root.addProperty("format_version", FORMAT_VERSION);
        root.addProperty("species", species.toString());
        // A blank or null name is stored as "Model <id>".
        root.addProperty("name", name == null || name.isBlank() ? "Model " + useId : name);
        if (caseName != null) {
            root.addProperty("case", caseName);
        }
        // The current author's name, when one is set.
        if (!root.has("author")) {
            String who = WoodAuthor.get();
            if (who != null) root.addProperty("author", who);
        }
        // A blank leaf is left out and reads back as null, meaning the species' natural leaves.
        if (leaf != null && !leaf.isBlank()) {
            root.addProperty("leaf", leaf);
        }
        // false is left out; read treats a missing key as false.
        if (replacesVanilla) {
            root.addProperty("replaces_vanilla", true);
        }
        root.remove("params");
        if (params != null && !params.isEmpty()) {
            root.add("params", params);
        }
        SculptIO.writeSculpt(root, tree, foliage);
        Path f = folder.resolve(useId + ".json");
        Files.writeString(f, GSON.toJson(root));
        reload();
        return f;
    }

    /** Delete an own model's file; true if it existed. */
    public static boolean delete(Identifier species, int id) {
        try {
            boolean gone = java.nio.file.Files.deleteIfExists(dir(species).resolve(id + ".json"));
            // Reload only when a file was actually removed.
            if (gone) reload();
            return gone;
        } catch (java.io.IOException e) {
            TactileWood.LOGGER.warn("Tactile: Wood — could not delete model {}: {}", id, e.toString());
            return false;
        }
    }

    /**
     * Only numeric ".json" names count. An empty or unreadable folder gives 1, and a listing error
     * keeps the maximum found so far.
     */
    private static int nextId(Path folder) {
        int max = 0;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path p : files.toList()) {
                String n = p.getFileName().toString();
                if (!n.endsWith(".json")) continue;
                try {
                    max = Math.max(max, Integer.parseInt(n.substring(0, n.length() - 5)));
                } catch (NumberFormatException ignored) {}
            }
        } catch (IOException | RuntimeException ignored) {}
        return max + 1;
    }

    /** "tactilewood.oak" → tactilewood:oak (first dot = namespace split;
     * anything that doesn't parse is not a species folder). */
    private static Identifier speciesOfFolder(String folder) {
        // A name with no dot, or one starting with a dot, is rejected. Only the first dot splits,
        // so "a.b.c" gives a:b.c.
        int dot = folder.indexOf('.');
        return dot <= 0 ? null : Identifier.tryParse(folder.substring(0, dot) + ":" + folder.substring(dot + 1));
    }

    /** Snapshot of the own models of every species. */
    public static Map<Identifier, List<Model>> all() {
        if (!loaded) reload();
        // A new map, but the lists inside it are the stored ones.
        return new HashMap<>(MODELS);
    }
}
