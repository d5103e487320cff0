// Stand-in for Minecraft's BooleanProperty: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public final class BooleanProperty extends Property<Boolean> {
    private static final List<Boolean> VALUES = List.of(true, false);

    private BooleanProperty(String name) { super(name); }

    public static BooleanProperty create(String name) { return new BooleanProperty(name); }

    @Override public List<Boolean> getPossibleValues() { return VALUES; }
    @Override public String getName(Boolean value) { return value.toString(); }
}
