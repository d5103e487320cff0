package net.jaltator.wood.client;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.jaltator.wood.TactileWood;
import net.jaltator.wood.WoodServerPerf;
import net.jaltator.wood.registry.ModAttachments;

/**
 * Telemetrie client du feuillage. Active seulement avec
 * {@link WoodDebugParams#perfLogs} : toutes les 100 ticks, les compteurs sont
 * journalises puis remis a zero ; desactivee, ils sont simplement purges.
 *
 * <p>Les compteurs d'emission sont ecrits depuis les threads de maillage, d'ou
 * les atomiques ; les autres sont ecrits sur le tick client.</p>
 */
public final class WoodClientPerf {
    private WoodClientPerf() {}
    /**
     * Written and read only from tick(), on the client tick.
     */
    private static int ticks;

    // emission (threads de maillage, atomiques)
    static final AtomicLong EMIT_NANOS  = new AtomicLong();
    static final AtomicLong EMIT_COUNT  = new AtomicLong();
    /** La part des touffes dans {@link #EMIT_NANOS}. */
    static final AtomicLong TUFT_NANOS  = new AtomicLong();
    /** Temps passe dans le worker de scan. */
    static final AtomicLong SCAN_WORKER_NANOS = new AtomicLong();
    /** Feuillage modele : temps et nombre de feuilles. */
    static final LongAdder LEAF_NANOS =
            new LongAdder();
    /**
     * LongAdder spreads updates from many threads, and the window total is taken with
     * sumThenReset.
     */
    static final LongAdder LEAF_COUNT =
            new LongAdder();
    // scans (tick client)
    static long scanNanos, scanMaxNanos;
    static int  scanCount;
    // rescans identiques et raisons de mise en file
    static int  scanIdentical, queuedLoad, queuedBlock, queuedSettling, queuedForce;
    // re-mesh (tick client)
    static int  dirtyScan, dirtyRemark, dirtyRemarkSkipped, dirtyRemarkDeferred, dirtyLod;

    // file en attente et entrees purgees sans scan
    static int queueSize, queuePurged;
    // evenements de bloc : recus / retenus
    static int blockEvents, blockEventsKept;
    // depot des evenements de bloc par chunk
    public static int blockPendingMax, blockPending, blockDrained, blockDrainCapped, blockFolded;

    // worker de scan, ventile par etape
    /** Sonde de presence. */
    static final LongAdder SCAN_PROBE_NANOS = new LongAdder();
    static final LongAdder SCAN_PROBE_BYTES = new LongAdder();
    /** Flood des arbres. */
    static final LongAdder SCAN_FLOOD_NANOS = new LongAdder();
    static final LongAdder SCAN_FLOOD_BYTES = new LongAdder();
    static final LongAdder SCAN_FLOOD_COUNT = new LongAdder();
    /** Reutilisation des arbres non touches. */
    static final LongAdder SCAN_REUSE_NANOS = new LongAdder();
    static final LongAdder SCAN_REUSE_BYTES = new LongAdder();
    static final LongAdder SCAN_REUSE_COUNT = new LongAdder();
    /** Completude. */
    static final LongAdder SCAN_COMPLETE_NANOS = new LongAdder();
    static final LongAdder SCAN_COMPLETE_BYTES = new LongAdder();

    // pire boucle d'etablissement
    static int settleWorstHits, settleWorstTries;
    /** Le chunk de la pire boucle, et la raison du rescan. */
    static String settleWorstChunk = "", settleWorstWhy = "";
    // balayage LOD
    static long lodNanos, lodMaxNanos;
    static int  lodPasses;
    static long lodSectionsSeen;
    // passe de re-marquage
    static long remarkNanos, remarkMaxNanos;
    // pire application, avec sa taille
    static long applyMaxNanos;
    static int  applyMaxTrees, applyMaxSections;

    static boolean enabled() { return WoodDebugParams.perfLogs; }

    /** Appele a chaque tick client ; journalise et purge toutes les 100 ticks. */
    static void tick() {
        // Le meme drapeau pilote aussi la telemetrie serveur.
        WoodServerPerf.enabled = WoodDebugParams.perfLogs;
        // 100 client ticks is about 5 s at 20 ticks per second, matching the "5s" in the log
        // labels.
        if (++ticks < 100) return;
        ticks = 0;
        if (!WoodDebugParams.perfLogs) {
            // Desactive : purge sans journaliser.
            EMIT_NANOS.set(0L);
            EMIT_COUNT.set(0L);
            TUFT_NANOS.set(0L);
            SCAN_WORKER_NANOS.set(0L);
            LEAF_NANOS.reset();
            LEAF_COUNT.reset();
            for (java.util.concurrent.atomic.LongAdder ad : new java.util.concurrent.atomic.LongAdder[]{
                    SCAN_PROBE_NANOS, SCAN_PROBE_BYTES, SCAN_FLOOD_NANOS, SCAN_FLOOD_BYTES,
                    SCAN_FLOOD_COUNT, SCAN_REUSE_NANOS, SCAN_REUSE_BYTES, SCAN_REUSE_COUNT,
                    SCAN_COMPLETE_NANOS, SCAN_COMPLETE_BYTES}) ad.reset();
            ModAttachments.NET_DECODE_NANOS.set(0L);
            ModAttachments.NET_DECODE_COUNT.set(0L);
            reset();
            return;
        }
        // getAndSet reads and clears in one atomic step, so increments from meshing threads after
        // the read land in the next window.
        long em  = EMIT_NANOS.getAndSet(0L);
        long ec  = EMIT_COUNT.getAndSet(0L);
        long emL = TUFT_NANOS.getAndSet(0L);
        long leaf = LEAF_NANOS.sumThenReset();
        long leafN = LEAF_COUNT.sumThenReset();
        long netN = ModAttachments.NET_DECODE_NANOS.getAndSet(0L);
        long netC = ModAttachments.NET_DECODE_COUNT.getAndSet(0L);
        long scn = SCAN_WORKER_NANOS.getAndSet(0L);
        // When the window is empty, logging is skipped but the counters are still reset.
        if (scanCount == 0 && ec == 0L && leafN == 0L && netC == 0L && scn == 0L
                && dirtyScan + dirtyRemark + dirtyRemarkSkipped + dirtyLod == 0) {
            reset();
            return;
        }
        // Durations print as milliseconds plus one tenth. For example, scanMaxNanos 12_345_678
        // gives 12 and (123 % 10) = 3, shown as "12,3 ms".
        TactileWood.LOGGER.info(
            "Tactile: Wood [PERF client 5s] scans={} (tick {} ms + fond {} ms, pire tick {},{} ms) | "
                + "emission={} sections ({} ms cumules dont touffes {} ms, threads de maillage) | "
                + "feuillage modele : {} feuilles ({} ms cumules) | registres recus: {} ({} ms) | "
                + "re-mesh demandes : scan={} remark={} (evites {}, reportes {}) lod={}",
            scanCount, scanNanos / 1_000_000L,
            scn / 1_000_000L, scanMaxNanos / 1_000_000L, (scanMaxNanos / 100_000L) % 10L,
            ec, em / 1_000_000L, emL / 1_000_000L,
            leafN, leaf / 1_000_000L,
            netC, netN / 1_000_000L,
            dirtyScan, dirtyRemark, dirtyRemarkSkipped, dirtyRemarkDeferred, dirtyLod);
        // Rescan and per-chunk detail is printed only when at least one scan ran.
        if (scanCount > 0) {
            TactileWood.LOGGER.info(
                "Tactile: Wood [PERF client 5s]   rescan : {} scans appliques dont {} IDENTIQUES "
                    + "(memes arbres qu'avant) | mises en file : arrivee {}, bloc change {}, "
                    + "etablissement {}, re-recu {} | file en attente : {} (dont {} purgees sans scan) | "
                    + "evenements de bloc : {} (retenus {})",
                scanCount, scanIdentical, queuedLoad, queuedBlock, queuedSettling, queuedForce,
                queueSize, queuePurged, blockEvents, blockEventsKept);
            // The per-chunk average is integer division, guarded against zero chunks.
            TactileWood.LOGGER.info(
                "Tactile: Wood [PERF client 5s]   depot par chunk : {} au plus haut, {} restants | "
                    + "{} chunks traites ({} blocs replies, x{} par chunk) | drain a court de budget {} fois",
                blockPendingMax, blockPending, blockDrained, blockFolded,
                blockDrained > 0 ? blockFolded / blockDrained : 0, blockDrainCapped);
        }
        // Tick complet : balayage LOD, re-marquage et pire application.
        if (lodPasses > 0 || remarkNanos > 0L || applyMaxNanos > 0L) {
            TactileWood.LOGGER.info(
                "Tactile: Wood [PERF client 5s]   tick complet : balayage LOD {} ms sur {} passes "
                    + "(pire {},{} ms, {} sections vues) | passe de re-marquage {} ms (pire {},{} ms) | "
                    + "pire application : {},{} ms pour {} arbres / {} sections",
                lodNanos / 1_000_000L, lodPasses,
                lodMaxNanos / 1_000_000L, (lodMaxNanos / 100_000L) % 10L,
                lodSectionsSeen,
                remarkNanos / 1_000_000L, remarkMaxNanos / 1_000_000L, (remarkMaxNanos / 100_000L) % 10L,
                applyMaxNanos / 1_000_000L, (applyMaxNanos / 100_000L) % 10L,
                applyMaxTrees, applyMaxSections);
        }
        // Worker de scan, ventile en quatre etapes.
        {
            // Every stage adder is read and cleared before the test below, so they reset even when
            // their line is not logged.
            long fl = SCAN_FLOOD_COUNT.sumThenReset(), reu = SCAN_REUSE_COUNT.sumThenReset();
            long pB = SCAN_PROBE_BYTES.sumThenReset(), fB = SCAN_FLOOD_BYTES.sumThenReset();
            long rB = SCAN_REUSE_BYTES.sumThenReset(), cB = SCAN_COMPLETE_BYTES.sumThenReset();
            long pN = SCAN_PROBE_NANOS.sumThenReset(), fN = SCAN_FLOOD_NANOS.sumThenReset();
            long rN = SCAN_REUSE_NANOS.sumThenReset(), cN = SCAN_COMPLETE_NANOS.sumThenReset();
            // Shifts by 20 and 10 give MiB and KiB. For example, fB 3_145_728 is 3 Mo, and across
            // 6 floods that is 3072/6 = 512 Ko per tree.
            if (pB + fB + rB + cB > 0L || fl > 0L)
                TactileWood.LOGGER.info("Tactile: Wood [PERF client 5s]   worker de scan : "
                        + "sonde {} Mo / {} ms | flood {} Mo / {} ms ({} arbres, {} Ko piece) | "
                        + "reutilisation {} Mo / {} ms ({} arbres epargnes) | completude {} Mo / {} ms",
                        pB >> 20, pN / 1_000_000L, fB >> 20, fN / 1_000_000L, fl,
                        fl > 0L ? (fB >> 10) / fl : 0L,
                        rB >> 20, rN / 1_000_000L, reu, cB >> 20, cN / 1_000_000L);
        }
        // Printed only when a settling loop was recorded during the window.
        if (settleWorstHits > 0)
            TactileWood.LOGGER.info("Tactile: Wood [PERF client 5s]   pire boucle d'etablissement : "
                    + "chunk [{}] re-scanne {} fois (essai {}/100) — {}",
                    settleWorstChunk, settleWorstHits, settleWorstTries, settleWorstWhy);
        WoodFreezeProbe.report();
        reset();
    }

    private static void reset() {
        scanNanos = 0L;
        scanMaxNanos = 0L;
        scanCount = 0;
        scanIdentical = 0;
        queuedLoad = queuedBlock = queuedSettling = queuedForce = 0;
        dirtyScan = dirtyRemark = dirtyRemarkSkipped = dirtyRemarkDeferred = dirtyLod = 0;
        queuePurged = 0;
        blockEvents = blockEventsKept = 0;
        blockPendingMax = blockDrained = blockDrainCapped = blockFolded = 0;
        settleWorstHits = settleWorstTries = 0;
        settleWorstChunk = "";
        settleWorstWhy = "";
        // Clears the tree cache's settle watch too, on both the logged and the silent path.
        WoodTreeCache.resetSettleWatch();
        lodNanos = 0L;
        lodMaxNanos = 0L;
        lodPasses = 0;
        lodSectionsSeen = 0L;
        remarkNanos = 0L;
        remarkMaxNanos = 0L;
        applyMaxNanos = 0L;
        applyMaxTrees = 0;
        applyMaxSections = 0;
    }
}
