package net.jaltator.wood.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.jaltator.wood.client.species.AtelierWorld;
import net.jaltator.wood.client.texture.WoodLeafProfiles;
import net.jaltator.wood.client.texture.WoodTuftSprites;
import net.jaltator.wood.species.SpeciesEditing;
import net.jaltator.wood.tree.GrowthParams;
import net.jaltator.wood.tree.ProcParams;
import net.jaltator.wood.tree.TextureParams;
import net.jaltator.wood.tree.TreeBlocks;

/**
 * Block model wrapper for leaf and vine blocks: draws fluffy leaves as tuft meshes,
 * hides leaves that belong to procedural trees, conforms reattached vines, and
 * otherwise falls through to the delegate.
 */
public record WoodMaskedLeafModel(BlockStateModel delegate) implements BlockStateModel {

    /** One block's leaf materials, read once from the delegate model. */
    private static final class LeafVisual {
        /**
         * Null only in the UNREADABLE marker; visual() never returns that marker.
         */
        final WoodLeafQuads.LeafMaterial mat; // the delegate's own leaf material
        final WoodLeafQuads.LeafMaterial painted; // tuft sprite material; null if none was found
        final WoodLeafQuads.LeafMaterial overlay; // accent / fruit layer; may be null
        final Material.Baked particle; // the delegate part's particle material
        final int flags; // the delegate part's material flags
        private volatile TuftCache cache;

        LeafVisual(WoodLeafQuads.LeafMaterial mat, WoodLeafQuads.LeafMaterial painted,
                WoodLeafQuads.LeafMaterial overlay, Material.Baked particle, int flags) {
            this.mat = mat;
            this.painted = painted;
            this.overlay = overlay;
            this.particle = particle;
            this.flags = flags;
        }

        WoodLeafQuads.LeafMaterial overlay() {
            return overlay;
        }

        Material.Baked particle() {
            return particle;
        }

        int flags() {
            return flags;
        }

        /** The painted material while painting is on and available, else the original. */
        WoodLeafQuads.LeafMaterial current() {
            // The painted switch is global, so one visual can hand out either material from one
            // call to the next.
            return TextureParams.painted && painted != null ? painted : mat;
        }

        boolean complete() {
            return mat != null && painted != null;
        }

        /** The prebuilt part for a variant; the cache is rebuilt when the quad generation changes. */
        WoodLeafQuads.TuftPart part(int variant, boolean flowers) {
            // The volatile field is read once so the generation check and the lookup use the same
            // cache. Two threads may both rebuild, and the last write is kept.
            TuftCache c = cache;
            int gen = WoodLeafQuads.generation();
            if (c == null || c.gen != gen) {
                c = TuftCache.build(this, gen);
                cache = c;
            }
            boolean paintedNow = TextureParams.painted && painted != null;
            boolean fruitNow = flowers && overlay != null;
            // With no overlay the fruit arrays are the plain arrays, so asking for flowers then
            // gives the plain tuft.
            WoodLeafQuads.TuftPart[] arr = paintedNow ? fruitNow ? c.paintedFruit : c.paintedPlain
                    : fruitNow ? c.matFruit : c.matPlain;
            // The variant must be in [0, 64); callers reduce the hash with floorMod.
            return arr[variant];
        }
    }

    /** All 64 tuft variants of one leaf visual, with and without fruit, for both materials. */
    private static final class TuftCache {
        final int gen;
        final int cards;
        final WoodLeafQuads.TuftPart[] matPlain;
        final WoodLeafQuads.TuftPart[] matFruit;
        final WoodLeafQuads.TuftPart[] paintedPlain;
        final WoodLeafQuads.TuftPart[] paintedFruit;

        private TuftCache(int gen, int cards, WoodLeafQuads.TuftPart[] matPlain, WoodLeafQuads.TuftPart[] matFruit,
                WoodLeafQuads.TuftPart[] paintedPlain, WoodLeafQuads.TuftPart[] paintedFruit) {
            this.gen = gen;
            this.cards = cards;
            this.matPlain = matPlain;
            this.matFruit = matFruit;
            this.paintedPlain = paintedPlain;
            this.paintedFruit = paintedFruit;
        }

        static TuftCache build(LeafVisual v, int gen) {
            WoodLeafQuads.TuftPart[] matPlain = variants(v, v.mat, false);
            // Missing layers reuse an existing array instead of building a copy, so each build
            // makes from one to four 64-entry arrays.
            WoodLeafQuads.TuftPart[] matFruit = v.overlay == null ? matPlain : variants(v, v.mat, true);
            WoodLeafQuads.TuftPart[] paintedPlain = v.painted == null ? matPlain : variants(v, v.painted, false);
            WoodLeafQuads.TuftPart[] paintedFruit = v.painted == null ? matFruit
                    : v.overlay == null ? paintedPlain : variants(v, v.painted, true);
            // Card count from the material's look, else the global setting kept at least 1.
            return new TuftCache(gen, v.mat.look() == null ? Math.max(1, GrowthParams.tuftCards) : v.mat.look().cards(),
                    matPlain, matFruit, paintedPlain, paintedFruit);
        }

        static WoodLeafQuads.TuftPart[] variants(LeafVisual v, WoodLeafQuads.LeafMaterial mat, boolean fruit) {
            WoodLeafQuads.TuftPart[] out = new WoodLeafQuads.TuftPart[WoodLeafQuads.VARIANTS];
            for (int k = 0; k < out.length; k++) {
                List<BakedQuad> quads = WoodLeafQuads.tuft(mat, k);
                if (fruit) {
                    // tuft() may return an unmodifiable list, so it is copied before the fruit
                    // quads are added.
                    List<BakedQuad> all = new ArrayList<>(quads);
                    all.addAll(WoodLeafQuads.fruit(v.overlay, k));
                    quads = List.copyOf(all);
                }
                out[k] = new WoodLeafQuads.TuftPart(quads, v.particle, v.flags);
            }
            return out;
        }
    }

    /** Leaf visuals per block state, indexed by leaf profile id (0 = the block's own). */
    private static final Map<BlockState, LeafVisual[]> VISUALS = new ConcurrentHashMap<>();

    /** The profile id of the leaf being edited while in the atelier, or 0 when there is none. */
    static int editedLeaf() {
        String leaf = SpeciesEditing.leaf;
        if (leaf != null && AtelierWorld.inAtelier(Minecraft.getInstance()))
            return WoodLeafProfiles.idOf(leaf);
        return 0;
    }

    /** Marker for a block + leaf whose model could not be read. */
    private static final LeafVisual UNREADABLE = new LeafVisual(null, null, null, null, 0);

    @Override
    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random, List<BlockStateModelPart> parts) {
        if (!WoodClientPerf.enabled()) { doCollectParts(level, pos, state, random, parts); return; }
        // Times the whole hook, including the delegate collect on the fall-through path.
        long t = System.nanoTime();
        // Allocation is only sampled when the probe is measuring.
        long a = WoodFreezeProbe.measuring() ? WoodFreezeProbe.allocatedBytes() : -1;
        doCollectParts(level, pos, state, random, parts);
        WoodClientPerf.LEAF_NANOS.add(System.nanoTime() - t);
        WoodClientPerf.LEAF_COUNT.increment();
        if (a >= 0) WoodFreezeProbe.leafAlloc(WoodFreezeProbe.allocatedBytes() - a);
    }

    private void doCollectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random, List<BlockStateModelPart> parts) {
        // With rendering off this model is a plain pass-through.
        if (!GrowthParams.renderEnabled) { delegate.collectParts(level, pos, state, random, parts); return; }
        // A leaf that is currently animating its fall is drawn elsewhere.
        if (WoodFallAnim.isFallingLeaf(pos)) return;
        // Leaves (and tree vines) of procedural trees are drawn by the tree itself.
        if ((WoodSectionIndex.isProcLeaf(pos) || (TreeBlocks.isVine(state) && WoodSectionIndex.isTreeLeaf(pos)))) {
            return;
        }
        if (GrowthParams.leafFluffy && TreeBlocks.isLeaf(state)) {
            long key = pos.asLong();
            int leaf = WoodSectionIndex.leafOf(pos);
            // A position the section index does not know takes the atelier's edited leaf, else 0,
            // the block's own.
            if (leaf == 0) leaf = editedLeaf();
            // Thin out blocks by the leaf's density.
            float dens = WoodLeafLook.of(state.getBlock(), leaf).density();
            // Salt 9 keeps this roll apart from the variant and flower rolls. It depends only on
            // position and visual seed, so the same blocks stay thinned on every rebuild. Density
            // 0.25 keeps about a quarter of them.
            if (dens < 1f && hash(key, 9) > dens) return;
            // Shell-only mode skips leaves with no face open to the outside.
            if (GrowthParams.leafShellOnly && !exposed(level, pos)) return;
            LeafVisual v = visual(state, leaf);
            if (v != null) {
                // hash(key) is already non-negative (31 bits); floorMod maps it to 0..63.
                int variant = Math.floorMod(hash(key), WoodLeafQuads.VARIANTS);
                WoodLeafLook look = WoodLeafLook.of(state.getBlock(), leaf);
                // The 31-bit hash over 2^31 gives a value in [0, 1). Bloom 0.3 flowers about
                // 30% of blocks, and bloom of 1 or more flowers all of them. XOR-ing the key
                // makes this roll differ from the variant roll.
                boolean flowers = GrowthParams.fruitEnabled
                        && (look.bloom() >= 1f
                                || hash(key ^ 0x9e3779b9L) / (float) (1L << 31) < look.bloom())
                        && (!look.bloomShell() || exposed(level, pos));
                // Only complete visuals have a prebuilt cache. Otherwise the quads are built fresh
                // on every call.
                if (v.complete()) {
                    parts.add(v.part(variant, flowers));
                    return;
                }
                // Reached when no tuft sprite was found, so current() returns the delegate's
                // material.
                List<BakedQuad> quads = WoodLeafQuads.tuft(v.current(), variant);
                if (flowers && v.overlay() != null) {
                    List<BakedQuad> all = new ArrayList<>(quads);
                    all.addAll(WoodLeafQuads.fruit(v.overlay(), variant));
                    quads = all;
                }
                parts.add(new WoodLeafQuads.TuftPart(quads, v.particle(), v.flags()));
                return;
            }
        }
        if (TreeBlocks.isVine(state)) { collectVine(level, pos, state, random, parts); return; }
        delegate.collectParts(level, pos, state, random, parts);
    }

    /**
     * Vines: drops the ceiling plate when the vine hangs under open air, and bends the
     * remaining parts to the trunk axis of the block the vine is attached to.
     */
    private void collectVine(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random, List<BlockStateModelPart> parts) {
        // The plate is only dropped when UP is set and the block above does not occlude.
        boolean plate = state.hasProperty(BlockStateProperties.UP)
                && state.getValue(BlockStateProperties.UP)
                && !level.getBlockState(pos.above()).canOcclude();
        Direction support = GrowthParams.reattachObjects
                ? WoodAttachedModel.supportOf(pos) : null;
        float[] axis = support == null ? null
                : WoodSectionIndex.trunkAxisAt(pos.relative(support));
        // Nothing to change, so the delegate writes straight into parts with no extra list.
        if (!plate && axis == null) {
            delegate.collectParts(level, pos, state, random, parts);
            return;
        }
        List<BlockStateModelPart> source = new ArrayList<>();
        // Collected into a separate list so plates can be dropped and parts replaced before they
        // reach the caller.
        delegate.collectParts(level, pos, state, random, source);
        for (BlockStateModelPart part : source) {
            if (plate && ceilingPlate(part)) continue;
            parts.add(axis == null ? part : WoodAttachedModel.conformed(part, pos, axis, support));
        }
    }

    /** A part that is entirely flat: at least one quad, and every quad's vertices at one height. */
    private static boolean ceilingPlate(BlockStateModelPart part) {
        // Without this an empty part would count as flat.
        boolean any = false;
        for (Direction dir : QUAD_BUCKETS) {
            for (var quad : part.getQuads(dir)) {
                any = true;
                float y = quad.position(0).y();
                // Quads have four vertices, and 1e-4 absorbs float rounding between equal heights.
                for (int i = 1; i < 4; i++)
                    if (Math.abs(quad.position(i).y() - y) > 1e-4f) return false;
            }
        }
        return any;
    }

    /**
     * null is the unculled bucket. It must be included or the unculled quads would be skipped.
     */
    private static final Direction[] QUAD_BUCKETS = {Direction.DOWN, Direction.UP,
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, null};

    /** Whether any neighbour is neither occluding nor a leaf. */
    private static boolean exposed(BlockAndTintGetter level, BlockPos pos) {
        // One mutable position reused for all six neighbours.
        var c = new BlockPos.MutableBlockPos();
        for (Direction dir : Direction.values()) {
            c.set(pos.getX() + dir.getStepX(), pos.getY() + dir.getStepY(), pos.getZ() + dir.getStepZ());
            var n = level.getBlockState(c);
            // Leaves count as closed, so a leaf buried in the canopy is not exposed.
            if (!n.canOcclude() && !TreeBlocks.isLeaf(n)) return true;
        }
        return false;
    }

    /**
     * This block state + leaf's visuals, read from the delegate model. Complete visuals
     * and unreadable models are cached; incomplete ones are rebuilt on the next call.
     */
    private LeafVisual visual(BlockState state, int leaf) {
        LeafVisual[] row = VISUALS.get(state);
        // A leaf id beyond the row's length has simply not been tried yet.
        LeafVisual known = row != null && leaf < row.length ? row[leaf] : null;
        // The marker tells "tried and failed" apart from "not tried", so unreadable models are not
        // probed again.
        if (known != null) return known == UNREADABLE ? null : known;
        try {
            List<BlockStateModelPart> part1 = new ArrayList<>();
            // A fixed seed picks the same parts on every call for models with random variants.
            delegate.collectParts(RandomSource.create(42), part1);
            for (BlockStateModelPart part : part1) {
                BakedQuad tinted = null, overlay = null;
                TextureAtlasSprite to = null;
                for (BakedQuad q : allQuads(part)) {
                    TextureAtlasSprite paint = paintedSprite(q.materialInfo().sprite(), leaf);
                    // The first quad with a tuft sprite becomes the base, and the first other quad
                    // becomes the overlay. For quads [A, B] where only B has a tuft sprite, B is
                    // the base and A the overlay.
                    if (paint != null && tinted == null) { tinted = q; to = paint; } else if (overlay == null) overlay = q;
                }
                // With no tuft sprite, fall back to the first quad (UP preferred) with no overlay.
                // The visual is then incomplete.
                if (tinted == null) { tinted = firstQuad(part); overlay = null; }
                // A part with no quads is skipped, and the next part is tried.
                if (tinted == null) continue;
                BakedQuad.MaterialInfo mi = tinted.materialInfo();
                BakedQuad.MaterialInfo fi = overlay == null ? null : overlay.materialInfo();
                var look = WoodLeafLook.of(state.getBlock(), leaf);
                TextureAtlasSprite mine = leaf > 0 ? accentSprite(mi.sprite(), leaf) : null;
                // -1 turns off biome tint on the painted tuft unless the look asks for it.
                int tuftTint = look.biomeTint() ? mi.tintIndex() : -1;
                LeafVisual v = new LeafVisual(new WoodLeafQuads.LeafMaterial(mi.sprite(), mi.layer(), mi.itemRenderType(), mi.tintIndex(), mi.lightEmission(), look), to == null ? null : new WoodLeafQuads.LeafMaterial(to, mi.layer(), mi.itemRenderType(), tuftTint, mi.lightEmission(), look), accentLayer(mine, fi, mi, look), part.particleMaterial(), part.materialFlags());
                // Incomplete visuals are returned but not stored, so the next call reads the model
                // again.
                if (v.complete()) remember(state, leaf, v);
                // Only the first part with a usable quad is read.
                return v;
            }
        } catch (RuntimeException ignored) {
        }
        // Reached when every part was empty or reading threw. Both are cached as unreadable until
        // invalidate().
        remember(state, leaf, UNREADABLE);
        return null;
    }

    private static void remember(BlockState state, int leaf, LeafVisual v) {
        // compute is atomic per state. The row grows to fit the leaf, and entries are copied
        // across: a row of length 2 and leaf 5 give a new row of length 6 with entries 0 and 1
        // kept.
        VISUALS.compute(state, (s, row) -> {
            int size = Math.max(leaf + 1, row == null ? 1 : row.length);
            LeafVisual[] out = row != null && row.length >= size ? row : new LeafVisual[size];
            if (row != null && out != row) System.arraycopy(row, 0, out, 0, row.length);
            out[leaf] = v;
            return out;
        });
    }

    /** The tuft sprite for a leaf: the profile's own first, then the one derived from the original sprite. */
    static TextureAtlasSprite paintedSprite(TextureAtlasSprite original, int leaf) {
        if (leaf > 0) {
            String profile = WoodLeafProfiles.nameOf(leaf);
            var own = profile == null ? null : atlas(WoodTuftSprites.tuftIdForProfile(profile));
            if (own != null) return own;
        }
        // Derived from the original sprite's name when the profile has no tuft of its own.
        return atlas(WoodTuftSprites.tuftIdFor(original.contents().name()));
    }

    /** The accent sprite for a leaf (profile first, then derived), or null if missing or blank. */
    private static TextureAtlasSprite accentSprite(TextureAtlasSprite original, int leaf) {
        TextureAtlasSprite a = null;
        if (leaf > 0) { String p = WoodLeafProfiles.nameOf(leaf); a = p == null ? null : atlas(WoodTuftSprites.accentIdForProfile(p)); }
        if (a == null) a = atlas(WoodTuftSprites.accentIdFor(original.contents().name()));
        // A blank accent counts as missing, so no invisible overlay is drawn.
        return a == null || isBlank(a) ? null : a;
    }

    /** True when no pixel has alpha above 8, or the image can't be read. */
    private static boolean isBlank(TextureAtlasSprite a) {
        try {
            SpriteContents c = a.contents();
            for (int y = 0; y < c.height(); y++) for (int x = 0; x < c.width(); x++)
                if ((c.getOriginalImage().getPixel(x, y) >>> 24) > 8) return false;
            return true;
        } catch (RuntimeException e) { return true; }
    }

    private static TextureAtlasSprite atlas(Identifier painted) {
        var got = Minecraft.getInstance().getAtlasManager().get(new SpriteId(TextureAtlas.LOCATION_BLOCKS, painted));
        // Unknown ids come back as the missing-texture sprite, which counts as absent.
        boolean absent = got == null || got.contents().name().equals(MissingTextureAtlasSprite.getLocation());
        return absent ? null : got;
    }

    /**
     * Accent overlay: our own accent sprite in the second quad's (or else the base's)
     * layer, otherwise the second quad's own material, otherwise none.
     */
    private static WoodLeafQuads.LeafMaterial accentLayer(TextureAtlasSprite mine, BakedQuad.MaterialInfo vanilla, BakedQuad.MaterialInfo base, WoodLeafLook look) {
        if (mine != null) {
            var from = vanilla != null ? vanilla : base;
            // Tint -1: our accent is never biome tinted.
            return new WoodLeafQuads.LeafMaterial(mine, from.layer(), from.itemRenderType(), -1, from.lightEmission(), look);
        }
        return vanilla == null ? null : new WoodLeafQuads.LeafMaterial(vanilla.sprite(), vanilla.layer(), vanilla.itemRenderType(), vanilla.tintIndex(), vanilla.lightEmission(), look);
    }

    /** One quad per distinct sprite, face buckets first, then the unculled ones. */
    private static List<BakedQuad> allQuads(BlockStateModelPart part) {
        var out = new LinkedHashMap<Identifier, BakedQuad>();
        // Keyed by sprite name so each sprite appears once. Insertion order keeps face buckets
        // before unculled quads.
        for (Direction dir : Direction.values()) for (BakedQuad q : part.getQuads(dir)) out.putIfAbsent(q.materialInfo().sprite().contents().name(), q);
        for (BakedQuad q : part.getQuads(null)) out.putIfAbsent(q.materialInfo().sprite().contents().name(), q);
        return List.copyOf(out.values());
    }

    private static BakedQuad firstQuad(BlockStateModelPart part) {
        // The top face is preferred as the base quad.
        List<BakedQuad> q = part.getQuads(Direction.UP);
        if (!q.isEmpty()) return q.get(0);
        for (Direction dir : Direction.values()) {
            q = part.getQuads(dir);
            if (!q.isEmpty()) return q.get(0);
        }
        q = part.getQuads(null);
        return q.isEmpty() ? null : q.get(0);
    }

    /** Forgets every cached leaf visual. */
    public static void invalidate() { VISUALS.clear(); }

    private static long hash(long key) {
        long h = key * -7046029254386353131L;
        h ^= h >>> 30;
        h *= -4658895280553007687L;
        h ^= h >>> 27;
        // Non-negative, so callers can use it with floorMod or divide it by 2^31 directly.
        return h >>> 33; // 31 bits — uniform over [0, 1<<31)
    }

    /** 24 bits of hash in [0, 1), seeded by the visual seed and a salt. */
    private static float hash(long key, int salt) {
        // The visual seed reshuffles every roll when it changes, and the salt gives each caller
        // its own stream.
        long h = (key + ProcParams.visualSeed * 7146057691288625177L) * -7046029254386353131L + salt * -4417276706812531889L;
        h ^= h >>> 30;
        h *= -4658895280553007687L;
        h ^= h >>> 27;
        // The top 24 bits fit a float's mantissa exactly, so the result is at most (2^24 - 1) /
        // 2^24, below 1.
        return (int)(h >>> 40) * (1f / (1 << 24));
    }

    /**
     * Without a position no masking or tufts apply. visual() reads the plain delegate through this
     * path.
     */
    @Override public void collectParts(RandomSource random, List<BlockStateModelPart> parts) { delegate.collectParts(random, parts); }
    @Override public Material.Baked particleMaterial() { return delegate.particleMaterial(); }
    @Override public int materialFlags() { return delegate.materialFlags(); }
    @Override public Material.Baked particleMaterial(BlockAndTintGetter level, BlockPos pos, BlockState state) { return delegate.particleMaterial(level, pos, state); }
    @Override public int materialFlags(BlockAndTintGetter level, BlockPos pos, BlockState state) { return delegate.materialFlags(level, pos, state); }
}
