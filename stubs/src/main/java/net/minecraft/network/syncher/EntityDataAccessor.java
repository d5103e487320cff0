// Stand-in for Minecraft's EntityDataAccessor: only what the mod calls, plain host behaviour.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
