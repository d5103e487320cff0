/*
 * Declares the per-chunk data attachments for the tree system and the codecs that store them on
 * disk and send them to clients. Each attachment is registered through one DeferredRegister, and
 * the rest of the mod reads and writes chunk data through the returned Suppliers. The large disk
 * formats (logs, leaves, originals) are packed into flat long or int arrays. Older record-list
 * layouts are still accepted on read through withAlternative. The logs, leaves, originals and
 * pending-writes disk codecs are wrapped by timed, which adds to the shared atomic counters and
 * reports each call to WoodServerPerf. The log and leaf network codecs share one layout: an owner
 * dictionary, an absolute base position, then ZigZag deltas, built from writeZig/readZig and
 * writeOwnerDict/readOwnerDict.
 */
package net.jaltator.wood.registry;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Attaches de chunk du mod (index des arbres, coupe, repousse, blocs d'origine) et leurs codecs
 * disque et reseau.
 */
public final class ModAttachments {

    /**
     * Only static registrations and codecs live here, so the class cannot be instantiated.
     */
    private ModAttachments() {
    }
    

    /**
     * Every attachment below is created through this register under the tactilewood namespace.
     * Each Supplier it returns yields its AttachmentType only once registration has run.
     */
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "tactilewood");

    /** Cumul ns encode/decode (disque), alimente par {@link #timed}. */
    public static final java.util.concurrent.atomic.AtomicLong DISK_ENCODE_NANOS  = new java.util.concurrent.atomic.AtomicLong();
    /**
     * These totals are summed over every call of every timed codec, whether the call succeeded or
     * failed. Nothing in this class resets them.
     */
    public static final java.util.concurrent.atomic.AtomicLong DISK_DECODE_NANOS  = new java.util.concurrent.atomic.AtomicLong();
    /** Cumul ns et nombre de decodages reseau des flux compacts. */
    public static final java.util.concurrent.atomic.AtomicLong NET_DECODE_NANOS   = new java.util.concurrent.atomic.AtomicLong();
    /**
     * The finally blocks of LOGS_COMPACT_STREAM and CLAIMS_COMPACT_STREAM bump both network
     * counters together. Dividing nanos by count therefore gives a mean decode time that includes
     * empty maps and decodes that threw.
     */
    public static final java.util.concurrent.atomic.AtomicLong NET_DECODE_COUNT   = new java.util.concurrent.atomic.AtomicLong();

    /**
     * Enveloppe un codec pour mesurer le temps et la memoire allouee de chaque encode/decode,
     * rapportes a WoodServerPerf avec la taille de la valeur (-1 si inconnue).
     */
    private static <T> Codec<T> timed(final String name, final Codec<T> delegate, final ToIntFunction<T> size) {
        // The wrapper only measures around the delegate: the value or DataResult returned is
        // exactly the delegate's. Any exception still propagates, after the finally block has
        // reported.
        return new Codec<T>() {
            @Override
            public <O> DataResult<Pair<T, O>> decode(final DynamicOps<O> ops, final O input) {
                final long b = net.jaltator.wood.WoodServerPerf.allocatedBytes();
                final long t = System.nanoTime();
                DataResult<Pair<T, O>> r = null;
                // Assigning r inside the return expression lets the finally block see the result.
                // If the delegate throws, r stays null and the reported size is -1. An error
                // DataResult has an empty result(), so it also reports -1.
                try { return r = delegate.decode(ops, input); }
                finally {
                    final long ns = System.nanoTime() - t;
                    DISK_DECODE_NANOS.addAndGet(ns);
                    // Size of the decoded object. -1 = failure.
                    final T o = r == null ? null : r.result().map(Pair::getFirst).orElse(null);
                    // The trailing true marks a decode; the encode path passes false. Both report
                    // allocation through alloc, which may give -1.
                    net.jaltator.wood.WoodServerPerf.codec(name, ns, alloc(b), o == null ? -1 : size.applyAsInt(o), true);
                }
            }
            @Override
            public <O> DataResult<O> encode(final T input, final DynamicOps<O> ops, final O prefix) {
                final long b = net.jaltator.wood.WoodServerPerf.allocatedBytes();
                final long t = System.nanoTime();
                try { return delegate.encode(input, ops, prefix); }
                finally {
                    final long ns = System.nanoTime() - t;
                    DISK_ENCODE_NANOS.addAndGet(ns);
                    // The size comes from the value being encoded, not from the output, so it is
                    // reported even when encoding yields an error result.
                    net.jaltator.wood.WoodServerPerf.codec(name, ns, alloc(b), input == null ? -1 : size.applyAsInt(input), false);
                }
            }
        };
    }

    /** Octets alloues depuis la mesure {@code b} ; -1 si la mesure n'est pas disponible. */
    private static long alloc(final long b) {
        // A negative reading means allocation counting is unavailable. For example, b = 1000 and e
        // = 1800 give 800, while b = -1 or e = -1 give -1.
        if (b < 0) return -1L;
        final long e = net.jaltator.wood.WoodServerPerf.allocatedBytes();
        return e < 0 ? -1L : e - b;
    }
    /** Nombre total de claims (couples feuille/owner) de la map. */
    private static int claimCount(final java.util.Map<Long, long[]> m) {
        // Counts owner entries, not leaves: {A: [1, 2], B: [3]} gives 3. This is the size that
        // timed reports for tree_leaves.
        int n = 0; for (final long[] o : m.values()) n += o.length; return n;
    }

    /**
     * Passed as should-serialize predicates, so an empty collection or map is not written into the
     * chunk's saved data.
     */
    private static final Predicate<Collection<?>> NOT_EMPTY = c -> !c.isEmpty();
    private static final Predicate<java.util.Map<?, ?>> MAP_NOT_EMPTY = m -> !m.isEmpty();

    // ── Racines (Set<Long>) ──
    private static final StreamCodec<io.netty.buffer.ByteBuf, Set<Long>> ROOTS_STREAM =
            ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list())
                    .map(list -> new HashSet<>(list), set -> new ArrayList<>(set));

    /**
     * Root positions are kept as packed longs. On disk they are a list under roots; on the network
     * they go through ROOTS_STREAM. A Set is rebuilt from the list on both paths, so duplicates
     * collapse and element order is not preserved.
     */
    public static final Supplier<AttachmentType<Set<Long>>> TREE_ROOTS =
            ATTACHMENT_TYPES.register("tree_roots",
                    () -> AttachmentType.builder(() -> (Set<Long>) new HashSet<Long>())
                            .serialize(Codec.LONG.listOf()
                                    .xmap(list -> new HashSet<>(list), set -> new ArrayList<>(set)).fieldOf("roots"), NOT_EMPTY)
                            .sync(ROOTS_STREAM)
                            .build());

    // ── Cas par racine (Map<rootPos, nom>) ──
    private record RootCase(long pos, String name) {
        /**
         * Uses one-letter keys p and c per entry. It serves only as the list element of
         * TREE_CASES_CODEC.
         */
        static final Codec<RootCase> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("p").forGetter(RootCase::pos),
                Codec.STRING.fieldOf("c").forGetter(RootCase::name)).apply(i, RootCase::new));
    }

    /**
     * Positions are written as fixed 8-byte longs rather than VAR_LONG. Entries follow the map's
     * iteration order, and decode reads exactly the count written first.
     */
    private static final StreamCodec<io.netty.buffer.ByteBuf, java.util.Map<Long, String>> CASES_STREAM =
            // VarInt pour la taille, puis paires (long brut, chaine UTF-8)
            new StreamCodec<io.netty.buffer.ByteBuf, java.util.Map<Long, String>>() {
                @Override
                public java.util.Map<Long, String> decode(final io.netty.buffer.ByteBuf buf) {
                    final int n = ByteBufCodecs.VAR_INT.decode(buf);
                    // Capacity is at least 4, so an empty or tiny map still gets a small table.
                    final java.util.Map<Long, String> map = new HashMap<>(Math.max(4, n));
                    for (int i = 0; i < n; i++)
                        map.put(buf.readLong(), ByteBufCodecs.STRING_UTF8.decode(buf));
                    return map;
                }
                @Override
                public void encode(final io.netty.buffer.ByteBuf buf, final java.util.Map<Long, String> map) {
                    ByteBufCodecs.VAR_INT.encode(buf, map.size());
                    map.forEach((k, v) -> { buf.writeLong(k); ByteBufCodecs.STRING_UTF8.encode(buf, v); });
                }
            };

    /**
     * On decode, a list that names the same position twice keeps the later name, because put
     * overwrites. Encode emits one RootCase per map entry.
     */
    private static final Codec<java.util.Map<Long, String>> TREE_CASES_CODEC =
            RootCase.CODEC.listOf().xmap(
                    list -> { final java.util.Map<Long, String> m = new HashMap<>(list.size());
                              for (final RootCase e : list) m.put(e.pos(), e.name()); return m; },
                    map -> { final List<RootCase> l = new ArrayList<>(map.size());
                             map.forEach((k, v) -> l.add(new RootCase(k, v))); return l; });

    /**
     * Default is an empty HashMap. It is written under cases only when non-empty and synced
     * through CASES_STREAM.
     */
    public static final Supplier<AttachmentType<java.util.Map<Long, String>>> TREE_CASES =
            ATTACHMENT_TYPES.register("tree_cases",
                    () -> AttachmentType.builder(() -> (java.util.Map<Long, String>) new HashMap<Long, String>())
                            .serialize(TREE_CASES_CODEC.fieldOf("cases"), MAP_NOT_EMPTY)
                            .sync(CASES_STREAM)
                            .build());

    // ── Modeles par racine (Map<rootPos, ref>) ─────────────────────────────────────────────────
    private record RootModel(long pos, String ref) {
        /**
         * Same shape as RootCase, but the second field is stored under the key m.
         */
        static final Codec<RootModel> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("p").forGetter(RootModel::pos),
                Codec.STRING.fieldOf("m").forGetter(RootModel::ref)).apply(i, RootModel::new));
    }

    /**
     * Same list-to-map conversion as TREE_CASES_CODEC: a repeated position keeps its last ref.
     */
    private static final Codec<java.util.Map<Long, String>> TREE_MODELS_CODEC =
            RootModel.CODEC.listOf().xmap(
                    list -> { final java.util.Map<Long, String> m = new HashMap<>(list.size());
                              for (final RootModel e : list) m.put(e.pos(), e.ref()); return m; },
                    map -> { final List<RootModel> l = new ArrayList<>(map.size());
                             map.forEach((k, v) -> l.add(new RootModel(k, v))); return l; });

    /**
     * Only the disk field name models and the element key m differ from TREE_CASES. Both the
     * default value and the empty-map rule are the same.
     */
    public static final Supplier<AttachmentType<java.util.Map<Long, String>>> TREE_MODELS =
            ATTACHMENT_TYPES.register("tree_models",
                    () -> AttachmentType.builder(() -> (java.util.Map<Long, String>) new HashMap<Long, String>())
                            .serialize(TREE_MODELS_CODEC.fieldOf("models"), MAP_NOT_EMPTY)
                            // meme format reseau que TREE_CASES (Map<Long, String>)
                            .sync(CASES_STREAM)
                            .build());

    // ── Entrees feuille plates (p + owner) ───────────────────────────────────
    private record LeafOwner(long pos, long owner) {
        /**
         * One record per position/owner pair. It is shared by the legacy log list format and the
         * list form of the leaf claims.
         */
        static final Codec<LeafOwner> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("p").forGetter(LeafOwner::pos),
                Codec.LONG.fieldOf("o").forGetter(LeafOwner::owner)).apply(i, LeafOwner::new));
    }
    /** Ancien format disque (liste p/o), encore accepte en lecture. */
    private static final Codec<Map<Long, Long>> LEAF_OWNERS_CODEC = LeafOwner.CODEC.listOf().xmap(
            list -> { final Long2LongOpenHashMap m = new Long2LongOpenHashMap(list.size());
                      // The legacy list decodes into a Long2LongOpenHashMap, so a repeated
                      // position keeps the later owner.
                      for (final LeafOwner e : list) m.put(e.pos(), e.owner()); return m; },
            map -> { final List<LeafOwner> l = new ArrayList<>(map.size());
                     map.forEach((k, v) -> l.add(new LeafOwner(k, v))); return l; });
    /** Format disque compact : paires {@code [k, v, k, v, ...]} dans un tableau de longs. */
    private static final Codec<Map<Long, Long>> LOG_OWNERS_PACKED =
            Codec.LONG_STREAM.xmap(
                    stream -> {
                        // The array alternates position and owner: [P1, O1, P2, O2] gives {P1: O1,
                        // P2: O2}. The i + 1 < length guard drops a trailing unpaired value.
                        final long[] a = stream.toArray();
                        // Half the array length is the expected entry count; the minimum of 4
                        // covers empty input.
                        final Long2LongOpenHashMap m = new Long2LongOpenHashMap(Math.max(4, a.length / 2));
                        for (int i = 0; i + 1 < a.length; i += 2) m.put(a[i], a[i + 1]);
                        return m; },
                    map -> {
                        final LongStream.Builder b = LongStream.builder();
                        // Each entry adds its key and then its value, matching the pair order the
                        // decoder reads back.
                        map.forEach((k, v) -> { b.add(k); b.add(v); });
                        return b.build(); });
    /** LOGS sur disque : PACKED en ecriture, LOG_OWNERS_PACKED ou LEAF_OWNERS_CODEC en lecture. */
    private static final Codec<Map<Long, Long>> LOG_OWNERS_DISK =
            Codec.withAlternative(LOG_OWNERS_PACKED, LEAF_OWNERS_CODEC);

    // ZigZag sur VAR_INT : les petits deltas, positifs ou negatifs, tiennent sur peu d'octets.
    private static void writeZig(final io.netty.buffer.ByteBuf buf, final int v) {
        // Maps 0, -1, 1, -2, 2 to 0, 1, 2, 3, 4. For example, v = -2 gives (-4) ^ (-1) = 3 and v =
        // 1 gives 2 ^ 0 = 2, so a small negative delta avoids the five bytes a negative VAR_INT
        // takes.
        ByteBufCodecs.VAR_INT.encode(buf, (v << 1) ^ (v >> 31));
    }
    private static int readZig(final io.netty.buffer.ByteBuf buf) {
        final int u = ByteBufCodecs.VAR_INT.decode(buf);
        // Inverse of writeZig: u = 3 gives 1 ^ -1 = -2, and u = 2 gives 1 ^ 0 = 1.
        return (u >>> 1) ^ -(u & 1);
    }
    /** Ecrit le dictionnaire des owners distincts (ordre d'apparition) et rend leur index. */
    private static Map<Long, Integer> writeOwnerDict(final io.netty.buffer.ByteBuf buf, final Iterable<Long> owners) {
        // Owners get indices in order of first appearance. For example, [7, 9, 7] yields dict [7,
        // 9] and idx {7: 0, 9: 1}, written as count 2 then 7 and 9 as VAR_LONG. Callers must then
        // write each owner as its index.
        final List<Long> dict = new ArrayList<>();
        final Map<Long, Integer> idx = new HashMap<>();
        for (final Long o : owners)
            if (idx.putIfAbsent(o, dict.size()) == null) dict.add(o);
        ByteBufCodecs.VAR_INT.encode(buf, dict.size());
        for (final Long o : dict) ByteBufCodecs.VAR_LONG.encode(buf, o);
        return idx;
    }
    private static long[] readOwnerDict(final io.netty.buffer.ByteBuf buf) {
        // Returns owners in written order, so a later index i read from the stream selects
        // dict[i].
        final int n = ByteBufCodecs.VAR_INT.decode(buf);
        final long[] dict = new long[n];
        for (int i = 0; i < n; i++) dict[i] = ByteBufCodecs.VAR_LONG.decode(buf);
        return dict;
    }

    /** Flux reseau compact : base = premiere position, deltas ZigZag, puis index dans le
     *  dictionnaire des owners. */
    private static final StreamCodec<io.netty.buffer.ByteBuf, Map<Long, Long>> LOGS_COMPACT_STREAM =
            new StreamCodec<io.netty.buffer.ByteBuf, Map<Long, Long>>() {
                @Override
                public Map<Long, Long> decode(final io.netty.buffer.ByteBuf buf) {
                    // Timing covers the whole decode, including the empty-map early return and any
                    // exception.
                    final long t0 = System.nanoTime();
                    try {
                        // The read order must mirror encode: count, owner dictionary, base x/y/z,
                        // then for each entry three ZigZag deltas and one dictionary index.
                        final int n = ByteBufCodecs.VAR_INT.decode(buf);
                        final Long2LongOpenHashMap out = new Long2LongOpenHashMap(Math.max(4, n));
                        // An empty map was written as the count alone, so no dictionary or base
                        // follows it.
                        if (n == 0) return out;
                        final long[] dict = readOwnerDict(buf);
                        // The base is absolute coordinates, ZigZag-encoded in the same way as the
                        // deltas.
                        int bx = readZig(buf), by = readZig(buf), bz = readZig(buf);
                        for (int i = 0; i < n; i++) {
                            // Each coordinate is rebuilt as base plus delta. For example, base
                            // (10, 64, -5) with ZigZag values 2, 1, 0 gives (11, 63, -5).
                            final int x = bx + readZig(buf), y = by + readZig(buf), z = bz + readZig(buf);
                            // The index must fall within dict. An index outside it makes the array
                            // access throw, which then goes through the finally block.
                            out.put(BlockPos.asLong(x, y, z), dict[ByteBufCodecs.VAR_INT.decode(buf)]);
                        }
                        return out;
                    } finally {
                        NET_DECODE_NANOS.addAndGet(System.nanoTime() - t0);
                        NET_DECODE_COUNT.incrementAndGet();
                    }
                }
                @Override
                public void encode(final io.netty.buffer.ByteBuf buf, final Map<Long, Long> map) {
                    // The count goes first. Decode uses it both to stop reading entries and to
                    // detect the empty case.
                    ByteBufCodecs.VAR_INT.encode(buf, map.size());
                    if (map.isEmpty()) return;
                    // The dictionary precedes the positions because decode needs it to resolve
                    // each index as it reads.
                    final Map<Long, Integer> idx = writeOwnerDict(buf, map.values());
                    // The base is whichever key iteration yields first. Its own deltas come out as
                    // 0, 0, 0 wherever it appears in the entry loop.
                    final long first = map.keySet().iterator().next();
                    final int bx = BlockPos.getX(first), by = BlockPos.getY(first), bz = BlockPos.getZ(first);
                    writeZig(buf, bx); writeZig(buf, by); writeZig(buf, bz);
                    for (final Map.Entry<Long, Long> e : map.entrySet()) {
                        final long k = e.getKey();
                        // Deltas are int differences of the unpacked coordinates. For example,
                        // base (10, 64, -5) and key (11, 63, -5) give 1, -1, 0, written as 2, 1,
                        // 0.
                        writeZig(buf, BlockPos.getX(k) - bx);
                        writeZig(buf, BlockPos.getY(k) - by);
                        writeZig(buf, BlockPos.getZ(k) - bz);
                        // idx contains every value here because it was built from the values of
                        // this same map.
                        ByteBufCodecs.VAR_INT.encode(buf, idx.get(e.getValue()));
                    }
                }
            };

    // ── Index des buches (Map<logPos, owner>) ──────────────────────
    public static final Supplier<AttachmentType<java.util.Map<Long, Long>>> TREE_LOGS =
            ATTACHMENT_TYPES.register("tree_logs",
                    () -> AttachmentType.builder(() -> (java.util.Map<Long, Long>) new Long2LongOpenHashMap())
                            .serialize(timed("tree_logs", LOG_OWNERS_DISK, java.util.Map::size).fieldOf("logs"), MAP_NOT_EMPTY)
                            .sync(LOGS_COMPACT_STREAM)
                            .build());

    // ── Index des feuilles (Map<leafPos, owners[]>) ── une feuille peut avoir plusieurs owners ──
    private static final Codec<java.util.Map<Long, long[]>> LEAF_CLAIMS_CODEC =
            LeafOwner.CODEC.listOf().xmap(
                    list -> { final Long2ObjectOpenHashMap<long[]> m = new Long2ObjectOpenHashMap<>(list.size());
                              // A repeated position is merged rather than overwritten: pairs (P,
                              // A) then (P, B) become P -> [A, B], since merge calls appendClaim
                              // with the existing array first.
                              for (final LeafOwner e : list) m.merge(e.pos(), new long[] { e.owner() }, ModAttachments::appendClaim); return m; },
                    map -> { final List<LeafOwner> l = new ArrayList<>();
                             // Writes one record per owner, so a leaf whose owner array is empty
                             // writes nothing and is absent after a reload.
                             map.forEach((k, os) -> { for (final long o : os) l.add(new LeafOwner(k, o)); }); return l; });

    /** Format disque compact : une paire p/o par claim ; les owners d'une meme feuille sont
     *  refusionnes a la lecture. */
    private static final Codec<java.util.Map<Long, long[]>> LEAF_CLAIMS_PACKED =
            Codec.LONG_STREAM.xmap(
                    stream -> {
                        final long[] a = stream.toArray();
                        final Long2ObjectOpenHashMap<long[]> m = new Long2ObjectOpenHashMap<>(Math.max(4, a.length / 2));
                        // Uses the same pair layout as LOG_OWNERS_PACKED, but a repeated position
                        // accumulates owners in stream order: [P, A, P, B] gives P -> [A, B]. A
                        // repeated owner for one leaf is kept twice.
                        for (int i = 0; i + 1 < a.length; i += 2) m.merge(a[i], new long[] { a[i + 1] }, ModAttachments::appendClaim);
                        return m; },
                    map -> {
                        final LongStream.Builder b = LongStream.builder();
                        // A leaf with owners [A, B] is written as P, A, P, B, which the merge
                        // above folds back into one array.
                        map.forEach((k, os) -> { for (final long o : os) { b.add(k); b.add(o); } });
                        return b.build(); });

    /** CLAIMS sur disque : PACKED en ecriture, LEAF_CLAIMS_PACKED ou LEAF_CLAIMS_CODEC en lecture. */
    private static final Codec<java.util.Map<Long, long[]>> LEAF_CLAIMS_DISK =
            Codec.withAlternative(LEAF_CLAIMS_PACKED, LEAF_CLAIMS_CODEC);

    /**
     * Returns a new array holding a's elements followed by b's, leaving both inputs unchanged. It
     * does not deduplicate, so [A] and [A] give [A, A].
     */
    private static long[] appendClaim(final long[] a, final long[] b) {
        final long[] out = new long[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Meme disposition que LOGS_COMPACT_STREAM, avec un nombre d'owners par entree. */
    private static final StreamCodec<io.netty.buffer.ByteBuf, Map<Long, long[]>> CLAIMS_COMPACT_STREAM =
            new StreamCodec<io.netty.buffer.ByteBuf, Map<Long, long[]>>() {
                @Override
                public Map<Long, long[]> decode(final io.netty.buffer.ByteBuf buf) {
                    // Each call adds to the same network counters as LOGS_COMPACT_STREAM, so the
                    // totals mix both stream kinds.
                    final long t0 = System.nanoTime();
                    try {
                        final int n = ByteBufCodecs.VAR_INT.decode(buf);
                        final Long2ObjectOpenHashMap<long[]> out = new Long2ObjectOpenHashMap<>(Math.max(4, n));
                        if (n == 0) return out;
                        final long[] dict = readOwnerDict(buf);
                        int bx = readZig(buf), by = readZig(buf), bz = readZig(buf);
                        for (int i = 0; i < n; i++) {
                            final int x = bx + readZig(buf), y = by + readZig(buf), z = bz + readZig(buf);
                            // Each entry carries an owner count before its indices. A count of 0
                            // yields an empty array, which, unlike with the disk formats, survives
                            // the round trip.
                            final int c = ByteBufCodecs.VAR_INT.decode(buf);
                            final long[] owners = new long[c];
                            // Owner order within a leaf is the order of the indices written by
                            // encode.
                            for (int j = 0; j < c; j++) owners[j] = dict[ByteBufCodecs.VAR_INT.decode(buf)];
                            out.put(BlockPos.asLong(x, y, z), owners);
                        }
                        return out;
                    } finally {
                        NET_DECODE_NANOS.addAndGet(System.nanoTime() - t0);
                        NET_DECODE_COUNT.incrementAndGet();
                    }
                }
                @Override
                public void encode(final io.netty.buffer.ByteBuf buf, final Map<Long, long[]> map) {
                    ByteBufCodecs.VAR_INT.encode(buf, map.size());
                    if (map.isEmpty()) return;
                    // The dictionary is fed every owner of every leaf, repeats included.
                    // writeOwnerDict keeps only the first appearance of each, so the dictionary
                    // stays distinct.
                    final List<Long> allOwners = new ArrayList<>();
                    for (final long[] os : map.values()) for (final long o : os) allOwners.add(o);
                    final Map<Long, Integer> idx = writeOwnerDict(buf, allOwners);
                    final long first = map.keySet().iterator().next();
                    final int bx = BlockPos.getX(first), by = BlockPos.getY(first), bz = BlockPos.getZ(first);
                    writeZig(buf, bx); writeZig(buf, by); writeZig(buf, bz);
                    for (final Map.Entry<Long, long[]> e : map.entrySet()) {
                        final long k = e.getKey();
                        writeZig(buf, BlockPos.getX(k) - bx);
                        writeZig(buf, BlockPos.getY(k) - by);
                        writeZig(buf, BlockPos.getZ(k) - bz);
                        final long[] owners = e.getValue();
                        ByteBufCodecs.VAR_INT.encode(buf, owners.length);
                        // Each owner is written as its dictionary index, keeping the array's
                        // order.
                        for (final long o : owners) ByteBufCodecs.VAR_INT.encode(buf, idx.get(o));
                    }
                }
            };

    /** Index de la couronne (feuille -> owners). */
    public static final Supplier<AttachmentType<java.util.Map<Long, long[]>>> TREE_LEAVES =
            ATTACHMENT_TYPES.register("tree_leaves",
                    () -> AttachmentType.builder(() -> (java.util.Map<Long, long[]>) new Long2ObjectOpenHashMap<long[]>())
                            .serialize(timed("tree_leaves", LEAF_CLAIMS_DISK, ModAttachments::claimCount).fieldOf("leaves"), MAP_NOT_EMPTY)
                            .sync(CLAIMS_COMPACT_STREAM)
                            .build());

    // ── Souches baked (Set<pos>) ──────
    public static final Supplier<AttachmentType<Set<Long>>> BAKED_STUMPS =
            ATTACHMENT_TYPES.register("baked_stumps",
                    () -> AttachmentType.builder(() -> (Set<Long>) new HashSet<Long>())
                            .serialize(Codec.LONG.listOf()
                                    .xmap(list -> new HashSet<>(list), set -> new ArrayList<>(set)).fieldOf("stumps"))
                            .sync(ROOTS_STREAM)
                            .build());

    // ── Buches abattues (Set<pos>) ──────────────────────────────
    public static final Supplier<AttachmentType<Set<Long>>> FELLED_LOGS =
            ATTACHMENT_TYPES.register("felled_logs",
                    () -> AttachmentType.builder(() -> (Set<Long>) new HashSet<Long>())
                            .serialize(Codec.LONG.listOf()
                                    .xmap(list -> new HashSet<>(list), set -> new ArrayList<>(set)).fieldOf("logs"))
                            .sync(ROOTS_STREAM)
                            .build());

    // ── Coupe en cours par bloc : coups portes (hits), coups requis (need), direction (dir) ──
    public record Chop(long pos, int hits, int need, int dir) {
        /**
         * Disk record for one block being chopped, using one-letter keys. The Chop list is saved
         * only when non-empty.
         */
        public static final Codec<Chop> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("p").forGetter(Chop::pos),
                Codec.INT .fieldOf("h").forGetter(Chop::hits),
                Codec.INT .fieldOf("n").forGetter(Chop::need),
                Codec.INT .fieldOf("d").forGetter(Chop::dir)).apply(i, Chop::new));
        /**
         * The network form uses variable-length numbers for all four fields. The field order here
         * must match the constructor order: pos, hits, need, dir.
         */
        public static final StreamCodec<io.netty.buffer.ByteBuf, Chop> STREAM = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, Chop::pos, ByteBufCodecs.VAR_INT, Chop::hits,
                ByteBufCodecs.VAR_INT, Chop::need, ByteBufCodecs.VAR_INT, Chop::dir, Chop::new);
    }
    /**
     * A List keeps insertion order and, unlike the maps above, does not key entries by position.
     * It syncs as a list of Chop.STREAM entries.
     */
    public static final Supplier<AttachmentType<List<Chop>>> CHOPS =
            ATTACHMENT_TYPES.register("chops",
                    () -> AttachmentType.builder(() -> (List<Chop>) new ArrayList<Chop>())
                            .serialize(Chop.CODEC.listOf().fieldOf("chops"), NOT_EMPTY)
                            .sync(Chop.STREAM.apply(ByteBufCodecs.list()))
                            .build());

    // ── Repousse : position de la souche et echeance (due) ──────────────────────────────────
    public record Regrow(long pos, long due) {
        /**
         * Pairs a stump position with its due value, each under a one-letter key.
         */
        public static final Codec<Regrow> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("p").forGetter(Regrow::pos),
                Codec.LONG.fieldOf("d").forGetter(Regrow::due)).apply(i, Regrow::new));
    }
    /**
     * Disk only: no sync codec is set, so this attachment is not sent to clients. It is saved
     * under stumps only when the list is non-empty.
     */
    public static final Supplier<AttachmentType<List<Regrow>>> REGROW =
            ATTACHMENT_TYPES.register("regrow",
                    () -> AttachmentType.builder(() -> (List<Regrow>) new ArrayList<Regrow>())
                            .serialize(Regrow.CODEC.listOf().fieldOf("stumps"), NOT_EMPTY)
                            .build());

    // ── Blocs d'origine des couches baked ─────────────────
    /** Bloc d'origine : position et etat. */
    public record SavedBlock(long pos, net.minecraft.world.level.block.state.BlockState state) {
        /**
         * The state uses the full BlockState codec. The attachment itself stores the packed
         * ORIGINALS_DISK form rather than a plain list of these records.
         */
        public static final Codec<SavedBlock> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG .fieldOf("p").forGetter(SavedBlock::pos),
                net.minecraft.world.level.block.state.BlockState.CODEC
                        .fieldOf("s").forGetter(SavedBlock::state)).apply(i, SavedBlock::new));
    }

    // Tableaux primitifs encodes comme flux de longs/ints.
    private static final Codec<long[]> LONG_ARRAY = Codec.LONG_STREAM.xmap(
            LongStream::toArray, java.util.Arrays::stream);
    /**
     * Both array codecs go through streams, so decode builds a fresh array and encode streams over
     * the given one.
     */
    private static final Codec<int[]>  INT_ARRAY  = Codec.INT_STREAM.xmap(
            IntStream::toArray,   java.util.Arrays::stream);
    /** Colonnes positions/indices vers une palette des etats distincts. */
    private record PackedOriginals(List<net.minecraft.world.level.block.state.BlockState> palette,
                                   long[] pos, int[] idx) {
        /**
         * Holds three parallel fields: a palette of states, positions under p and palette indices
         * under s. Entry i is pos[i] paired with palette[idx[i]].
         */
        static final Codec<PackedOriginals> CODEC = RecordCodecBuilder.create(i -> i.group(
                net.minecraft.world.level.block.state.BlockState.CODEC.listOf()
                        .fieldOf("palette").forGetter(PackedOriginals::palette),
                LONG_ARRAY.fieldOf("p").forGetter(PackedOriginals::pos),
                INT_ARRAY .fieldOf("s").forGetter(PackedOriginals::idx)).apply(i, PackedOriginals::new));
    }
    /** Disque : palette (etats distincts, par identite) + positions + indices ; la lecture rejette
     *  des colonnes de longueurs differentes ou un index hors palette. */
    private static final Codec<List<SavedBlock>> ORIGINALS_DISK = PackedOriginals.CODEC.comapFlatMap(
            packed -> {
                // A length mismatch fails the whole decode rather than pairing as many entries as
                // possible.
                if (packed.pos().length != packed.idx().length)
                    return DataResult.error(() -> "tactilewood: originaux incoherents (" + packed.pos().length
                            + " positions pour " + packed.idx().length + " etats)");
                final List<SavedBlock> out = new ArrayList<>(packed.pos().length);
                for (int i = 0; i < packed.pos().length; i++) {
                    final int p = packed.idx()[i];
                    // Any single index below 0 or at or past the palette size fails the whole
                    // list; no partial list is returned.
                    if (p < 0 || p >= packed.palette().size())
                        return DataResult.error(() -> "tactilewood: index de palette hors bornes dans les originaux");
                    out.add(new SavedBlock(packed.pos()[i], packed.palette().get(p)));
                }
                return DataResult.success(out); },
            list -> {
                // The palette is keyed by reference identity, so a state instance seen before
                // reuses its index. For example, states [S, T, S] give palette [S, T] and idx [0,
                // 1, 0].
                final Reference2IntOpenHashMap<BlockState> seen = new Reference2IntOpenHashMap<>();
                // -1 marks an unseen state, since valid palette indices start at 0.
                seen.defaultReturnValue(-1);
                final List<BlockState> palette = new ArrayList<>();
                final long[] pos = new long[list.size()];
                final int[] idx = new int[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    final SavedBlock b = list.get(i);
                    int p = seen.getInt(b.state());
                    if (p < 0) {
                        p = palette.size();
                        palette.add(b.state());
                        seen.put(b.state(), p);
                    }
                    // Positions and indices stay in list order, so decoding restores the same
                    // order.
                    pos[i] = b.pos();
                    idx[i] = p;
                }
                return new PackedOriginals(palette, pos, idx); });
    /** Persiste sur disque uniquement (pas de sync reseau). */
    public static final Supplier<AttachmentType<List<SavedBlock>>> BAKED_ORIGINALS =
            ATTACHMENT_TYPES.register("baked_originals",
                    () -> AttachmentType.builder(() -> (List<SavedBlock>) new ArrayList<SavedBlock>())
                            .serialize(timed("baked_originals", ORIGINALS_DISK, List::size)
                                            .fieldOf("blocks"), NOT_EMPTY)
                            .build());

    // ── Adoption deja faite ? ───────────────────────────
    public static final Supplier<AttachmentType<Boolean>> ADOPT_DONE =
            ATTACHMENT_TYPES.register("adopt_done",
                    () -> AttachmentType.builder(() -> Boolean.FALSE)
                            .serialize(Codec.BOOL.fieldOf("done"))
                            .build());

    // ── Ecritures de blocs en attente (disque uniquement) ──────────────────────────────────────
    /** Une ecriture en attente : position, etat attendu et etat a poser. */
    public record PendingWrite(long pos, net.minecraft.world.level.block.state.BlockState expected,
                               net.minecraft.world.level.block.state.BlockState state) {
        /**
         * Stores both the expected state and the state to place, each with the full BlockState
         * codec, under e and s.
         */
        public static final Codec<PendingWrite> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG .fieldOf("p").forGetter(PendingWrite::pos),
                net.minecraft.world.level.block.state.BlockState.CODEC
                        .fieldOf("e").forGetter(PendingWrite::expected),
                net.minecraft.world.level.block.state.BlockState.CODEC
                        .fieldOf("s").forGetter(PendingWrite::state)).apply(i, PendingWrite::new));
    }
    /**
     * Disk only, and timed with the list size as the reported size. Entries keep list order and
     * are written only when the list is non-empty.
     */
    public static final Supplier<AttachmentType<List<PendingWrite>>> PENDING_WRITES =
            ATTACHMENT_TYPES.register("pending_writes",
                    () -> AttachmentType.builder(() -> (List<PendingWrite>) new ArrayList<PendingWrite>())
                            .serialize(timed("pending_writes", PendingWrite.CODEC.listOf(), List::size)
                                    .fieldOf("writes"), NOT_EMPTY)
                            .build());

}
