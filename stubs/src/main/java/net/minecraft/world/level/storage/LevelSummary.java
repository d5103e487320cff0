// Stand-in for Minecraft's LevelSummary: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.storage;

/** A world as the world list shows it. */
public class LevelSummary {
    private final String levelId;

    public LevelSummary(String levelId) { this.levelId = levelId; }

    /** The world's folder name. */
    public String getLevelId() { return levelId; }
}
