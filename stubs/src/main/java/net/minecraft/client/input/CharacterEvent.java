// Stand-in for Minecraft's CharacterEvent: one typed code point and the modifier bits.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
}
