// Stand-in for Minecraft's ValueInput: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.storage;

import java.util.Optional;

/** Named values read back from a save. */
public interface ValueInput {
    Optional<String> getString(String key);
    int getIntOr(String key, int fallback);
    float getFloatOr(String key, float fallback);
    double getDoubleOr(String key, double fallback);
}
