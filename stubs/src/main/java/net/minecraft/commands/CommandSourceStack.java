// Stand-in for Minecraft's CommandSourceStack: only what the mod calls, plain host behaviour.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: where, as which entity, with which op level, and where its replies go. */
public class CommandSourceStack {
    private final Consumer<Component> output;
    private final ServerLevel level;
    private final Entity entity;
    private final int permission;
    private final boolean silent;

    public CommandSourceStack(Consumer<Component> output, ServerLevel level, Entity entity, int permission) {
        this(output, level, entity, permission, false);
    }

    private CommandSourceStack(Consumer<Component> output, ServerLevel level, Entity entity, int permission, boolean silent) {
        this.output = output; this.level = level; this.entity = entity; this.permission = permission; this.silent = silent;
    }

    public CommandSourceStack withSuppressedOutput() { return new CommandSourceStack(output, level, entity, permission, true); }

    public boolean hasPermission(int level) { return permission >= level; }
    public Entity getEntity() { return entity; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return level.getServer(); }
    /** Where relative coordinates start: the entity's position, else the origin. */
    public Vec3 getPosition() { return entity == null ? new Vec3(0, 0, 0) : entity.position(); }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here", null, -1);
    }

    /**
     * broadcastToAdmins is ignored here; in Minecraft, true also relays the message to other
     * operators and the server log, as the game rules allow.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) output.accept(message.get());
    }

    public void sendFailure(Component message) {
        if (!silent) output.accept(message);
    }
}
