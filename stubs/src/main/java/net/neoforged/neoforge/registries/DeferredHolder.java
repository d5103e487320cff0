// Stand-in for NeoForge's DeferredHolder: only what the mod calls, plain host behaviour.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/** A registry entry named now, bound when its register is filled. */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    final Identifier id;
    private T value;

    protected DeferredHolder(Identifier id) { this.id = id; }

    @Override
    public T get() {
        if (value == null) throw new IllegalStateException("Trying to access unbound value: " + id);
        return value;
    }

    public boolean isBound() { return value != null; }

    void bind(T value) { this.value = value; }
}
