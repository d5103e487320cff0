/*
 * Saves a leaf profile as pretty-printed JSON and loads it back. write builds a root holding a
 * format number, the optional identifiers, a "measured" block from the shape, a "drawn" block from
 * the style, a top-level "accents" array with each fruit's parts, and an optional "look" object.
 * read walks the same layout leniently. An absent key takes a fixed default, except that "drawn"
 * keys default to LeafStyle.fromGlobals(). The private helpers id, motif, mode and f carry out
 * those per-key fallbacks.
 */
package net.jaltator.wood.client.texture;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * A saved leaf: its shape profile, the style it was drawn with, and the
 * identifier it applies to.
 */
public record LeafProfile(
        String name,
        Identifier appliesTo,
        /** The leaf a profile was saved from (null when the file has none). */
        Identifier source,
        LeafShape shape,
        LeafStyle style,
        /** Extra look settings, booleans and numbers only. */
        java.util.Map<String, Object> look) {

    /**
     * Written into every file as "format_version"; read does not look at it.
     */
    public static final int FORMAT_VERSION = 1;

    /**
     * One shared instance serves both writing and parsing; pretty printing makes saved files
     * indented, multi-line JSON.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /* ---- write ---- */

    public static void write(Path file, LeafProfile profile) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("format_version", FORMAT_VERSION);
        // Null identifiers are left out rather than written as JSON null, and read's id helper
        // turns an absent key back into null.
        if (profile.appliesTo() != null) {
            root.addProperty("applies_to", profile.appliesTo().toString());
        }
        if (profile.source() != null) {
            root.addProperty("source", profile.source().toString());
        }

        LeafShape s = profile.shape();
        JsonObject m = new JsonObject();
        // The shape's accent list is not part of this block; it goes to the top-level "accents"
        // array, and read rebuilds the shape from both places.
        m.addProperty("area", s.area());
        m.addProperty("elongation", s.elongation());
        m.addProperty("angle", s.angle());
        m.addProperty("coherence", s.coherence());
        m.addProperty("coverage", s.coverage());
        m.addProperty("contrast", s.contrast());
        m.addProperty("tint", s.tint());
        m.addProperty("value", s.value());
        root.add("measured", m);

        LeafStyle st = profile.style();
        JsonObject d = new JsonObject();
        d.addProperty("belly", st.belly());
        d.addProperty("taper", st.taper());
        d.addProperty("serration", st.serration());
        d.addProperty("teeth", st.teeth());
        d.addProperty("bend", st.bend());
        d.addProperty("roughness", st.roughness());
        d.addProperty("density", st.density());
        d.addProperty("spread", st.spread());
        d.addProperty("disorder", st.disorder());
        d.addProperty("size_jitter", st.sizeJitter());
        // Stored as a JSON boolean; on read a missing key gives false, not the global style's
        // value.
        d.addProperty("sow_accents", st.sowAccents());
        root.add("drawn", d);

        /* The full fruit design, part by part. */
        JsonArray accents = new JsonArray();
        // Each fruit becomes an object with "name" and a "parts" array, one object per part, in
        // list order.
        for (FruitShape fruit : s.accents()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", fruit.name());
            JsonArray parts = new JsonArray();
            for (FruitShape.Part e : fruit.parts()) {
                JsonObject q = new JsonObject();
                q.addProperty("x", e.x());
                q.addProperty("y", e.y());
                q.addProperty("rot", e.rot());
                q.addProperty("scale", e.scale());
                q.addProperty("elongation", e.elongation());
                q.addProperty("color", e.color());
                q.addProperty("depth", e.depth());
                q.addProperty("belly", e.belly());
                q.addProperty("taper", e.taper());
                q.addProperty("bend", e.bend());
                q.addProperty("roughness", e.roughness());
                q.addProperty("repeat", e.repeat());
                // Enums are stored by constant name so read can use valueOf; an unrecognised name
                // read back falls to UNIQUE.
                q.addProperty("mode", e.mode().name());
                q.addProperty("spread", e.spread());
                q.addProperty("jitter", e.jitter());
                q.addProperty("pivot_x", e.pivotX());
                q.addProperty("pivot_y", e.pivotY());
                q.addProperty("pivot_angle", e.pivotAngle());
                /* motifs */
                q.addProperty("motif", e.paint().motif().name());
                q.addProperty("motif_amount", e.paint().amount());
                q.addProperty("motif_color", e.paint().color2());
                q.addProperty("motif_extent", e.paint().extent());
                parts.add(q);
            }
            o.add("parts", parts);
            accents.add(o);
        }
        root.add("accents", accents);

        // An empty or null map writes no "look" key at all, and read then returns an empty map.
        if (profile.look() != null && !profile.look().isEmpty()) {
            JsonObject lk = new JsonObject();
            profile.look().forEach((k, v) -> {
                // Only Boolean and Number values are kept; any other value type is skipped without
                // error.
                if (v instanceof Boolean b) lk.addProperty(k, b);
                else if (v instanceof Number n) lk.addProperty(k, n);
            });
            root.add("look", lk);
        }

        // Missing parent folders are created first, so saving into a new folder works.
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(root));
    }

    /* ---- read (tolerant: unknown keys ignored, missing keys defaulted) ---- */

    public static LeafProfile read(Path file) throws IOException {
        // Gson yields null for empty input, which becomes an IOException here; malformed JSON
        // instead surfaces as Gson's own runtime exception.
        JsonObject root = GSON.fromJson(Files.readString(file), JsonObject.class);
        if (root == null) throw new IOException("fichier vide");

        String name = file.getFileName().toString();
        // The profile name is never stored in the JSON; it is the file name minus ".json", so
        // "oak.json" gives "oak" while "oak.txt" stays unchanged.
        if (name.endsWith(".json")) name = name.substring(0, name.length() - 5);

        /* Defaults for a missing "measured" block or missing keys in it. */
        LeafShape def = new LeafShape(3f, 1.6f, 0f, 0.4f, 0.35f, 0.10f,
                net.minecraft.util.ARGB.color(255, 100, 150, 80), 0.55f, List.of());

        // Null when the file has no "measured" key, which selects the whole default shape below.
        JsonObject m = root.getAsJsonObject("measured");

        List<FruitShape> accents = new ArrayList<>();
        JsonArray acc = root.getAsJsonArray("accents");
        if (acc != null) for (JsonElement el : acc) {
            JsonObject o = el.getAsJsonObject();
            List<FruitShape.Part> parts = new ArrayList<>();
            JsonArray ps = o.getAsJsonArray("parts");
            if (ps != null) for (JsonElement pe : ps) {
                JsonObject q = pe.getAsJsonObject();
                // Part colours are packed ints; absent ones get the same opaque default colour
                // used for empty fruits below.
                int color = q.has("color") ? q.get("color").getAsInt()
                        : net.minecraft.util.ARGB.color(255, 220, 160, 200);
                // Depth and repeat are read as floats and rounded to the ints the part needs, so a
                // stored 2.6 becomes 3.
                parts.add(new FruitShape.Part(
                        f(q, "x", 0f), f(q, "y", 0f), f(q, "rot", 0f),
                        f(q, "scale", 0.4f), f(q, "elongation", 1f), color,
                        Math.round(f(q, "depth", 0f)),
                        f(q, "belly", 0.5f), f(q, "taper", 0.3f),
                        f(q, "bend", 0f), f(q, "roughness", 0.2f),
                        Math.round(f(q, "repeat", 1f)),
                        mode(q), f(q, "spread", 0f), f(q, "jitter", 0.15f),
                        f(q, "pivot_x", 0f), f(q, "pivot_y", 0f), f(q, "pivot_angle", 90f),
                        new FruitPaint(motif(q), f(q, "motif_amount", 0f),
                                q.has("motif_color") ? q.get("motif_color").getAsInt() : 0,
                                f(q, "motif_extent", 0.35f))));
            }
            // A fruit with no parts, whether the array is missing or empty, is replaced by
            // FruitShape.fresh, so its saved name is not used; otherwise a missing name becomes
            // "fruit".
            accents.add(parts.isEmpty() ? FruitShape.fresh(net.minecraft.util.ARGB.color(255, 220, 160, 200))
                    : new FruitShape(o.has("name") ? o.get("name").getAsString() : "fruit", parts));
        }

        // With the block present, each absent key takes the matching value from def; tint is read
        // as an int colour, not through f.
        LeafShape shape = (m == null) ? def : new LeafShape(
                f(m, "area", def.area()), f(m, "elongation", def.elongation()),
                f(m, "angle", def.angle()), f(m, "coherence", def.coherence()),
                f(m, "coverage", def.coverage()), f(m, "contrast", def.contrast()),
                m.has("tint") ? m.get("tint").getAsInt() : def.tint(),
                f(m, "value", def.value()),
                accents);

        // The global style is built even when "drawn" exists, because it supplies the value for
        // each key that block lacks; teeth is rounded back to an int.
        LeafStyle ds = LeafStyle.fromGlobals();
        JsonObject d = root.getAsJsonObject("drawn");
        LeafStyle style = (d == null) ? ds : new LeafStyle(
                f(d, "belly", ds.belly()), f(d, "taper", ds.taper()),
                f(d, "serration", ds.serration()), Math.round(f(d, "teeth", ds.teeth())),
                f(d, "bend", ds.bend()), f(d, "roughness", ds.roughness()),
                f(d, "density", ds.density()), f(d, "spread", ds.spread()),
                f(d, "disorder", ds.disorder()), f(d, "size_jitter", ds.sizeJitter()),
                d.has("sow_accents") && d.get("sow_accents").getAsBoolean());

        // Look values always come back as Boolean or Float, whatever numeric type was saved, so a
        // stored 12 reads as 12.0f.
        java.util.Map<String, Object> look = new java.util.HashMap<>();
        JsonObject lk = root.getAsJsonObject("look");
        if (lk != null) for (String k : lk.keySet()) {
            var prim = lk.get(k);
            if (prim.isJsonPrimitive() && prim.getAsJsonPrimitive().isBoolean()) look.put(k, prim.getAsBoolean());
            else if (prim.isJsonPrimitive() && prim.getAsJsonPrimitive().isNumber()) look.put(k, prim.getAsFloat());
        }
        // Both identifiers pass through id, so an absent or unparsable value becomes null rather
        // than failing the load.
        return new LeafProfile(name, id(root, "applies_to"), id(root, "source"), shape, style, look);
    }

    /**
     * Returns null for an absent key and for any value that getAsString or Identifier.parse
     * rejects with a runtime exception.
     */
    private static Identifier id(JsonObject o, String key) {
        if (!o.has(key)) return null;
        try {
            return Identifier.parse(o.get(key).getAsString());
        } catch (RuntimeException e) {
            return null;   // invalid path -> ignored, not fatal
        }
    }

    /**
     * Falls back to UNI when the key is absent or valueOf rejects the stored name.
     */
    private static FruitPaint.Motif motif(JsonObject o) {
        if (o.has("motif")) try {
            return FruitPaint.Motif.valueOf(o.get("motif").getAsString());
        } catch (RuntimeException ignored) {
        }
        return FruitPaint.Motif.UNI;
    }

    /**
     * Falls back to UNIQUE when the key is absent or the stored name matches no constant.
     */
    private static net.jaltator.wood.client.texture.FruitShape.Repeat mode(JsonObject o) {
        if (o.has("mode")) try {
            return net.jaltator.wood.client.texture.FruitShape.Repeat.valueOf(o.get("mode").getAsString());
        } catch (RuntimeException ignored) {
        }
        return net.jaltator.wood.client.texture.FruitShape.Repeat.UNIQUE;
    }

    /**
     * Only a missing key yields the default; a present value is handed straight to getAsFloat, so
     * its parse errors are not caught here.
     */
    private static float f(JsonObject o, String key, float def) {
        return o.has(key) ? o.get(key).getAsFloat() : def;
    }
}
