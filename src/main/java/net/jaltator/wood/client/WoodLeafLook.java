package net.jaltator.wood.client;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.jaltator.wood.client.species.AtelierWorld;
import net.jaltator.wood.client.texture.LeafProfile;
import net.jaltator.wood.client.texture.WoodLeafProfiles;
import net.jaltator.wood.species.SpeciesEditing;
import net.jaltator.wood.tree.GrowthParams;

/** Per-species leaf geometry: every knob in {@link #FIELDS}.
 *  <ul>
 *    <li><b>Global</b> ({@link #GLOBAL}): no overrides, so every read falls back to the live
 *        {@link GrowthParams} static.
 *    <li><b>Draft</b> ({@link #of(Block)}): while a species is being edited inside the atelier, its leaf
 *        block resolves here; {@link #apply(Map)} writes values into {@link GrowthParams}, which the
 *        reads then pick up.
 *  </ul> */
public final class WoodLeafLook {
    /** Reads the live statics, no overrides. */
    public static final WoodLeafLook GLOBAL = new WoodLeafLook(true);
    /** The look of the species currently being edited in the atelier. */
    private static final WoodLeafLook DRAFT = new WoodLeafLook(true);
    /** True for {@link #GLOBAL} and {@link #DRAFT}: their biome tint follows the live global. */
    private final boolean draft;
    /** Field name → value. */
    private final Map<String, Object> over = new HashMap<>();

    /**
     * Looks built this way have draft false, so their biome tint defaults to true unless an
     * override sets it.
     */
    private WoodLeafLook() {
        this(false);
    }

    private WoodLeafLook(boolean draft) {
        this.draft = draft;
    }

    /** The tuning knobs — snapshot/apply both walk exactly these. */
    public static final String[] FIELDS = {"tuftSize", "tuftSizeJitter", "tuftRotJitter", "tuftTilt",
            "tuftCenterJitter", "tuftCards", "foliageDensity", "bloomDensity", "bloomShellOnly",
            "leafBiomeTint", "fruitCount", "fruitCards", "fruitSize", "fruitSpread", "fruitDrop",
            "fruitTilt", "fruitTiltJitter", "fruitRotJitter", "fruitSizeJitter"};

    /** Snapshot the current (global) leaf statics. */
    public static Map<String, Object> snapshot() {
        Map<String, Object> out = new HashMap<>();
        // getField finds only public fields, and get(null) needs them static. A knob that fails
        // either test is left out of the map rather than aborting the snapshot.
        for (String f : FIELDS) try { out.put(f, GrowthParams.class.getField(f).get(null)); }
            catch (ReflectiveOperationException | RuntimeException ignore) {}
        return out;
    }
    /** Write a value map into the live {@link GrowthParams} statics. */
    public static void apply(Map<String, Object> look) {
        // A null or empty map is a no-op, so every static keeps its current value.
        if (look == null || look.isEmpty()) return;
        for (String f : FIELDS) {
            // Keys that are absent or null leave that static as it is, so a partial map changes
            // only the knobs it names.
            Object v = look.get(f); if (v == null) continue;
            try {
                Field field = GrowthParams.class.getField(f);
                Class<?> t = field.getType();
                // The value's type must suit the field or it is skipped. For int fields Math.round
                // rounds half up: 2.5 → 3, 2.4 → 2, -2.5 → -2.
                if (t == boolean.class && v instanceof Boolean b) field.setBoolean(null, b);
                else if (t == int.class && v instanceof Number n) field.setInt(null, Math.round(n.floatValue()));
                else if (t == float.class && v instanceof Number n) field.setFloat(null, n.floatValue());
            } catch (ReflectiveOperationException | RuntimeException ignore) {}
        }
    }

    /** A look carrying the given values; anything absent falls back to the live statics.
     *  Null or empty values give {@link #GLOBAL}. */
    public static WoodLeafLook fromValues(Map<String, Object> values) {
        // Returns the shared GLOBAL instance rather than a new look.
        if (values == null || values.isEmpty()) return GLOBAL;
        WoodLeafLook look = new WoodLeafLook();
        // The entries are copied, so later changes to the caller's map do not reach this look.
        look.over.putAll(values);
        return look;
    }

    private float readFloat(String field, float fallback) {
        // A non-Number override falls back to the static instead of failing.
        Object v = over.get(field); if (v instanceof Number n) return n.floatValue();
        return fallback;
    }
    private int readInt(String field, int fallback) {
        // intValue truncates toward zero: 2.9 → 2, -2.9 → -2.
        Object v = over.get(field); if (v instanceof Number n) return n.intValue();
        return fallback;
    }
    private boolean readBool(String field, boolean fallback) {
        Object v = over.get(field); if (v instanceof Boolean b) return b;
        return fallback;
    }

    public float size()         { return readFloat("tuftSize", GrowthParams.tuftSize); }
    public float sizeJitter()   { return readFloat("tuftSizeJitter", GrowthParams.tuftSizeJitter); }
    public float rotJitter()    { return readFloat("tuftRotJitter", GrowthParams.tuftRotJitter); }
    public float tilt()         { return readFloat("tuftTilt", GrowthParams.tuftTilt); }
    public float centerJitter() { return readFloat("tuftCenterJitter", GrowthParams.tuftCenterJitter); }
    /**
     * The floor of 1 matters because the bake spreads cards by π/n; with n = 0 that spacing
     * becomes a division by zero.
     */
    public int   cards()        { return Math.max(1, readInt("tuftCards", GrowthParams.tuftCards)); }
    public float density()      { return readFloat("foliageDensity", GrowthParams.foliageDensity); }
    public float bloom()        { return readFloat("bloomDensity", GrowthParams.bloomDensity); }
    public boolean bloomShell() { return readBool("bloomShellOnly", GrowthParams.bloomShellOnly); }
    /**
     * GLOBAL and DRAFT ignore overrides here; their maps are never filled anyway.
     */
    public boolean biomeTint()  {
        // The global look and the draft follow the live global; any other look defaults to tinted.
        return draft ? GrowthParams.leafBiomeTint : readBool("leafBiomeTint", true);
    }
    /**
     * The floor of 1 means this value can never switch fruit off; 0 or a negative count still
     * gives one fruit.
     */
    public int   fruitCount()      { return Math.max(1, readInt("fruitCount", GrowthParams.fruitCount)); }
    /** How many crossed cards make up one fruit. */
    public int   fruitCards()      { return Math.max(1, readInt("fruitCards", GrowthParams.fruitCards)); }
    public float fruitSize()       { return readFloat("fruitSize", GrowthParams.fruitSize); }
    public float fruitSpread()     { return readFloat("fruitSpread", GrowthParams.fruitSpread); }
    public float fruitDrop()       { return readFloat("fruitDrop", GrowthParams.fruitDrop); }
    public float fruitTilt()       { return readFloat("fruitTilt", GrowthParams.fruitTilt); }
    public float fruitTiltJitter() { return readFloat("fruitTiltJitter", GrowthParams.fruitTiltJitter); }
    public float fruitRotJitter()  { return readFloat("fruitRotJitter", GrowthParams.fruitRotJitter); }
    public float fruitSizeJitter() { return readFloat("fruitSizeJitter", GrowthParams.fruitSizeJitter); }

    /** The look for {@code leaf}: the leaf profile's own look when {@code leafId} names one that carries
     *  a non-empty look, else {@link #of(Block)}. */
    public static WoodLeafLook of(Block leaf, int leafId) {
        // A leafId of 0 or below skips the profile lookup. A profile's non-empty look wins even
        // over the draft.
        if (leafId > 0) {
            LeafProfile p = WoodLeafProfiles.byId(leafId);
            if (p != null && p.look() != null && !p.look().isEmpty()) return fromValues(p.look());
        }
        return of(leaf);
    }

    /** The look for {@code leaf}: the DRAFT while its species is being edited and the atelier is on,
     *  else GLOBAL. */
    public static WoodLeafLook of(Block leaf) {
        // `leaf` and the species' leaf block can both be null; null == null must not read as a match.
        Identifier ed = SpeciesEditing.species;
        // Blocks are compared by identity, and a null on either side is never a match.
        if (ed == null || leaf == null || leaf != leafBlock(ed)) return GLOBAL;
        if (!AtelierWorld.inAtelier(Minecraft.getInstance()))
            return GLOBAL;
        // DRAFT carries no overrides, so its reads see whatever apply last wrote into the statics.
        return DRAFT;
    }

    /** Drop the masked-leaf model caches so they re-bake. */
    public static void invalidate() {
        WoodMaskedLeafModel.invalidate();
    }

    /** The species' leaf block by naming convention (_log/_stem/_wood → _leaves); null if there is none. */
    public static Block leafBlock(Identifier species) {
        // Every occurrence in the path is replaced: "stripped_oak_log" → "stripped_oak_leaves",
        // "birch_wood" → "birch_leaves".
        String path = species.getPath().replace("_log", "_leaves").replace("_stem", "_leaves")
                .replace("_wood", "_leaves");
        // An unregistered id gives null rather than a default block.
        return BuiltInRegistries.BLOCK.getOptional(
                Identifier.fromNamespaceAndPath(species.getNamespace(), path)).orElse(null);
    }
}
