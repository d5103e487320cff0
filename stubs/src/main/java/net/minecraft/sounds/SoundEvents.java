// Stand-in for Minecraft's SoundEvents: only what the mod calls, plain host behaviour.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent AXE_STRIP = of("item.axe.strip");
    public static final SoundEvent ITEM_PICKUP = of("entity.item.pickup");
    public static final SoundEvent WOOD_BREAK = of("block.wood.break");
    public static final SoundEvent WOOD_HIT = of("block.wood.hit");

    /**
     * Sounds are made without being registered, unlike Minecraft's, which are registered.
     */
    private static SoundEvent of(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("minecraft", name));
    }
}
