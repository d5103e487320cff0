// Stand-in for Minecraft's SoundType: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** The sounds of a kind of block; only its break sound is asked for. */
public class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRASS = new SoundType("grass");

    private final SoundEvent breakSound;

    private SoundType(String name) {
        breakSound = SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("minecraft", "block." + name + ".break"));
    }

    public SoundEvent getBreakSound() { return breakSound; }
}
