// Stand-in for Minecraft's MouseButtonEvent: a mouse button at a GUI position (button 0 left, 1 right,
// 2 middle; modifiers bit 1 Shift, bit 2 Ctrl).
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) {
}
