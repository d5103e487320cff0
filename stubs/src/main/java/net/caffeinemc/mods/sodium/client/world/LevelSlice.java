// Stand-in for Sodium's LevelSlice: only the type the mod names; the stand-in has no Sodium mesher.
package net.caffeinemc.mods.sodium.client.world;

public class LevelSlice {
}
