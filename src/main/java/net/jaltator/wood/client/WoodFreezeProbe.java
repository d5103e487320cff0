/*
 * Measures client frame timing, garbage-collection time and memory allocation, and writes them to
 * the log while the perf-logs debug flag is on. register hooks framePre onto each render-frame
 * start; framePre times the previous frame and passes it to record, which counts it in duration
 * buckets and keeps the three slowest frames. The first measured frame also starts a watchdog
 * thread that reads lastPre and dumps the render thread's stack when a frame stalls. Other code
 * feeds the LongAdder counters and per-frame totals through the public and package methods, and
 * report logs the window's figures and then resets them.
 */
package net.jaltator.wood.client;

import com.sun.management.ThreadMXBean;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.jaltator.wood.TactileWood;

/**
 * Client-side frame timing and allocation probe. Measures frame durations,
 * garbage-collection time and per-thread allocation, logs very long frames,
 * and runs a watchdog that dumps the render thread's stack when a frame stalls.
 */
public final class WoodFreezeProbe {

    /** Minimum frame duration for a frame to enter the worst-frames list. */
    private static final long SPIKE_NANOS = 15_000_000L;

    /** How many worst frames each report keeps. */
    private static final int KEPT = 3;

    private WoodFreezeProbe() {}

    /**
     * Fetched once; gcMillis and gcCount sum over this list on every call.
     */
    private static final List<GarbageCollectorMXBean> GC_BEANS = ManagementFactory.getGarbageCollectorMXBeans();

    /**
     * LongAdder counters can be bumped from several threads without locking; report drains each
     * with sumThenReset.
     */
    private static final LongAdder LEAF_BYTES = new LongAdder();
    private static final LongAdder LEAF_CALLS = new LongAdder();

    /** Extended thread bean, or null if the JVM does not provide allocation counters. */
    private static final ThreadMXBean THREADS =
            ManagementFactory.getThreadMXBean() instanceof ThreadMXBean b ? b : null;

    /**
     * Bytes, call counts and nanoseconds for each measured path, accumulated between reports.
     */
    private static final LongAdder COLOR_BYTES = new LongAdder();
    private static final LongAdder COLOR_CALLS = new LongAdder();
    private static final LongAdder EMIT_BYTES = new LongAdder();
    private static final LongAdder DELEGATE_BYTES = new LongAdder();
    private static final LongAdder TINT_BYTES = new LongAdder();
    private static final LongAdder TINT_CALLS = new LongAdder();
    private static final LongAdder TINT_VANILLA_BYTES = new LongAdder();
    private static final LongAdder TINT_HITS = new LongAdder();
    private static final LongAdder HANDLER_BYTES = new LongAdder();
    private static final LongAdder HANDLER_NANOS = new LongAdder();
    private static final LongAdder HANDLER_CALLS = new LongAdder();
    private static final LongAdder DRAIN_BYTES = new LongAdder();
    private static final LongAdder DRAIN_NANOS = new LongAdder();
    private static final LongAdder TICK_BYTES = new LongAdder();

    // Per-thread allocation totals from the previous report, used to compute deltas.
    private static long[] lastIds = new long[0];
    /**
     * Parallel to lastIds: index i holds the allocation total of thread lastIds[i] at the previous
     * report.
     */
    private static long[] lastBytes = new long[0];

    /**
     * Start time of the current frame, or 0 when no frame is being timed. It is volatile because
     * the watchdog thread reads it.
     */
    private static volatile long lastPre;
    /**
     * Set by the first measured frame and never cleared, so the watchdog is started only once.
     */
    private static volatile Thread renderThread;
    /**
     * Frame start of the last stack dump, so one stalled frame is dumped at most once.
     */
    private static volatile long lastShot;

    /**
     * Collector time at frame start, and the tick time and marked-section count added during the
     * frame; framePre resets all three.
     */
    private static long frameGcMs;
    private static long frameTickNanos;
    private static int frameMarked;

    /**
     * Window totals that report logs and then clears.
     */
    private static int frames;
    private static long frameSumNanos;
    private static int over10;
    private static int over20;
    private static int over50;
    private static long winGcMs;
    private static long winGcCount;

    /**
     * Parallel arrays for the slowest frames, kept in descending order of duration; an empty slot
     * has duration 0.
     */
    private static final long[] worstNanos = new long[KEPT];
    private static final long[] worstGcMs = new long[KEPT];
    private static final long[] worstTickNanos = new long[KEPT];
    private static final int[] worstMarked = new int[KEPT];

    /** Allocated bytes of the current thread, -1 if the JVM cannot say. */
    public static long allocatedBytes() {
        // getCurrentThreadAllocatedBytes reports a running total, so callers take the difference
        // between two calls to get one path's cost.
        return THREADS == null ? -1L : THREADS.getCurrentThreadAllocatedBytes();
    }

    static void leafAlloc(long bytes) {
        LEAF_BYTES.add(bytes);
        LEAF_CALLS.increment();
    }

    public static boolean measuring() {
        // True only when perf logs are enabled and the JVM exposes per-thread allocation counters.
        return WoodDebugParams.perfLogs && THREADS != null;
    }

    public static void delegateAlloc(long bytes) {
        DELEGATE_BYTES.add(bytes);
    }

    public static void tintHit() {
        // A hit is counted only while measuring, unlike the alloc methods, which add
        // unconditionally.
        if (measuring()) {
            TINT_HITS.increment();
        }
    }

    public static void tintAlloc(long bytes, long vanillaBytes) {
        TINT_BYTES.add(bytes);
        TINT_CALLS.increment();
        if (vanillaBytes > 0L) {
            // Only positive vanilla amounts are added, so a -1 from allocatedBytes is not counted.
            TINT_VANILLA_BYTES.add(vanillaBytes);
        }
    }

    public static void colorAlloc(long bytes) {
        COLOR_BYTES.add(bytes);
        COLOR_CALLS.increment();
    }

    static void emitAlloc(long bytes) {
        EMIT_BYTES.add(bytes);
    }

    public static void handlerAlloc(long bytes, long nanos) {
        HANDLER_BYTES.add(bytes);
        HANDLER_NANOS.add(nanos);
        HANDLER_CALLS.increment();
    }

    public static void drainAlloc(long bytes, long nanos) {
        DRAIN_BYTES.add(bytes);
        DRAIN_NANOS.add(nanos);
    }

    public static void tickAlloc(long bytes) {
        TICK_BYTES.add(bytes);
    }

    private static long previousBytesOf(long id) {
        // Linear search of the previous snapshot; returns -1 for a thread that did not exist at
        // the last report.
        for (var i = 0; i < lastIds.length; i++) {
            if (lastIds[i] == id) return lastBytes[i];
        }
        return -1L;
    }

    public static void register() {
        // framePre runs at the start of every rendered frame, so each call closes the previous
        // frame.
        NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Pre e) -> framePre());
    }

    /** Total milliseconds all garbage collectors have spent collecting. */
    private static long gcMillis() {
        long total = 0;

        for (var bean : GC_BEANS) {
            var m = bean.getCollectionTime();
            // getCollectionTime returns -1 when a collector does not report time, so only positive
            // values are summed.
            if (m > 0) total += m;
        }

        return total;
    }

    /** Total number of collections across all garbage collectors. */
    private static long gcCount() {
        long total = 0;

        for (var bean : GC_BEANS) {
            var c = bean.getCollectionCount();
            // Same guard as gcMillis, for collection counts.
            if (c > 0) total += c;
        }

        return total;
    }

    private static void framePre() {
        if (!WoodDebugParams.perfLogs) {
            // Clearing lastPre stops the watchdog, and the first frame after re-enabling is not
            // timed against a stale start.
            lastPre = 0L;
            return;
        }

        var now = System.nanoTime();
        if (renderThread == null) {
            renderThread = Thread.currentThread();
            // Both happen on the first frame with perf logs on, capturing the thread that renders.
            startWatchdog();
        }

        // Frame duration is the gap between two frame starts. GC time for the frame is the current
        // collector total minus the total saved at the previous start.
        if (lastPre != 0L) record(now - lastPre, gcMillis() - frameGcMs);

        lastPre = now;
        // The baselines are saved after record, so the next frame starts from zero tick time and
        // zero marked sections.
        frameGcMs = gcMillis();
        frameTickNanos = 0L;
        frameMarked = 0;
    }

    /** Logs the render thread's stack once per frame that has been running for at least 250 ms. */
    private static void startWatchdog() {
        var w = new Thread(() -> {
            while (true) {
                // Polls every 50 ms and exits if interrupted.
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }

                var rt = renderThread;
                var pre = lastPre;
                // Skips while logging is off or no frame start is known.
                if (!WoodDebugParams.perfLogs || rt == null || pre == 0L) continue;

                var stalled = System.nanoTime() - pre;
                // Example: a frame that started 300 ms ago passes the 250 ms threshold. It is
                // dumped once, then lastShot equals pre until a new frame starts.
                if (stalled < 250_000_000L || pre == lastShot) continue;
                lastShot = pre;

                var stack = rt.getStackTrace();
                var out = new StringBuilder();

                // Logs at most the top 18 stack frames.
                for (var i = 0; i < Math.min(18, stack.length); i++) out.append("\n      at ").append(stack[i]);

                TactileWood.LOGGER.warn("Tactile: Wood [GEL] fil de rendu bloque depuis {} ms — pile :{}", stalled / 1_000_000, out);
            }
        }, "TactileWood-Watchdog");

        // A daemon thread does not keep the JVM running at exit. Maximum priority lets it wake
        // even when the render thread is busy.
        w.setDaemon(true);
        w.setPriority(Thread.MAX_PRIORITY);
        w.start();
    }

    private static void record(long ns, long gc) {
        frames++;
        frameSumNanos += ns;

        // Frames of 60 ms or more are logged as they happen, with that frame's GC, tick and marked
        // counts.
        if (ns >= 60_000_000L)
            TactileWood.LOGGER.warn("Tactile: Wood [GEL] image de {} ms — GC {} ms, notre tick {} ms, sections marquees {}",
                    ns / 1_000_000, gc, frameTickNanos / 1_000_000, frameMarked);

        // Buckets are exclusive: a 35 ms frame counts only in over20.
        if (ns > 50_000_000L) over50++;
        else if (ns > 20_000_000L) over20++;
        else if (ns > 10_000_000L) over10++;

        // Frames under 15 ms, or no longer than the shortest kept frame, cannot enter the list.
        if (ns < SPIKE_NANOS || ns <= worstNanos[KEPT - 1]) return;

        // Insertion into the descending worst-frames list.
        int i;
        // Example: the list [40, 30, 20] ms and a 35 ms frame. 20 is dropped, 30 moves down to
        // slot 2, and 35 goes into slot 1, giving [40, 35, 30].
        for (i = KEPT - 1; i > 0 && worstNanos[i - 1] < ns; i--) {
            worstNanos[i] = worstNanos[i - 1];
            worstGcMs[i] = worstGcMs[i - 1];
            worstTickNanos[i] = worstTickNanos[i - 1];
            worstMarked[i] = worstMarked[i - 1];
        }
        worstNanos[i] = ns;
        worstGcMs[i] = gc;
        worstTickNanos[i] = frameTickNanos;
        worstMarked[i] = frameMarked;
    }

    private static String threadName(long id) {
        // Id 0 fills an unused top-three slot when fewer than three threads allocated.
        if (id == 0L) return "-";
        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(id);
        // A thread that has ended since the snapshot has no ThreadInfo.
        return info == null ? "?" : info.getThreadName();
    }

    static void tickCost(long nanos) {
        frameTickNanos += nanos;
    }

    static void marked(int n) {
        frameMarked += n;
    }

    static void report() {
        // The GC baseline moves forward even when no frames were recorded, so the next report
        // covers only its own window.
        var gcMs = gcMillis();
        var gcN = gcCount();
        var dGc = gcMs - winGcMs;
        var dGcN = gcN - winGcCount;
        winGcMs = gcMs;
        winGcCount = gcN;
        // With no frames, the counters below are left as they are and carry over to the next
        // report.
        if (frames == 0) return;

        var rt = Runtime.getRuntime();
        // Subtraction binds tighter than the shift, so used bytes become MiB: 3,221,225,472 bytes
        // gives 3072.
        var usedMo = rt.totalMemory() - rt.freeMemory() >> 20;
        TactileWood.LOGGER.info("Tactile: Wood [PERF client 5s]   images : {} ({} ms de moyenne) | pointes : {} au-dessus de 50 ms, {} de 20-50, {} de 10-20 | GC : {} collectes, {} ms | tas {} Mo",
                frames, frameSumNanos / Math.max(1, frames) / 1_000_000, over50, over20, over10, dGcN, dGc, usedMo);

        // Stops at the first empty slot, since the list is filled from the front.
        for (var i = 0; i < KEPT && worstNanos[i] > 0L; i++) {
            // Time not explained by GC or tick, in whole ms. Example: a 48 ms frame with 20 ms of
            // GC and 5 ms of tick gives 23 ms.
            var other = worstNanos[i] / 1_000_000 - worstGcMs[i] - worstTickNanos[i] / 1_000_000;
            TactileWood.LOGGER.info("Tactile: Wood [PERF client 5s]     pointe {} ms = GC {} ms + notre tick {} ms + rendu/reste {} ms ({} sections marquees dans cette image)",
                    worstNanos[i] / 1_000_000, worstGcMs[i], worstTickNanos[i] / 1_000_000, other, worstMarked[i]);
        }

        var leafBytes = LEAF_BYTES.sumThenReset();
        var leafCalls = LEAF_CALLS.sumThenReset();
        var colorBytes = COLOR_BYTES.sumThenReset();
        var colorCalls = COLOR_CALLS.sumThenReset();
        var emitBytes = EMIT_BYTES.sumThenReset();
        var delegateBytes = DELEGATE_BYTES.sumThenReset();

        if (THREADS != null) {
            var ids = THREADS.getAllThreadIds();
            var bytes = THREADS.getThreadAllocatedBytes(ids);
            long total = 0, b1 = 0, b2 = 0, b3 = 0, i1 = 0, i2 = 0, i3 = 0;
            var rtThread = renderThread;
            var rtId = rtThread == null ? -1L : rtThread.threadId();
            long rtDelta = 0;

            // Allocation since the previous report, per thread, keeping the top three.
            for (var i = 0; i < ids.length; i++) {
                var prev = previousBytesOf(ids[i]);
                // A new thread, or a counter that went down, counts as zero. Example: 10,000,000
                // bytes before and 14,194,304 now gives a 4,194,304-byte delta, shown as 4 MB.
                var d = prev >= 0L && bytes[i] >= prev ? bytes[i] - prev : 0L;
                total += d;
                if (ids[i] == rtId) rtDelta = d;

                // Keeps the top three deltas and their thread ids by shifting lower places down,
                // without sorting.
                if (d > b1) {
                    b3 = b2; i3 = i2;
                    b2 = b1; i2 = i1;
                    b1 = d; i1 = ids[i];
                } else if (d > b2) {
                    b3 = b2; i3 = i2;
                    b2 = d; i2 = ids[i];
                } else if (d > b3) {
                    b3 = d; i3 = ids[i];
                }
            }
            // The current snapshot becomes the baseline for the next report's deltas.
            lastIds = ids;
            lastBytes = bytes;

            if (total > 0L) {
                TactileWood.LOGGER.info("Tactile: Wood [PERF client 5s]   ALLOCATION : {} Mo/5s au total | top 3 threads : {} ({} Mo), {} ({} Mo), {} ({} Mo)",
                        total >> 20, threadName(i1), b1 >> 20, threadName(i2), b2 >> 20, threadName(i3), b3 >> 20);
                // The share is the four measured paths' bytes over all threads' bytes, with a
                // floor of 1 to avoid division by zero.
                TactileWood.LOGGER.info("Tactile: Wood [PERF client 5s]     dont NOS chemins mesures : feuille {} Mo ({} appels, {} o), couleur par quad {} Mo ({} appels, {} o) dont fournisseur D'ORIGINE {} Mo, emission de section {} Mo — soit {} % du total",
                        leafBytes >> 20, leafCalls, leafCalls > 0L ? leafBytes / leafCalls : 0L,
                        colorBytes >> 20, colorCalls, colorCalls > 0L ? colorBytes / colorCalls : 0L,
                        delegateBytes >> 20, emitBytes >> 20,
                        (leafBytes + colorBytes + emitBytes + delegateBytes) * 100L / Math.max(1L, total));

                // These counters are drained only when some allocation was seen; otherwise they
                // keep accumulating.
                var handlerBytes = HANDLER_BYTES.sumThenReset();
                var handlerNanos = HANDLER_NANOS.sumThenReset();
                var handlerCalls = HANDLER_CALLS.sumThenReset();
                var drainBytes = DRAIN_BYTES.sumThenReset();
                var drainNanos = DRAIN_NANOS.sumThenReset();
                var tickBytes = TICK_BYTES.sumThenReset();
                // Drain bytes are counted inside tick bytes, so the rest of the tick is their
                // difference, floored at zero.
                var restTick = Math.max(0L, tickBytes - drainBytes);
                var ours = handlerBytes + tickBytes;
                TactileWood.LOGGER.info("Tactile: Wood [PERF client 5s]     FIL DE RENDU : {} Mo alloues, dont NOUS {} Mo ({} %) | handler de bloc {} Mo / {} ms / {} appels ({} o, {} us par appel) | drain {} Mo / {} ms | reste du tick {} Mo",
                        rtDelta >> 20, ours >> 20, ours * 100L / Math.max(1L, rtDelta),
                        handlerBytes >> 20, handlerNanos / 1_000_000, handlerCalls,
                        handlerCalls > 0L ? handlerBytes / handlerCalls : 0L,
                        handlerCalls > 0L ? handlerNanos / handlerCalls / 1_000 : 0L,
                        drainBytes >> 20, drainNanos / 1_000_000, restTick >> 20);

                var tintBytes = TINT_BYTES.sumThenReset();
                var tintCalls = TINT_CALLS.sumThenReset();
                var tintVanilla = TINT_VANILLA_BYTES.sumThenReset();
                var tintHits = TINT_HITS.sumThenReset();
                // Tint figures are logged only when there was some tint activity.
                if (tintCalls > 0L || tintHits > 0L) {
                    TactileWood.LOGGER.info("Tactile: Wood [PERF client 5s]     dont NOTRE source de teinte : {} Mo ({} calculs, {} o) — dont vanilla enveloppee {} Mo, donc A NOUS {} Mo | {} servis de memoire ({} %)",
                            tintBytes >> 20, tintCalls, tintCalls > 0L ? tintBytes / tintCalls : 0L,
                            tintVanilla >> 20, Math.max(0L, tintBytes - tintVanilla) >> 20, tintHits,
                            tintHits * 100L / Math.max(1L, tintHits + tintCalls));
                }
            }
        }

        TactileWood.LOGGER.info("Tactile: Wood [PERF client 5s]   registres : {} | {}", WoodSectionIndex.debugSizes(),
                WoodTreeCache.debugSizes());

        // Window counters are cleared here; the adders were cleared where they were read.
        frames = 0;
        frameSumNanos = 0L;
        over10 = 0;
        over20 = 0;
        over50 = 0;
        Arrays.fill(worstNanos, 0L);
        Arrays.fill(worstGcMs, 0L);
        Arrays.fill(worstTickNanos, 0L);
        Arrays.fill(worstMarked, 0);
    }
}
