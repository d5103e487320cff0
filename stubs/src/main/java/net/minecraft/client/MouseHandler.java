// Stand-in for Minecraft's MouseHandler: the cursor position in window pixels, set by the console's mouse input.
package net.minecraft.client;

public class MouseHandler {
    private double xpos, ypos;

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }

    public void setPosition(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }
}
