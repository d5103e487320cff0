package net.jaltator.wood;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

/**
 * Server-side perf window: tick times and our share of the worst tick, attachment
 * codec costs, bake and chunk-hook counters, logged by {@link #report} and then reset.
 */
public final class WoodServerPerf {
    private WoodServerPerf() {}

    /** Volatile: read from hook threads while it can be flipped at runtime. */
    public static volatile boolean enabled;

    /** Chunks seen by our chunk hook, how many of them fresh, and the hook's time and
     *  allocation. */
    private static final LongAdder CHUNKS_SEEN = new LongAdder();
    private static final LongAdder CHUNKS_FRESH = new LongAdder();
    private static final LongAdder CHUNK_HOOK_NANOS = new LongAdder();
    private static final LongAdder CHUNK_HOOK_BYTES = new LongAdder();

    public static void chunkHook(long nanos, long bytes, boolean fresh) {
        if (!enabled) return;
        CHUNKS_SEEN.increment();
        if (fresh) CHUNKS_FRESH.increment();
        CHUNK_HOOK_NANOS.add(nanos);
        if (bytes >= 0) CHUNK_HOOK_BYTES.add(bytes);
    }

    /** Batch writing: scheduled vs written after merging. */
    public static final LongAdder WRITES_RAW = new LongAdder();
    public static final LongAdder WRITES_MERGED = new LongAdder();
    /** The server thread, set at each tick start. */
    private static volatile Thread server;
    /** Start of the current tick; 0 before the first one. */
    private static long tickStart;

    // Per-tick accumulators (t*), and the window's tick stats with the worst tick's
    // breakdown (w*).
    private static long tCodecNanos, tCodecEntries, tBakeNanos, tDefNanos, tAdoptNanos;
    private static int tCodecReads, tCodecWrites, tDefWrites, tAdoptChunks;
    private static long winTickSum, winTickMax;
    private static int winTicks;
    private static long wDur, wCodec, wCodecEntries, wBake, wDef, wAdopt;
    private static int wReads, wWrites, wDefWrites, wAdoptChunks;

    /** Bytes allocated and chunks carrying trees while baking at world generation. */
    public static volatile long genBytes;
    public static volatile int genChunks;

    /** True on the thread that last ran {@link #tickPre}. */
    public static boolean onServerThread() { return Thread.currentThread() == server; }

    // Codec totals over the report window.
    private static final AtomicLong ENC_NANOS = new AtomicLong();
    private static final AtomicLong DEC_NANOS = new AtomicLong();
    private static final AtomicLong CODEC_ON_TICK_NANOS = new AtomicLong();
    private static final AtomicLong CODEC_CHUNKS = new AtomicLong();
    private static final AtomicLong CODEC_ENTRIES = new AtomicLong();
    private static final AtomicLong CODEC_MAX_ENTRIES = new AtomicLong();

    // Codec totals per attachment name.
    private record CodecStat(LongAdder nanos,
                             LongAdder bytes,
                             LongAdder entries,
                             LongAdder calls) {
        CodecStat() { this(new LongAdder(),
                new LongAdder(), new LongAdder(),
                new LongAdder()); }
    }
    /** ConcurrentHashMap: codecs run on the server thread and on other threads. */
    private static final Map<String, CodecStat> CODEC_BY_NAME = new ConcurrentHashMap<>();

    // HotSpot ThreadMXBean for per-thread allocation; null elsewhere, and
    // allocatedBytes() then answers -1.
    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean()
            instanceof ThreadMXBean b ? b : null;

    /** Bytes allocated by the calling thread so far; -1 when disabled or not measurable. */
    public static long allocatedBytes() {
        return (enabled && THREADS != null) ? THREADS.getCurrentThreadAllocatedBytes() : -1;
    }

    /**
     * A negative bytes or entries value means unknown and is kept out of those sums, but the call
     * is still counted. Window totals take calls from every thread. The per-tick fields take only
     * server-thread calls.
     */
    public static void codec(String name, long nanos, long bytes, int entries, boolean decode) {
        if (!enabled) return;
        CodecStat s = CODEC_BY_NAME.computeIfAbsent(name, k -> new CodecStat());
        s.nanos().add(nanos);
        s.calls().increment();
        if (bytes >= 0) s.bytes().add(bytes);
        if (entries >= 0) s.entries().add(entries);

        (decode ? DEC_NANOS : ENC_NANOS).addAndGet(nanos);
        CODEC_CHUNKS.incrementAndGet();
        if (entries >= 0) {
            CODEC_ENTRIES.addAndGet(entries);
            // Keeps the largest entry count seen for a single attachment during the window.
            CODEC_MAX_ENTRIES.accumulateAndGet(entries, Math::max);
        }
        if (onServerThread()) {
            CODEC_ON_TICK_NANOS.addAndGet(nanos);
            tCodecNanos += nanos;
            tCodecEntries += Math.max(0, entries);
            if (decode) tCodecReads++; else tCodecWrites++;
        }
    }

    public static void bake(long nanos) {
        if (enabled && onServerThread()) tBakeNanos += nanos;
    }

    public static void deferred(long nanos, int writes) {
        if (enabled) { tDefNanos += nanos; tDefWrites += writes; }
    }

    public static void adopt(long nanos) {
        if (enabled) { tAdoptNanos += nanos; tAdoptChunks++; }
    }

    /**
     * Resets the per-tick accumulators. This must run before the tick's work so that tickPost
     * measures and attributes only this tick.
     */
    public static void tickPre() {
        server = Thread.currentThread();
        tickStart = System.nanoTime();
        tCodecNanos = 0;
        tCodecEntries = 0;
        tBakeNanos = 0;
        tDefNanos = 0;
        tAdoptNanos = 0;
        tCodecReads = 0;
        tCodecWrites = 0;
        tDefWrites = 0;
        tAdoptChunks = 0;
    }

    public static void tickPost() {
        // tickStart is 0 until the first tickPre, so an unmatched tickPost records nothing.
        if (tickStart == 0) return;
        long d = System.nanoTime() - tickStart;
        winTickSum += d;
        winTicks++;
        // Keep the worst tick of the window with its breakdown.
        if (d > winTickMax) {
            winTickMax = d;
            wDur = d;
            wCodec = tCodecNanos;
            wCodecEntries = tCodecEntries;
            wBake = tBakeNanos;
            wDef = tDefNanos;
            wAdopt = tAdoptNanos;
            wReads = tCodecReads;
            wWrites = tCodecWrites;
            wDefWrites = tDefWrites;
            wAdoptChunks = tAdoptChunks;
        }
    }

    /** Logs the window's figures when enabled and worth it, then resets the window. */
    public static void report(long bakeCount, long bakeNanos, long scan, long plan, long apply, int queue) {
        // getAndSet clears the window totals even when nothing ends up logged.
        long enc = ENC_NANOS.getAndSet(0);
        long dec = DEC_NANOS.getAndSet(0);
        long onTick = CODEC_ON_TICK_NANOS.getAndSet(0);
        long chunks = CODEC_CHUNKS.getAndSet(0);
        long entries = CODEC_ENTRIES.getAndSet(0);
        long maxEntries = CODEC_MAX_ENTRIES.getAndSet(0);
        // drain() resets the scan counters. Because it runs before the worthIt check, the scan
        // detail of an unlogged window is discarded.
        String[] treeDetail = WoodScanPerf.any() ? WoodScanPerf.drain() : null;
        long avg = winTicks > 0 ? winTickSum / winTicks / 1_000_000 : 0L;
        long max = winTickMax / 1_000_000;

        // Log only when there was bake work, deferred writes, over 5 ms of codecs, or a
        // tick over 100 ms.
        boolean worthIt = bakeCount > 0 || wDefWrites > 0 || enc + dec > 5_000_000L || max > 100;
        if (enabled && worthIt) {
            // Our share of the worst tick, in ns.
            long ours = wCodec + wBake + wDef + wAdopt;
            TactileWood.LOGGER.info("Tactile: Wood [PERF serveur 5s] ticks: avg {} ms / max {} ms sur {} | file de bake: {}",
                    avg, max, winTicks, queue);
            TactileWood.LOGGER.info("Tactile: Wood [PERF serveur 5s]   pire tick {} ms — NOUS y avons pris {},{} ms : codecs {} ms ({} lus + {} ecrits, {} entrees) | bake {} ms | differees {} ms ({} blocs) | adoption {} ms ({} chunks)",
                    wDur / 1_000_000, ours / 1_000_000, ours / 100_000 % 10,
                    wCodec / 1_000_000, wReads, wWrites, wCodecEntries,
                    wBake / 1_000_000, wDef / 1_000_000, wDefWrites, wAdopt / 1_000_000, wAdoptChunks);
            TactileWood.LOGGER.info("Tactile: Wood [PERF serveur 5s]   fenetre : bake {} arbres ({} ms = scan {} + plan {} + pose {}, hors tick) | codecs disque {} chunks : enc {} ms / dec {} ms dont {} ms SUR LE TICK, {} entrees (max {} pour un seul attachement)",
                    bakeCount, bakeNanos / 1_000_000, scan / 1_000_000, plan / 1_000_000, apply / 1_000_000,
                    chunks, enc / 1_000_000, dec / 1_000_000, onTick / 1_000_000, entries, maxEntries);

            // Bake at world generation: per carrying chunk and per tree.
            if (genChunks > 0) {
                TactileWood.LOGGER.info("Tactile: Wood [PERF serveur 5s]   bake A LA GENERATION : {} chunks porteurs, {},{} ms par chunk ({} arbres au total) — ALLOUE {} Mo soit {} Ko par arbre — coupable via la molette « Bake at worldgen »",
                        genChunks, bakeNanos / 1_000_000 / genChunks, bakeNanos / 100_000 / genChunks % 10, bakeCount,
                        genBytes / (1024 * 1024), bakeCount > 0 ? genBytes / 1024 / bakeCount : 0);
            }
            // Scheduled writes vs writes left after merging.
            long wr = WRITES_RAW.sumThenReset();
            long wm = WRITES_MERGED.sumThenReset();
            if (wr > 0) TactileWood.LOGGER.info("Tactile: Wood [PERF serveur 5s]   ECRITURES : {} planifiees -> {} apres fusion ({} % en moins)",
                    wr, wm, (wr - wm) * 100 / wr);

            // Sorted by bytes, largest first.
            StringBuilder sameLine = new StringBuilder();
            // Sorted by bytes, largest first. The sums are read twice per comparison while other
            // threads may still be adding to them.
            CODEC_BY_NAME.entrySet().stream()
                    .sorted((a, b) -> Long.compare(b.getValue().bytes().sum(), a.getValue().bytes().sum()))
                    .forEach(e -> {
                        CodecStat s = e.getValue();
                        sameLine.append(sameLine.isEmpty() ? "" : " | ")
                                .append(e.getKey()).append(' ')
                                .append(s.bytes().sum() / (1024 * 1024)).append(" Mo, ")
                                .append(s.nanos().sum() / 1_000_000).append(" ms, ")
                                .append(s.entries().sum()).append(" entrees / ")
                                .append(s.calls().sum()).append(" appels");
                    });

            // Per-chunk hook cost; the counters are reset even when no chunk was seen.
            long seen = CHUNKS_SEEN.sumThenReset();
            if (seen > 0) {
                long fresh = CHUNKS_FRESH.sumThenReset();
                long hookNs = CHUNK_HOOK_NANOS.sumThenReset();
                long hookB = CHUNK_HOOK_BYTES.sumThenReset();
                TactileWood.LOGGER.info("Tactile: Wood [PERF serveur 5s]   PAR CHUNK : {} charges ({} neufs) — nos crochets {} ms ({} us/chunk), {} Mo ({} o/chunk)",
                        seen, fresh, hookNs / 1_000_000, hookNs / 1_000 / seen, hookB / (1024 * 1024), hookB / seen);
            } else {
                CHUNKS_FRESH.reset();
                CHUNK_HOOK_NANOS.reset();
                CHUNK_HOOK_BYTES.reset();
            }

            if (!sameLine.isEmpty()) {
                TactileWood.LOGGER.info("Tactile: Wood [PERF serveur 5s]   codecs par attachement : {}", sameLine);
            }
            if (treeDetail != null) {
                TactileWood.LOGGER.info("Tactile: Wood [PERF serveur 5s]   SCAN : {}", treeDetail[0]);
                TactileWood.LOGGER.info("Tactile: Wood [PERF serveur 5s]   SCAN par etape : {}", treeDetail[1]);
            }
        } else {
            WRITES_RAW.reset();
            WRITES_MERGED.reset();
            CHUNKS_SEEN.reset();
            CHUNKS_FRESH.reset();
            CHUNK_HOOK_NANOS.reset();
            CHUNK_HOOK_BYTES.reset();
        }
        // The window is reset whether or not it was logged, so every report covers only the time
        // since the previous one.
        CODEC_BY_NAME.clear();
        winTickSum = 0;
        winTickMax = 0;
        winTicks = 0;
        wDur = wCodec = wCodecEntries = wBake = wDef = wAdopt = 0;
        wReads = wWrites = wDefWrites = wAdoptChunks = 0;
    }
}
