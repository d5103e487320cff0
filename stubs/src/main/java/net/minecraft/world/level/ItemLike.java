// Stand-in for Minecraft's ItemLike: only what the mod calls, plain host behaviour.
package net.minecraft.world.level;

/** Marks what an item stack can be made of (blocks, items). */
public interface ItemLike {
}
