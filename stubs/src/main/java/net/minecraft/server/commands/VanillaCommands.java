// Stand-in for Minecraft's vanilla commands (setblock, fill, tp, give, gamemode, place, time, weather, gamerule, save-all): selector-free forms, plain host behaviour.
package net.minecraft.server.commands;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.hasPermission;
import static net.minecraft.commands.Commands.literal;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.phys.Vec3;

public final class VanillaCommands {
    private VanillaCommands() {}

    /**
     * The limit is fixed here, where vanilla reads it from a game rule whose default is 32768.
     */
    private static final int MAX_FILL = 32768;
    /** The game rules the stand-in knows: those something sets. */
    private static final List<String> RULES = List.of("advance_time", "advance_weather", "spawn_mobs");

    /** n coordinates, each a number or ~ (with an optional offset) from the source's position. */
    private record Coords(double[] v, boolean[] rel) {
        double get(int i, double origin) { return rel[i] ? origin + v[i] : v[i]; }
        /**
         * A whole absolute x or z is used as written, where vanilla's position argument adds 0.5
         * to centre it, so /tp 10 64 10 lands at 10.5, 64, 10.5 in vanilla but 10, 64, 10 here.
         */
        Vec3 vec(Vec3 o) { return new Vec3(get(0, o.x), get(1, o.y), get(2, o.z)); }
        BlockPos block(Vec3 o) { Vec3 p = vec(new Vec3(Math.floor(o.x), Math.floor(o.y), Math.floor(o.z))); return BlockPos.containing(p.x, p.y, p.z); }
    }

    /**
     * Only absolute and ~ forms parse; vanilla also accepts ^ local coordinates.
     */
    private static ArgumentType<Coords> coords(int n) {
        return r -> {
            double[] v = new double[n];
            boolean[] rel = new boolean[n];
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    if (!r.canRead() || r.peek() != ' ') throw new CommandSyntaxException("Incomplete (expected " + n + " coordinates)", r);
                    r.skip();
                }
                rel[i] = r.canRead() && r.peek() == '~';
                if (rel[i]) r.skip();
                int start = r.getCursor();
                String number = token(r);
                if (number.isEmpty() && rel[i]) continue;
                try {
                    v[i] = Double.parseDouble(number);
                } catch (NumberFormatException e) {
                    r.setCursor(start);
                    throw new CommandSyntaxException("Expected a coordinate, found '" + number + "'", r);
                }
            }
            return new Coords(v, rel);
        };
    }

    /** Up to the next space: an id. */
    private static final ArgumentType<String> ID = VanillaCommands::token;

    /** An id with optional [name=value,...]: the interned state. */
    private static final ArgumentType<BlockState> BLOCK = r -> {
        int start = r.getCursor();
        String text = token(r);
        int open = text.indexOf('[');
        JsonObject json = new JsonObject();
        json.addProperty("Name", open < 0 ? text : text.substring(0, open));
        if (open >= 0) {
            JsonObject props = new JsonObject();
            // A missing closing bracket is accepted and a property without '=' is dropped, where
            // vanilla's block parser throws for both.
            for (String kv : text.substring(open + 1, text.endsWith("]") ? text.length() - 1 : text.length()).split(",")) {
                String[] e = kv.split("=", 2);
                if (e.length == 2) props.addProperty(e[0].trim(), e[1].trim());
            }
            json.add("Properties", props);
        }
        DataResult<BlockState> s = BlockState.CODEC.decode(JsonOps.INSTANCE, json).map(p -> p.getFirst());
        if (s.isSuccess()) return s.getOrThrow();
        r.setCursor(start);
        throw new CommandSyntaxException(s.error().get().message(), r);
    };

    private static final ArgumentType<Boolean> BOOL = r -> {
        int start = r.getCursor();
        String text = token(r);
        if (text.equals("true") || text.equals("false")) return Boolean.parseBoolean(text);
        r.setCursor(start);
        throw new CommandSyntaxException("Invalid boolean, expected 'true' or 'false' but found '" + text + "'", r);
    };

    private static String token(StringReader r) {
        int start = r.getCursor();
        while (r.canRead() && r.peek() != ' ') r.skip();
        return r.getString().substring(start, r.getCursor());
    }

    private static Coords coords(CommandContext<CommandSourceStack> c, String name) { return c.getArgument(name, Coords.class); }

    private static void say(CommandSourceStack source, String text) { source.sendSuccess(() -> Component.literal(text), true); }

    private static int fail(CommandSourceStack source, String text) {
        source.sendFailure(Component.literal(text));
        return 0;
    }

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        try {
            // the vanilla items register as their class loads
            MethodHandles.lookup().ensureInitialized(Items.class);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        d.register(literal("setblock").requires(hasPermission(2)).then(argument("pos", coords(3)).then(argument("block", BLOCK)
                .executes(c -> setblock(c.getSource(), coords(c, "pos").block(c.getSource().getPosition()), c.getArgument("block", BlockState.class))))));
        d.register(literal("fill").requires(hasPermission(2)).then(argument("from", coords(3)).then(argument("to", coords(3))
                .then(argument("block", BLOCK).executes(c -> fill(c.getSource(), coords(c, "from").block(c.getSource().getPosition()),
                        coords(c, "to").block(c.getSource().getPosition()), c.getArgument("block", BlockState.class)))))));
        d.register(literal("tp").requires(hasPermission(2)).then(argument("location", coords(3)).executes(c -> tp(c, null))
                .then(argument("rotation", coords(2)).executes(c -> tp(c, coords(c, "rotation"))))));
        d.register(literal("give").requires(hasPermission(2)).then(argument("item", ID).executes(c -> give(c, 1))
                .then(argument("count", IntegerArgumentType.integer(1)).executes(c -> give(c, IntegerArgumentType.getInteger(c, "count"))))));
        LiteralArgumentBuilder<CommandSourceStack> gamemode = literal("gamemode").requires(hasPermission(2));
        for (GameType mode : GameType.values())
            gamemode.then(literal(mode.name().toLowerCase(Locale.ROOT)).executes(c -> gamemode(c.getSource(), mode)));
        d.register(gamemode);
        d.register(literal("place").requires(hasPermission(2)).then(literal("feature").then(argument("feature", ID)
                .then(argument("pos", coords(3)).executes(c -> place(c.getSource(), c.getArgument("feature", String.class),
                        coords(c, "pos").block(c.getSource().getPosition())))))));
        // Only noon is named and the number is plain ticks, where vanilla also names day, night
        // and midnight and accepts units.
        d.register(literal("time").requires(hasPermission(2)).then(literal("set")
                .then(literal("noon").executes(c -> time(c.getSource(), 6000)))
                .then(argument("time", IntegerArgumentType.integer(0)).executes(c -> time(c.getSource(), IntegerArgumentType.getInteger(c, "time"))))));
        // There is no thunder and no duration, as vanilla's weather command has.
        d.register(literal("weather").requires(hasPermission(2))
                .then(literal("clear").executes(c -> weather(c.getSource(), false, "clear")))
                .then(literal("rain").executes(c -> weather(c.getSource(), true, "rain"))));
        LiteralArgumentBuilder<CommandSourceStack> gamerule = literal("gamerule").requires(hasPermission(2));
        for (String rule : RULES)
            gamerule.then(literal(rule).then(argument("value", BOOL).executes(c -> {
                c.getSource().getLevel().setRule(rule, c.getArgument("value", Boolean.class));
                say(c.getSource(), "Gamerule " + rule + " is now set to: " + c.getArgument("value", Boolean.class));
                return 1;
            })));
        d.register(gamerule);
        d.register(literal("save-all").requires(hasPermission(4)).executes(c -> {
            say(c.getSource(), "Saving the game (this may take a moment!)");
            c.getSource().getServer().saveEverything();
            say(c.getSource(), "Saved the game");
            return 1;
        }));
    }

    private static int setblock(CommandSourceStack source, BlockPos pos, BlockState state) {
        // Only the block is set, while vanilla setblock also sends the neighbours a block update
        // afterwards.
        if (!source.getLevel().setBlock(pos, state, Block.UPDATE_CLIENTS)) return fail(source, "Could not set the block");
        say(source, "Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
        return 1;
    }

    private static int fill(CommandSourceStack source, BlockPos a, BlockPos b, BlockState state) {
        int x0 = Math.min(a.getX(), b.getX()), y0 = Math.min(a.getY(), b.getY()), z0 = Math.min(a.getZ(), b.getZ());
        int x1 = Math.max(a.getX(), b.getX()), y1 = Math.max(a.getY(), b.getY()), z1 = Math.max(a.getZ(), b.getZ());
        long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        if (volume > MAX_FILL) return fail(source, "Too many blocks in the specified area (maximum " + MAX_FILL + ", specified " + volume + ")");
        int n = 0;
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) if (source.getLevel().setBlock(new BlockPos(x, y, z), state, Block.UPDATE_CLIENTS)) n++;
        if (n == 0) return fail(source, "No blocks were filled");
        say(source, "Successfully filled " + n + " block(s)");
        return n;
    }

    private static int tp(CommandContext<CommandSourceStack> c, Coords rotation) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        Vec3 to = coords(c, "location").vec(p.position());
        float yaw = rotation == null ? p.getYRot() : (float) rotation.get(0, p.getYRot());
        float pitch = rotation == null ? p.getXRot() : (float) rotation.get(1, p.getXRot());
        p.snapTo(to.x, to.y, to.z, yaw, pitch);
        say(c.getSource(), String.format(Locale.ROOT, "Teleported Player to %.6f, %.6f, %.6f", to.x, to.y, to.z));
        return 1;
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ServerPlayer p = c.getSource().getPlayerOrException();
        String name = c.getArgument("item", String.class);
        Identifier id = Identifier.tryParse(name);
        Item item = id == null ? null : Item.byId(id);
        if (item == null) return fail(c.getSource(), "Unknown item '" + name + "'");
        // into the inventory, and the player takes it in hand
        ItemStack given = new ItemStack(item, count);
        p.getInventory().add(given.copy());
        // Vanilla give leaves the selected slot alone and drops what does not fit; here the slot
        // moves to the given stack and nothing is dropped.
        int slot = p.getInventory().findSlotMatchingItem(given);
        if (slot >= 0) p.getInventory().setSelectedSlot(slot);
        say(c.getSource(), "Gave " + count + " [" + item + "] to Player");
        return count;
    }

    private static int gamemode(CommandSourceStack source, GameType mode) throws CommandSyntaxException {
        if (!source.getPlayerOrException().setGameMode(mode)) return 0;
        String name = mode.name().charAt(0) + mode.name().substring(1).toLowerCase(Locale.ROOT);
        say(source, "Set own game mode to " + name + " Mode");
        return 1;
    }

    private static int place(CommandSourceStack source, String name, BlockPos pos) {
        Identifier id = Identifier.tryParse(name);
        ServerLevel level = source.getLevel();
        ConfiguredFeature<?, ?> feature = id == null || level.registryAccess() == null ? null
                : level.registryAccess().lookup(Registries.CONFIGURED_FEATURE).flatMap(r -> r.getOptional(id)).orElse(null);
        if (feature == null) return fail(source, "There is no configured feature with id '" + name + "'");
        // A fresh random is made for each call, where vanilla draws from the level's own random.
        if (!feature.place(level, level.getChunkSource().getGenerator(), RandomSource.create(), pos))
            return fail(source, "Failed to place feature");
        say(source, "Placed feature \"" + id + "\" at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
        return 1;
    }

    private static int time(CommandSourceStack source, int t) {
        // Only the source's level changes, while vanilla sets the day time in every level.
        source.getLevel().setDayTime(t);
        say(source, "Set the time to " + t);
        return 1;
    }

    private static int weather(CommandSourceStack source, boolean rain, String name) {
        // The source's level is changed, where vanilla sets the weather on the overworld.
        source.getLevel().setWeather(rain);
        say(source, "Set the weather to " + name);
        return 1;
    }
}
