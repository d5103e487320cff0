package net.jaltator.wood.species;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jaltator.wood.TactileWood;
import net.jaltator.wood.client.WoodLeafLook;
import net.jaltator.wood.tree.GrowthParams;
import net.jaltator.wood.tree.ProcParams;
import net.jaltator.wood.tree.TreeScanner;
import net.jaltator.wood.tree.WoodShapeParams;

/**
 * READS A MODEL'S TREE PARAMETERS INTO TYPED BINDINGS — the fields are indexed
 * by reflection once, at class load.
 *
 * <p>
 * The JSON is {@code { "<Class>": { "<Field>": value } }} — exactly what
 * diff() writes out — and a model that names a parameter no longer there is
 * logged, not fatal. SpeciesScope applies the bindings around a single
 * operation and restores the previous values after.
 */
public final class SpeciesParams {
    /**
     * Holds only static members; never instantiated.
     */
    private SpeciesParams() {
    }

    /**
     * One parameter to apply: the Field plus its typed value (Float, Integer or
     * Boolean).
     */
    public record Binding(Field field, Object value) {
        @Override
        public String toString() {
            return field.getDeclaringClass().getSimpleName() + "." + field.getName() + " = " + value;
        }
    }

    /** The tunable classes, index order. */
    private static final Class<?>[] CLASSES = {
            WoodShapeParams.class, ProcParams.class, GrowthParams.class, TreeScanner.class
    };

    // class simple-name -> {field name -> field}, every public static non-final
    // numeric/boolean
    // field — indexed once so read()/diff() reason in the vocabulary a model file
    // is written in
    private static final Map<String, Map<String, Field>> FIELDS = index();

    /**
     * Keyed by simple class name, so the tunable classes in CLASSES must not share one. Both
     * levels are immutable copies, so FIELDS can be read from any thread once the class is loaded.
     */
    private static Map<String, Map<String, Field>> index() {
        Map<String, Map<String, Field>> out = new HashMap<>();
        for (Class<?> c : CLASSES) {
            Map<String, Field> byName = new HashMap<>();
            for (Field fd : c.getDeclaredFields()) {
                if (tunable(fd))
                    byName.put(fd.getName(), fd);
            }
            out.put(c.getSimpleName(), Map.copyOf(byName));
        }
        return Map.copyOf(out);
    }

    // a static tunable writes through a null instance; the restore in SpeciesScope
    // is exact because every tunable is a primitive copied by value
    private static boolean tunable(Field f) {
        int m = f.getModifiers();
        Class<?> t = f.getType();
        return Modifier.isPublic(m) && Modifier.isStatic(m) && !Modifier.isFinal(m)
                && (t == float.class || t == int.class || t == boolean.class);
    }

    // the WoodLeafLook fields of GrowthParams are left out of diff()
    private static boolean isLeafLook(Field fd) {
        if (fd.getDeclaringClass() != GrowthParams.class)
            return false;
        for (String f : WoodLeafLook.FIELDS)
            if (f.equals(fd.getName()))
                return true;
        return false;
    }

    /**
     * Reads a model's params block into bindings. A missing block, missing class,
     * or unknown field yields only the entries that exist — older files keep
     * loading.
     */
    public static List<Binding> read(JsonObject params) {
        if (params == null)
            return List.of();
        List<Binding> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> byClass : params.entrySet()) {
            Map<String, Field> fields = FIELDS.get(byClass.getKey());
            // A group whose value is not a JSON object is treated like an unknown group: logged
            // and skipped.
            if (fields == null || !byClass.getValue().isJsonObject()) {
                TactileWood.LOGGER.warn("Tactile: Wood — unknown parameter group in a model: {}", byClass.getKey());
                continue;
            }
            for (Map.Entry<String, JsonElement> e : byClass.getValue().getAsJsonObject().entrySet()) {
                Field fd = fields.get(e.getKey());
                if (fd == null) {
                    TactileWood.LOGGER.warn("Tactile: Wood — unknown parameter in a model: {}.{}",
                            byClass.getKey(), e.getKey());
                    continue;
                }
                // Gson coerces the JSON value to the field's type. A value it cannot coerce
                // throws, and only that one entry is dropped.
                try {
                    if (fd.getType() == float.class)
                        out.add(new Binding(fd, e.getValue().getAsFloat()));
                    else if (fd.getType() == int.class)
                        out.add(new Binding(fd, e.getValue().getAsInt()));
                    else
                        out.add(new Binding(fd, e.getValue().getAsBoolean()));
                } catch (RuntimeException ex) {
                    TactileWood.LOGGER.warn("Tactile: Wood — unreadable value for {}.{}: {}",
                            byClass.getKey(), e.getKey(), ex.toString());
                }
            }
        }
        // Immutable and in the model's entry order; an empty list when nothing was readable.
        return List.copyOf(out);
    }

    /**
     * The values that moved from {@code base}, in the file's own vocabulary — null
     * when nothing did.
     */
    public static JsonObject diff(Map<Field, Object> base) {
        if (base == null)
            return null;
        JsonObject params = new JsonObject();
        for (Class<?> c : CLASSES) {
            JsonObject o = new JsonObject();
            // Walks the declared fields again instead of FIELDS. The same tunable filter applies,
            // minus the leaf-look fields.
            for (Field fd : c.getDeclaredFields()) {
                if (!tunable(fd) || isLeafLook(fd))
                    continue;
                // A field absent from base counts as unmoved, so it is never written out.
                Object was = base.get(fd);
                try {
                    Object now = fd.get(null);
                    // Boxed equals compares Float bits, so NaN matches NaN while 0.0f and -0.0f
                    // count as different.
                    if (was == null || was.equals(now))
                        continue;
                    if (now instanceof Boolean b)
                        o.addProperty(fd.getName(), b);
                    else if (now instanceof Number n)
                        o.addProperty(fd.getName(), n);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    /* unreadable — cannot have moved */ }
            }
            if (!o.isEmpty())
                params.add(c.getSimpleName(), o);
        }
        // Null rather than an empty object when nothing moved, so callers can omit the block
        // entirely.
        return params.isEmpty() ? null : params;
    }

    /** Writes the bindings straight into the live fields. */
    public static void apply(List<Binding> bindings) {
        // Nothing is saved here, so the values persist until overwritten. Each binding is
        // independent; a failing one is logged and the rest are still written.
        for (Binding b : bindings) {
            try {
                b.field().set(null, b.value());
            } catch (ReflectiveOperationException | RuntimeException e) {
                TactileWood.LOGGER.warn("Tactile: Wood — parameter {} not applied: {}", b, e.toString());
            }
        }
    }
}
