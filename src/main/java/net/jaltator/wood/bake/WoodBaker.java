package net.jaltator.wood.bake;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.WoodServerPerf;
import net.jaltator.wood.cut.WoodRegrow;
import net.jaltator.wood.registry.ModAttachments;
import net.jaltator.wood.tree.AdoptParams;
import net.jaltator.wood.tree.DetectedTree;
import net.jaltator.wood.tree.GrowthParams;
import net.jaltator.wood.tree.TreeBlocks;
import net.jaltator.wood.tree.TreeScanner;
import net.jaltator.wood.tree.WoodBakeState;
import net.jaltator.wood.tree.WoodTreeLeaves;
import net.jaltator.wood.tree.WoodTreeLogs;
import net.jaltator.wood.tree.WoodTreeTags;

/**
 * File d'attente qui « bake » les arbres existants. Deux modes :
 * <ul>
 *   <li><b>live</b> ({@link #enqueue}) : les écritures sont étalées sur plusieurs ticks ;</li>
 *   <li><b>génération</b> ({@link #bakeAtGen}) : baké dès la génération, sauf si
 *       {@link #deferAtGen} demande de le différer (arbre éloigné de tous les joueurs).</li>
 * </ul>
 */
public final class WoodBaker {
    private static final int BLOCKS_PER_TICK = 128;
    private static final int PREPARE_INTERVAL = 2;
    private static final int AREA_CHUNKS = 3;
    private static final int GEN_DRAIN_PER_TICK = 64;

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private record Job(ServerLevel level, BlockPos root, int attempts) {}

    /** Chunk chargé dont les écritures différées restent à poser. */
    private record DeferredChunk(ServerLevel level, ChunkPos pos) {}

    private static final class Plan {
        final ServerLevel level;
        final BlockPos root;
        final List<WoodBakePlan.Write> writes;
        int cursor;
        long spentNanos;

        Plan(ServerLevel level, BlockPos root, List<WoodBakePlan.Write> writes) {
            this.level = level;
            this.root = root;
            this.writes = writes;
        }
    }

    private static final ArrayDeque<Job> QUEUE = new ArrayDeque<>();
    /** Clés des jobs présents dans {@link #QUEUE} (anti-doublon d'enqueue) ; retirée quand le job
     * est préparé ou trouvé déjà baké. */
    private static final Set<String> PENDING = new HashSet<>();
    /** Chunks chargés ayant des écritures différées (rempli par {@link #onChunkLoad}). */
    private static final ArrayDeque<DeferredChunk> DEFERRED = new ArrayDeque<>();
    private static Plan current;

    private WoodBaker() {}

    /**
     * Indique si le bake de l'arbre dont le bas est à {@code root} doit être différé via
     * {@link #deferFromWorldgen} : vrai quand aucun joueur de la dimension n'est à moins de
     * {@link AdoptParams#bakeDeferBeyond} blocs (0 = jamais différé).
     */
    public static boolean deferAtGen(ServerLevel level, BlockPos root) {
        int beyond = AdoptParams.bakeDeferBeyond;
        if (beyond <= 0) return false;
        int[] xz = PLAYERS.get(level.dimension());
        // No snapshot yet, or no player in the dimension: the tree is always deferred.
        if (xz == null || xz.length == 0) return true;
        // Squared in long to avoid int overflow. For example, beyond = 256 gives r2 = 65536.
        long r2 = (long) beyond * beyond;
        // The array holds x,z pairs. The i + 1 bound ignores a trailing odd element.
        for (int i = 0; i + 1 < xz.length; i += 2) {
            long dx = root.getX() - xz[i], dz = root.getZ() - xz[i + 1];
            if (dx * dx + dz * dz <= r2) return false;
        }
        return true;
    }

    /** Mémorise un arbre généré pour le mettre en file de bake ({@link #enqueue}) lors d'un
     * prochain tick serveur ({@link #onServerTick}). */
    public static void deferFromWorldgen(ServerLevel level, BlockPos root) {
        GEN_DEFERRED.add(new GenDeferred(level, root.asLong()));
    }

    /** Abonne les listeners : tick serveur, chargement de chunk, et vidage des files à l'arrêt
     * du serveur. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(WoodBaker::onServerTick);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre e) -> WoodServerPerf.tickPre());
        NeoForge.EVENT_BUS.addListener(WoodBaker::onChunkLoad);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            QUEUE.clear();
            GEN_DEFERRED.clear();
            PENDING.clear();
            // DEFERRED is also filled by onChunkLoad, and every access takes its lock.
            synchronized (DEFERRED) {
                DEFERRED.clear();
            }
            current = null;
        });
    }

    /** Au chargement, note les chunks qui ont des {@code PENDING_WRITES} : elles sont posées au
     * tick serveur suivant ({@link #applyDeferred}). */
    private static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel sl)) return;
        ChunkAccess chunk = event.getChunk();
        if (chunk.hasData(ModAttachments.PENDING_WRITES)
                && !chunk.getData(ModAttachments.PENDING_WRITES).isEmpty()) {
            synchronized (DEFERRED) {
                DEFERRED.add(new DeferredChunk(sl, chunk.getPos()));
            }
        }
    }

    /** Pose les écritures différées des chunks chargés (file remplie par {@link #onChunkLoad}). */
    private static void applyDeferred() {
        long perfT0 = System.nanoTime();
        int before = defWrites;
        try { applyDeferredInner(); }
        finally {
            long dt = System.nanoTime() - perfT0;
            defNanos += dt;
            WoodServerPerf.deferred(dt, defWrites - before);
        }
    }

    private static void applyDeferredInner() {
        while (true) {
            DeferredChunk d;
            synchronized (DEFERRED) { d = DEFERRED.poll(); }
            if (d == null) return;
            ServerLevel sl = d.level();
            // The chunk is only dropped from the queue. Its PENDING_WRITES stay on the chunk, and
            // onChunkLoad queues it again on the next load.
            if (!sl.getChunkSource().hasChunk(d.pos().x(), d.pos().z())) continue; // déchargé : onChunkLoad le remettra
            ChunkAccess chunk = sl.getChunk(d.pos().x(), d.pos().z());
            List<ModAttachments.PendingWrite> pending = chunk.getData(ModAttachments.PENDING_WRITES);
            if (pending.isEmpty()) continue;
            // The attachment is emptied before the writes are applied, so a reload or a second
            // entry for this chunk never replays them. Writes skipped below by the state check are
            // dropped for good.
            chunk.setData(ModAttachments.PENDING_WRITES, new ArrayList<>());
            List<ModAttachments.SavedBlock> originals =
                    new ArrayList<>(chunk.getData(ModAttachments.BAKED_ORIGINALS));
            // Only the first write to a position records an original, so a revert restores the
            // state from before the bake, not an intermediate state. Across batches, revertAround
            // restores the earliest original last.
            Set<Long> seen = new HashSet<>();
            int applied = 0;
            for (ModAttachments.PendingWrite pw : pending) {
                BlockPos pos = BlockPos.of(pw.pos());
                BlockState cur = sl.getBlockState(pos);
                // Reference comparison works because block states are shared instances, so ==
                // means same state.
                if (cur != pw.expected()) continue; // modifié entre-temps : on ne piétine rien
                if (seen.add(pw.pos())) originals.add(new ModAttachments.SavedBlock(pw.pos(), cur));
                sl.setBlock(pos, pw.state(), 50);
                applied++;
            }
            defWrites += applied;
            chunk.setData(ModAttachments.BAKED_ORIGINALS, originals);
            TactileWood.LOGGER.debug("Tactile: Wood — {} écritures différées appliquées au chunk {} ({} planifiées).",
                    applied, d.pos(), pending.size());
        }
    }

    /** Bake immédiat d'un arbre (worldgen ou ré-analyse), chronométré pour le profileur. */
    public static void bakeAtGen(WorldGenLevel level, BlockPos root) {
        boolean perf = WoodServerPerf.enabled;
        long perfT0 = perf ? System.nanoTime() : 0L;
        // -1 means allocation is not measured. The same sentinel check is applied to b1 below.
        long perfB0 = perf ? WoodServerPerf.allocatedBytes() : -1L;
        try { bakeAtGenInner(level, root); }
        finally {
            if (perf) {
                GEN_COUNT.incrementAndGet();
                if (WoodServerPerf.enabled) {
                    // Arithmetic shift floors negatives. For example, x = -1 maps to chunk -1, and
                    // x = 17 maps to chunk 1.
                    GEN_CHUNKS.add(ChunkPos.pack(root.getX() >> 4, root.getZ() >> 4));
                }
                if (perfB0 >= 0) {
                    long b1 = WoodServerPerf.allocatedBytes();
                    if (b1 >= 0) GEN_BYTES.add(b1 - perfB0);
                }
                long dt = System.nanoTime() - perfT0;
                GEN_NANOS.addAndGet(dt);
                WoodServerPerf.bake(dt);
            }
        }
    }

    private static void bakeAtGenInner(WorldGenLevel level, BlockPos root) {
        BlockPos seed = null;
        // The seed is the first log in the order root, below, above. prepare and bakeInto use the
        // same order.
        for (int dy : new int[]{0, -1, 1}) {
            BlockPos p = root.offset(0, dy, 0);
            if (TreeBlocks.isLog(level.getBlockState(p))) { seed = p; break; }
        }
        if (seed == null) return;
        long p0 = System.nanoTime();
        DetectedTree tree = TreeScanner.scan(level, seed);
        long p1 = System.nanoTime();
        GEN_SCAN_NANOS.addAndGet(p1 - p0);
        // An empty scan leaves the root unbaked and writes nothing.
        if (tree.logs.isEmpty()) return;
        // éclaircie : l'arbre cède la place à une racine voisine trop proche
        if (GrowthParams.thinDistance > 0 && losesToNeighbor(level, root, GrowthParams.thinDistance)) {
            // A removed tree is untagged and never marked baked.
            removeTree(level, root, tree);
            return;
        }
        LongOpenHashSet overlapClaims = new LongOpenHashSet();
        List<WoodBakePlan.Write> writes = WoodBakePlan.collect(level, tree, overlapClaims);
        long p2 = System.nanoTime();
        GEN_PLAN_NANOS.addAndGet(p2 - p1);
        WoodBakePlan.registerLogs(level, tree, writes);
        WoodBakePlan.registerLeaves(level, tree, writes, overlapClaims);
        // Marked baked before writing, so writes deferred to other chunks still count as part of a
        // finished bake.
        WoodBakeState.markBaked(level, root);
        applyOrDefer(level, writes);
        WoodRegrow.closeFoot(level, root);
        GEN_APPLY_NANOS.addAndGet(System.nanoTime() - p2);
    }

    /** Calcule le bake de l'arbre et transmet chaque écriture à {@code sink} sans rien poser.
     * @return {@code false} si aucun arbre n'a été trouvé à {@code root}. */
    public static boolean bakeInto(ServerLevel level, BlockPos root, BiConsumer<BlockPos, BlockState> sink) {
        BlockPos seed = null;
        for (int dy : new int[]{0, -1, 1}) {
            BlockPos p = root.offset(0, dy, 0);
            if (TreeBlocks.isLog(level.getBlockState(p))) { seed = p; break; }
        }
        if (seed == null) return false;
        DetectedTree tree = TreeScanner.scan(level, seed);
        if (tree.logs.isEmpty()) return false;
        LongOpenHashSet overlapClaims = new LongOpenHashSet();
        // Registration still runs here, even though no block is written and the tree is not marked
        // baked.
        List<WoodBakePlan.Write> writes = WoodBakePlan.collect(level, tree, overlapClaims);
        WoodBakePlan.registerLogs(level, tree, writes);
        WoodBakePlan.registerLeaves(level, tree, writes, overlapClaims);
        for (WoodBakePlan.Write w : writes) sink.accept(w.pos(), w.state());
        return true;
    }

    /** Vrai si une autre racine connue, de clé plus petite, est à moins de {@code dist} blocs
     * (distance de Tchebychev en x/z). */
    private static boolean losesToNeighbor(WorldGenLevel level, BlockPos root, int dist) {
        long rk = root.asLong();
        // The chunk range covers the ±dist box. Example: x = 20 and dist = 5 give chunks 15 >> 4 =
        // 0 through 25 >> 4 = 1.
        for (int cx = root.getX() - dist >> 4; cx <= root.getX() + dist >> 4; cx++) {
            for (int cz = root.getZ() - dist >> 4; cz <= root.getZ() + dist >> 4; cz++) {
                if (!level.hasChunk(cx, cz)) continue;
                ChunkAccess chunk = level.getChunk(cx, cz);
                if (!chunk.hasData(ModAttachments.TREE_ROOTS)) continue;
                for (long ork : chunk.getData(ModAttachments.TREE_ROOTS)) {
                    if (ork == rk || ork >= rk) continue;
                    BlockPos o = BlockPos.of(ork);
                    if (Math.max(Math.abs(o.getX() - root.getX()), Math.abs(o.getZ() - root.getZ())) <= dist) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Remplace par de l'air les bûches et feuilles de l'arbre, et retire son tag de racine. */
    private static void removeTree(WorldGenLevel level, BlockPos root, DetectedTree tree) {
        List<WoodBakePlan.Write> writes = new ArrayList<>();
        for (BlockPos p : tree.logs) {
            BlockState c = level.getBlockState(p);
            // Only positions that still hold a log or leaf are cleared. Their current state
            // becomes the expected one, so the write passes the check at apply time.
            if (TreeBlocks.isLog(c)) writes.add(new WoodBakePlan.Write(p, c, AIR));
        }
        for (BlockPos p : tree.leaves) {
            BlockState c = level.getBlockState(p);
            if (TreeBlocks.isLeaf(c)) writes.add(new WoodBakePlan.Write(p, c, AIR));
        }
        WoodTreeTags.untagRoot(level, root);
        applyOrDefer(level, writes);
    }

    static void applyOrDeferAtGen(WorldGenLevel level, List<WoodBakePlan.Write> writes) {
        applyOrDefer(level, writes);
    }

    /** Fusionne les écritures visant la même position : état attendu de la première, état final
     * de la dernière. Renvoie la liste d'origine si rien n'a été fusionné. */
    private static List<WoodBakePlan.Write> mergePairs(List<WoodBakePlan.Write> writes) {
        Long2IntOpenHashMap firstAt = new Long2IntOpenHashMap();
        firstAt.defaultReturnValue(-1);
        List<WoodBakePlan.Write> merged = new ArrayList<>(writes.size());
        for (WoodBakePlan.Write w : writes) {
            long k = w.pos().asLong();
            int at = firstAt.get(k);
            if (at < 0) {
                firstAt.put(k, merged.size());
                merged.add(w);
                continue;
            }
            WoodBakePlan.Write first = merged.get(at);
            // Example: stone→log followed by log→air at one position becomes stone→air, kept at
            // the index of the first write.
            merged.set(at, new WoodBakePlan.Write(first.pos(), first.expected(), w.state()));
        }
        if (WoodServerPerf.enabled) {
            WoodServerPerf.WRITES_RAW.add(writes.size());
            WoodServerPerf.WRITES_MERGED.add(merged.size());
        }
        // With no duplicate positions, the caller's own list is returned unchanged.
        return merged.size() == writes.size() ? writes : merged;
    }

    /** Pose tout de suite les écritures écrivables ({@link #canWrite}) ; les autres sont rangées
     * en {@code PENDING_WRITES} dans leur chunk, s'il est présent. */
    private static void applyOrDefer(WorldGenLevel level, List<WoodBakePlan.Write> writes) {
        if (writes.isEmpty()) return;
        // Merging first means each position gets a single expected/final pair, so the state check
        // at write time compares against the block actually in the world before the bake.
        writes = mergePairs(writes);
        List<WoodBakePlan.Write> now = new ArrayList<>(writes.size());
        Map<ChunkPos, List<ModAttachments.PendingWrite>> later = new HashMap<>();
        for (WoodBakePlan.Write w : writes) {
            if (canWrite(level, w.pos())) {
                now.add(w);
                continue;
            }
            later.computeIfAbsent(new ChunkPos(w.pos().getX() >> 4, w.pos().getZ() >> 4), k -> new ArrayList<>())
                    .add(new ModAttachments.PendingWrite(w.pos().asLong(), w.expected(), w.state()));
        }
        // Originals are saved only for writes placed now. Deferred writes get their originals
        // recorded in applyDeferredInner when they land.
        WoodBakePlan.saveOriginals(level, now);
        for (WoodBakePlan.Write w : now) {
            if (level.getBlockState(w.pos()) == w.expected()) {
                level.setBlock(w.pos(), w.state(), 50);
            }
        }
        for (Map.Entry<ChunkPos, List<ModAttachments.PendingWrite>> e : later.entrySet()) {
            // If the target chunk is absent, its deferred writes are discarded.
            if (!level.hasChunk(e.getKey().x(), e.getKey().z())) continue;
            ChunkAccess chunk = level.getChunk(e.getKey().x(), e.getKey().z());
            List<ModAttachments.PendingWrite> cur = chunk.getData(ModAttachments.PENDING_WRITES);
            // Copies into an ArrayList so addAll always runs on a mutable list, whatever list type
            // the attachment currently holds.
            if (!(cur instanceof ArrayList)) cur = new ArrayList<>(cur);
            cur.addAll(e.getValue());
            chunk.setData(ModAttachments.PENDING_WRITES, cur);
            // Only a WorldGenRegion defers. A chunk already loaded hears no load event, so it is
            // queued here for the next server tick; applyDeferred skips it if it is not loaded yet.
            if (level instanceof WorldGenRegion region) {
                synchronized (DEFERRED) { DEFERRED.add(new DeferredChunk(region.getLevel(), e.getKey())); }
            }
        }
    }

    public static boolean canWriteAt(WorldGenLevel level, BlockPos pos) {
        return canWrite(level, pos);
    }

    /** Dans une {@link WorldGenRegion}, seuls le chunk central et ses 8 voisins sont écrivables. */
    private static boolean canWrite(WorldGenLevel level, BlockPos pos) {
        // Example: with the center at chunk (10, 4), x = 150 is chunk 9 and writable, while x =
        // 192 is chunk 12 and not.
        if (level instanceof WorldGenRegion region) {
            ChunkPos center = region.getCenter();
            return Math.abs(center.x() - (pos.getX() >> 4)) <= 1
                    && Math.abs(center.z() - (pos.getZ() >> 4)) <= 1;
        }
        // Outside a WorldGenRegion, every position is writable.
        return true;
    }

    /** Arbres différés par le worldgen, mis en file au tick serveur (au plus
     * {@link #GEN_DRAIN_PER_TICK} par tick). */
    private record GenDeferred(ServerLevel level, long root) {}
    private static final Queue<GenDeferred> GEN_DEFERRED = new ConcurrentLinkedQueue<>();
    /** Positions (x,z) des joueurs par dimension — lecture lock-free depuis le chemin worldgen
     * (snapshot écrit une fois par tick serveur). Pas d'allocation par job dans {@link #deferAtGen}. */
    private static final Map<ResourceKey<Level>, int[]> PLAYERS = new ConcurrentHashMap<>();
    private static long serverTicks;

    private static void onServerTick(ServerTickEvent.Post event) {
        // --- profileur : stats des bakes worldgen et des écritures différées, rapport tous les 100 ticks ---
        serverTicks++;
        WoodServerPerf.tickPost();
        // Every 100 ticks, the generation counters are reported and then reset, so each report
        // covers one window.
        if (serverTicks % 100 == 0) {
            WoodServerPerf.genChunks = GEN_CHUNKS.size();
            GEN_CHUNKS.clear();
            WoodServerPerf.genBytes = GEN_BYTES.sumThenReset();
            WoodServerPerf.report(GEN_COUNT.getAndSet(0), GEN_NANOS.getAndSet(0),
                    GEN_SCAN_NANOS.getAndSet(0), GEN_PLAN_NANOS.getAndSet(0), GEN_APPLY_NANOS.getAndSet(0),
                    QUEUE.size());
            defNanos = 0;
            defWrites = 0;
        }
        // --- snapshot des joueurs (x/z) par dimension, pour {@link #deferAtGen} ---
        for (ServerLevel sl : event.getServer().getAllLevels()) {
            List<ServerPlayer> ps = sl.players();
            // A fresh array is built and swapped in whole, so deferAtGen always reads a complete
            // x,z set.
            int[] xz = new int[ps.size() * 2];
            for (int i = 0; i < ps.size(); i++) {
                xz[i * 2] = ps.get(i).getBlockX();
                xz[i * 2 + 1] = ps.get(i).getBlockZ();
            }
            PLAYERS.put(sl.dimension(), xz);
        }
        // met en file les arbres différés par le worldgen
        for (int drained = 0; drained < GEN_DRAIN_PER_TICK; drained++) {
            GenDeferred g = GEN_DEFERRED.poll();
            if (g == null) break;
            enqueue(g.level(), BlockPos.of(g.root()));
        }
        // Runs before live baking and outside its time budget.
        applyDeferred(); // pose les écritures différées des chunks qui viennent de charger

        // --- baking des arbres EXISTANTS (live) ---
        long budgetNanos = AdoptParams.bakeBudgetMs * 1_000_000L;
        // Example: bakeBudgetMs = 2 gives 2,000,000 ns. Time is checked only between steps, so one
        // applyBudget or prepare can run past the budget.
        if (budgetNanos > 0) {
            // budget de temps par tick : on enchaîne plans et jobs jusqu'à l'épuiser.
            long t0 = System.nanoTime();
            while (System.nanoTime() - t0 < budgetNanos) {
                if (current != null) {
                    applyBudget();
                } else if (!takeNextJob()) {
                    // Returning when no job is ready stops the loop from spinning until the budget
                    // runs out.
                    return;
                }
            }
            return;
        }
        // Sans budget (bakeBudgetMs <= 0) : un job préparé tous les PREPARE_INTERVAL ticks,
        // écritures plafonnées à BLOCKS_PER_TICK par tick.
        if (current != null) {
            applyBudget();
            return;
        }
        // Only when no plan is active does a new job get prepared, and only on ticks divisible by
        // 2.
        if (serverTicks % PREPARE_INTERVAL != 0) return;
        takeNextJob();
    }

    /** Prend le prochain job prêt de la file et lance sa préparation du bake ({@code prepare}).
     * Reporte les arbres dont la zone n'est pas encore chargée ; renvoie {@code false} si rien
     * n'est prêt parmi les jobs examinés. */
    private static boolean takeNextJob() {
        // au plus 8 jobs examinés par appel ; le reste de la file attend le prochain appel.
        int rotations = Math.min(QUEUE.size(), 8);
        Job job;
        while (rotations-- > 0) {
            job = QUEUE.poll();
            if (job == null) break;
            if (!areaLoaded(job.level(), job.root())) {
                // Sent to the back of the queue with its attempt count raised. It is examined
                // again on a later call.
                QUEUE.add(new Job(job.level(), job.root(), job.attempts() + 1)); // pas encore chargé : réessaie plus tard
                continue;
            }
            if (WoodBakeState.isBaked(job.level(), job.root())) {
                // The key is cleared so the tree can be enqueued again later.
                PENDING.remove(key(job.level(), job.root()));
                continue;
            }
            prepare(job);
            // Returns true even if prepare found no tree. current stays null, and the budget loop
            // calls again.
            return true;
        }
        return false;
    }

    /** Vrai si les chunks à moins de {@link #AREA_CHUNKS} chunks autour du bas de l'arbre sont chargés. */
    private static boolean areaLoaded(ServerLevel level, BlockPos root) {
        int cx = root.getX() >> 4, cz = root.getZ() >> 4;
        // With AREA_CHUNKS = 3, this checks a 7×7 block of 49 chunks.
        for (int dx = -AREA_CHUNKS; dx <= AREA_CHUNKS; dx++) {
            for (int dz = -AREA_CHUNKS; dz <= AREA_CHUNKS; dz++) {
                if (!level.getChunkSource().hasChunk(cx + dx, cz + dz)) return false;
            }
        }
        return true;
    }

    /** Planifie l'arbre, stocke ses originaux, l'enregistre et le marque baké ; les écritures
     * s'étaleront sur les ticks suivants. */
    private static void prepare(Job job) {
        ServerLevel level = job.level();
        // Removed before the early returns, so a tree that vanished can still be enqueued again
        // later.
        PENDING.remove(key(level, job.root())); // sorti de la file : ne plus refuser un re-enqueue
        BlockPos seed = null;
        for (int dy : new int[]{0, -1, 1}) {
            BlockPos p = job.root().offset(0, dy, 0);
            if (TreeBlocks.isLog(level.getBlockState(p))) { seed = p; break; }
        }
        if (seed == null) return; // arbre retiré/modifié depuis l'enqueue
        long t0 = System.nanoTime();
        DetectedTree tree = TreeScanner.scan(level, seed);
        if (tree.logs.isEmpty()) return;
        LongOpenHashSet overlapClaims = new LongOpenHashSet();
        List<WoodBakePlan.Write> writes = WoodBakePlan.collect(level, tree, overlapClaims);
        // Diagnostic : ne logue que les scans/collectes de plus de 100 ms.
        long ms = (System.nanoTime() - t0) / 1_000_000;
        if (ms > 100) {
            TactileWood.LOGGER.warn("Tactile: Wood — scan de bake LENT @{} : {} ms ({} bûches, {} feuilles, {} écritures).",
                    job.root().toShortString(), ms, tree.logs.size(), tree.leaves.size(), writes.size());
        }

        // Unlike the generation path, originals for every planned write are saved up front, before
        // any of them is placed.
        WoodBakePlan.saveOriginals(level, writes);  // originaux restaurés par revertAround
        WoodBakePlan.registerLogs(level, tree, writes);
        WoodBakePlan.registerLeaves(level, tree, writes, overlapClaims);
        // Marked baked at plan time. Its writes are then spread over later ticks.
        WoodBakeState.markBaked(level, job.root());

        current = new Plan(level, job.root(), writes);
        TactileWood.LOGGER.debug("Tactile: Wood — bake de l'arbre @{} : {} écritures planifiées.",
                job.root().toShortString(), writes.size());
    }

    /** Applique un budget d'écritures pour le plan courant. */
    private static void applyBudget() {
        long t0 = System.nanoTime();
        List<WoodBakePlan.Write> w = current.writes;
        int n = 0;
        // n counts only placed writes. Entries skipped by the state check don't use up the 128, so
        // one call can step past more than 128 entries.
        while (current.cursor < w.size() && n < BLOCKS_PER_TICK) {
            WoodBakePlan.Write x = w.get(current.cursor++);
            if (current.level.getBlockState(x.pos()) == x.expected()) {
                current.level.setBlock(x.pos(), x.state(), 50);
                n++;
            }
        }
        current.spentNanos += System.nanoTime() - t0;
        if (current.cursor >= w.size()) {
            long ms = current.spentNanos / 1_000_000;
            // bilan (debug) du bake : nombre d'écritures et coût CPU serveur cumulé sur les ticks.
            TactileWood.LOGGER.debug("Tactile: Wood — bake terminé @{} : {} écritures, {} ms CPU serveur ({} µs/bloc).",
                    current.root.toShortString(), w.size(), ms,
                    w.isEmpty() ? 0 : current.spentNanos / 1000 / w.size());
            // closeFoot runs only once every write of the plan has been stepped through.
            WoodRegrow.closeFoot(current.level, current.root);
            current = null;
        }
    }

    /** Ajoute un arbre à la file de baking (ignoré s'il est déjà en file, ou si son chunk est
     * chargé et l'arbre déjà baké). */
    public static void enqueue(ServerLevel level, BlockPos root) {
        // The baked check is made only when the root chunk is loaded. Otherwise takeNextJob checks
        // it once the area is loaded.
        if (level.getChunkSource().hasChunk(root.getX() >> 4, root.getZ() >> 4)
                && WoodBakeState.isBaked(level, root)) return;
        if (PENDING.add(key(level, root))) {
            // immutable() keeps the stored root from changing if the caller passes a mutable
            // position.
            QUEUE.add(new Job(level, root.immutable(), 0));
        }
    }

    private static String key(ServerLevel level, BlockPos root) {
        // Dimension plus packed position, so equal coordinates in different dimensions are
        // different jobs.
        return level.dimension() + "@" + root.asLong();
    }

    /**
     * Met en file de bake tout arbre connu ({@code TREE_ROOTS}) pas encore baké dans les chunks
     * chargés à {@code radius} chunks de {@code center}.
     *
     * @return le nombre d'arbres enfilés.
     */
    public static int bakeAround(ServerLevel level, BlockPos center, int radius) {
        int pcx = center.getX() >> 4, pcz = center.getZ() >> 4;
        int queued = 0;
        for (int cx = pcx - radius; cx <= pcx + radius; cx++) {
            for (int cz = pcz - radius; cz <= pcz + radius; cz++) {
                if (!level.getChunkSource().hasChunk(cx, cz)) continue;
                ChunkAccess chunk = level.getChunk(cx, cz);
                if (!chunk.hasData(ModAttachments.TREE_ROOTS)) continue;
                for (long rk : chunk.getData(ModAttachments.TREE_ROOTS)) {
                    BlockPos root = BlockPos.of(rk);
                    if (WoodBakeState.isBaked(level, root)) continue;
                    // Counted even when enqueue ignores the root as already queued.
                    enqueue(level, root);
                    queued++;
                }
            }
        }
        return queued;
    }

    /**
     * Ré-analyse les arbres autour de {@code center} : annule les bakes ({@link #revertAround}),
     * puis re-bake aussitôt chaque racine connue des chunks chargés ({@link #bakeAtGen}).
     *
     * @return le nombre de racines traitées.
     */
    public static int regenAround(ServerLevel level, BlockPos center, int radius) {
        revertAround(level, center, radius);
        // collecte d'abord, traite ensuite.
        List<BlockPos> roots = new ArrayList<>();
        int pcx = center.getX() >> 4, pcz = center.getZ() >> 4;
        for (int cx = pcx - radius; cx <= pcx + radius; cx++) {
            for (int cz = pcz - radius; cz <= pcz + radius; cz++) {
                if (!level.getChunkSource().hasChunk(cx, cz)) continue;
                ChunkAccess chunk = level.getChunk(cx, cz);
                if (!chunk.hasData(ModAttachments.TREE_ROOTS)) continue;
                for (long rk : chunk.getData(ModAttachments.TREE_ROOTS)) roots.add(BlockPos.of(rk));
            }
        }
        int baked = 0;
        for (BlockPos root : roots) {
            // Goes through the full generation path, so thinning can remove a root here instead of
            // baking it. The count includes roots that were removed or had no log left.
            bakeAtGen(level, root);
            baked++;
        }
        return baked;
    }

    /**
     * Annule les bakes autour de {@code center} : abandonne le plan en cours et la file de ce
     * niveau, restaure chaque bloc sauvé dans {@link ModAttachments#BAKED_ORIGINALS}, puis vide
     * souches, écritures différées, bûches et feuilles enregistrées des chunks chargés.
     *
     * @return le nombre de blocs restaurés.
     */
    public static int revertAround(ServerLevel level, BlockPos center, int radius) {
        // Avorte d'abord le plan EN COURS s'il touche ce niveau : sinon {@link #applyBudget}
        // continuerait de poser ses écritures après la restauration.
        if (current != null && current.level == level) current = null;
        // Drops every queued job of this level, not only those inside the radius, so a revert
        // never leaves a job that would re-bake a tree just restored. PENDING is emptied for all
        // levels, so any later enqueue is accepted again.
        QUEUE.removeIf(j -> j.level() == level);
        PENDING.clear();
        int pcx = center.getX() >> 4, pcz = center.getZ() >> 4;
        int restored = 0;
        for (int cx = pcx - radius; cx <= pcx + radius; cx++) {
            for (int cz = pcz - radius; cz <= pcz + radius; cz++) {
                if (!level.getChunkSource().hasChunk(cx, cz)) continue;
                ChunkAccess chunk = level.getChunk(cx, cz);
                if (chunk.hasData(ModAttachments.BAKED_ORIGINALS)) {
                    // Backwards, so for a cell saved by two bakes the first original, from before
                    // both, is put back last and wins.
                    for (ModAttachments.SavedBlock saved : chunk.getData(ModAttachments.BAKED_ORIGINALS).reversed()) {
                        // Saved states are put back without checking what is there now.
                        level.setBlock(BlockPos.of(saved.pos()), saved.state(), 50);
                        restored++;
                    }
                    chunk.setData(ModAttachments.BAKED_ORIGINALS, new ArrayList<>());
                }
                if (chunk.hasData(ModAttachments.BAKED_STUMPS)
                        && !chunk.getData(ModAttachments.BAKED_STUMPS).isEmpty()) {
                    chunk.setData(ModAttachments.BAKED_STUMPS, new HashSet<>());
                }
                if (chunk.hasData(ModAttachments.PENDING_WRITES)
                        && !chunk.getData(ModAttachments.PENDING_WRITES).isEmpty()) {
                    // une écriture différée réappliquerait le bake au rechargement (onChunkLoad).
                    chunk.setData(ModAttachments.PENDING_WRITES, new ArrayList<>());
                }
                WoodTreeLogs.clear(chunk);
                WoodTreeLeaves.clear(chunk);
            }
        }
        return restored;
    }

    /**
     * Oublie les originaux sauvés ({@code BAKED_ORIGINALS}) dont la position tombe dans la boîte
     * donnée : un revert ultérieur ne les restaurera plus. Les autres sont gardés.
     *
     * @return le nombre de sauvegardes oubliées.
     */
    public static int forgetOriginalsIn(ServerLevel level,
            int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        int forgotten = 0;
        // Bounds are inclusive. Example: minX = -5 and maxX = 20 cover chunks -1 through 1.
        for (int cx = minX >> 4; cx <= (maxX >> 4); cx++) {
            for (int cz = minZ >> 4; cz <= (maxZ >> 4); cz++) {
                if (!level.getChunkSource().hasChunk(cx, cz)) continue;
                ChunkAccess chunk = level.getChunk(cx, cz);
                if (!chunk.hasData(ModAttachments.BAKED_ORIGINALS)) continue;
                List<ModAttachments.SavedBlock> kept = new ArrayList<>();
                int dropped = 0;
                for (ModAttachments.SavedBlock saved : chunk.getData(ModAttachments.BAKED_ORIGINALS)) {
                    int x = BlockPos.getX(saved.pos()), y = BlockPos.getY(saved.pos()), z = BlockPos.getZ(saved.pos());
                    if (x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ) {
                        dropped++;
                    } else {
                        kept.add(saved);
                    }
                }
                // The attachment is rewritten only when something was dropped.
                if (dropped > 0) {
                    chunk.setData(ModAttachments.BAKED_ORIGINALS, kept);
                    forgotten += dropped;
                }
            }
        }
        return forgotten;
    }

    // ====== stats de génération (rapport périodique) ======
    private static final AtomicLong GEN_NANOS = new AtomicLong();
    /**
     * Atomic counters, because bakeAtGen updates them from the generation path. defNanos and
     * defWrites are touched only from the server tick.
     */
    private static final AtomicLong GEN_COUNT = new AtomicLong();
    private static final Set<Long> GEN_CHUNKS = ConcurrentHashMap.newKeySet();
    /** Octets alloués par les bakes worldgen sur la fenêtre de rapport. */
    private static final LongAdder GEN_BYTES = new LongAdder();
    private static final AtomicLong GEN_SCAN_NANOS = new AtomicLong(); // scan de l'arbre
    private static final AtomicLong GEN_PLAN_NANOS = new AtomicLong(); // WoodBakePlan.collect
    private static final AtomicLong GEN_APPLY_NANOS = new AtomicLong(); // enregistrement + écritures
    private static long defNanos;
    /** Écritures différées réellement posées sur la fenêtre (applyDeferred). */
    private static int defWrites;

}
