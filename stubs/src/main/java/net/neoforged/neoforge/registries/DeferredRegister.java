// Stand-in for NeoForge's DeferredRegister: only what the mod calls, plain host behaviour.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;

/** Entries named up front; once attached to a mod bus, the RegisterEvent builds them into the registry. */
public class DeferredRegister<T> {
    private final Registry<T> registry;
    final String namespace;
    private final Map<DeferredHolder<T, ?>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    protected DeferredRegister(Registry<T> registry, String namespace) {
        this.registry = registry;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String namespace) {
        return new DeferredRegister<>(registry, namespace);
    }

    @SuppressWarnings("unchecked")
    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        Registry<T> registry = (Registry<T>) BuiltInRegistries.REGISTRY.getValue(key.identifier());
        if (registry == null) throw new IllegalArgumentException("Unknown registry " + key.identifier());
        return new DeferredRegister<>(registry, namespace);
    }

    public static Blocks createBlocks(String namespace) { return new Blocks(namespace); }

    public static Entities createEntities(String namespace) { return new Entities(namespace); }

    /**
     * This stub accepts entries added after RegisterEvent has fired; they stay unbound. NeoForge
     * throws instead.
     */
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        DeferredHolder<T, I> holder = createHolder(Identifier.fromNamespaceAndPath(namespace, name));
        entries.put(holder, factory);
        return holder;
    }

    protected <I extends T> DeferredHolder<T, I> createHolder(Identifier id) { return new DeferredHolder<>(id); }

    /** Entries are built only if the register is on the bus when the start posts RegisterEvent. */
    public void register(IEventBus bus) { bus.addListener(RegisterEvent.class, e -> fill()); }

    @SuppressWarnings("unchecked")
    private void fill() {
        // This stub fills every entry on each RegisterEvent, whatever registry that event is for,
        // and a register may sit on several buses; NeoForge registers only in the RegisterEvent
        // for the matching registry and throws if one register is attached to more than one bus.
        entries.forEach((holder, factory) -> {
            // an entry is registered once, whichever bus filled it first
            if (holder.isBound()) return;
            T value = factory.get();
            Registry.register(registry, holder.id, value);
            ((DeferredHolder<T, T>) holder).bind(value);
        });
    }

    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) { super(BuiltInRegistries.BLOCK, namespace); }

        @SuppressWarnings("unchecked")
        public <B extends Block> DeferredBlock<B> registerBlock(String name, Function<BlockBehaviour.Properties, ? extends B> factory,
                                                                UnaryOperator<BlockBehaviour.Properties> properties) {
            return (DeferredBlock<B>) this.<B>register(name, () -> factory.apply(properties.apply(BlockBehaviour.Properties.of())));
        }

        @Override
        protected <I extends Block> DeferredHolder<Block, I> createHolder(Identifier id) {
            return (DeferredHolder<Block, I>) (DeferredHolder<Block, ?>) new DeferredBlock<>(id);
        }
    }

    public static class Entities extends DeferredRegister<EntityType<?>> {
        protected Entities(String namespace) { super(BuiltInRegistries.ENTITY_TYPE, namespace); }

        public <E extends Entity> DeferredHolder<EntityType<?>, EntityType<E>> registerEntityType(
                String name, EntityType.EntityFactory<E> factory, MobCategory category,
                UnaryOperator<EntityType.Builder<E>> builder) {
            return register(name, () -> builder.apply(EntityType.Builder.of(factory, category))
                    .build(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath(namespace, name))));
        }
    }
}
