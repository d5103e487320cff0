package net.jaltator.wood.species;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.jaltator.wood.TactileWood;

/**
 * The index of the <em>tree forms</em>: every configured tree feature of the active registry, deduplicated by
 * its shape signature, grouped by species (the block of its trunk) and labeled with the biomes that place it.
 *
 * <p>Two features whose JSON differs only in their {@code decorators} count as one tree form; the shortest
 * registry name is kept as its canonical name.
 */
public final class SpeciesCases {

    private SpeciesCases() {
    }

    /**
     * A tree form of a species, with the biomes where it is placed. {@code species} is the trunk block (see
     * {@link #speciesOf}); {@code biomes} is sorted, empty when no biome places this form.
     */
    public record TreeCase(Identifier species, String name, List<String> biomes) {
    }

    /**
     * Each index map is replaced as a whole, never changed in place, so a reader sees either the
     * empty map or the complete index.
     */
    private static volatile Map<Identifier, List<TreeCase>> bySpecies = Map.of();
    /** The canonical case name of each config (callers receive the config, not the feature). */
    private static volatile Map<TreeConfiguration, String> caseByConfig = Map.of();
    /** Species of each config, known at index time. */
    private static volatile Map<TreeConfiguration, Identifier> speciesByConfig = Map.of();
    /**
     * Written last in index(), after the three maps; a thread that reads it as true also sees the
     * maps it published.
     */
    private static volatile boolean indexed;

    /**
     * The signature of each {@code ConfiguredFeature}, cached by identity: serializing it to JSON is the
     * expensive step, and the biome walk asks again for features already seen.
     */
    private static final Map<ConfiguredFeature<?, ?>, String> SIGNATURE_CACHE =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /** Cached marker of a feature without a readable signature: avoids retrying the codec. */
    private static final String UNREADABLE = "";

    /**
     * Scans the registry and builds the index. Runs once; later calls return at once.
     */
    public static void index(RegistryAccess access) {
        // Checked without the lock first. A null access leaves the index unbuilt, so a later call
        // can still build it.
        if (indexed || access == null) {
            return;
        }
        synchronized (SpeciesCases.class) {
            // Checked again under the lock: another thread may have finished the index while this
            // one waited.
            if (indexed) {
                return;
            }
            Optional<Registry<ConfiguredFeature<?, ?>>> reg = access.lookup(Registries.CONFIGURED_FEATURE);
            // Without a feature registry the index stays unbuilt, and the next call tries again.
            if (reg.isEmpty()) {
                return;
            }
            // pass 1: the tree features, deduplicated by shape signature
            Map<String, TreeCase> sig = new HashMap<>();
            // Keyed by config instance, so caseOf and speciesOf only match the very objects held
            // by the registry.
            Map<TreeConfiguration, String> sigByConfig = new IdentityHashMap<>();
            Map<TreeConfiguration, Identifier> speciesTmp = new IdentityHashMap<>();
            for (var e : reg.get().entrySet()) {
                if (!(e.getValue().config() instanceof TreeConfiguration tc)) {
                    continue;
                }
                String s = signature(e.getValue());
                Identifier species = speciesOf(tc);
                // A tree with no readable signature or no trunk block gets no case at all, not
                // even a lookup by config.
                if (s == null || species == null) {
                    continue;
                }
                sigByConfig.put(tc, s);
                speciesTmp.put(tc, species);
                String name = e.getKey().identifier().toString();
                TreeCase cur = sig.get(s);
                // The shortest name wins; on a tie the first one seen stays, so the result follows
                // registry order. The case's species comes from the feature whose name won.
                if (cur == null || name.length() < cur.name().length()) {
                    sig.put(s, new TreeCase(species, name, List.of()));
                }
            }

            // pass 2: which biomes place each signature
            Map<String, Set<String>> biomesBySig = new HashMap<>();
            // With no biome registry every case ends with an empty biome list.
            access.lookup(Registries.BIOME).ifPresent(biomes -> {
                for (var b : biomes.entrySet()) {
                    String biomeName = b.getKey().identifier().toString();
                    for (HolderSet<PlacedFeature> step
                            : b.getValue().getGenerationSettings().features()) {
                        for (Holder<PlacedFeature> placed : step) {
                            // Depth starts at 0 for the feature a biome places directly.
                            collectTreeSignatures(placed.value().feature(), biomeName, biomesBySig, 0);
                        }
                    }
                }
            });

            // 3) per species, cases sorted by name, with their biomes from pass 2
            Map<Identifier, List<TreeCase>> perSpecies = new HashMap<>();
            for (var e : sig.entrySet()) {
                TreeCase c = e.getValue();
                Set<String> bs = biomesBySig.get(e.getKey());
                // The set already merges a biome that places the same signature through several
                // steps.
                List<String> sorted = bs == null ? List.of() : new ArrayList<>(bs);
                if (!sorted.isEmpty()) {
                    Collections.sort(sorted);
                }
                c = new TreeCase(c.species(), c.name(), sorted);
                perSpecies.computeIfAbsent(c.species(), k -> new ArrayList<>()).add(c);
            }
            // Within a species the cases are sorted by their canonical name.
            perSpecies.values().forEach(l -> l.sort(Comparator.comparing(TreeCase::name)));
            // config -> name of the canonical case of its signature
            Map<TreeConfiguration, String> byConfig = new IdentityHashMap<>();
            // Every config, including duplicates whose name lost, maps to the name of the case
            // that won its signature.
            sigByConfig.forEach((cfg, s) -> {
                TreeCase c = sig.get(s);
                if (c != null) {
                    byConfig.put(cfg, c.name());
                }
            });
            // Published only after all maps are complete, with the indexed flag set last.
            bySpecies = perSpecies;
            caseByConfig = byConfig;
            speciesByConfig = speciesTmp;
            indexed = true;
            TactileWood.LOGGER.info("Tactile: Wood — {} tree form(s) indexed across {} species.",
                    sig.size(), perSpecies.size());
        }
    }

    /**
     * Walks a biome feature looking for tree features; the signature of each one found gets {@code biome}
     * added in {@code out}. Other features are followed through their sub-features, at most 4 levels deep.
     */
    private static void collectTreeSignatures(Holder<ConfiguredFeature<?, ?>> holder, String biome,
                                              Map<String, Set<String>> out, int depth) {
        // Depths 0 to 4 are read, so four wrapper levels below the biome's own feature.
        if (holder == null || depth > 4) {
            return;
        }
        ConfiguredFeature<?, ?> cf;
        try {
            // value() throws on a reference that is not bound yet; that branch is skipped.
            cf = holder.value();
        } catch (RuntimeException ignored) {
            return; // unbound reference
        }
        if (cf.config() instanceof TreeConfiguration) {
            // Signatures are compared as strings, so an inline tree that equals a registered one
            // after dropping decorators counts for that registered case. A signature no registered
            // tree has is ignored when the cases are built.
            String s = signature(cf);
            if (s != null) {
                out.computeIfAbsent(s, k -> new LinkedHashSet<>()).add(biome);
            }
            return; // a tree's own sub-features are not other trees
        }
        // A wrapper (selector and the like): look at what it places.
        cf.getSubFeatures().forEach(sub -> collectTreeSignatures(sub, biome, out, depth + 1));
    }

    /**
     * The canonical case name of this tree config, or {@code null} if the config is not in the index.
     */
    public static String caseOf(TreeConfiguration config) {
        return config == null ? null : caseByConfig.get(config);
    }

    /** The tree forms of the species, with their biomes; empty if it has none known. */
    public static List<TreeCase> casesOf(Identifier species) {
        return bySpecies.getOrDefault(species, List.of());
    }

    /**
     * The namespace of a case name, or {@code null} when it has none.
     */
    public static String modOf(String caseName) {
        if (caseName == null) {
            return null;
        }
        int i = caseName.indexOf(':');
        // A name without ':' or starting with ':' has no namespace. Example: "minecraft:oak" gives
        // "minecraft".
        return i <= 0 ? null : caseName.substring(0, i);
    }

    /**
     * The origin of the indexed cases: namespace of the canonical name → how many cases it has.
     */
    public static Map<String, Integer> origins() {
        // Counts canonical cases, not configs; cases whose name has no namespace are left out.
        Map<String, Integer> out = new HashMap<>();
        for (List<TreeCase> cases : bySpecies.values()) {
            for (TreeCase c : cases) {
                String mod = modOf(c.name());
                if (mod != null) {
                    out.merge(mod, 1, Integer::sum);
                }
            }
        }
        return out;
    }

    /** Every species that has a known tree form, sorted by id. */
    public static List<Identifier> species() {
        List<Identifier> out = new ArrayList<>(bySpecies.keySet());
        // Sorted by the string form of the id, for example "minecraft:birch_log" before
        // "minecraft:oak_log".
        out.sort(Comparator.comparing(Identifier::toString));
        return out;
    }

    /**
     * Shape signature of a {@code ConfiguredFeature}: its JSON from the codec, <em>without</em> the
     * {@code decorators} of its config. {@code null} if it does not serialize to a JSON object.
     */
    private static String signature(ConfiguredFeature<?, ?> feature) {
        String cached = SIGNATURE_CACHE.get(feature);
        if (cached != null) {
            // The marker means an earlier attempt failed; return null without running the codec
            // again.
            return cached.equals(UNREADABLE) ? null : cached;
        }
        JsonElement el;
        try {
            // An encoding error comes back as an empty result, turned into null here.
            el = ConfiguredFeature.DIRECT_CODEC.encodeStart(JsonOps.INSTANCE, feature)
                    .result().orElse(null);
        } catch (RuntimeException ex) {
            TactileWood.LOGGER.warn("Tactile: Wood — unreadable tree form (feature {}): {}",
                    feature.feature(), ex.toString());
            // A feature whose codec throws is cached as unreadable too, so it is tried and logged
            // only once.
            SIGNATURE_CACHE.put(feature, UNREADABLE);
            return null;
        }
        if (el == null || !el.isJsonObject()) {
            SIGNATURE_CACHE.put(feature, UNREADABLE);
            return null;
        }
        JsonObject o = el.getAsJsonObject();
        JsonElement config = o.get("config");
        if (config != null && config.isJsonObject()) {
            // Removing decorators makes two features that differ only in them produce the same
            // string.
            config.getAsJsonObject().remove("decorators");
        }
        String s = o.toString();
        SIGNATURE_CACHE.put(feature, s);
        return s;
    }

    /**
     * The species of a tree config: the one recorded at index time, otherwise the first block named by its
     * trunk provider.
     */
    public static Identifier speciesOf(TreeConfiguration config) {
        // The index answer comes first; a config outside the index is worked out from its trunk
        // provider on every call, without caching.
        Identifier known = config == null ? null : speciesByConfig.get(config);
        if (known != null) {
            return known;
        }
        if (config == null || config.trunkProvider == null) {
            return null;
        }
        JsonElement el;
        try {
            el = BlockStateProvider.CODEC.encodeStart(JsonOps.INSTANCE, config.trunkProvider)
                    .result().orElse(null);
        } catch (RuntimeException ex) {
            return null;
        }
        String name = el == null ? null : firstBlockName(el);
        // A name that is not a valid id gives null.
        return name == null ? null : Identifier.tryParse(name);
    }

    /** The first {@code Name} found in the JSON of a block state provider, depth first. */
    private static String firstBlockName(JsonElement el) {
        if (el.isJsonObject()) {
            JsonObject o = el.getAsJsonObject();
            // "Name" is the block key of a block state in JSON. For a provider that holds several
            // states, the first one met in key order decides the species.
            if (o.has("Name") && o.get("Name").isJsonPrimitive()) {
                return o.get("Name").getAsString();
            }
            for (var e : o.entrySet()) {
                String r = firstBlockName(e.getValue());
                if (r != null) {
                    return r;
                }
            }
        } else if (el.isJsonArray()) {
            for (JsonElement c : el.getAsJsonArray()) {
                String r = firstBlockName(c);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }
}
