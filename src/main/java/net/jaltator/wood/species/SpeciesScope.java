package net.jaltator.wood.species;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.jaltator.wood.TactileWood;

/**
 * APPLIES A MODEL'S PARAMETERS AROUND ONE OPERATION, RESTORING THEM AFTER.
 *
 * <p>
 * Every value is saved from the live field and written back from that save. A
 * scope that finds another already open — or one it cannot apply — becomes a
 * no-op whose close touches nothing, rather than restoring someone else's
 * params into the live state: the fields are static, so two applies would write
 * one set, and the second close would wipe the first.
 */
public final class SpeciesScope implements AutoCloseable {
    // the live state is global and static, so exclusivity is global too — one
    // owner at a time
    private static final AtomicReference<Thread> OWNER = new AtomicReference<>();

    /**
     * Shared by every no-op scope: its null list makes close() return at once.
     */
    private static final SpeciesScope NOOP = new SpeciesScope(null, null);

    private final List<SpeciesParams.Binding> applied;
    private final Object[] saved;

    private SpeciesScope(List<SpeciesParams.Binding> applied, Object[] saved) {
        this.applied = applied;
        this.saved = saved;
    }

    /**
     * The live parameters with {@code bindings} written over them. An empty or null
     * list is the always-legal no-op.
     */
    public static SpeciesScope push(List<SpeciesParams.Binding> bindings) {
        if (bindings == null || bindings.isEmpty())
            return NOOP;
        // Not re-entrant: a second push from the owning thread also gets NOOP.
        if (!OWNER.compareAndSet(null, Thread.currentThread()))
            return NOOP; // nested scopes would interleave their saves
        // each value is saved before it is written, so a failure mid-write can undo
        // exactly what was changed
        Object[] saved = new Object[bindings.size()];
        int done = 0;
        try {
            for (; done < bindings.size(); done++) {
                SpeciesParams.Binding b = bindings.get(done);
                Field fd = b.field();
                saved[done] = fd.get(null);
                fd.set(null, b.value());
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // done is the index of the binding that failed, so only the fields already written are
            // restored.
            restore(bindings, saved, done); // undo whatever was written
            // Ownership is released even when the apply fails, so the next push can proceed.
            OWNER.set(null);
            TactileWood.LOGGER.warn("Tactile: Wood — model parameters not applied: {}", e.toString());
            return NOOP;
        }
        return new SpeciesScope(bindings, saved);
    }

    /** Writes the saved values back — exact for the primitives every tunable is. */
    @Override
    public void close() {
        if (applied == null)
            return;
        restore(applied, saved, applied.size());
        // Released only after every field has been written back.
        OWNER.set(null);
    }

    private static void restore(List<SpeciesParams.Binding> bindings, Object[] saved, int count) {
        for (int i = 0; i < count; i++) {
            try {
                // A field that cannot be restored is logged, and the remaining fields are still
                // restored.
                bindings.get(i).field().set(null, saved[i]);
            } catch (ReflectiveOperationException | RuntimeException e) {
                TactileWood.LOGGER.error("Tactile: Wood — parameter {} not restored: {}",
                        bindings.get(i), e.toString());
            }
        }
    }
}
