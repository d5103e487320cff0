// Stand-in for NeoForge's IModInfo: only what the mod calls, plain host behaviour.
package net.neoforged.neoforgespi.language;

/** What a mod's metadata file says of it. */
public interface IModInfo {
    String getModId();

    String getDisplayName();
}
