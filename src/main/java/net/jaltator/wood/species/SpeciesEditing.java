package net.jaltator.wood.species;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.client.WoodTunerConfig;
import net.jaltator.wood.species.sculpt.SculptFoliage;
import net.jaltator.wood.species.sculpt.SculptTree;

/**
 * The model being edited, if there is one.
 */
public final class SpeciesEditing {

    /** Species of the edited model; null when no model is open. */
    public static volatile Identifier species;
    /** The model being revised, or 0 (a new one). */
    public static volatile int modelId;
    /** The case it was taken from; null = none. */
    public static volatile String caseName;
    /** The name it was last saved with. */
    public static volatile String displayName;
    /** Whether the model replaces the game's tree. */
    public static volatile boolean replacesVanilla;

    private SpeciesEditing() {
    }

    /** Whether a model is being edited. */
    public static boolean active() {
        // A session is open exactly while species is set; the other fields keep their values until
        // clear().
        return species != null;
    }

    /** Opens a model (or starts one when {@code id} is 0). */
    public static void begin(Identifier sp, int id, String caseId, String name) {
        begin(sp, id, caseId, name, false);
    }

    public static void begin(Identifier sp, int id, String caseId, String name, boolean replaces) {
        begin(sp, id, caseId, name, replaces, null);
    }

    /** With the leaf the model uses. */
    public static void begin(Identifier sp, int id, String caseId, String name, boolean replaces, String leafName) {
        begin(sp, id, caseId, name, replaces, leafName, null);
    }

    /**
     * With the shape settings the model stored; {@code null} means none.
     */
    public static void begin(Identifier sp, int id, String caseId, String name, boolean replaces, String leafName,
                             List<SpeciesParams.Binding> own) {
        species = sp;
        // A negative id is taken as 0, which means a new model.
        modelId = Math.max(0, id);
        caseName = caseId;
        displayName = name;
        replacesVanilla = replaces;
        leaf = leafName;
        // Null becomes an empty list, so readers never meet a null params list.
        params = own == null ? List.of() : own;
    }

    /**
     * Shape settings that the model carries on its own. Empty = the model uses the globals.
     */
    public static volatile List<SpeciesParams.Binding> params = List.of();

    /** Leaf of the edited model. */
    public static String leaf;

    /** Closes the session without saving anything. */
    public static void clear() {
        species = null;
        modelId = 0;
        caseName = null;
        displayName = null;
        replacesVanilla = false;
        leaf = null;
        params = List.of();
    }

    /**
     * Writes the edited shape to the model (or to a new one). Returns whether it was saved.
     */
    public static boolean save(SculptTree tree, SculptFoliage foliage, String name) {
        if (!active() || tree == null) {
            return false;
        }
        try {
            // The name is kept even if the write below fails.
            displayName = name;
            // The model stores only the settings that differ from the base config.
            JsonObject params = SpeciesParams.diff(WoodTunerConfig.base());
            Path path = SpeciesModels.save(species, modelId, name, caseName, replacesVanilla, tree,
                    foliage, leaf, params);
            // After the first save of a new model, the session switches to the file it created, so
            // the next save overwrites it instead of making another.
            if (modelId <= 0) {
                // It was a new one: from now on we edit the model it generated (file name minus ".json").
                String f = path.getFileName().toString();
                try {
                    // Example: "12.json" gives 12. A file name that is not a number leaves modelId
                    // at 0, and the next save creates another new model.
                    modelId = Integer.parseInt(f.substring(0, f.length() - 5));
                } catch (NumberFormatException ignored) {
                }
            }
            return true;
        } catch (Exception e) {
            TactileWood.LOGGER.warn("Tactile: Wood — could not write the model: {}", e.toString());
            return false;
        }
    }
}
