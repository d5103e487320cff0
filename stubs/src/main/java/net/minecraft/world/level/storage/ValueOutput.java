// Stand-in for Minecraft's ValueOutput: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.storage;

/** Named values written to a save. */
public interface ValueOutput {
    void putString(String key, String value);
    void putInt(String key, int value);
    void putFloat(String key, float value);
    void putDouble(String key, double value);
}
