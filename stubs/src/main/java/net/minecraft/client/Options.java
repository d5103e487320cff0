// Stand-in for Minecraft's Options: only the settings the mod reads, at their defaults.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<Integer> fov() { return fov; }
}
