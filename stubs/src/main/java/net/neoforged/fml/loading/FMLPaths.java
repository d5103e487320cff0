// Stand-in for NeoForge's FMLPaths: only what the mod calls, plain host behaviour.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game folder (--gameDir, default the working folder) and config/ under it. */
public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    private static Path gameDir = Path.of("").toAbsolutePath();

    public Path get() { return this == GAMEDIR ? gameDir : gameDir.resolve("config"); }

    /** Set by the start. */
    public static void setGameDir(Path dir) { gameDir = dir.toAbsolutePath().normalize(); }
}
