package net.jaltator.wood.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.jaltator.wood.TactileWood;
import net.jaltator.wood.WoodPaths;
import net.jaltator.wood.tree.AdoptParams;
import net.jaltator.wood.tree.CutParams;
import net.jaltator.wood.tree.GrowthParams;
import net.jaltator.wood.tree.ProcParams;
import net.jaltator.wood.tree.TextureParams;
import net.jaltator.wood.tree.TreeScanner;
import net.jaltator.wood.tree.VariationParams;
import net.jaltator.wood.tree.WoodShapeParams;

/**
 * Persists the public static tunables of the parameter classes to {@code tuner.json}.
 */
public final class WoodTunerConfig {

    private WoodTunerConfig() {
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Every {@code static public} field of these classes holding a plain value is loaded/saved (names are the
     * stable keys). Add a class here to make it configurable. Reference fields are skipped
     * automatically — only {@code float}/{@code int}/{@code boolean} are persisted.
     */
    private static final Class<?>[] PARAMS = {
            WoodShapeParams.class, ProcParams.class, VariationParams.class,
            GrowthParams.class, TreeScanner.class, CutParams.class,
            AdoptParams.class, WoodDebugParams.class, TextureParams.class,
            WoodNotices.class,
    };

    /**
     * Session-only snapshot of the user's values: {@link #borrow()} takes it, {@link #giveBack()} restores
     * it, and while it is set {@link #save()} writes these values instead of the live statics.
     */
    private static volatile Map<Field, Object> borrowed;

    private static Path file() {
        return WoodPaths.file("tuner.json");
    }

    /** Reads the saved overrides into the matching static fields. Missing file = keep code defaults. */
    public static void load() {
        Path f = file();
        if (!Files.exists(f)) return;
        try {
            // An empty file parses to null, which leaves every field at its code default.
            var root = GSON.fromJson(Files.readString(f), JsonObject.class);
            if (root == null) return;
            int applied = 0;
            for (Class<?> c : PARAMS) {
                // Sections are keyed by the class's simple name; a missing section leaves that
                // class untouched.
                var o = root.has(c.getSimpleName()) ? root.getAsJsonObject(c.getSimpleName()) : null;
                if (o == null) continue;
                for (var fd : c.getDeclaredFields()) {
                    if (!tunable(fd) || !o.has(fd.getName())) continue;
                    // A value of the wrong JSON type throws and ends the whole load. Fields set
                    // before it keep their new values.
                    if (fd.getType() == float.class) fd.setFloat(null, o.get(fd.getName()).getAsFloat());
                    else if (fd.getType() == int.class) fd.setInt(null, o.get(fd.getName()).getAsInt());
                    else if (fd.getType() == boolean.class) fd.setBoolean(null, o.get(fd.getName()).getAsBoolean());
                    else continue;
                    applied++;
                }
            }
            TactileWood.LOGGER.info("Tactile: Wood — {} settings reloaded from {}.", applied, f.getFileName());
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            TactileWood.LOGGER.warn("Tactile: Wood — could not read {}: {}", f, e.toString());
        }
    }

    /** Is a snapshot of the user's config being held right now? */
    public static boolean borrowing() {
        return borrowed != null;
    }

    /** The user's config while borrowing; {@code null} when nothing is borrowed (then the statics ARE the user's). */
    public static Map<Field, Object> base() {
        return borrowed;
    }

    /** Snapshots every tunable into the session base. Idempotent: nested calls keep the FIRST snapshot. */
    public static synchronized void borrow() {
        // The null check under the lock keeps the first snapshot, so nested borrows cannot capture
        // session values as the user's.
        if (borrowed == null) {
            borrowed = snapshotAll();
        }
    }

    /** Restores the user's snapshot and ends the session. Idempotent (nothing borrowed =
     *  nothing to give back). */
    public static synchronized void giveBack() {
        var back = borrowed;
        if (back != null) {
            // The field is cleared before restoring, so borrowing() is already false while the
            // values are written back.
            borrowed = null;
            applyAll(back);
        }
    }

    /** Snapshot of the CURRENT values (static field → value). */
    public static Map<Field, Object> snapshotAll() {
        Map<Field, Object> out = new LinkedHashMap<>();
        for (Class<?> c : PARAMS) for (var fd : c.getDeclaredFields()) {
            if (!tunable(fd) || !simple(fd)) continue;
            // A field that cannot be read is left out of the snapshot, so applyAll will not touch
            // it.
            try { out.put(fd, fd.get(null)); } catch (ReflectiveOperationException | RuntimeException ignored) { }
        }
        return out;
    }

    /** Writes a snapshot into the statics (fields outside the snapshot are left as-is). */
    public static void applyAll(Map<Field, Object> values) {
        if (values == null) return;
        for (var e : values.entrySet()) {
            try { e.getKey().set(null, e.getValue()); } catch (ReflectiveOperationException | RuntimeException ignored) { }
        }
    }

    /** Writes the current static values to the file (all settings, so one setter materializes the file). */
    public static void save() {
        try {
            // While borrowing, the statics hold session values, so the user's config is taken
            // from the borrow snapshot.
            var lent = borrowed;
            var root = new JsonObject();
            for (Class<?> c : PARAMS) {
                var o = new JsonObject();
                for (var fd : c.getDeclaredFields()) {
                    if (!tunable(fd) || !simple(fd)) continue;
                    // Fields absent from the snapshot fall back to their live static value.
                    Object v = lent == null ? null : lent.get(fd);
                    if (v == null) v = fd.get(null);
                    if (v instanceof Boolean b) o.addProperty(fd.getName(), b);
                    else if (v instanceof Number n) o.addProperty(fd.getName(), n);
                }
                // Every class gets a section, even an empty one, and the file is overwritten as a
                // whole.
                root.add(c.getSimpleName(), o);
            }
            Files.writeString(file(), GSON.toJson(root));
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            TactileWood.LOGGER.warn("Tactile: Wood — sauvegarde de {} impossible : {}", file(), e.toString());
        }
    }

    /** A value the flat JSON can carry — single scalars only. */
    private static boolean simple(Field f) {
        Class<?> t = f.getType();
        return t == float.class || t == int.class || t == boolean.class;
    }

    /** Any tunable value field: public + static + non-final.
     *  Which fields actually persist is decided by {@link #simple}. */
    private static boolean tunable(Field f) {
        int m = f.getModifiers();
        // Final fields are excluded because reflective writes to static finals fail.
        return Modifier.isPublic(m)
                && Modifier.isStatic(m)
                && !Modifier.isFinal(m);
    }
}
