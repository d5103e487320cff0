// Stand-in for Minecraft's TriState: only what the mod calls, plain host behaviour.
package net.minecraft.util;

public enum TriState {
    TRUE, FALSE, DEFAULT
}
