// Stand-in for NeoForge's NeoForgeRegistries: only what the mod calls, plain host behaviour.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.attachment.AttachmentType;

public final class NeoForgeRegistries {
    private NeoForgeRegistries() {}

    /** The data attachment types by id; saving names each attachment by its id here. */
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = new Registry<>(
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "attachment_types")), null);
}
