// Stand-in for NeoForge's Dist: only what the mod calls, plain host behaviour.
package net.neoforged.api.distmarker;

/** The side a game runs as. */
public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() { return this == CLIENT; }
}
