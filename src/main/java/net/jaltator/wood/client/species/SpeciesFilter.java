package net.jaltator.wood.client.species;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;
import net.jaltator.wood.species.SpeciesCases;
import net.jaltator.wood.species.SpeciesModels;

/**
 * What the grid lets through: a set of mods and a search.
 *
 * Mods union among themselves: ticking two keeps both, and an empty set lets
 * everything through. Search intersects with that rather than replacing it,
 * and also matches names the cards do not show — a mod, a biome.
 */
public final class SpeciesFilter {

    /** Models that belong to no case, and so to no mod. */
    public static final String UNKNOWN = "\u0000free";

    private SpeciesFilter() {}

    private static final Set<String> MODS = new LinkedHashSet<>();
    private static String search = "";
    private static String needle = ""; // folded once, not per card per frame

    public static boolean filtering() {
        return !MODS.isEmpty();
    }

    public static Set<String> mods() {
        return MODS;
    }

    public static boolean has(String mod) {
        return MODS.contains(mod);
    }

    public static void toggle(String mod) {
        if (!MODS.remove(mod)) MODS.add(mod);
    }

    public static void clear() {
        MODS.clear();
    }

    public static String search() {
        return search;
    }

    public static void setSearch(String s) {
        search = s == null ? "" : s;
        needle = fold(search);
    }

    // ----- matching -----

    /** Whether one tree counts under the mod filter. */
    public static boolean inScope(String caseName) {
        if (MODS.isEmpty()) return true;
        String mod = SpeciesCases.modOf(caseName);
        return MODS.contains(mod == null ? UNKNOWN : mod);
    }

    /** Whether a species's name matches the search. */
    public static boolean nameMatches(Identifier sp) {
        return needle.isEmpty() || contains(speciesName(sp), needle);
    }

    /**
     * Whether one tree is to be shown. Search never forces a match — it only
     * ever narrows.
     */
    public static boolean showCase(Identifier species, SpeciesCases.TreeCase c) {
        return inScope(c.name())
            && (needle.isEmpty() || caseMatches(species, c));
    }

    /** Whether a species still has anything to show under the filters. */
    public static boolean showSpecies(Identifier sp) {
        if (MODS.isEmpty() && needle.isEmpty()) {
            return true;
        }

        boolean nameHit = !needle.isEmpty() && contains(speciesName(sp), needle);

        for (SpeciesCases.TreeCase c : SpeciesCases.casesOf(sp)) {
            if (inScope(c.name()) && (nameHit || needle.isEmpty() || caseMatches(sp, c)))
                return true;
        }

        // models with no case count as no mod's, and match by species name only
        for (SpeciesModels.Model m : SpeciesModels.mine(sp))
            if (m.caseName() == null && inScope(null) && (needle.isEmpty() || nameHit)) return true;

        return false;
    }

    private static boolean caseMatches(Identifier sp, SpeciesCases.TreeCase c) {
        // the species's display name, its case name, and the id it goes by
        if (contains(speciesName(sp), needle) || contains(c.name(), needle)
            || contains(sp.toString(), needle)) return true;
        // biomes: by name first, then by id
        for (String b : c.biomes())
            if (contains(biomeName(b), needle) || contains(b, needle)) return true;
        // a mod's name counts as a match too
        return contains(modName(SpeciesCases.modOf(c.name())), needle);
    }

    /**
     * What this case matched the search on, short enough to print on a card.
     * Null when nothing here is worth printing.
     */
    public static String why(Identifier sp, SpeciesCases.TreeCase c) {
        if (needle.isEmpty() || contains(speciesName(sp), needle) || contains(c.name(), needle))
            return null;
        for (String b : c.biomes())
            if (contains(biomeName(b), needle) || contains(b, needle)) return shortBiome(b);
        return null;
    }

    // ----- names, resolved where the mods are loaded -----

    public static String speciesName(Identifier sp) {
        String cached = SPECIES_NAMES.get(sp);
        if (cached != null) return cached;
        Block block = BuiltInRegistries.BLOCK.getOptional(sp).orElse(null);
        String name = block == null ? sp.getPath() : block.getName().getString();
        SPECIES_NAMES.put(sp, name);
        return name;
    }

    public static String biomeName(String id) {
        String cached = BIOME_NAMES.get(id);
        if (cached != null) return cached;
        // biome.<namespace>.<path> is the game's own translation key
        int i = id.indexOf(':');
        String out;
        if (i <= 0) {
            out = id;
        } else {
            String key = "biome." + id.substring(0, i) + "." + id.substring(i + 1);
            String tr = Component.translatable(key).getString();
            out = tr.equals(key) ? id.substring(i + 1).replace('_', ' ') : tr;
        }
        BIOME_NAMES.put(id, out);
        return out;
    }

    private static final Map<Identifier, String> SPECIES_NAMES = new HashMap<>();
    private static final Map<String, String> BIOME_NAMES = new HashMap<>();

    /** Drops every cached name so that names resolve again. */
    public static void forgetNames() {
        SPECIES_NAMES.clear();
        BIOME_NAMES.clear();
        FOLDED.clear();
        modNames = null;
    }

    /** The biome's name, short enough for a card. */
    public static String shortBiome(String id) {
        return biomeName(id);
    }

    /** A mod's display name, as the picker and the cards both show it. */
    public static String modName(String mod) {
        if (mod == null) return "";
        if (UNKNOWN.equals(mod)) return "no form";
        if (modNames == null) {
            Map<String, String> m = new HashMap<>();
            try {
                for (IModInfo info : ModList.get().getMods())
                    m.put(info.getModId(), info.getDisplayName());
            } catch (RuntimeException ignored) {}
            modNames = m;
        }
        String name = modNames.get(mod);
        return name == null || name.isBlank() ? mod : name;
    }

    private static Map<String, String> modNames;

    // ----- counts, for the picker -----

    /**
     * One mod of the grid and how many forms it shows. {@code UNKNOWN} counts
     * the models with no case behind them.
     */
    public record Origin(String mod, String name, int count) {}

    // counting walks every case and model, so it is kept until refreshed
    private static List<Origin> originsCache;

    public static List<Origin> origins() {
        if (originsCache != null) {
            return originsCache;
        }
        originsCache = computeOrigins();
        return originsCache;
    }

    /** Forget the tally so that the next call counts again. */
    public static void refreshOrigins() {
        originsCache = null;
    }

    private static List<Origin> computeOrigins() {
        Map<String, Integer> counts = SpeciesCases.origins();

        List<Origin> out = new ArrayList<>();
        for (var e : counts.entrySet()) {
            out.add(new Origin(e.getKey(), modName(e.getKey()), e.getValue()));
        }
        out.sort(Comparator.comparingInt(Origin::count).reversed()
            .thenComparing(Origin::name));
        // the game's own entry leads, whatever its count
        int mc = -1;
        for (int i = 0; i < out.size(); i++)
            if ("minecraft".equals(out.get(i).mod())) {
                mc = i;
                break;
            }
        if (mc > 0) {
            out.add(0, out.remove(mc));
        }

        // models with no case get an entry of their own
        int free = 0;
        for (Identifier sp : SpeciesModels.all().keySet())
            for (SpeciesModels.Model m : SpeciesModels.mine(sp))
                if (m.caseName() == null) free++;
        if (free > 0)
            out.add(new Origin(UNKNOWN, modName(UNKNOWN), free));

        return out;
    }

    /** Accent- and case-blind match: 'foret' finds 'Forêt'. */
    private static boolean contains(String haystack, String folded) {
        return haystack != null && !haystack.isEmpty()
            && folded(haystack).contains(folded);
    }

    // folded forms of the searched names, memoised
    private static final Map<String, String> FOLDED = new HashMap<>();

    private static String folded(String s) {
        return FOLDED.computeIfAbsent(s, SpeciesFilter::fold);
    }

    /** Lower case, accents decomposed and stripped. */
    private static String fold(String s) {
        String n = Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        StringBuilder b = new StringBuilder(n.length());
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (Character.getType(c) != Character.NON_SPACING_MARK) b.append(c);
        }
        return b.toString();
    }
}
