// Stand-in for Minecraft's WorldOpenFlows: opens or creates a singleplayer world through the
// stand-in game's world opener (Minecraft.worldOpener).
package net.minecraft.client.gui.screens.worldselection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) { this.minecraft = minecraft; }

    /** Opens a world from its level.dat; a world without one, or one that fails to load, calls onFail. */
    public void openWorld(String levelId, Runnable onFail) {
        if (!Files.isRegularFile(minecraft.getLevelSource().getLevelPath(levelId).resolve("level.dat"))) {
            System.out.println("cannot open world " + levelId + ": no level.dat");
            onFail.run();
            return;
        }
        try {
            minecraft.worldOpener.open(levelId, null);
        } catch (RuntimeException e) {
            System.out.println("cannot open world " + levelId + ": " + e);
            onFail.run();
        }
    }

    /** Makes the world's dimensions from the registries the data packs give, writes its level.dat, then opens it. */
    public void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options,
                                 Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen parent) {
        LevelStem overworld = dimensions.apply(IntegratedServer.registries()).dimensions().get(LevelStem.OVERWORLD);
        Path folder = minecraft.getLevelSource().getLevelPath(levelId);
        IntegratedServer.writeLevelDat(folder, settings, overworld);
        minecraft.worldOpener.open(levelId, settings);
    }
}
