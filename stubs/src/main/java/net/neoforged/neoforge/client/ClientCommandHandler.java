// Stand-in for NeoForge's ClientCommandHandler: the client's command tree, tried before the server's.
package net.neoforged.neoforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class ClientCommandHandler {
    private static CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    private ClientCommandHandler() {}

    /** Builds the client's command tree afresh: the mods add theirs through RegisterClientCommandsEvent. */
    public static void init() {
        commands = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
    }

    /** Runs a command line (no slash) on the client; false when the client has no such command, so
     *  the server gets it. Replies go to the player's chat; the result is printed for the console. */
    public static boolean runCommand(String command) {
        Minecraft mc = Minecraft.getInstance();
        CommandSourceStack source = new CommandSourceStack(c -> System.out.println("[chat] " + c.getString()), null, mc.player, 4);
        try {
            System.out.println("[client command] result " + commands.execute(command, source));
            return true;
        } catch (CommandSyntaxException e) {
            return false;
        }
    }
}
