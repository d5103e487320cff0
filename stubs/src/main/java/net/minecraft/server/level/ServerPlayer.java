// Stand-in for Minecraft's ServerPlayer: only what the mod calls, plain host behaviour.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/** The player as the server sees it; an operator (level 4). */
public class ServerPlayer extends Player {
    public ServerPlayer(ServerLevel level) { super(level); }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }

    public boolean setGameMode(GameType mode) {
        if (gameMode == mode) return false;
        gameMode = mode;
        return true;
    }

    /** Commands the player types run as this: replies go to the player's chat. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this::sendSystemMessage, level(), this, 4);
    }
}
