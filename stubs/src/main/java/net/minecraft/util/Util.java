// Stand-in for Minecraft's Util: only what the mod calls, plain host behaviour.
package net.minecraft.util;

public final class Util {
    private Util() {}

    public static OS getPlatform() { return OS.LINUX; }

    public enum OS {
        LINUX;

        /** Headless: the link is printed instead of opened in a browser. */
        public void openUri(String uri) { System.out.println("[open uri] " + uri); }
    }
}
