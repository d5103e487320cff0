// Stand-in for Minecraft's DimensionType: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.dimension;

/** A kind of dimension; the stand-in's all share the overworld's height. */
public class DimensionType {
}
