// Stand-in for Minecraft's SoundSource: only what the mod calls, plain host behaviour.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS, PLAYERS
}
