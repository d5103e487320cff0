package net.jaltator.wood.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.jaltator.wood.tree.CutParams;
import net.jaltator.wood.tree.DetectedTree;
import net.jaltator.wood.tree.GrowthParams;
import net.jaltator.wood.tree.TextureParams;
import net.jaltator.wood.tree.TreeBlocks;
import net.jaltator.wood.tree.WoodChops;

/**
 * Per-section geometry builder for client-grown trees. Registers on
 * {@link AddSectionGeometryEvent} and emits log cylinders and closing faces
 * into the section's SOLID buffer, and leaf tufts and strands into its
 * CUTOUT buffer.
 *
 * <p>Rebuilds are requested through {@link #markDirty}, which marks only the
 * given sections dirty.
 */
public final class WoodSectionRenderer {

    private WoodSectionRenderer() {}

    private static final Map<BlockState, TextureAtlasSprite> SPRITE_CACHE = new ConcurrentHashMap<>();
    /** End-cap face sprite (log top) per log block state. */
    private static final Map<BlockState, TextureAtlasSprite> END_SPRITE_CACHE = new ConcurrentHashMap<>();

    /** Sections farther than this (in blocks) from the camera skip detail cylinders. */
    private static final int DETAIL_LOD_DIST = 64;

    /** Axial span of a chop notch along the cylinder. */
    private static final float NOTCH_LO = 0.28F;
    private static final float NOTCH_HI = 0.72F;
    /** Second notch slab bites shallower than the first: a wedge. */
    private static final float NOTCH_WEDGE = 0.55F;

    /**
     * Each call adds one more listener, so this should run once.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(WoodSectionRenderer::onAddSectionGeometry);
    }

    private static void onAddSectionGeometry(AddSectionGeometryEvent event) {
        // The switch is read only when a section is built.
        if (!GrowthParams.renderEnabled) {
            return;
        }
        BlockPos origin = event.getSectionOrigin();
        // Shifting by 4 turns block coordinates into section coordinates. For example origin
        // (32,-64,16) gives section (2,-4,1).
        long key = SectionPos.asLong(origin.getX() >> 4, origin.getY() >> 4, origin.getZ() >> 4);
        boolean hasLogs = WoodSectionIndex.has(key);
        boolean hasLeavesOnly = !hasLogs && WoodSectionIndex.hasLeaves(key);
        if (!hasLogs && !hasLeavesOnly) {
            return;
        }
        // Record the build of every section holding tree logs or leaves.
        WoodTreeCache.stampBuilt(key);
        // Leaf-only sections are stamped above before this return, even though they get no
        // renderer.
        if (!hasLogs) {
            // Leaf-only sections get no renderer.
            return;
        }
        // The renderer keeps origin and key for the emission that runs later.
        event.addRenderer(ctx -> emit(ctx, origin, key));
    }

    /** Synchronous emission into the section chunk buffers, with timing and
     *  optional allocation measurement. */
    private static void emit(AddSectionGeometryEvent.SectionRenderingContext ctx, BlockPos origin, long key) {
        long perfT0 = System.nanoTime();
        // Allocation is only measured while the freeze probe is armed.
        long perfA0 = WoodFreezeProbe.measuring() ? WoodFreezeProbe.allocatedBytes() : -1L;
        // Timing and counters are recorded even when emission throws.
        try {
            emitInner(ctx, origin, key);
        } finally {
            if (perfA0 >= 0L) {
                WoodFreezeProbe.emitAlloc(WoodFreezeProbe.allocatedBytes() - perfA0);
            }
            WoodClientPerf.EMIT_COUNT.incrementAndGet();
            WoodClientPerf.EMIT_NANOS.addAndGet(System.nanoTime() - perfT0);
        }
    }

    private static void emitInner(AddSectionGeometryEvent.SectionRenderingContext ctx, BlockPos origin, long key) {
        BlockAndTintGetter level = ctx.getRegion();

        // ── Log geometry → SOLID buffer. ──
        VertexConsumer solid = ctx.getOrCreateChunkBuffer(ChunkSectionLayer.SOLID);
        // ignoreMidBlock stays set through all SOLID emission and is cleared after the closing
        // faces. The CUTOUT tag never sets it.
        IrisSectionTag solidTag = IrisSectionTag.of(solid);
        solidTag.ignoreMidBlock(true);
        // This is an identity pose, so vertices land exactly where WoodMesh puts them relative to
        // the origin.
        PoseStack.Pose pose = new PoseStack().last();

        // Geometry is emitted relative to the section origin.
        double ox = origin.getX(), oy = origin.getY(), oz = origin.getZ();
        // Render-only LOD: far sections skip detail cylinders.
        boolean lod1 = lodBeyond(origin, DETAIL_LOD_DIST);
        // Light is cached only for this emit pass, so each rebuild samples light afresh.
        LightCache lc = new LightCache();

        // Falling logs first; the static pass below skips their positions.
        for (WoodSectionIndex.LogRef fr : WoodFallAnim.refs(key)) {
            BlockState fst = fr.spriteState() != null
                    ? fr.spriteState() : level.getBlockState(fr.pos());
            TextureAtlasSprite fs = spriteFor(fst);
            if (fs == null) continue;
            solidTag.begin(fst, fr.pos().getX() - origin.getX(),
                    fr.pos().getY() - origin.getY(), fr.pos().getZ() - origin.getZ());
            // A falling log samples light at its a endpoint rather than its midpoint, and it never
            // gets a cap.
            WoodMesh.emit(pose, solid, fr, fs, null,
                    lc.get(level, BlockPos.containing(fr.ax(), fr.ay(), fr.az()), reachOf(fr.r())),
                    WoodColorVariation.barkMul(fr.pos().asLong()), ox, oy, oz);
            solidTag.end();
        }

        for (WoodSectionIndex.LogRef ref : WoodSectionIndex.logs(key)) {
            // Detail cylinders are dropped in far sections.
            if (ref.detail() && lod1) {
                continue;
            }
            // Currently-falling: the falling emitter above owns this block.
            if (WoodFallAnim.isFalling(ref.pos())) {
                continue;
            }
            // Near the section origin, skip cylinders whose block is no longer a log.
            if (ref.pos().distSqr(origin) < 24 * 24
                    && !TreeBlocks.isLog(level.getBlockState(ref.pos()))) {
                continue;
            }

            BlockState st = ref.spriteState() != null ? ref.spriteState() : level.getBlockState(ref.pos());
            // An explicit sprite state skips the log check, so such refs still draw where the
            // world block has changed.
            if (ref.spriteState() == null && !TreeBlocks.isLog(st)) {
                continue;
            }
            TextureAtlasSprite sprite = spriteFor(st);
            if (sprite == null) continue;
            // Light is taken at the block that holds the axis midpoint. For example
            // a=(10.5,64,3.5) and b=(10.5,66,3.5) give block (10,65,3).
            BlockPos light = BlockPos.containing(
                    (ref.ax() + ref.bx()) / 2.0, (ref.ay() + ref.by()) / 2.0, (ref.az() + ref.bz()) / 2.0);
            // Brightest-neighbour light at the cylinder's midpoint.
            int trunkLight = lc.get(level, light, reachOf(ref.r()));
            // Per-block bark tint, hash-deterministic.
            float barkMul = WoodColorVariation.barkMul(ref.pos().asLong());
            int rx = ref.pos().getX() - origin.getX();
            int ry = ref.pos().getY() - origin.getY();
            int rz = ref.pos().getZ() - origin.getZ();
            // Chop wear: a recorded cut carves a notch into the cylinder.
            // Detail cylinders never carry a notch.
            int[] chop = ref.detail() ? null : chopFor(ref.pos().asLong());
            // A record with chop[0] ≤ 0 draws as a plain cylinder.
            if (chop != null && chop[0] > 0) {
                solidTag.begin(st, rx, ry, rz);
                emitNotched(pose, solid, ref, sprite, endSpriteFor(st),
                        trunkLight, barkMul, ox, oy, oz, chop);
                solidTag.end();
                continue;
            }
            // Wood-ended cylinders cap with the log top.
            TextureAtlasSprite cap = ref.woodEndCap() ? endSpriteFor(st) : null;
            // An uncovered upright log top also gets the end sprite.
            if (cap == null && ref.spriteState() == null && isCutTop(level, ref)) {
                cap = endSpriteFor(st);
            }
            solidTag.begin(st, rx, ry, rz);
            WoodMesh.emit(pose, solid, ref, sprite, cap, trunkLight, barkMul, ox, oy, oz);
            solidTag.end();
        }

        // Closing faces where tree logs meet occluding non-tree blocks.
        emitClosingFaces(level, pose, solid, key, ox, oy, oz, solidTag, lc);
        solidTag.ignoreMidBlock(false);

        // ── Growth leaves, strands and falling leaves → CUTOUT buffer. ──
        // Skipped entirely when there is nothing to draw.
        List<DetectedTree.ProcLeaf> growthLeaves = WoodSectionIndex.procLeaves(key);
        List<WoodSectionIndex.VineSeg> strands = WoodSectionIndex.strands(key);
        List<WoodFallAnim.Leaf> fallLeaves = WoodFallAnim.leaves(key);
        // Returning here means no CUTOUT buffer is created for sections with nothing to draw.
        if (growthLeaves.isEmpty() && strands.isEmpty() && fallLeaves.isEmpty()) return;

        long perfTuft = System.nanoTime();
        VertexConsumer cutout = ctx.getOrCreateChunkBuffer(ChunkSectionLayer.CUTOUT);
        IrisSectionTag cutoutTag = IrisSectionTag.of(cutout);
        BlockColors colors = Minecraft.getInstance().getBlockColors();
        // Packed-light cache shared by the tuft emitters of this pass.
        Long2IntOpenHashMap leavesLight = new Long2IntOpenHashMap(256);
        // -1 marks a miss, the same convention LightCache uses.
        leavesLight.defaultReturnValue(-1);

        int cards = GrowthParams.tuftCards;

        if (GrowthParams.foliageEnabled) {
            emitProcTufts(level, pose, cutout, colors, growthLeaves,
                    ox, oy, oz, cards, leavesLight, cutoutTag);
        }
        emitStrands(level, pose, cutout, colors, strands, ox, oy, oz, cutoutTag);
        for (WoodFallAnim.Leaf fl : fallLeaves) {
            TextureAtlasSprite fs = spriteFor(fl.state());
            if (fs == null) continue;
            // Offsets are truncated to 1/16-block steps before hashing, so a falling leaf's tuft
            // shape stays fixed while its offset stays in the same step. For example ox=0.5 gives
            // 8.
            long fh = (long) (fl.ox() * 16f) * 73856093L
                    ^ (long) (fl.oy() * 16f) * 19349663L
                    ^ (long) (fl.oz() * 16f) * 83492791L;
            // This is the block that contains the tuft centre x+0.5. For example x=3.7 gives block
            // 4.
            cutoutTag.begin(fl.state(), (int) Math.floor(fl.x() + 0.5) - origin.getX(),
                    (int) Math.floor(fl.y() + 0.5) - origin.getY(), (int) Math.floor(fl.z() + 0.5) - origin.getZ());
            WoodLeafLook fLook = WoodLeafLook.of(fl.state().getBlock());
            foliageTuft(pose, cutout, level, fs, fl.tint(),
                    fl.x() + 0.5, fl.y() + 0.5, fl.z() + 0.5, ox, oy, oz, fh,
                    Math.min(cards, fLook.cards()), leavesLight, fLook);
            cutoutTag.end();
        }
        WoodClientPerf.TUFT_NANOS.addAndGet(System.nanoTime() - perfTuft);
    }

    /** The client chop record that applies to a cylinder: the record keyed by
     *  the block itself, else the first record among its arm members. */
    private static int[] chopFor(long armKey) {
        // Skip all lookups while no chop records exist.
        if (!WoodChops.anyClient()) {
            return null;
        }
        // A record on the block itself wins. Otherwise the arm-member order decides which record
        // applies.
        int[] direct = WoodChops.client(armKey);
        if (direct != null) {
            return direct;
        }
        long[] members = WoodSectionIndex.armMembers(armKey);
        if (members == null) {
            return null;
        }
        for (long k : members) {
            int[] w = WoodChops.client(k);
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    /** True for a rising, more vertical than horizontal cylinder whose block
     *  above is neither a log nor an indexed tree log. */
    private static boolean isCutTop(BlockAndTintGetter level, WoodSectionIndex.LogRef ref) {
        double dy = ref.by() - ref.ay();
        double dh = Math.hypot(ref.bx() - ref.ax(), ref.bz() - ref.az());
        // This holds when the rise is positive and at least the horizontal run. Exactly 45° counts
        // as upright.
        if (!(dy <= 0.0) && !(dy < dh)) {
            BlockPos above = ref.pos().above();
            return !TreeBlocks.isLog(level.getBlockState(above)) && !WoodSectionIndex.isTreeLog(above);
        }
        return false;
    }

    /** Emits a chopped cylinder as four slices: two untouched ends and two
     *  indented middle slabs facing the chop direction. */
    private static void emitNotched(
            PoseStack.Pose pose, VertexConsumer solid,
            WoodSectionIndex.LogRef ref, TextureAtlasSprite sprite,
            TextureAtlasSprite capOverride, int light, float barkMul,
            double ox, double oy, double oz, int[] chop) {
        // The chop fill ratio is capped at 1, and a non-positive chop[1] counts as 1. For example
        // chop={3,4,…} with notchDepth 0.5 gives 0.75×0.5=0.375, so r=0.4 gives depth 0.15.
        // chop[2] only picks a horizontal direction, so slices shift in x and z only.
        float frac = Math.min(1f, chop[0] / (float) Math.max(1, chop[1]))
                * CutParams.notchDepth;
        Direction face = Direction.from2DDataValue(chop[2]);
        float depth = ref.r() * frac;
        float midLo = 0.5f;
        // The end slices are not indented. The second one runs from the b end back to NOTCH_HI, so
        // the notch sits between 0.28 and 0.72 of the axis.
        WoodMesh.emit(pose, solid, slice(ref, 0f, NOTCH_LO, 0f, face),
                sprite, capOverride, light, barkMul, ox, oy, oz);
        WoodMesh.emit(pose, solid, slice(ref, 1f, NOTCH_HI, 0f, face),
                sprite, capOverride, light, barkMul, ox, oy, oz);
        // The notch slabs show the end sprite when there is one.
        TextureAtlasSprite core =
                capOverride != null ? capOverride : sprite;
        WoodMesh.emit(pose, solid, slice(ref, NOTCH_LO, midLo, depth, face),
                core, core, light, barkMul, ox, oy, oz);
        // The upper slab bites to 55% of the lower one's depth. For example depth 0.15 gives
        // 0.0825.
        WoodMesh.emit(pose, solid, slice(ref, midLo, NOTCH_HI, depth * NOTCH_WEDGE, face),
                core, core, light, barkMul, ox, oy, oz);
    }

    /** Cylinder slice between normalized spans, shifted away from the chopped
     *  face by {@code indent} with its radius reduced by the same amount. */
    private static WoodSectionIndex.LogRef slice(
            WoodSectionIndex.LogRef ref, float s0, float s1, float indent, Direction face) {
        // The centre moves away from the chopped face by indent and the radius shrinks by indent.
        // The far side therefore stays put and the chopped side recedes by twice the indent. For
        // example r=0.4 and indent=0.15 give radius 0.25, with the near surface 0.3 further in.
        // The 0.02 radius floor breaks this once indent gets close to r.
        float ox0 = -face.getStepX() * indent, oz0 = -face.getStepZ() * indent;
        return new WoodSectionIndex.LogRef(
                ref.pos(), ref.spriteState(),
                lerp(ref.ax(), ref.bx(), s0) + ox0, lerp(ref.ay(), ref.by(), s0),
                lerp(ref.az(), ref.bz(), s0) + oz0,
                lerp(ref.ax(), ref.bx(), s1) + ox0, lerp(ref.ay(), ref.by(), s1),
                lerp(ref.az(), ref.bz(), s1) + oz0,
                Math.max(0.02f, ref.r() - indent),
                true, true, ref.uPhase(), true, ref.detail());
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static void emitStrands(
            BlockAndTintGetter level,
            PoseStack.Pose pose, VertexConsumer cutoutBuf,
            BlockColors colors, List<WoodSectionIndex.VineSeg> strands,
            double ox, double oy, double oz, IrisSectionTag tag
    ) {
        // One hanging tuft per strand segment, leaf-tinted and lit at its block.
        for (WoodSectionIndex.VineSeg s : strands) {
            TextureAtlasSprite sprite = spriteFor(s.state());
            if (sprite == null) {
                continue;
            }
            BlockPos pos = BlockPos.of(s.pos());
            int tint = leafTint(colors, s.state(), level, pos);
            int light = LevelRenderer.getLightCoords(level, pos);
            // ox, oy and oz hold integer block coordinates, so these casts are exact.
            tag.begin(s.state(), (int) (pos.getX() - ox), (int) (pos.getY() - oy), (int) (pos.getZ() - oz));
            WoodMesh.emitTuft(pose, cutoutBuf, sprite, light, tint,
                    pos.getX() + 0.5 - ox, pos.getY() + 1 - oy, pos.getZ() + 0.5 - oz,
                    0.45, 1.0, false, 0f, 0f);
            tag.end();
        }
    }

    /** Emits one foliage tuft shaped by the given leaf look. */
    private static void foliageTuft(
            PoseStack.Pose pose, VertexConsumer cutoutBuf,
            BlockAndTintGetter level,
            TextureAtlasSprite sprite, int tint,
            double cx, double cy, double cz, double ox, double oy, double oz, long h,
            int cards, Long2IntOpenHashMap leavesLight, WoodLeafLook look
    ) {
        WoodMesh.emitFoliageTuft(pose, cutoutBuf, level, sprite, tint, cx, cy, cz,
                ox, oy, oz, look.size(), h, cards, look.sizeJitter(),
                look.rotJitter(), look.tilt(), leavesLight);
    }

    /** Walks a leaf-cell list and emits one tuft per cell. A cell is skipped
     *  when its indexed source leaf is no longer a leaf block. */
    private static void emitProcTufts(
            BlockAndTintGetter level,
            PoseStack.Pose pose, VertexConsumer cutoutBuf,
            BlockColors colors, List<DetectedTree.ProcLeaf> procCells,
            double ox, double oy, double oz,
            int cards, Long2IntOpenHashMap leavesLight, IrisSectionTag tag
    ) {
        BlockState lastState = null;
        int lastLeaf = -1;
        TextureAtlasSprite vanilla = null, sprite = null;
        for (DetectedTree.ProcLeaf hit : procCells) {
            BlockPos org = BlockPos.of(hit.source());
            // The leaf check applies only to sources indexed as tree leaves. Other cells draw
            // whatever the world holds.
            if (WoodSectionIndex.isTreeLeaf(org)) {
                if (!TreeBlocks.isLeaf(level.getBlockState(org))) {
                    continue;
                }
            }
            int leafId = WoodSectionIndex.leafOf(org);
            // Leaf id 0 means none is recorded, so the edited leaf is used instead.
            if (leafId == 0) {
                leafId = WoodMaskedLeafModel.editedLeaf();
            }
            // Sprites are resolved again only when state or leaf id change.
            if (lastState != hit.state() || lastLeaf != leafId) {
                lastState = hit.state();
                lastLeaf = leafId;
                vanilla = spriteFor(hit.state());
                sprite = vanilla == null ? null
                        : WoodMaskedLeafModel.paintedSprite(vanilla, leafId);
            }
            // The cell position is both the hash key and the tuft seed, so density, jitter and
            // shape all follow the same cell.
            tuftAt(level, pose, cutoutBuf, colors, BlockPos.of(hit.pos()), hit.state(),
                    leafId, vanilla, sprite, hit.pos(), hit.pos(), ox, oy, oz, cards,
                    leavesLight, tag);
        }
    }

    private static void tuftAt(
            BlockAndTintGetter level,
            PoseStack.Pose pose,
            VertexConsumer cutoutBuf,
            BlockColors colors,
            BlockPos pos,
            BlockState state,
            int leafId,
            TextureAtlasSprite vanilla,
            TextureAtlasSprite sprite,
            long key,
            long seed,
            double ox,
            double oy,
            double oz,
            int cards,
            Long2IntOpenHashMap leavesLight,
            IrisSectionTag tag
    ) {
        WoodLeafLook look = WoodLeafLook.of(state.getBlock(), leafId);
        // A cell is kept when its hash is at most the density. Density 1 keeps every cell, and 0.6
        // keeps about 60%.
        if (hash01(key, 9) > look.density()) {
            return;
        }
        boolean variant = TextureParams.painted && sprite != null;
        TextureAtlasSprite useSprite = variant ? sprite : vanilla;
        if (useSprite == null) {
            return;
        }
        // A painted variant stays untinted unless its look asks for the biome
        // tint; the vanilla sprite keeps the biome colour.
        int tint = variant && !look.biomeTint() ? 0xFFFFFF : leafTint(colors, state, level, pos);
        // Clump centre offset by a per-cell hash, scaled by the look.
        float j = look.centerJitter();
        // Each axis offset lies in [-j/2, j/2).
        double jx = (hash01(key, 10) - 0.5f) * j;
        double jy = (hash01(key, 11) - 0.5f) * j;
        double jz = (hash01(key, 12) - 0.5f) * j;
        tag.begin(state, (int) (pos.getX() - ox), (int) (pos.getY() - oy), (int) (pos.getZ() - oz));
        foliageTuft(pose, cutoutBuf, level, useSprite, tint,
                pos.getX() + 0.5 + jx, pos.getY() + 0.5 + jy, pos.getZ() + 0.5 + jz,
                ox, oy, oz, seed, Math.min(cards, look.cards()), leavesLight, look);
        tag.end();
    }

    /** Closing faces on every indexed log of the section where it touches an
     *  occluding block that is not a tree log. The face shows the neighbour's
     *  own facing sprite (tinted when its quad has a tint index); without one
     *  it falls back to the log's sprite and bark tint. */
    private static void emitClosingFaces(
            BlockAndTintGetter level,
            PoseStack.Pose pose, VertexConsumer solidBuf,
            long key,
            double ox, double oy, double oz,
            IrisSectionTag tag,
            LightCache lc
    ) {
        List<Long> members = WoodSectionIndex.logBlocks(key);
        if (members.isEmpty()) {
            return;
        }
        BlockColors colors = Minecraft.getInstance().getBlockColors();
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (long ml : members) {
            BlockPos lp = BlockPos.of(ml);
            BlockState logState = level.getBlockState(lp);
            if (!TreeBlocks.isLog(logState)) continue;
            int closingLight = -1;
            for (Direction d : Direction.values()) {
                probe.set(lp.getX() + d.getStepX(), lp.getY() + d.getStepY(), lp.getZ() + d.getStepZ());
                BlockState nb = level.getBlockState(probe);
                // Transparent neighbours and tree-log neighbours get no face, since nothing would
                // be hidden or the cylinders join there.
                if (!nb.canOcclude() || WoodSectionIndex.isTreeLog(probe)) continue;
                TextureAtlasSprite s;
                int sideTint = 16777215;
                boolean sideLit = false;
                // The opposite direction is the neighbour's face that points back at the log.
                FaceLook side = faceLook(nb, d.getOpposite());
                if (side != null && side.sprite() != null) {
                    s = side.sprite();
                    if (side.tintIndex() >= 0) sideTint = blockTint(colors, nb, level, probe);
                } else {
                    s = spriteFor(logState);
                    if (s == null) continue;
                    sideLit = true;
                }
                // Light is sampled lazily, once per log, and only when at least one face is drawn.
                if (closingLight < 0) {
                    closingLight = lc.get(level, lp, 1);
                }
                // The tag sits on the neighbour when its sprite is used and on the log when the
                // log's own sprite is the fallback.
                BlockPos sampleAt = sideLit ? lp : probe;
                tag.begin(sideLit ? logState : nb, (int) (sampleAt.getX() - ox), (int) (sampleAt.getY() - oy),
                        (int) (sampleAt.getZ() - oz));
                WoodMesh.emitClosingFace(pose, solidBuf, s, closingLight,
                        sideLit ? WoodColorVariation.barkMul(ml) : 1f, sideTint, d, lp.getX() - ox, lp.getY() - oy, lp.getZ() - oz);
                tag.end();
            }
        }
    }

    /** A face's sprite and tint index, taken from the first model quad on that
     *  side. Cached per state. */
    private record FaceLook(
            TextureAtlasSprite sprite, int tintIndex) {}

    private static FaceLook faceLook(BlockState state, Direction face) {
        // The array is stored even when the model lookup throws. Unlike spriteFor, a failed state
        // then stays without face looks until invalidateSprites.
        FaceLook[] perFace = FACE_LOOK_CACHE.computeIfAbsent(state, s -> {
            FaceLook[] out = new FaceLook[Direction.values().length];
            try {
                BakedQuad.MaterialInfo info;
                BlockStateModel model =
                        Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(s);
                List<BlockStateModelPart> parts = new ArrayList<>();
                // The fixed seed makes models with random parts give the same parts on every
                // lookup.
                model.collectParts(RandomSource.create(42L), parts);
                for (var part : parts) for (Direction d : Direction.values())
                    if (out[d.ordinal()] == null) {
                        var qs = part.getQuads(d);
                        if (!qs.isEmpty()) {
                            info = qs.get(0).materialInfo();
                            out[d.ordinal()] = new FaceLook(info.sprite(), info.tintIndex());
                        }
                    }
            } catch (RuntimeException ignored) {
            }
            return out;
        });
        return perFace[face.ordinal()];
    }

    private static final Map<BlockState, FaceLook[]> FACE_LOOK_CACHE = new ConcurrentHashMap<>();

    /** Bit in {@link #lodBand}: the section is within the detail distance. */
    public static final int LOD_DETAIL = 1;

    /** Upper bound on the light reach-out distance in blocks. */
    private static final int MAX_REACH = 4;

    // ── Helpers ──

    /** A block state's tint colour (index 0) at a position, 0xFFFFFF when it
     *  has no tint source or tinting fails. */
    private static int blockTint(BlockColors colors, BlockState state, BlockAndTintGetter level, BlockPos pos) {
        try {
            BlockTintSource src = colors.getTintSource(state, 0);
            if (src == null) return 0xFFFFFF;
            return src.colorInWorld(state, level, pos) & 0xFFFFFF;
        } catch (RuntimeException e) {
            return 0xFFFFFF;
        }
    }

    /** True when the section centre is more than {@code max} blocks from the
     *  camera; a null camera reports not-beyond. */
    private static boolean lodBeyond(BlockPos origin, int max) {
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        if (cam == null) return false;
        Vec3 c = cam.position();
        double dx = (origin.getX() + 8) - c.x;
        double dy = (origin.getY() + 8) - c.y;
        double dz = (origin.getZ() + 8) - c.z;
        // The strict > matches lodBand's <= 4096 (64²), so a section is beyond exactly when it is
        // not in the detail band.
        return dx * dx + dy * dy + dz * dz > (double) max * max;
    }

    /** Bitmask of active LOD levels for a section relative to the camera:
     *  {@link #LOD_DETAIL} when its centre is within 64 blocks. Returns -1
     *  when there is no camera. */
    public static int lodBand(long sectionKey) {
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        if (cam == null) return -1;
        Vec3 c = cam.position();
        // Shifting by 4 turns section coordinates into block coordinates. Adding 8 gives the
        // section centre.
        double dx = (SectionPos.x(sectionKey) << 4) + 8 - c.x;
        double dy = (SectionPos.y(sectionKey) << 4) + 8 - c.y;
        double dz = (SectionPos.z(sectionKey) << 4) + 8 - c.z;
        double d2 = dx * dx + dy * dy + dz * dz;
        int band = 0;
        if (d2 <= 4096.0) {
            band |= LOD_DETAIL;
        }
        return band;
    }

    /** Deterministic 24-bit hash → [0,1), keyed to a position so jitter is
     *  stable frame-to-frame. */
    private static float hash01(long h, int salt) {
        // The salt gives each use its own independent value for the same position: 9 for density,
        // 10–12 for the jitter axes.
        long k = h * -7046029254386353131L + salt * 7146057691288625177L;
        k ^= k >>> 30;
        k *= -4658895280553007687L;
        k ^= k >>> 27;
        // The top 24 bits become a non-negative int from 0 to 2^24−1, and scaling by 2^-24 puts it
        // in [0,1).
        return ((int) (k >>> 40)) * (1f / (1 << 24));
    }

    /** A leaf state's tint colour (index 0) at a position, 0xFFFFFF when it
     *  has no tint source or tinting fails. */
    private static int leafTint(BlockColors colors, BlockState leaf, BlockAndTintGetter level, BlockPos pos) {
        try {
            BlockTintSource src = colors.getTintSource(leaf, 0);
            if (src == null) {
                return 0xFFFFFF;
            }
            return src.colorInWorld(leaf, level, pos) & 0xFFFFFF;
        } catch (RuntimeException e) {
            return 0xFFFFFF;
        }
    }

    /** Packed-light cache for one emit pass, keyed by block position, with a
     *  separate map per reach. */
    private static final class LightCache {
        /**
         * Entries are indexed by reach 1..MAX_REACH, and slot 0 stays unused.
         */
        private final Long2IntOpenHashMap[] byReach = new Long2IntOpenHashMap[MAX_REACH + 1];

        int get(BlockAndTintGetter level, BlockPos pos, int reach) {
            int r = Math.max(1, Math.min(MAX_REACH, reach));
            Long2IntOpenHashMap m = byReach[r];
            if (m == null) {
                m = new Long2IntOpenHashMap(64);
                m.defaultReturnValue(-1);
                byReach[r] = m;
            }
            long k = pos.asLong();
            int hit = m.get(k);
            if (hit != -1) return hit;
            int v = surfaceLight(level, pos, r);
            m.put(k, v);
            return v;
        }
    }

    private static int reachOf(float radius) {
        // For example radius 0.3 gives 1, 2.5 gives 3 and 7 gives 4.
        return Math.max(1, Math.min(MAX_REACH, (int) Math.ceil(radius)));
    }

    /** The block's own light, raised to the light of the first non-occluding
     *  block found within {@code reach} steps along each direction. */
    private static int surfaceLight(BlockAndTintGetter level, BlockPos p, int reach) {
        // Lights are compared as packed ints, so the sky part outweighs the block part when
        // picking the brightest.
        int best = LevelRenderer.getLightCoords(level, p);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (Direction d : Direction.values()) {
            for (int s = 1; s <= reach; s++) {
                m.set(p.getX() + d.getStepX() * s, p.getY() + d.getStepY() * s,
                        p.getZ() + d.getStepZ() * s);
                // The walk stops at the first non-occluding block. A direction that occludes for
                // the whole reach adds nothing.
                if (!level.getBlockState(m).canOcclude()) {
                    best = Math.max(best, LevelRenderer.getLightCoords(level, m));
                    break;
                }
            }
        }
        return best;
    }

    private static TextureAtlasSprite spriteFor(BlockState state) {
        return SPRITE_CACHE.computeIfAbsent(state, s -> {
            try {
                return Minecraft.getInstance().getModelManager().getBlockStateModelSet()
                        .getParticleMaterial(s).sprite();
            } catch (RuntimeException e) {
                // ConcurrentHashMap records no mapping when the function returns null.
                return null; // not cached; the next lookup retries
            }
        });
    }

    /** Cap sprite for a log end: the first top-face model quad's sprite,
     *  falling back to {@link #spriteFor}. */
    private static TextureAtlasSprite endSpriteFor(BlockState state) {
        return END_SPRITE_CACHE.computeIfAbsent(state, s -> {
            try {
                BlockStateModel model =
                        Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(s);
                List<BlockStateModelPart> parts = new ArrayList<>();
                model.collectParts(RandomSource.create(42L), parts);
                for (var part : parts) {
                    List<BakedQuad> up = part.getQuads(Direction.UP);
                    if (!up.isEmpty()) return up.get(0).materialInfo().sprite();
                }
            } catch (RuntimeException ignored) {
            }
            return spriteFor(s); // no top quad: particle sprite
        });
    }

    /**
     * Cached sprites and face looks persist until this clears all three caches.
     */
    public static void invalidateSprites() {
        SPRITE_CACHE.clear();
        END_SPRITE_CACHE.clear();
        FACE_LOOK_CACHE.clear();
    }

    /** Marks the given sections dirty so they are rebuilt.
     *  @param sections section keys to rebuild */
    public static void markDirty(Set<Long> sections) {
        LevelRenderer lr = Minecraft.getInstance().levelRenderer;
        // Nothing is marked and the probe is not told when there is no renderer or the set is
        // empty.
        if (lr == null || sections.isEmpty()) return;
        WoodFreezeProbe.marked(sections.size());
        for (long key : sections) {
            lr.setSectionDirty(SectionPos.x(key), SectionPos.y(key), SectionPos.z(key));
        }
    }
}
