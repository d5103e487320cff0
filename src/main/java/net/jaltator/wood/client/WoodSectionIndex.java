package net.jaltator.wood.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.jaltator.wood.client.texture.WoodLeafProfiles;
import net.jaltator.wood.tree.DetectedTree;
import net.jaltator.wood.tree.GrowthParams;
import net.jaltator.wood.tree.ProcParams;
import net.jaltator.wood.tree.VariationParams;
import net.jaltator.wood.tree.WoodShapeParams;

/** Index client du mesh SWEP par chunk racine (touch-and-go, update idempotente). */
public final class WoodSectionIndex {

    private WoodSectionIndex() {}

    /** Une bûche compilée en prisme. */
    public record LogRef(BlockPos pos, BlockState spriteState,
                         float ax, float ay, float az, float bx, float by, float bz,
                         float r,
                         boolean capStart, boolean capEnd,
                         float uPhase,
                         boolean woodEndCap, boolean detail) {}

    /**
     * Section to immutable list of prisms. Lists are replaced, never changed in place.
     */
    private static final Map<Long, List<LogRef>> BY_SECTION = new ConcurrentHashMap<>();
    /** BlockPos des bûches rendues (test O(1)). */
    private static final Set<Long> BY_POS = ConcurrentHashMap.newKeySet();
    /** BlockPos des feuilles rendues → données de teinte (leaf-id + teinte + canopée). */
    private static final Map<Long, WoodCanopyShade.Shade> TREE_LEAF_POS = new ConcurrentHashMap<>();
    /** section → BlockPos des bûches détectées. */
    private static final Map<Long, List<Long>> LOGS_BY_SECTION = new ConcurrentHashMap<>();
    /** section d'ancrage → feuilles procédurales. */
    private static final Map<Long, List<DetectedTree.ProcLeaf>> PROC_LEAVES_BY_SECTION = new ConcurrentHashMap<>();
    private static final Set<Long> PROC_LEAF_POS = ConcurrentHashMap.newKeySet();

    /** segment de liane procédurale, indexé par section comme les feuilles/bûches. {@code owner} = la
     *  feuille qui porte la liane ({@link #PROC_LEAF_POS}). */
    public record VineSeg(long pos, long owner, BlockState state) {}

    private static final Map<Long, List<VineSeg>> STRANDS_BY_SECTION = new ConcurrentHashMap<>();
    /** repPos du pli → positions de ses membres. */
    private static final Map<Long, long[]> ARM_MEMBERS = new ConcurrentHashMap<>();
    /** recul du début de chaque prisme, pour enterrer la jointure. */
    private static final float SEAM_BURY = 0.15f;

    /** section → nombre de contributions de chunk racine ayant des feuilles dans cette section. */
    private static final Map<Long, Integer> LEAF_SECTION_COUNT = new ConcurrentHashMap<>();

    /** true si au moins une contribution a des feuilles dans cette section. */
    public static boolean hasLeaves(long sectionKey) {
        Integer n = LEAF_SECTION_COUNT.get(sectionKey);
        return n != null && n > 0;
    }

    /** taille de chaque index (diagnostic). */
    static String debugSizes() {
        return "index: feuilles " + TREE_LEAF_POS.size() + ", buches " + BY_POS.size()
            + ", sections " + BY_SECTION.size() + "/" + LOGS_BY_SECTION.size()
            + ", proc " + PROC_LEAF_POS.size()
            + ", lianes " + STRANDS_BY_SECTION.size()
            + ", bras " + ARM_MEMBERS.size()
            + ", contrib " + CHUNK_CONTRIB.size()
            + ", sect.feuilles " + LEAF_SECTION_COUNT.size()
            + ", teintes " + WoodColorVariation.debugSize();
    }

    /** hauteur au-dessus de la souche sur laquelle la déviation monte de zéro à pleine amplitude. */
    private static final float DISP_RAMP = 6.0f;
    /** rayon horizontal au-delà duquel la déviation suit entièrement l'angle autour de l'axe. */
    private static final float DISP_ANG_RADIUS = 2.0f;

    /** Quelque chose à dessiner pour cette section. */
    public static boolean has(long sectionKey) {
        List<LogRef> l = BY_SECTION.get(sectionKey);
        if (l != null && !l.isEmpty()) return true;
        List<Long> lg = LOGS_BY_SECTION.get(sectionKey);
        if (lg != null && !lg.isEmpty()) return true;
        List<DetectedTree.ProcLeaf> pl = PROC_LEAVES_BY_SECTION.get(sectionKey);
        if (pl != null && !pl.isEmpty()) return true;
        // lianes aussi : une section de liane seule n'a ni bûche ni feuille.
        List<VineSeg> vs = STRANDS_BY_SECTION.get(sectionKey);
        if (vs != null && !vs.isEmpty()) return true;
        return WoodFallAnim.has(sectionKey);
    }

    /** Sections avec au moins une entrée, sections de feuilles comprises. */
    public static synchronized Set<Long> sections() {
        Set<Long> s = new HashSet<>(BY_SECTION.keySet());
        s.addAll(LOGS_BY_SECTION.keySet());
        s.addAll(PROC_LEAVES_BY_SECTION.keySet());
        s.addAll(STRANDS_BY_SECTION.keySet());
        // Leaf-only sections come from the contributions, because no section map holds them.
        for (Contrib c : CHUNK_CONTRIB.values()) s.addAll(c.leafSections());
        return s;
    }

    /** Parcourt les sections ayant au moins un prisme, une bûche détectée, une feuille procédurale
     *  ou une liane (une section peut être visitée plusieurs fois). */
    public static void forEachSection(LongConsumer fn) {
        // Leaf-only sections and WoodFallAnim are not visited here.
        for (Long sk : BY_SECTION.keySet()) fn.accept(sk);
        for (Long sk : LOGS_BY_SECTION.keySet()) fn.accept(sk);
        for (Long sk : PROC_LEAVES_BY_SECTION.keySet()) fn.accept(sk);
        for (Long sk : STRANDS_BY_SECTION.keySet()) fn.accept(sk);
    }

    /**
     * Axe de tronc le plus proche de {@code pos} parmi les prismes de sa section :
     * {centre cx,cy,cz, rayon, dir ux,uy,uz (unitaire)}, ou null si aucun prisme à moins de 2 blocs.
     */
    public static float[] trunkAxisAt(BlockPos pos) {
        // The arithmetic shift floors negative coordinates as well, so x = -1 maps to section -1.
        List<LogRef> refs = logs(SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4));
        if (refs.isEmpty()) return null;
        float px = pos.getX() + 0.5f, py = pos.getY() + 0.5f, pz = pos.getZ() + 0.5f;
        float[] best = null; float bestD = Float.MAX_VALUE; float bestR = 0f;
        for (LogRef r : refs) {
            float ux = r.bx() - r.ax(), uy = r.by() - r.ay(), uz = r.bz() - r.az();
            float len2 = ux * ux + uy * uy + uz * uz;
            // This projects the block centre onto the segment and clamps t to [0,1]. A degenerate
            // segment (len2 < 1e-6) uses its start point.
            float t = len2 < 1e-6f ? 0f
                : Math.max(0f, Math.min(1f, ((px - r.ax()) * ux + (py - r.ay()) * uy + (pz - r.az()) * uz) / len2));
            float cx = r.ax() + ux * t, cy = r.ay() + uy * t, cz = r.az() + uz * t;
            float d = (px - cx) * (px - cx) + (py - cy) * (py - cy) + (pz - cz) * (pz - cz);
            if (d < bestD) {
                bestD = d;
                bestR = r.r();
                // A degenerate segment gives a zero direction vector instead of dividing by zero.
                float inv = len2 < 1e-6f ? 0f : (float) (1.0 / Math.sqrt(len2));
                best = new float[]{cx, cy, cz, r.r(), ux * inv, uy * inv, uz * inv};
            }
        }
        // The distance is squared, so 4.0 corresponds to 2 blocks.
        if (best == null || bestD > 4.0f) return null; // pas de tronc à portée
        // rayon = le plus épais des segments à portée, sans dépasser 1.6× celui du plus proche.
        for (LogRef r : refs) {
            // Segments thicker than 1.6 times the nearest one are skipped. For example, with a
            // nearest radius of 0.5 the cap is 0.8.
            if (r.r() > bestR * 1.6f) continue;
            float ux = r.bx() - r.ax(), uy = r.by() - r.ay(), uz = r.bz() - r.az();
            float len2 = ux * ux + uy * uy + uz * uz;
            float t = len2 < 1e-6f ? 0f
                : Math.max(0f, Math.min(1f, ((px - r.ax()) * ux + (py - r.ay()) * uy + (pz - r.az()) * uz) / len2));
            float cx = r.ax() + ux * t, cy = r.ay() + uy * t, cz = r.az() + uz * t;
            float d = (px - cx) * (px - cx) + (py - cy) * (py - cy) + (pz - cz) * (pz - cz);
            if (d <= 4.0f) best[3] = Math.max(best[3], r.r());
        }
        return best;
    }

    public static List<LogRef> logs(long sectionKey) {
        return BY_SECTION.getOrDefault(sectionKey, List.of());
    }

    /** Prismes (toutes sections) dont la position d'ancrage est dans {@code positions}. O(n). */
    public static List<LogRef> refsAt(Set<Long> positions) {
        List<LogRef> out = new ArrayList<>();
        for (List<LogRef> section : BY_SECTION.values())
            for (LogRef r : section) if (positions.contains(r.pos().asLong())) out.add(r);
        return out;
    }

    /** Bûches détectées d'une section. */
    public static List<Long> logBlocks(long sectionKey) {
        return LOGS_BY_SECTION.getOrDefault(sectionKey, List.of());
    }

    /** Lianes d'une section. */
    public static List<VineSeg> strands(long sectionKey) {
        return STRANDS_BY_SECTION.getOrDefault(sectionKey, List.of());
    }

    /** Feuilles procédurales d'une section. */
    public static List<DetectedTree.ProcLeaf> procLeaves(long sectionKey) {
        return PROC_LEAVES_BY_SECTION.getOrDefault(sectionKey, List.of());
    }

    public static boolean isProcLeaf(BlockPos pos) { return PROC_LEAF_POS.contains(pos.asLong()); }
    public static boolean isTreeLog(BlockPos pos) { return BY_POS.contains(pos.asLong()); }

    /** leaf-id (0 = aucun, sinon id du profil feuillage). */
    public static int leafOf(BlockPos pos) {
        WoodCanopyShade.Shade s = TREE_LEAF_POS.get(pos.asLong());
        return s == null ? 0 : s.leafId();
    }

    /** Données d'override feuille (leaf-id + teinte) ; null = garde le rendu vanilla. */
    static WoodCanopyShade.Shade leafData(long posKey) {
        // The isEmpty check lets callers skip a hash lookup while the index is empty.
        return TREE_LEAF_POS.isEmpty() ? null : TREE_LEAF_POS.get(posKey);
    }

    public static boolean isTreeLeaf(BlockPos pos) { return TREE_LEAF_POS.containsKey(pos.asLong()); }

    /**
     * This is a plain HashMap. It is only changed inside the synchronized update, remove and clear
     * methods.
     */
    private static final Map<Long, Contrib> CHUNK_CONTRIB = new HashMap<>();

    /** Ce qu'un chunk racine a contribué (suppression exacte en O(sa part)). */
    private record Contrib(Set<Long> sections, Set<Long> posKeys, Set<Long> leafBlockPosKeys,
                           Set<Long> leafSections, Set<Long> logSections, Set<Long> procLeafSections,
                           Set<Long> procLeafPosKeys, Set<Long> strandSections, long hash) {}

    /** Étape de mélange du hash de contribution. */
    private static long mix(long h, long v) {
        // The mix is order-dependent, so iterating the same trees or positions in a different
        // order changes the hash.
        h ^= v; h *= -7046029254386353131L; return h ^ (h >>> 29);
    }

    /**
     * Recomputes one root chunk's contribution. If the hash is unchanged and no leaf shade moved,
     * it returns no sections and changed = false.
     */
    public static synchronized Applied update(long rootChunkKey, Collection<DetectedTree> trees) {
        Contrib prev = CHUNK_CONTRIB.get(rootChunkKey);
        if (prev != null) for (long pk : prev.posKeys()) ARM_MEMBERS.remove(pk);
        // hash de tout le contenu : inchangé ⇒ rien à refaire.
        long hash = 0L;
        // une feuille dont la teinte ou la canopée change à géométrie identique doit quand même
        // remplacer son Shade.
        boolean leafDrift = false;

        Map<Long, List<LogRef>> add = new HashMap<>();
        Map<Long, List<Long>> logsAdd = new HashMap<>();
        Map<Long, List<DetectedTree.ProcLeaf>> procLeavesAdd = new HashMap<>();
        Map<Long, List<VineSeg>> strandsAdd = new HashMap<>();
        Set<Long> posKeys = new HashSet<>();
        Set<Long> leafBlockPosKeys = new HashSet<>();
        Set<Long> procLeafPosKeys = new HashSet<>();

        for (DetectedTree tree : trees) {
            // teinte par arbre, enregistrée pour chacune de ses bûches.
            WoodColorVariation.Tint tint = WoodColorVariation.tintFor(tree);
            // The seed is 0 when the tree has no stump.
            long treeSeed = tree.stump.isEmpty() ? 0L : tree.stump.iterator().next().asLong();
            // identité et mode de l'arbre dans le hash.
            int leafId = WoodLeafProfiles.idOf(tree.leaf);
            hash = mix(hash, leafId);
            hash = mix(hash, tree.baked ? 139 : 23);
            hash = mix(hash, tree.rawGeometry ? 47 : 83);
            // All three hue, saturation and value offsets and the bark multiplier feed the hash,
            // so any tint change triggers an update.
            hash = mix(hash, tint == null ? 0 : Float.floatToIntBits(tint.dh())
                * 4294967297L ^ Float.floatToIntBits(tint.ds()) * 65537L
                ^ Float.floatToIntBits(tint.dv()) * 257L ^ Float.floatToIntBits(tint.barkMul()));
            hash = mix(hash, treeSeed);
            for (BlockPos p : tree.logs) {
                long pk = p.asLong();
                BY_POS.add(pk);
                posKeys.add(pk);
                if (tint != null) WoodColorVariation.register(pk, tint);
                else WoodColorVariation.unregister(pk);
                DetectedTree.TrunkArm arm = tree.armOf.get(p);
                hash = mix(hash, arm == null ? 17 : arm.rep.asLong());
                long sk = SectionPos.asLong(p.getX() >> 4, p.getY() >> 4, p.getZ() >> 4);
                logsAdd.computeIfAbsent(sk, k -> new ArrayList<>()).add(pk);
            }
            // arbres à géométrie brute : seuls leurs segments sont rendus, pas de table d'os.
            if (!tree.rawGeometry) {
                for (DetectedTree.TrunkArm arm : tree.trunkArms) {
                    index(add, arm.rep, armRefs(tree, arm));
                }
                indexArmMembers(tree);
                // chaque bûche hors pli se relie à son parent.
                for (BlockPos p : tree.logs) {
                    // Logs that belong to an arm were already emitted by armRefs.
                    if (tree.armOf.get(p) != null) continue; // plis gérés ci-dessus
                    index(add, p, branchRefs(tree, p));
                }
            }
            // segments bruts, indexés à la section de leur milieu.
            for (DetectedTree.ProcSegment s : tree.procSegments) {
                float ax = s.ax(), ay = s.ay(), az = s.az(), bx = s.bx(), by = s.by(), bz = s.bz();
                float r = s.r();
                // feuillage : déplacé (disp) et mis à l'échelle de l'arbre.
                if (s.foliage()) {
                    // Only foliage segments are displaced and scaled here. Other segments keep
                    // their given coordinates and radius.
                    float[] a = disp(tree, ax, ay, az);
                    float[] b = disp(tree, bx, by, bz);
                    ax = a[0]; ay = a[1]; az = a[2];
                    bx = b[0]; by = b[1]; bz = b[2];
                    r *= treeSizeMul(tree);
                }
                // phase de texture stable par segment.
                float uPhase = (((ax * 3f + by * 7f + bz * 5f) % 1f) + 1f) % 1f;
                // detail = tout segment qui n'est pas du feuillage.
                LogRef ref = prism(s.source(), s.state(), ax, ay, az, bx, by, bz, r, uPhase, s.woodEnd(), !s.foliage());
                // The segment is indexed at the section of its midpoint, whichever block anchors
                // it.
                BlockPos anchor = BlockPos.containing(
                    (ax + bx) / 2.0, (ay + by) / 2.0, (az + bz) / 2.0);
                index(add, anchor, List.of(ref));
            }
            if (tree.baked) {
                // profil de canopée (un par arbre, partagé par ses feuilles). canopyGradient = 0 ou
                // arbre sans feuilles ⇒ null ⇒ feuillage à teinte uniforme. Sommet « grown » s'il est connu.
                WoodCanopyShade.Canopy canopy = null;
                // When the gradient is 0 or the tree has no leaves, canopy stays null and the
                // foliage gets a uniform tint.
                if (GrowthParams.canopyGradient > 0f && !tree.leaves.isEmpty()) {
                    tree.ensureCanopyProfile();
                    float base = tree.canopyBaseY;
                    // The grown top is used when it is known (not NaN), otherwise the detected
                    // top.
                    float top = Float.isNaN(tree.canopyTopYGrown) ? tree.canopyTopY : tree.canopyTopYGrown;
                    float span = (Float.isNaN(base) || Float.isNaN(top)) ? 0f : top - base;
                    // A span that is NaN, zero or negative gives no canopy, so the shading never
                    // divides by a near-zero span.
                    if (span > 0.001f) {
                        canopy = new WoodCanopyShade.Canopy(base, span, tree.canopyAxisX, tree.canopyAxisZ,
                            tree.canopyProfile, tree.canopyGrowFactor);
                    }
                }
                hash = mix(hash, canopyHash(canopy));
                for (BlockPos p : tree.leaves) {
                    long pk = p.asLong();
                    leafBlockPosKeys.add(pk);
                    hash = mix(hash, pk);
                    leafDrift |= putLeaf(pk, leafId, tint, canopy);
                }
            } else {
                for (BlockPos p : tree.leaves) {
                    long pk = p.asLong();
                    leafBlockPosKeys.add(pk);
                    hash = mix(hash, pk);
                    leafDrift |= putLeaf(pk, leafId, null, null);
                }
            }
            // cellules de liane : feuilles sans profil ni teinte.
            for (Long l : tree.vineCells) {
                long vk = l;
                leafBlockPosKeys.add(vk);
                // The constant XOR separates a vine cell from a leaf at the same position in the
                // hash.
                hash = mix(hash, vk ^ 0x5eedL);
                leafDrift |= putLeaf(vk, 0, null, null);
            }
            // feuilles procédurales : déplacées comme leur branche (disp), ré-ancrées au bloc qui
            // contient la position déplacée ; une position déjà prise est ignorée.
            for (DetectedTree.ProcLeaf pl : tree.procLeaves) {
                int px = BlockPos.getX(pl.pos());
                int py = BlockPos.getY(pl.pos());
                int pz = BlockPos.getZ(pl.pos());
                // The leaf is displaced from the centre of its block and then floored back to a
                // block.
                float[] dp = disp(tree, px + 0.5f, py + 0.5f, pz + 0.5f);
                int mx = (int) Math.floor(dp[0]);
                int my = (int) Math.floor(dp[1]);
                int mz = (int) Math.floor(dp[2]);
                long moved = BlockPos.asLong(mx, my, mz);
                // Set.add returns false when the position is already taken, so the first leaf to
                // land on a block wins.
                if (!procLeafPosKeys.add(moved)) continue; // déjà posée par une autre feuille
                PROC_LEAF_POS.add(moved);
                if (tint != null) WoodColorVariation.register(moved, tint);
                else WoodColorVariation.unregister(moved);
                // copie ré-ancrée seulement si la position a bougé.
                DetectedTree.ProcLeaf out = (moved == pl.pos()) ? pl
                    : new DetectedTree.ProcLeaf(moved, pl.state(), pl.source(), pl.vineLen(),
                        pl.vineState(), pl.vineDx(), pl.vineDz(), pl.vineSide());
                long sk = anchorSection(mx, my, mz);
                procLeavesAdd.computeIfAbsent(sk, k -> new ArrayList<>()).add(out);
                // liane : vineLen segments qui descendent à côté de la feuille (décalage vineDx/vineDz),
                // depuis le dessus de la feuille si vineSide.
                if (out.vineLen() > 0 && out.vineState() != null) {
                    int vx = mx + out.vineDx();
                    int vz = mz + out.vineDz();
                    // When vineSide is false, the first segment sits one block below the leaf. For
                    // example, with my = 64 and length 3 the segments are at 63, 62 and 61. When
                    // vineSide is true they are at 64, 63 and 62.
                    int top = my + (out.vineSide() ? 1 : 0);
                    for (int k = 0; k < out.vineLen(); k++) {
                        int segY = top - 1 - k;
                        long segPos = BlockPos.asLong(vx, segY, vz);
                        long ssk = anchorSection(vx, segY, vz);
                        strandsAdd.computeIfAbsent(ssk, k2 -> new ArrayList<>())
                            .add(new VineSeg(segPos, moved, out.vineState()));
                    }
                }
            }
        }

        // digest des maps sortantes.
        for (Map.Entry<Long, List<LogRef>> e : add.entrySet())
            hash = mix(hash, e.getKey() * 31 + e.getValue().hashCode());
        for (Map.Entry<Long, List<Long>> e : logsAdd.entrySet())
            hash = mix(hash, e.getKey() * 37 + e.getValue().hashCode());
        for (Map.Entry<Long, List<DetectedTree.ProcLeaf>> e : procLeavesAdd.entrySet())
            hash = mix(hash, e.getKey() * 41 + e.getValue().hashCode());
        for (Map.Entry<Long, List<VineSeg>> e : strandsAdd.entrySet())
            hash = mix(hash, e.getKey() * 43 + e.getValue().hashCode());

        // contenu inchangé ⇒ aucune section touchée.
        if (prev != null && prev.hash() == hash && !leafDrift)
            return new Applied(Set.of(), false);

        // The generation is bumped on every real change, before the old contribution is undone.
        WoodColorVariation.bumpGeneration();
        // The old contribution is removed only after the loop above has already added this
        // update's positions to BY_POS and PROC_LEAF_POS, so positions that are still claimed are
        // passed as keep sets; without them the fresh entries would be deleted again.
        Set<Long> touched = removeContribution(rootChunkKey, false, posKeys, procLeafPosKeys);

        for (Map.Entry<Long, List<LogRef>> e : add.entrySet()) {
            long sk = e.getKey();
            List<LogRef> cur = BY_SECTION.get(sk);
            List<LogRef> merged = new ArrayList<>((cur == null ? 0 : cur.size()) + e.getValue().size());
            if (cur != null) merged.addAll(cur);
            merged.addAll(e.getValue());
            // The lists are copy-on-write and immutable. The readers (has, logs, strands and the
            // others) are not synchronized and only ever see a complete list.
            BY_SECTION.put(sk, List.copyOf(merged));
            touched.add(sk);
        }
        mergeLongs(LOGS_BY_SECTION, logsAdd, touched);
        for (Map.Entry<Long, List<DetectedTree.ProcLeaf>> e : procLeavesAdd.entrySet()) {
            long sk = e.getKey();
            List<DetectedTree.ProcLeaf> cur = PROC_LEAVES_BY_SECTION.get(sk);
            List<DetectedTree.ProcLeaf> merged = new ArrayList<>((cur == null ? 0 : cur.size()) + e.getValue().size());
            if (cur != null) merged.addAll(cur);
            merged.addAll(e.getValue());
            PROC_LEAVES_BY_SECTION.put(sk, List.copyOf(merged));
            touched.add(sk);
        }
        for (Map.Entry<Long, List<VineSeg>> e : strandsAdd.entrySet()) {
            long sk = e.getKey();
            List<VineSeg> cur = STRANDS_BY_SECTION.get(sk);
            List<VineSeg> merged = new ArrayList<>((cur == null ? 0 : cur.size()) + e.getValue().size());
            if (cur != null) merged.addAll(cur);
            merged.addAll(e.getValue());
            STRANDS_BY_SECTION.put(sk, List.copyOf(merged));
            touched.add(sk);
        }
        // sections de feuilles, comptées une fois par contribution.
        Set<Long> leafSections = new HashSet<>();
        for (long pk : leafBlockPosKeys) {
            leafSections.add(SectionPos.asLong(BlockPos.getX(pk) >> 4,
                BlockPos.getY(pk) >> 4, BlockPos.getZ(pk) >> 4));
        }
        touched.addAll(leafSections);
        // The previous count for this root chunk was already decremented in removeContribution
        // above, so each contribution adds exactly one per leaf section and the counts stay
        // balanced.
        for (long sk : leafSections) LEAF_SECTION_COUNT.merge(sk, 1, Integer::sum);

        // feuilles de l'ancienne contribution absentes de la nouvelle : retirées.
        if (prev != null) {
            for (long pk : prev.leafBlockPosKeys()) {
                if (!leafBlockPosKeys.contains(pk)) { TREE_LEAF_POS.remove(pk); leafDrift = true; }
            }
        }

        // Key sets are copied, so the Contrib does not share the working maps.
        CHUNK_CONTRIB.put(rootChunkKey, new Contrib(new HashSet<>(add.keySet()), posKeys,
            leafBlockPosKeys, leafSections, new HashSet<>(logsAdd.keySet()),
            new HashSet<>(procLeavesAdd.keySet()), procLeafPosKeys,
            new HashSet<>(strandsAdd.keySet()), hash));
        // changed = digest modifié ou feuilles modifiées.
        return new Applied(touched, prev == null || prev.hash() != hash || leafDrift);
    }

    /** Résultat d'un {@link #update} : sections touchées (à recompiler côté client) et si le
     *  contenu a changé. */
    public record Applied(Set<Long> sections, boolean changed) {}

    /**
     * Pose une feuille, sans rien faire si elle est déjà là avec le même rendu.
     * @return true ssi son rendu (leaf-id, teinte, canopée) a changé.
     */
    private static boolean putLeaf(long pk, int leafId, WoodColorVariation.Tint tint,
                                   WoodCanopyShade.Canopy canopy) {
        WoodCanopyShade.Shade cur = TREE_LEAF_POS.get(pk);
        // Tints are compared with Objects.equals and canopies by content, so rebuilding equal
        // objects does not count as a change.
        if (cur != null && cur.leafId() == leafId && Objects.equals(cur.tint(), tint)
            && sameCanopy(cur.canopy(), canopy)) return false; // même rendu : idempotent
        TREE_LEAF_POS.put(pk, new WoodCanopyShade.Shade(pk, leafId, tint, canopy));
        return true;
    }

    /** Égalité structurelle du profil de canopée (le float[] du profil est comparé par contenu,
     *  pas par référence). */
    private static boolean sameCanopy(WoodCanopyShade.Canopy a, WoodCanopyShade.Canopy b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.baseY() == b.baseY() && a.span() == b.span()
            && a.axisX() == b.axisX() && a.axisZ() == b.axisZ() && a.grow() == b.grow()
            && Arrays.equals(a.profile(), b.profile());
    }

    private static long canopyHash(WoodCanopyShade.Canopy c) {
        // A fixed value for null keeps "no canopy" distinct in the hash.
        if (c == null) return 40503L;
        long h = Float.floatToIntBits(c.baseY());
        h = h * 31 + Float.floatToIntBits(c.span());
        h = h * 31 + Float.floatToIntBits(c.axisX());
        h = h * 31 + Float.floatToIntBits(c.axisZ());
        h = h * 31 + Float.floatToIntBits(c.grow());
        h = h * 31 + Arrays.hashCode(c.profile());
        return h;
    }

    private static void mergeLongs(Map<Long, List<Long>> target, Map<Long, List<Long>> add,
                                   Set<Long> touched) {
        for (Map.Entry<Long, List<Long>> e : add.entrySet()) {
            long sk = e.getKey();
            List<Long> cur = target.get(sk);
            List<Long> merged = new ArrayList<>((cur == null ? 0 : cur.size()) + e.getValue().size());
            if (cur != null) merged.addAll(cur);
            merged.addAll(e.getValue());
            target.put(sk, List.copyOf(merged));
            touched.add(sk);
        }
    }

    /** membres de chaque pli d'au moins deux blocs, par repPos. */
    private static void indexArmMembers(DetectedTree tree) {
        Map<DetectedTree.TrunkArm, List<Long>> byArm = new HashMap<>();
        for (var e : tree.armOf.entrySet()) {
            byArm.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(e.getKey().asLong());
        }
        for (var e : byArm.entrySet()) {
            List<Long> members = e.getValue();
            // Single-block arms are not stored, so armMembers returns null for them.
            if (members.size() < 2) continue;
            long[] arr = new long[members.size()];
            for (int i = 0; i < arr.length; i++) arr[i] = members.get(i);
            ARM_MEMBERS.put(e.getKey().rep.asLong(), arr);
        }
    }

    /** membres d'un pli (par repPos) ; null = pas de pli. */
    public static long[] armMembers(long repPos) {
        return ARM_MEMBERS.get(repPos);
    }

    /** Retire toute la contribution d'un chunk racine, feuilles comprises. */
    public static synchronized Set<Long> remove(long rootChunkKey) {
        // This variant also drops leaf shades and passes no keep sets.
        return removeContribution(rootChunkKey, true);
    }

    /** Purge totale. */
    public static synchronized void clear() {
        BY_SECTION.clear();
        BY_POS.clear();
        TREE_LEAF_POS.clear();
        LOGS_BY_SECTION.clear();
        PROC_LEAVES_BY_SECTION.clear();
        PROC_LEAF_POS.clear();
        ARM_MEMBERS.clear();
        STRANDS_BY_SECTION.clear();
        CHUNK_CONTRIB.clear();
        LEAF_SECTION_COUNT.clear();
        WoodColorVariation.clear();
        // The generation is bumped after the registry is cleared.
        WoodColorVariation.bumpGeneration();
    }

    /**
     * Clé de section d'ancrage d'un bloc procédural : si sa section est vide, la première section
     * non vide en descendant (au plus 23 blocs sous {@code y}) ; sinon, ou à défaut, sa propre section.
     */
    private static long anchorSection(int x, int y, int z) {
        int sx = x >> 4, sy = y >> 4, sz = z >> 4;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !sectionEmpty(level, sx, sy, sz)) return SectionPos.asLong(sx, sy, sz);
        for (int k = sy - 1; k >= level.getMinSectionY()
                && y - (k << 4) <= 23; k--) {
            if (!sectionEmpty(level, sx, k, sz)) return SectionPos.asLong(sx, k, sz);
        }
        return SectionPos.asLong(sx, sy, sz);
    }

    private static boolean sectionEmpty(ClientLevel level, int sx, int sy, int sz) {
        ChunkAccess chunk = level.getChunkSource().getChunk(sx, sz, ChunkStatus.FULL, false);
        // A chunk that is not loaded counts as empty, so the anchor can move down or fall back to
        // the block's own section.
        if (chunk == null) return true; // chunk absent : traité comme vide
        int idx = chunk.getSectionIndexFromSectionY(sy);
        // A section index outside the chunk's sections also counts as empty.
        if (idx < 0 || idx >= chunk.getSections().length) return true;
        return chunk.getSection(idx).hasOnlyAir();
    }

    // ------------------------------------------------------------------------------------------
    //  Contribution
    // ------------------------------------------------------------------------------------------

    private static void index(Map<Long, List<LogRef>> add, BlockPos anchor, List<LogRef> refs) {
        // An empty list creates no section entry, so has() does not report empty sections.
        if (refs.isEmpty()) return;
        long sk = SectionPos.asLong(anchor.getX() >> 4, anchor.getY() >> 4, anchor.getZ() >> 4);
        add.computeIfAbsent(sk, k -> new ArrayList<>()).addAll(refs);
    }

    /** Défait la contribution du chunk racine dans les maps de sections ; retourne les sections touchées. */
    private static Set<Long> removeContribution(long rootChunkKey, boolean dropLeaves) {
        return removeContribution(rootChunkKey, dropLeaves, Set.of(), Set.of());
    }

    /** @param keepPos     bûches reprises par la nouvelle contribution (gardées dans les index par position).
     *  @param keepProcPos feuilles procédurales reprises par la nouvelle contribution. */
    private static Set<Long> removeContribution(long rootChunkKey, boolean dropLeaves,
                                                Set<Long> keepPos, Set<Long> keepProcPos) {
        Contrib old = CHUNK_CONTRIB.remove(rootChunkKey);
        // This must be a mutable set, because update adds its own sections to the returned set.
        if (old == null) return new HashSet<>();
        for (long pk : old.posKeys()) {
            if (keepPos.contains(pk)) continue; // reprise par la nouvelle contribution
            BY_POS.remove(pk);
            ARM_MEMBERS.remove(pk);
            WoodColorVariation.unregister(pk);
        }
        for (long pk : old.procLeafPosKeys()) {
            if (keepProcPos.contains(pk)) continue;
            PROC_LEAF_POS.remove(pk);
            WoodColorVariation.unregister(pk);
        }
        if (dropLeaves) for (long pk : old.leafBlockPosKeys()) TREE_LEAF_POS.remove(pk);
        for (long sk : old.sections()) {
            List<LogRef> cur = BY_SECTION.get(sk);
            if (cur == null) continue;
            List<LogRef> kept = new ArrayList<>(cur.size());
            for (LogRef r : cur) {
                // A prism is dropped only when its anchor position belongs to this contribution.
                if (!old.posKeys().contains(r.pos().asLong())) kept.add(r);
            }
            if (kept.isEmpty()) BY_SECTION.remove(sk);
            else BY_SECTION.put(sk, List.copyOf(kept));
        }
        filterLongs(LOGS_BY_SECTION, old.logSections(), old.posKeys());
        for (long sk : old.procLeafSections()) {
            List<DetectedTree.ProcLeaf> cur = PROC_LEAVES_BY_SECTION.get(sk);
            if (cur == null) continue;
            List<DetectedTree.ProcLeaf> kept = new ArrayList<>(cur.size());
            for (DetectedTree.ProcLeaf pl : cur) {
                if (!old.procLeafPosKeys().contains(pl.pos())) kept.add(pl);
            }
            if (kept.isEmpty()) PROC_LEAVES_BY_SECTION.remove(sk);
            else PROC_LEAVES_BY_SECTION.put(sk, List.copyOf(kept));
        }
        // lianes : retirées avec la feuille qui les porte.
        for (long sk : old.strandSections()) {
            List<VineSeg> cur = STRANDS_BY_SECTION.get(sk);
            if (cur == null) continue;
            List<VineSeg> kept = new ArrayList<>(cur.size());
            // A vine segment is removed when the leaf that carries it belonged to this
            // contribution, wherever the segment was indexed.
            for (VineSeg vs : cur) if (!old.procLeafPosKeys().contains(vs.owner())) kept.add(vs);
            if (kept.isEmpty()) STRANDS_BY_SECTION.remove(sk);
            else STRANDS_BY_SECTION.put(sk, List.copyOf(kept));
        }
        // décompte des sections de feuilles de cette contribution.
        for (long sk : old.leafSections()) {
            Integer had = LEAF_SECTION_COUNT.get(sk);
            int n = (had == null ? 0 : had) - 1;
            // The count never goes below zero. At zero the key is removed, so hasLeaves returns
            // false.
            if (n <= 0) LEAF_SECTION_COUNT.remove(sk); else LEAF_SECTION_COUNT.put(sk, n);
        }
        Set<Long> touched = new HashSet<>(old.sections());
        touched.addAll(old.logSections());
        touched.addAll(old.leafSections());
        touched.addAll(old.procLeafSections());
        touched.addAll(old.strandSections());
        return touched;
    }

    private static void filterLongs(Map<Long, List<Long>> target, Set<Long> sections, Set<Long> removePos) {
        for (long sk : sections) {
            List<Long> cur = target.get(sk);
            if (cur == null) continue;
            List<Long> kept = new ArrayList<>(cur.size());
            for (long pk : cur) if (!removePos.contains(pk)) kept.add(pk);
            if (kept.isEmpty()) target.remove(sk);
            else target.put(sk, List.copyOf(kept));
        }
    }

    // ------------------------------------------------------------------------------------------
    //  Géométrie (un arbre détecté ⇒ un prisme par os ; rawGeometry ⇒ un prisme par SEGMENT)
    // ------------------------------------------------------------------------------------------

    /** Bois d'un pli de tronc : un os depuis chaque parent, ou un os vertical court sans parent.
     *  Largeur imposée par le pli si {@code widthOverride ≥ 0}. */
    private static List<LogRef> armRefs(DetectedTree tree, DetectedTree.TrunkArm arm) {
        // A negative widthOverride means the width is computed from the arm's carried load.
        float baseW = arm.widthOverride >= 0f ? arm.widthOverride
            : WoodShapeParams.widthForTrunk(arm.half, arm.carried, tree.carriedTotal);
        float w = baseW * treeSizeMul(tree);
        float ey = arm.y + 0.5f;
        // With no parent, the bone is a vertical stub half a block tall, running from arm.y to
        // arm.y + 0.5.
        if (arm.parents.isEmpty()) return boneRefs(tree, arm.rep, arm.cx, arm.y, arm.cz, arm.cx, ey, arm.cz, w);
        // tronc large : chaque os part de l'axe du pli lui-même, pas de celui du parent.
        boolean giant = tree.trunkBaseHalf >= 2;
        List<LogRef> out = new ArrayList<>(arm.parents.size());
        for (DetectedTree.TrunkArm pa : arm.parents) {
            float sx = giant ? arm.cx : pa.cx;
            float sz = giant ? arm.cz : pa.cz;
            out.addAll(boneRefs(tree, arm.rep, sx, pa.y + 0.5f, sz, arm.cx, ey, arm.cz, w));
        }
        return out;
    }

    /** Bois d'un segment de branche (parent → p) ; vide si effacé ou sans parent. */
    private static List<LogRef> branchRefs(DetectedTree tree, BlockPos p) {
        BlockPos par = tree.parent.get(p);
        if (tree.erased.contains(p) || par == null) return List.of();
        float w = WoodShapeParams.widthFor(tree.trunkBaseHalf,
            tree.carried.getOrDefault(p, 1), tree.carriedTotal) * treeSizeMul(tree);
        // The bone starts on the arm axis when the parent belongs to an arm, otherwise at the
        // parent's block centre.
        float[] s = nodeOf(tree, par); // un parent de pli se raccorde à l'axe du pli
        return boneRefs(tree, p, s[0], s[1], s[2], p.getX() + 0.5f, p.getY() + 0.5f, p.getZ() + 0.5f, w);
    }

    /**
     * Facteur de taille par arbre, tiré entre {@code sizeThin} et {@code sizeThick} d'après la souche,
     * ramené vers 1 par {@code variationAmount}. 1.0 si variation désactivée ou sans souche.
     */
    public static float treeSizeMul(DetectedTree tree) {
        // For example, with sizeThin 0.8, sizeThick 1.2, a hash of 0.75 and variationAmount 0.5,
        // mul is 1.1 and the result is 1.05.
        if (!VariationParams.variationEnabled || VariationParams.variationAmount <= 0f || tree.stump.isEmpty()) return 1f;
        float mul = VariationParams.sizeThin + (VariationParams.sizeThick - VariationParams.sizeThin)
            * hash01(tree.stump.iterator().next().asLong(), 20);
        return 1f + (mul - 1f) * VariationParams.variationAmount;
    }

    private static List<LogRef> boneRefs(DetectedTree tree, BlockPos anchor,
                                         float sx, float sy, float sz, float ex, float ey, float ez, float w) {
        float[] a = disp(tree, sx, sy, sz);
        float[] b = disp(tree, ex, ey, ez);
        float dx = ex - sx, dy = ey - sy, dz = ez - sz;
        // 2.25 is 1.5 squared. A longer bone is split at the displaced midpoint so it follows the
        // curve of disp instead of cutting straight across it.
        if (dx * dx + dy * dy + dz * dz > 2.25f) { // > 1.5 blocs : coupé au milieu déplacé
            float[] mid = disp(tree, (sx + ex) * 0.5f, (sy + ey) * 0.5f, (sz + ez) * 0.5f);
            return List.of(
                prism(anchor, null, a[0], a[1], a[2], mid[0], mid[1], mid[2], w, 0f, false),
                prism(anchor, null, mid[0], mid[1], mid[2], b[0], b[1], b[2], w, 0f, false));
        }
        return List.of(prism(anchor, null, a[0], a[1], a[2], b[0], b[1], b[2], w, 0f, false));
    }

    // ------------------------------------------------------------------------------------------
    //  Déviation visuelle
    // ------------------------------------------------------------------------------------------

    /**
     * Déviation visuelle d'un point de l'arbre : ondulation propre à l'arbre (phases tirées de la
     * souche), nulle au pied et pleine à {@link #DISP_RAMP} blocs au-dessus. Identité pour un arbre
     * baked, sans souche ou quand la variation est désactivée.
     */
    public static float[] disp(DetectedTree tree, float x, float y, float z) {
        if (tree.baked || !VariationParams.variationEnabled
            || VariationParams.variationAmount <= 0f || tree.stump.isEmpty()) return new float[]{x, y, z};
        tree.ensureStumpOrigin();
        long seed = tree.stumpSeed;
        float rx = x - tree.stumpCx, ry = y - tree.stumpBaseY, rz = z - tree.stumpCz;
        float s = (float) Math.sqrt(rx * rx + ry * ry + rz * rz); // distance à l'origine de la souche
        float perTree = VariationParams.curveMin
            + (VariationParams.curveMax - VariationParams.curveMin) * hash01(seed, 2);
        // The amplitude ramps up with height above the stump base. For example, ry = 3 gives half
        // amplitude, and ry ≤ 0 gives 0, which returns the point unchanged below.
        float amp = perTree * VariationParams.variationAmount * Math.max(0f, Math.min(ry / DISP_RAMP, 1f));
        if (amp < 0.0001f) return new float[]{x, y, z};
        // The angular frequency is 2π divided by the wavelength, with the wavelength floored at 1
        // block.
        float f = 6.2831855f / Math.max(1f, VariationParams.curveWavelength);
        float phA = hash01(seed, 10) * 6.2831855f, phB = hash01(seed, 11) * 6.2831855f;
        float w0 = s * f;
        float rh = (float) Math.sqrt(rx * rx + rz * rz);
        // k : 0 sur l'axe (onde selon la distance seule) → 1 à DISP_ANG_RADIUS (onde décalée par l'angle)
        float k = Math.min(rh / DISP_ANG_RADIUS, 1f);
        // Adding the polar angle turns the wave into a spiral around the stump axis.
        float wv = w0 + (float) Math.atan2(rz, rx);
        float ddx, ddz, ddy;
        // At full k the axial terms would have weight 0, so they are not computed.
        if (k >= 1f) {
            ddx = amp * (float) Math.sin(wv + phA);
            ddz = amp * (float) Math.cos(wv + phB);
            ddy = amp * 0.4f * (float) Math.sin(wv * 1.3f + phA);
        } else {
            float u = 1f - k;
            ddx = amp * (u * (float) Math.sin(w0 + phA) + k * (float) Math.sin(wv + phA));
            ddz = amp * (u * (float) Math.cos(w0 + phB) + k * (float) Math.cos(wv + phB));
            ddy = amp * 0.4f * (u * (float) Math.sin(w0 * 1.3f + phA) + k * (float) Math.sin(wv * 1.3f + phA));
        }
        return new float[]{x + ddx, y + ddy, z + ddz};
    }

    /** Valeur pseudo-aléatoire dans [0,1[, stable par clé et sel (et par graine visuelle). */
    static float hash01(long stumpSeed, int salt) {
        // The result is stable for the same seed and salt, and changes when ProcParams.visualSeed
        // changes.
        long h = (stumpSeed + ProcParams.visualSeed * 7146057691288625177L)
            * -7046029254386353131L + salt * -4417276706812531889L;
        h ^= h >>> 30; h *= -4658895280553007687L; h ^= h >>> 27;
        // The top 24 bits times 2^-24 give a value in [0, 1 - 2^-24], which is exact in float and
        // never reaches 1.
        return (int) (h >>> 40) * (1f / (1 << 24));
    }

    /** {x,y,z} d'un nœud : axe du pli s'il en fait partie, sinon centre du bloc. */
    private static float[] nodeOf(DetectedTree tree, BlockPos q) {
        DetectedTree.TrunkArm a = tree.armOf.get(q);
        if (a == null) return new float[]{q.getX() + 0.5f, q.getY() + 0.5f, q.getZ() + 0.5f};
        return new float[]{a.cx, q.getY() + 0.5f, a.cz};
    }

    /** Prisme de sweep entre deux points. */
    private static LogRef prism(BlockPos anchor, BlockState spriteState,
                                float sx, float sy, float sz, float ex, float ey, float ez,
                                float w, float uPhase, boolean woodEndCap) {
        return prism(anchor, spriteState, sx, sy, sz, ex, ey, ez, w, uPhase, woodEndCap, false);
    }

    /** @param detail segment de détail (tout sauf le feuillage). */
    private static LogRef prism(BlockPos anchor, BlockState spriteState,
                                float sx, float sy, float sz, float ex, float ey, float ez,
                                float w, float uPhase, boolean woodEndCap, boolean detail) {
        // le début recule de SEAM_BURY le long du segment pour enterrer la jointure.
        float dx = ex - sx, dy = ey - sy, dz = ez - sz;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // The start moves back SEAM_BURY blocks along the segment. For example, with len = 2, back
        // = 0.075 and the start shifts 0.15 blocks. A near-zero length leaves it unchanged.
        float back = len > 1e-5f ? SEAM_BURY / len : 0f;
        return new LogRef(anchor, spriteState,
            sx - dx * back, sy - dy * back, sz - dz * back, ex, ey, ez,
            w, true, true, uPhase, woodEndCap, detail);
    }
}
