// Stand-in for Minecraft's LevelStorageSource: only what the mod calls, plain host behaviour.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.neoforged.fml.loading.MixinHandlers;

/** The saves folder: one folder per world, a world being a folder that holds a level.dat. */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) { this.baseDir = baseDir; }

    public boolean levelExists(String name) { return Files.isDirectory(getLevelPath(name)); }
    public Path getLevelPath(String name) { return baseDir.resolve(name); }

    /** The world folders, by name. */
    public LevelCandidates findLevelCandidates() {
        if (!Files.isDirectory(baseDir)) return new LevelCandidates(List.of());
        try (Stream<Path> dirs = Files.list(baseDir)) {
            return new LevelCandidates(dirs.filter(d -> Files.isRegularFile(d.resolve("level.dat")))
                    .map(p -> p.getFileName().toString()).sorted().toList());
        } catch (IOException e) {
            return new LevelCandidates(List.of());
        }
    }

    /** The worlds' summaries; the mixins injected at RETURN see (and may replace) the answer. */
    public CompletableFuture<List<LevelSummary>> loadLevelSummaries(LevelCandidates candidates) {
        CompletableFuture<List<LevelSummary>> summaries = CompletableFuture.completedFuture(candidates.levels().stream().map(LevelSummary::new).toList());
        return MixinHandlers.injectReturnable(LevelStorageSource.class, "loadLevelSummaries", "RETURN", summaries, candidates).getReturnValue();
    }

    public record LevelCandidates(List<String> levels) {}
}
