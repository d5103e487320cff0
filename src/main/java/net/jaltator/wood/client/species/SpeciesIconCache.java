/*
 * Keeps one baked icon texture per string key and bakes at most one per tick, so the work is
 * spread across frames. get queues a job the first time it sees a key. tick first releases
 * textures that were forgotten, then registers images the baker handed back as textures recorded
 * in READY, then polls one job and bakes it on the render thread. Keys whose bake returned null or
 * whose registration threw go into FAILED and are not queued again until invalidated. logState and
 * leafState turn a species id into block states, falling back to oak.
 */
package net.jaltator.wood.client.species;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.species.sculpt.SculptFoliage;
import net.jaltator.wood.species.sculpt.SculptTree;

/** Bakes and holds the little portraits, one at a time across the frames. */
public final class SpeciesIconCache {

    private SpeciesIconCache() {}

    /**
     * Baked images held until a later tick registers them, instead of registering inside the baker
     * callback.
     */
    private static final Map<String, NativeImage> PENDING = new ConcurrentHashMap<>();
    // Textures to release on the next tick rather than where they are forgotten.
    private static final Set<Identifier> TO_RELEASE = ConcurrentHashMap.newKeySet();
    /**
     * Key to registered texture id; get returns these directly.
     */
    private static final Map<String, Identifier> READY = new ConcurrentHashMap<>();
    /**
     * Keys whose bake or registration failed; get answers null for them without queueing.
     */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    private record Job(String key, SculptTree tree, SculptFoliage foliage,
                       BlockState log, BlockState leaf, String leafProfile) {}

    /**
     * QUEUE and QUEUED are both guarded by QUEUE's monitor.
     */
    private static final ArrayDeque<Job> QUEUE = new ArrayDeque<>();
    /**
     * Keys currently waiting in QUEUE, so asking every frame still queues one job.
     */
    private static final Set<String> QUEUED = new HashSet<>();

    /**
     * The icon for this key if it is ready, else null; the first ask queues a bake
     * that tick() runs later.
     */
    public static Identifier get(String key, SculptTree tree, SculptFoliage foliage,
                                 BlockState log, BlockState leaf, String leafProfile) {
        if (key == null || tree == null) return null;
        Identifier ready = READY.get(key);
        // A failed key has no READY entry, so this returns null.
        if (ready != null || FAILED.contains(key)) return ready;
        synchronized (QUEUE) {
            if (QUEUED.add(key)) QUEUE.add(new Job(key, tree, foliage, log, leaf, leafProfile));
        }
        return null;
    }

    /** Forgets the icon for this key and for every variant of it ("key@..."). */
    public static void invalidate(String key) {
        // For example, invalidate("oak") forgets "oak@small" and "oak" but leaves "oakwood" alone.
        String prefix = key + "@";
        // Keys are copied first because forget removes from the same set.
        for (String k : new java.util.ArrayList<>(READY.keySet()))
            if (k.startsWith(prefix)) forget(k);
        for (String k : new java.util.ArrayList<>(FAILED))
            if (k.startsWith(prefix)) forget(k);
        forget(key);
    }

    private static void forget(String key) {
        Identifier id = READY.remove(key);
        FAILED.remove(key);
        NativeImage waiting = PENDING.remove(key);
        // A waiting image will never be registered, so it is closed here.
        if (waiting != null) waiting.close();
        // The texture itself is released by the next tick.
        if (id != null) TO_RELEASE.add(id);
    }

    public static void invalidateAll() {
        for (String key : new java.util.ArrayList<>(READY.keySet())) invalidate(key);
        FAILED.clear();
    }

    /** Drop the textures, register what was baked, bake one more. */
    public static void tick() {
        if (!TO_RELEASE.isEmpty()) {
            for (Identifier id : new java.util.ArrayList<>(TO_RELEASE)) {
                // Removed before release, so an id whose release throws is not retried.
                TO_RELEASE.remove(id);
                try { net.minecraft.client.Minecraft.getInstance().getTextureManager().release(id); }
                catch (RuntimeException ignored) {}
            }
        }
        if (!PENDING.isEmpty()) {
            for (String key : new java.util.ArrayList<>(PENDING.keySet())) {
                NativeImage img = PENDING.remove(key);
                if (img != null) register(key, img);
            }
        }
        Job job;
        synchronized (QUEUE) {
            job = QUEUE.poll();
            if (job != null) QUEUED.remove(job.key());
        }
        // The job is already out of the queue and QUEUED, so off the render thread it is dropped,
        // and the next get for that key queues it again.
        if (job == null || !com.mojang.blaze3d.systems.RenderSystem.isOnRenderThread()) return;
        SpeciesIconBaker.bake(job.tree(), job.foliage(), job.log(), job.leaf(), job.leafProfile(), img -> {
            // A null image marks the key failed; any other image waits in PENDING.
            if (img == null) FAILED.add(job.key());
            else PENDING.put(job.key(), img);              // the next tick registers it
        });
    }

    private static void register(String key, NativeImage img) {
        if (img == null) { FAILED.add(key); return; }
        try {
            // The key is lowercased and every run of other characters becomes one underscore, so
            // "Oak@Tall" registers as "carte/oak_tall".
            Identifier id = Identifier.fromNamespaceAndPath("tactilewood",
                    "carte/" + key.toLowerCase().replaceAll("[^a-z0-9_]+", "_"));
            net.minecraft.client.Minecraft.getInstance().getTextureManager()
                    .register(id, new CardTexture(img));
            READY.put(key, id);
        } catch (RuntimeException e) {
            // No texture took ownership of the image, so it is closed here.
            img.close();
            FAILED.add(key);
            net.jaltator.wood.TactileWood.LOGGER.warn("Tactile: Wood — card not saved: {}", e.toString());
        }
    }

    /** A portrait sampled linearly and clamped to its edges. */
    private static final class CardTexture extends DynamicTexture {
        CardTexture(NativeImage img) {
            super(() -> "tactilewood-carte", img);
            // Replaces the sampler the superclass set, giving linear filtering clamped to the
            // edges.
            this.sampler = com.mojang.blaze3d.systems.RenderSystem.getSamplerCache()
                    .getClampToEdge(com.mojang.blaze3d.textures.FilterMode.LINEAR);
        }
    }

    public static BlockState logState(Identifier species) {
        var block = BuiltInRegistries.BLOCK.getOptional(species).orElse(null);
        // An id with no registered block yields an oak log.
        return block == null ? Blocks.OAK_LOG.defaultBlockState() : block.defaultBlockState();
    }

    public static BlockState leafState(Identifier species) {
        // For example, "birch_log" becomes "birch_leaves" and "crimson_stem" becomes
        // "crimson_leaves"; when no such block is registered, oak leaves are used.
        String path = species.getPath().replace("_log", "_leaves").replace("_stem", "_leaves");
        var leaf = BuiltInRegistries.BLOCK.getOptional(Identifier.fromNamespaceAndPath(species.getNamespace(), path)).orElse(null);
        return leaf == null ? Blocks.OAK_LEAVES.defaultBlockState() : leaf.defaultBlockState();
    }
}
