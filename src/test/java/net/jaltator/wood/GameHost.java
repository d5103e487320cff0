package net.jaltator.wood;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.jaltator.wood.client.WoodTunerConfig;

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

    /** Lets the background scans settle: three ticks 150 ms apart. */
    public static void settle() {
        for (int i = 0; i < 3; i++) {
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run("tick");
        }
    }

    /** The tuner's settings as they are, for restoreTuner after a test that changes them. */
    public static Map<Field, Object> keepTuner() {
        run();
        return WoodTunerConfig.snapshotAll();
    }

    public static void restoreTuner(Map<Field, Object> before) {
        run("title");
        WoodTunerConfig.applyAll(before);
        WoodTunerConfig.save();
    }

    /** Empties the folder, if there is one. */
    public static void wipe(Path dir) {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> all = Files.walk(dir)) {
            for (Path p : all.sorted(Comparator.reverseOrder()).toList()) if (!p.equals(dir)) Files.delete(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A model file as the sculpt saves it: a trunk of the given height with a branch, and a tuft at its top. */
    public static void model(Path file, String name, String caseName, String leaf, boolean replaces, int height) {
        JsonObject root = new JsonObject();
        root.addProperty("name", name);
        if (caseName != null) root.addProperty("case", caseName);
        if (leaf != null) root.addProperty("leaf", leaf);
        if (replaces) root.addProperty("replaces_vanilla", true);
        JsonArray nodes = new JsonArray();
        float[][] n = {{0, -1, 0, 0, 0.6f}, {1, 0, 0, height / 2, 0.45f}, {2, 1, 0, height, 0.3f}, {3, 1, 3, height / 2 + 2, 0.25f}};
        for (float[] v : n) {
            JsonObject o = new JsonObject();
            o.addProperty("id", (int) v[0]);
            o.addProperty("parent", (int) v[1]);
            o.addProperty("x", v[2]);
            o.addProperty("y", v[3]);
            o.addProperty("z", 0);
            o.addProperty("r", v[4]);
            nodes.add(o);
        }
        root.add("nodes", nodes);
        JsonArray cells = new JsonArray();
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++)
                for (int y = 0; y < 3; y++) {
                    if (Math.abs(x) + Math.abs(z) + y >= 5) continue;
                    JsonArray c = new JsonArray();
                    c.add(x);
                    c.add(y);
                    c.add(z);
                    cells.add(c);
                }
        JsonObject tuft = new JsonObject();
        tuft.addProperty("node", 2);
        tuft.add("cells", cells);
        JsonArray foliage = new JsonArray();
        foliage.add(tuft);
        root.add("foliage", foliage);
        write(file, root.toString());
    }
}
