package net.jaltator.wood.species;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.client.species.AtelierWorld;
import net.jaltator.wood.species.sculpt.SculptIO;

/**
 * Imports vanilla cases one server task at a time and caches the shapes in
 * memory and on disk: each import is a full live growth, and several in one
 * task would stall the server.
 */
public final class SpeciesVanillaCache {
    private SpeciesVanillaCache() {
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Shapes fetched this session — at most one disk read per case. */
    private static final Map<String, SculptIO.Specimen> CACHE = new ConcurrentHashMap<>();
    /** Cases whose import or read failed: not retried this session. */
    private static final Map<String, Boolean> FAILED = new ConcurrentHashMap<>();
    private static final ArrayDeque<Pending> QUEUE = new ArrayDeque<>();
    /**
     * Keeps at most one pump task scheduled at a time.
     */
    private static volatile boolean pumping;

    private record Pending(Identifier species, String caseName) {
    }

    /** Cases queued but not yet imported. */
    public static int pending() {
        synchronized (QUEUE) {
            return QUEUE.size();
        }
    }

    // ---- paths ------------------------------------------------------------

    private static Path dir(Identifier species) {
        return SpeciesModels.dir(species).resolve("_vanilla");
    }

    private static Path file(Identifier species, String caseName) {
        // ':' is replaced because it is not allowed in file names on some platforms.
        return dir(species).resolve(caseName.replace(':', '.') + ".json");
    }

    // ---- the fetch side ---------------------------------------------------

    /**
     * The cached shape, or null when it is neither in memory nor readable from
     * disk.
     */
    public static SculptIO.Specimen get(Identifier species, String caseName) {
        if (caseName == null)
            return null;
        SculptIO.Specimen cached = CACHE.get(caseName);
        if (cached != null)
            return cached;
        if (FAILED.containsKey(caseName))
            return null;
        Path f = file(species, caseName);
        // A missing file returns null without marking the case failed, so a later request() can
        // still import it.
        if (Files.exists(f)) {
            try {
                SculptIO.Specimen sp = SculptIO
                        .readSculpt(GSON.fromJson(Files.readString(f), JsonObject.class));
                if (sp != null) {
                    CACHE.put(caseName, sp);
                    return sp;
                }
            } catch (IOException | RuntimeException e) {
                TactileWood.LOGGER.warn("Tactile: Wood — shape cache {} unreadable: {}", caseName, e.toString());
            }
            // Reached when the file exists but throws or reads as null, so it is not re-read this
            // session.
            FAILED.put(caseName, true);
        }
        return null;
    }

    /**
     * Queues any of {@code caseNames} that are neither cached, failed, nor on disk,
     * and starts the pump.
     */
    public static void request(MinecraftServer server, Identifier species, List<String> caseNames) {
        if (server == null)
            return;
        synchronized (QUEUE) {
            for (String c : caseNames) {
                // Cases already on disk are skipped: get() will read them lazily.
                if (c == null || CACHE.containsKey(c) || FAILED.containsKey(c)
                        || Files.exists(file(species, c)))
                    continue;
                Pending p = new Pending(species, c);
                // The record's equality on species and case name keeps duplicates out of the
                // queue.
                if (!QUEUE.contains(p))
                    QUEUE.add(p);
            }
        }
        pump(server);
    }

    private static void pump(MinecraftServer server) {
        if (pumping)
            return;
        pumping = true;
        // Each task polls and imports at most one case, then reschedules itself, so other server
        // work runs between imports.
        server.execute(() -> {
            Pending p;
            synchronized (QUEUE) {
                p = QUEUE.poll();
            }
            // Cleared before the import runs, so a request() that arrives meanwhile can schedule
            // the next pump.
            pumping = false;
            if (p == null)
                return;
            try {
                runOne(server, p);
            } catch (RuntimeException e) {
                // An import that throws is marked failed and not retried this session.
                FAILED.put(p.caseName(), true);
                TactileWood.LOGGER.warn("Tactile: Wood — import of {} abandoned: {}", p.caseName(), e.toString());
            }
            synchronized (QUEUE) {
                if (QUEUE.isEmpty())
                    return;
            }
            pump(server);
        });
    }

    // ---- the import itself --------------------------------------------------

    private static void runOne(MinecraftServer server, Pending p) {
        // grow it near the first player online; with no players the overworld
        // origin is used instead
        ServerLevel level = server.overworld();
        BlockPos near = BlockPos.ZERO;
        // Only the first player is used.
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            near = sp.blockPosition();
            level = sp.level();
            break;
        }
        // standing in the atelier, the import goes to the stage
        if (AtelierWorld.inAtelier(Minecraft.getInstance()))
            near = AtelierWorld.stage();
        SpeciesVanillaImport.SculptSpecimen spec = SpeciesVanillaImport.importCase(level, p.caseName(), near);
        // A null import is recorded as a failure, not retried.
        if (spec == null) {
            FAILED.put(p.caseName(), true);
            return;
        }
        SculptIO.Specimen out = new SculptIO.Specimen(spec.tree(), spec.foliage());
        // Cached before the disk write, so a failed write still leaves the shape in memory.
        CACHE.put(p.caseName(), out);
        try {
            Files.createDirectories(dir(p.species()));
            JsonObject root = new JsonObject();
            root.addProperty("format_version", 1);
            root.addProperty("case", p.caseName());
            SculptIO.writeSculpt(root, spec.tree(), spec.foliage());
            Files.writeString(file(p.species(), p.caseName()), GSON.toJson(root));
        } catch (IOException | RuntimeException e) {
            // the shape is cached for this session regardless — only the reuse across
            // sessions is lost
            TactileWood.LOGGER.warn("Tactile: Wood — cache of {} not written: {}", p.caseName(), e.toString());
        }
    }
}
