/*
 * Accumulates the tree scan's per-step time and allocation, plus filling and carving counters, in
 * static LongAdders so concurrent scans can add without locking. A scan calls open to get a
 * cursor, or null when counting is off or the level is not a world-generation level. Each mark
 * charges the time and bytes since the previous mark to one step. scan counts a finished tree, and
 * drain, called by the server perf report, sums and resets everything into two report lines.
 */
package net.jaltator.wood;

import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.WorldGenLevel;

/**
 * Per-step breakdown of the tree scan: time and allocated bytes per step, plus leaf
 * and filling counters, drained into the server perf report.
 */
public final class WoodScanPerf {
    private WoodScanPerf() {}

    /** Step indices into the timing tables, in scan order. */
    public static final int FLOOD = 0;
    public static final int SPECIES = 1;
    public static final int TAGS = 2;
    public static final int OWNERSHIP = 3;
    public static final int STUMP = 4;
    public static final int MODEL = 5;
    public static final int SKELETON = 6;
    public static final int HIERARCHY = 7;
    public static final int LEAVES = 8;
    public static final int VINES = 9;
    public static final int CANOPY = 10;
    public static final int BRANCH_SCHEMA = 11;
    public static final int FOLIAGE_SCHEMA = 12;
    public static final int ARCHETYPE = 13;
    public static final int PROC_DETAIL = 14;
    public static final int GROWTH = 15;
    public static final int FILL_CANOPY = 16;
    public static final int TAIL = 17;

    /**
     * Indexed by the step constants above, so its 18 labels must stay in the same order as those
     * constants; its length sets COUNT.
     */
    private static final String[] NAMES = {
        "1.1 flood", "1.2 especes", "1.3 tags", "1.4 attribution", "1.5 souche",
        "-- modele", "1.6 squelette", "1.7 hierarchie", "1.8 feuilles", "1.9 lianes",
        "1.10 silhouette", "1.11 branchage", "1.12 gabarits", "-- archetype",
        "1.13 proc", "1.14 croissance", "1.15 feuillage", "-- queue"
    };
    private static final int COUNT = NAMES.length;
    private static final LongAdder[] NANOS = new LongAdder[COUNT];
    private static final LongAdder[] BYTES = new LongAdder[COUNT];
    static {
        for (int i = 0; i < COUNT; i++) {
            NANOS[i] = new LongAdder();
            BYTES[i] = new LongAdder();
        }
    }

    /** [1.13] root segments traced and surface probes (each probe reads up to 36 blocks). */
    public static final LongAdder ROOT_SEGMENTS = new LongAdder();
    public static final LongAdder SOLID_PROBES = new LongAdder();

    private static final LongAdder SCANS = new LongAdder();
    private static final LongAdder GROWN = new LongAdder();
    private static final LongAdder LEAVES_MEASURED = new LongAdder();
    private static final LongAdder CELLS_POSED = new LongAdder();
    // Detail of the [1.15] filling: which rule refuses cells.
    public static final LongAdder CELLS_TRIED = new LongAdder();
    public static final LongAdder CELLS_DUP = new LongAdder();
    public static final LongAdder CELLS_THIN = new LongAdder();
    public static final LongAdder CELLS_BUSY = new LongAdder();
    public static final LongAdder CELLS_FRONTIER = new LongAdder();
    /** [3.1] cells vacated by the carving, and how many of them were placed again at the
     *  same spot. */
    public static final LongAdder VACATED = new LongAdder();
    public static final LongAdder VACATED_REPLACED = new LongAdder();

    /**
     * The cursor holds the start time in slot 0 and the thread's allocated bytes in slot 1; slot 1
     * is -1 when allocation is not measurable. Returning null when unarmed lets mark skip all work
     * with a single check.
     */
    public static long[] open(LevelReader level) {
        return armed(level) ? new long[] {System.nanoTime(), WoodServerPerf.allocatedBytes()} : null;
    }

    /** Whether perf counting is on, without the level check. */
    public static boolean counting() {
        return WoodServerPerf.enabled;
    }

    // Only world-generation levels count; scans against other readers are skipped.
    public static boolean armed(LevelReader level) {
        return WoodServerPerf.enabled && level instanceof WorldGenLevel;
    }

    public static void rootSegment(LevelReader level) {
        if (armed(level)) ROOT_SEGMENTS.increment();
    }

    public static void solidProbe(LevelReader level) {
        if (armed(level)) SOLID_PROBES.increment();
    }

    public static void mark(int step, long[] cur) {
        if (cur == null) return;
        // The time since the previous mark (or since open) goes to this step, and the cursor then
        // moves on, so consecutive marks split the scan into steps without overlap.
        long t = System.nanoTime();
        NANOS[step].add(t - cur[0]);
        cur[0] = t;
        long b = WoodServerPerf.allocatedBytes();
        // Bytes are added only when both readings are valid, since -1 means not measurable. The
        // new reading is stored either way, so the next step starts from it.
        if (b >= 0 && cur[1] >= 0) BYTES[step].add(b - cur[1]);
        cur[1] = b;
    }

    /** Counts one scan with its measured leaves and posed cells. */
    public static void scan(LevelReader level, boolean grown, int leaves, int cells) {
        // Gated like the other counters, so scans on readers that are not world-generation levels
        // leave these totals at zero.
        if (!armed(level)) return;
        SCANS.increment();
        LEAVES_MEASURED.add(leaves);
        CELLS_POSED.add(cells);
        if (grown) GROWN.increment();
    }

    static boolean any() { return SCANS.sum() > 0; }

    // Drains the counters into two report lines: the totals, then the steps by time.
    static String[] drain() {
        // Floored at 1 so the per-tree divisions below cannot divide by zero, even when drain runs
        // without the any() check.
        long scans = Math.max(1, SCANS.sumThenReset());
        long grown = GROWN.sumThenReset();
        long[] ns = new long[COUNT], bs = new long[COUNT];
        long total = 0;
        for (int i = 0; i < COUNT; i++) {
            ns[i] = NANOS[i].sumThenReset();
            bs[i] = BYTES[i].sumThenReset();
            total += ns[i];
        }
        // Steps sorted by time, heaviest first.
        Integer[] order = new Integer[COUNT];
        for (int i = 0; i < COUNT; i++) order[i] = i;
        // Descending by nanoseconds, so the heaviest step is listed first in the second line.
        Arrays.sort(order, (a, b) -> Long.compare(ns[b], ns[a]));
        StringBuilder sb = new StringBuilder();
        for (int i : order) {
            // Steps that never ran this window are left out of the line.
            if (ns[i] == 0) continue;
            long shown = Math.max(1, total);
            // Example: a step totalling 30,000,000 ns out of 120,000,000 ns over 10 scans prints
            // "30 ms (25%, 3000 us + … Ko /arbre)"; the kilobytes are likewise divided by the scan
            // count.
            sb.append(sb.isEmpty() ? "" : " | ").append(NAMES[i]).append(' ')
                .append(ns[i] / 1_000_000L).append(" ms (").append(ns[i] * 100 / shown)
                .append("%, ").append(ns[i] / 1_000 / scans).append(" us + ")
                .append(bs[i] / 1024 / scans).append(" Ko /arbre)");
        }
        // Leaves measured vs cells posed, then the filling and carving counters.
        long meas = LEAVES_MEASURED.sumThenReset();
        long ret = CELLS_POSED.sumThenReset();
        long tried = CELLS_TRIED.sumThenReset();
        long dup = CELLS_DUP.sumThenReset();
        long thin = CELLS_THIN.sumThenReset();
        long busy = CELLS_BUSY.sumThenReset();
        long front = CELLS_FRONTIER.sumThenReset();
        long vac = VACATED.sumThenReset();
        long vacRe = VACATED_REPLACED.sumThenReset();
        long segs = ROOT_SEGMENTS.sumThenReset();
        long probes = SOLID_PROBES.sumThenReset();
        // The ratio is printed as an integer part and one tenth digit. For example, 400 measured
        // leaves and 1000 posed cells give 1000/400 = 2 and 10000/400 % 10 = 5, printed as "x2,5".
        String detail = String.format(
            "%d scans (%d grandis = %d%%), total ventile %d ms | FEUILLAGE : %d mesurees -> %d posees (x%d,%d ; %d posees/arbre) | "
                + "[1.13] %d segments de racine (%d/arbre), %d sondages de surface (%d/arbre, jusqu'a 36 lectures chacun)",
            scans, grown, grown * 100 / scans, total / 1_000_000,
            meas, ret, ret / Math.max(1, meas), ret * 10 / Math.max(1, meas) % 10, ret / scans,
            segs, segs / scans, probes, probes / scans)
            + String.format(" | [1.15] %d cellules tentees -> %d gardees (%d%%) ; refus : %d doublon, %d densite, %d occupee, %d frontiere",
                tried, ret, tried > 0 ? ret * 100 / tried : 0, dup, thin, busy, front)
            + String.format(" | [3.1] %d cases videes dont %d reposees au meme endroit (%d%%)",
                vac, vacRe, vac > 0 ? vacRe * 100 / vac : 0);
        // The totals line comes first and the per-step line second; the report logs them in that
        // order.
        return new String[] {detail, sb.toString()};
    }
}
