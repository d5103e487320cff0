// Stand-in for Minecraft's StateDefinition: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

/** Every state of an owner, one per combination of property values, made once so states compare by ==. */
public final class StateDefinition<O, S> {
    private final List<S> states = new ArrayList<>();
    private final Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();

    private StateDefinition() {}

    public List<S> getPossibleStates() { return Collections.unmodifiableList(states); }
    public S any() { return states.get(0); }

    S find(Map<Property<?>, Comparable<?>> values) { return byValues.get(values); }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) { this.owner = owner; }

        /**
         * Unlike Minecraft's builder, nothing is checked here: a duplicate or badly named
         * property, or one with fewer than two values, is accepted instead of throwing.
         */
        public Builder<O, S> add(Property<?>... added) {
            properties.addAll(List.of(added));
            return this;
        }

        /**
         * Properties keep the order they were added in, where Minecraft sorts them by name, so
         * any() and the order of encoded values can differ.
         */
        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            List<Map<Property<?>, Comparable<?>>> combos = List.of(Map.of());
            for (Property<?> p : properties) {
                List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
                for (Map<Property<?>, Comparable<?>> m : combos)
                    for (Object v : p.getPossibleValues()) {
                        Map<Property<?>, Comparable<?>> c = new LinkedHashMap<>(m);
                        c.put(p, (Comparable<?>) v);
                        next.add(c);
                    }
                combos = next;
            }
            StateDefinition<O, S> def = new StateDefinition<>();
            for (Map<Property<?>, Comparable<?>> m : combos) {
                S s = factory.apply(owner, Collections.unmodifiableMap(m));
                def.states.add(s);
                def.byValues.put(m, s);
            }
            return def;
        }
    }
}
