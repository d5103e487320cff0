// Stand-in for Minecraft's WorldOpenFlows: opens or creates a singleplayer world through the
// stand-in game's world opener (Minecraft.worldOpener).
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) { this.minecraft = minecraft; }

    public void openWorld(String levelId, Runnable onFail) {
        try {
            minecraft.worldOpener.open(levelId, null);
        } catch (RuntimeException e) {
            onFail.run();
        }
    }

    /** The stand-in's worlds are flat; the dimensions function is not applied. */
    public void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options,
                                 Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen parent) {
        minecraft.worldOpener.open(levelId, settings);
    }
}
