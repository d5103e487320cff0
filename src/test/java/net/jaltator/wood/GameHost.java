package net.jaltator.wood;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** The stand-in game booted in this JVM, as the start command boots it, fed console lines. */
public final class GameHost {

    private static boolean started;

    private GameHost() {}

    /** Console lines run in order; answers every line they printed. Boots the game once, in a fresh folder, with the test pack. */
    public static List<String> run(String... lines) {
        return capture(() -> { for (String line : lines) Main.console(line); });
    }

    /** What the work printed, line by line (still shown). */
    public static synchronized List<String> capture(Runnable work) {
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true, StandardCharsets.UTF_8));
        try {
            if (!started) {
                // The test pack stands for the vanilla files: its atlas definition and a few block textures.
                Main.start(Files.createTempDirectory(Path.of("").toAbsolutePath(), "game"), Path.of(GameHost.class.getResource("/pack").toURI()));
                started = true;
            }
            work.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setOut(out);
        }
        String text = seen.toString(StandardCharsets.UTF_8);
        out.print(text);
        return text.lines().toList();
    }

    /** The level of the world played. */
    public static ServerLevel level() { return Minecraft.getInstance().getSingleplayerServer().overworld(); }

    public static BlockState block(int x, int y, int z) { return level().getBlockState(new BlockPos(x, y, z)); }

    /** How many blocks within r of (x, y, z), up to 2r above it, pass the test. */
    public static int count(int x, int y, int z, int r, Predicate<BlockState> test) {
        int n = 0;
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= 2 * r; dy++)
                for (int dz = -r; dz <= r; dz++) if (test.test(block(x + dx, y + dy, z + dz))) n++;
        return n;
    }
}
