/*
 * Registers five tree-fall sound events under the tactilewood namespace. Each one goes through a
 * single helper that gives it a fixed audible range rather than one that scales with volume.
 */
package net.jaltator.wood.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    private ModSounds() {}

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "tactilewood");

    /**
     * Ranges are in blocks: crack and snap reach 48, the rush 32, and impact and thud 64.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TREE_CRACK = fixed("tree_crack", 48f);
    public static final DeferredHolder<SoundEvent, SoundEvent> TREE_SNAP = fixed("tree_snap", 48f);
    public static final DeferredHolder<SoundEvent, SoundEvent> TREE_RUSH = fixed("tree_rush", 32f);
    public static final DeferredHolder<SoundEvent, SoundEvent> TREE_IMPACT = fixed("tree_impact", 64f);
    public static final DeferredHolder<SoundEvent, SoundEvent> TREE_THUD = fixed("tree_thud", 64f);

    /**
     * The name is used both as the registry path and as the sound id, so the two always match.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> fixed(String name, float range) {
        // The supplier delays creating the event until registration fires and captures the name
        // and range for that moment.
        return SOUNDS.register(name, () -> SoundEvent.createFixedRangeEvent(
                Identifier.fromNamespaceAndPath("tactilewood", name), range));
    }
}
