// Stand-in for Minecraft's EnumProperty: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

public final class EnumProperty<E extends Enum<E>> extends Property<E> {
    private final List<E> values;

    private EnumProperty(String name, List<E> values) { super(name); this.values = values; }

    /** All constants of the enum, or only the ones given. */
    @SafeVarargs
    public static <E extends Enum<E>> EnumProperty<E> create(String name, Class<E> type, E... values) {
        return new EnumProperty<>(name, List.of(values.length == 0 ? type.getEnumConstants() : values));
    }

    @Override public List<E> getPossibleValues() { return values; }
    @Override public String getName(E value) { return value.name().toLowerCase(Locale.ROOT); }
}
