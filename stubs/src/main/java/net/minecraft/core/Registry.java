// Stand-in for Minecraft's Registry: only what the mod calls, plain host behaviour.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Values keyed by Identifier, in registration order. A defaulted registry answers its default for unknown ids. */
public class Registry<T> implements Iterable<T>, HolderLookup.RegistryLookup<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultKey;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> ids = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, Identifier defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    /**
     * Registration stays open here; Minecraft freezes its registries after loading and then throws
     * on any new entry.
     */
    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + registry.key);
        registry.byId.put(id, new Holder.Reference<>(ResourceKey.create(registry.key, id), value));
        // A value already held under another id is accepted, and getKey then gives the new id;
        // Minecraft's registry throws on a duplicate value.
        registry.ids.put(value, id);
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public Identifier getKey(T value) {
        Identifier id = ids.get(value);
        return id != null ? id : defaultKey;
    }

    public T getValue(Identifier id) {
        Holder.Reference<T> h = id == null ? null : byId.get(id);
        if (h == null && defaultKey != null) h = byId.get(defaultKey);
        return h == null ? null : h.value();
    }

    public Optional<T> getOptional(Identifier id) {
        Holder.Reference<T> h = byId.get(id);
        return h == null ? Optional.empty() : Optional.of(h.value());
    }

    public boolean containsKey(Identifier id) { return byId.containsKey(id); }

    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return byId.values().stream().collect(Collectors.toMap(Holder.Reference::key, Holder.Reference::value,
                (a, b) -> a, LinkedHashMap::new)).entrySet();
    }

    @Override public Holder.Reference<T> getOrThrow(ResourceKey<T> k) {
        Holder.Reference<T> h = byId.get(k.identifier());
        if (h == null) throw new IllegalStateException("Missing key in " + key + ": " + k);
        return h;
    }

    @Override public Iterator<T> iterator() {
        return byId.values().stream().map(Holder.Reference::value).iterator();
    }
}
