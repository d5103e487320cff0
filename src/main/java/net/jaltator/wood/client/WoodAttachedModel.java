package net.jaltator.wood.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.jaltator.wood.tree.GrowthParams;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Wraps attachable block models so that compact pieces resting against a
 * single tree log are moved onto the trunk's curved surface.
 */
public record WoodAttachedModel(BlockStateModel delegate) implements BlockStateModel {

    @Override
    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state,
                             RandomSource random, List<BlockStateModelPart> parts) {
        // Only compact models with a resolved offset are shifted; others pass through.
        Vector3f shift = compact(delegate, state) ? shift(pos, state) : null;
        if (shift == null) {
            delegate.collectParts(level, pos, state, random, parts);
            return;
        }
        // Collected into a separate list so only the delegate's parts are wrapped, not parts
        // already in the caller's list.
        java.util.List<BlockStateModelPart> original = new java.util.ArrayList<>();
        delegate.collectParts(level, pos, state, random, original);
        for (BlockStateModelPart p : original) parts.add(new Shifted(p, shift));
    }

    /**
     * Horizontal offset that moves the block onto the rim of the single trunk
     * log it touches ({@link GrowthParams#reattachObjects}); {@code null} when
     * off or with tree rendering off, for logs and leaves, with no or several
     * touching logs, without a trunk axis, on the axis, with a degenerate frame,
     * or when the offset exceeds one block.
     */
    static Vector3f shift(BlockPos pos, BlockState state) {
        if (!GrowthParams.renderEnabled || !GrowthParams.reattachObjects
                || net.jaltator.wood.tree.TreeBlocks.isLog(state)
                || net.jaltator.wood.tree.TreeBlocks.isLeaf(state)) return null;
        // The single log neighbour we sit against.
        net.minecraft.core.BlockPos support = null;
        // All six neighbours are checked; a block touching two logs returns early as bridging.
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            if (net.jaltator.wood.client.WoodSectionIndex.isTreeLog(n)) {
                if (support != null) return null;   // bridging: no single support
                support = n;
            }
        }
        if (support == null) return null;
        // Trunk axis at the support: {x, y, z, radius, dirX, dirY, dirZ}.
        float[] a = net.jaltator.wood.client.WoodSectionIndex.trunkAxisAt(support);
        if (a == null) return null;
        // Block centre in world coordinates.
        double spx = pos.getX() + 0.5, spy = pos.getY() + 0.5, spz = pos.getZ() + 0.5;
        double dx = spx - a[0], dz = spz - a[2];
        // Only the horizontal distance is tested; a block straight above or below the axis point
        // has no rim direction.
        if (Math.abs(dx) < 0.001 && Math.abs(dz) < 0.001) return null;  // on the axis
        // Pick the frame axis the block lies along most and take the rim point there.
        float[] fr = sectionFrame(a[4], a[5], a[6]);
        if (fr == null) return null;
        float wx = (float) dx, wy = (float) (spy - a[1]), wz = (float) dz;
        float dotP = wx * fr[0] + wy * fr[1] + wz * fr[2];
        float dotQ = wx * fr[3] + wy * fr[4] + wz * fr[5];
        // Ties go to the p axis.
        boolean onP = Math.abs(dotP) >= Math.abs(dotQ);
        float sign = Math.signum(onP ? dotP : dotQ);
        float nx = sign * (onP ? fr[0] : fr[3]);
        float nz = sign * (onP ? fr[2] : fr[5]);
        // Rim distance from the axis: radius plus a small gap plus the configured margin, e.g.
        // radius 0.4 and margin 0 give 0.415.
        double face = a[3] + 0.015 + net.jaltator.wood.tree.GrowthParams.attachMargin;
        double px = a[0] + nx * face, pz = a[2] + nz * face;
        // Midpoint between the block centre and the support's centre.
        double scx = (spx + support.getX() + 0.5) * 0.5;
        double scz = (spz + support.getZ() + 0.5) * 0.5;
        // Shift only along the dominant horizontal axis of the rim normal.
        float ix = Math.abs(nx) > Math.abs(nz) ? (float) (px - scx) : 0f;
        float iz = Math.abs(nx) > Math.abs(nz) ? 0f : (float) (pz - scz);
        // Offsets over one block in either axis are rejected; the block then renders unmoved.
        if (Math.abs(ix) > 1f || Math.abs(iz) > 1f) return null;
        return new Vector3f(ix, 0f, iz);
    }

    /**
     * True when the model's baked quads span at most 0.75 of a block on every
     * axis; vines always count. Probed once per state and baked model and cached.
     */
    static boolean compact(BlockStateModel model, BlockState state) {
        // Vines skip the probe and the cache.
        if (net.jaltator.wood.tree.TreeBlocks.isVine(state)) return true;
        Boolean cached = PROBED_MODEL.get(state) == model ? COMPACT.get(state) : null;
        if (cached != null) return cached;
        boolean small = false;
        try {
            java.util.List<BlockStateModelPart> parts = new java.util.ArrayList<>();
            // A fixed seed makes the probe repeatable for models with random variants.
            model.collectParts(RandomSource.create(7L), parts);
            // Sentinels outside the block range; with no quads maxX stays below minX and the model
            // is not compact.
            float minX = 9, minY = 9, minZ = 9, maxX = -9, maxY = -9, maxZ = -9;
            for (var part : parts)
                for (Direction side : DIRECTIONS_AND_NULL)
                    for (var quad : part.getQuads(side))
                        for (int i = 0; i < 4; i++) {
                            var v = quad.position(i);
                            minX = Math.min(minX, v.x()); maxX = Math.max(maxX, v.x());
                            minY = Math.min(minY, v.y()); maxY = Math.max(maxY, v.y());
                            minZ = Math.min(minZ, v.z()); maxZ = Math.max(maxZ, v.z());
                        }
            float extent = Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ));
            // Needs a non-zero X span, so models with no quads, or with quads only in a plane of
            // constant X, are not compact.
            small = maxX > minX && extent <= 0.75f;
        } catch (RuntimeException ignored) {}
        // Failed probes are cached as false as well. Concurrent map: a state probed twice at once
        // just stores the same answer twice.
        COMPACT.put(state, small);
        PROBED_MODEL.put(state, model);
        return small;
    }
    private static final java.util.Map<BlockState, Boolean> COMPACT = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<BlockState, BlockStateModel> PROBED_MODEL = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Direction[] DIRECTIONS_AND_NULL = {
        Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, null};

    /**
     * Lays a part onto the trunk surface: moved out to the rim along the
     * nearer frame axis and stretched along the section axis. Returns the part
     * unchanged for a degenerate frame or a block on the axis.
     */
    static BlockStateModelPart conformed(BlockStateModelPart part, BlockPos pos, float[] a, Direction support) {
        float[] fr = sectionFrame(a[4], a[5], a[6]);
        if (fr == null) return part;
        float vx = (float) (pos.getX() + 0.5 - a[0]);
        float vy = (float) (pos.getY() + 0.5 - a[1]);
        float vz = (float) (pos.getZ() + 0.5 - a[2]);
        float dotP = vx * fr[0] + vy * fr[1] + vz * fr[2];
        float dotQ = vx * fr[3] + vy * fr[4] + vz * fr[5];
        // A block on the axis has no rim direction and is left unchanged.
        if (Math.abs(dotP) < 1e-4f && Math.abs(dotQ) < 1e-4f) return part;
        boolean onP = Math.abs(dotP) >= Math.abs(dotQ);
        float sign = Math.signum(onP ? dotP : dotQ);
        float nx = sign * (onP ? fr[0] : fr[3]);
        float ny = sign * (onP ? fr[1] : fr[4]);
        float nz = sign * (onP ? fr[2] : fr[5]);
        // Tangent across the face: the other frame axis.
        float tx = onP ? fr[3] : fr[0], ty = onP ? fr[4] : fr[1], tz = onP ? fr[5] : fr[2];
        float out = a[3] + 0.015f + net.jaltator.wood.tree.GrowthParams.attachMargin;
        // Face width is the trunk diameter clamped to [0.2, 1], e.g. radius 0.3 gives 0.6 and
        // radius 0.05 gives 0.2.
        float width = Math.min(1f, Math.max(0.2f, 2f * a[3]));
        // Horizontal direction across the support face.
        float ox = -support.getStepZ(), oz = support.getStepX();
        if (ox == 0 && oz == 0) ox = 1f;
        return new Conformed(part, a[0] + nx * out - pos.getX(), a[1] + ny * out - pos.getY(),
                a[2] + nz * out - pos.getZ(), tx, ty, tz, a[4], a[5], a[6], ox, oz, width,
                Direction.getApproximateNearest(nx, ny, nz));
    }

    /** Orthonormal pair {p, q} perpendicular to the axis (dx, dy, dz), returned
        as {px, py, pz, qx, qy, qz} with q = axis x p; null when degenerate. */
    static float[] sectionFrame(float dx, float dy, float dz) {
        float rfx;
        float rfy;
        float rfz;
        // The X reference is used unless the axis is close to X, so the reference never nearly
        // coincides with the axis.
        if (Math.abs(dx) < 0.9F) {
            rfx = 1.0F;
            rfy = 0.0F;
            rfz = 0.0F;
        } else {
            rfx = 0.0F;
            rfy = 0.0F;
            rfz = 1.0F;
        }
        // p = reference direction with the axis component removed.
        float dot = rfx * dx + rfy * dy + rfz * dz;
        float px = rfx - dot * dx;
        float py = rfy - dot * dy;
        float pz = rfz - dot * dz;
        float pl = (float) Math.sqrt(px * px + py * py + pz * pz);
        if (pl < 0.0001F) return null;
        px /= pl;
        py /= pl;
        pz /= pl;
        // For a unit axis, p and q are unit and perpendicular. For example axis (0, 1, 0) gives p
        // = (1, 0, 0) and q = (0, 0, -1).
        return new float[]{px, py, pz, dy * pz - dz * py, dz * px - dx * pz, dx * py - dy * px};
    }

    /** The single direction to a tree log touching {@code pos}, or null (none
        or several). */
    static Direction supportOf(BlockPos pos) {
        Direction found = null;
        for (Direction d : Direction.values()) {
            if (net.jaltator.wood.client.WoodSectionIndex.isTreeLog(pos.relative(d))) {
                if (found != null) return null;
                found = d;
            }
        }
        return found;
    }

    private record Shifted(BlockStateModelPart part, Vector3f shift) implements BlockStateModelPart {
        @Override
        public List<BakedQuad> getQuads(Direction direction) {
            List<BakedQuad> src = part.getQuads(direction);
            // Rebuild the quads with moved positions.
            if (src.isEmpty()) return src;
            List<BakedQuad> out = new ArrayList<>(src.size());
            for (BakedQuad q : src) {
                out.add(new BakedQuad(move(q.position(0)), move(q.position(1)),
                        move(q.position(2)), move(q.position(3)),
                        q.packedUV(0), q.packedUV(1), q.packedUV(2), q.packedUV(3),
                        q.direction(), q.materialInfo(), q.bakedNormals(), q.bakedColors()));
            }
            return out;
        }
        private Vector3fc move(Vector3fc v) {
            // Builds new vectors, so the source quad positions are not written to.
            return new Vector3f(v.x() + shift.x, v.y() + shift.y, v.z() + shift.z);
        }
        @Override public boolean useAmbientOcclusion() { return part.useAmbientOcclusion(); }
        @Override public net.minecraft.client.resources.model.sprite.Material.Baked particleMaterial() { return part.particleMaterial(); }
        @Override public int materialFlags() { return part.materialFlags(); }
    }

    /** Part whose quads are laid on the trunk surface: block x/z map across
        the tangent (scaled by width), block y along the section axis; +0.5
        restores the block's Y origin. */
    private record Conformed(BlockStateModelPart part, float px, float py, float pz,
            float tx, float ty, float tz,
            float ax, float ay, float az, float ox, float oz, float width,
            Direction facing) implements BlockStateModelPart {
        @Override
        public List<BakedQuad> getQuads(Direction direction) {
            List<BakedQuad> src = part.getQuads(direction);
            if (src.isEmpty()) return src;
            List<BakedQuad> out = new ArrayList<>(src.size());
            for (BakedQuad q : src) {
                out.add(new BakedQuad(map(q.position(0)), map(q.position(1)),
                        map(q.position(2)), map(q.position(3)),
                        q.packedUV(0), q.packedUV(1), q.packedUV(2), q.packedUV(3),
                        facing, q.materialInfo(), q.bakedNormals(), q.bakedColors()));
            }
            return out;
        }
        private Vector3fc map(Vector3fc v) {
            // Block X/Z are projected onto the across direction, centred on 0 for the block
            // middle.
            float u = (v.x() - 0.5f) * ox + (v.z() - 0.5f) * oz;
            float h = v.y() - 0.5f;
            return new Vector3f(px + tx * u * width + ax * h,
                                py + ty * u * width + ay * h + 0.5f,
                                pz + tz * u * width + az * h);
        }
        @Override public boolean useAmbientOcclusion() { return part.useAmbientOcclusion(); }
        @Override public net.minecraft.client.resources.model.sprite.Material.Baked particleMaterial() { return part.particleMaterial(); }
        @Override public int materialFlags() { return part.materialFlags(); }
    }

    @Override public net.minecraft.client.resources.model.sprite.Material.Baked particleMaterial() { return delegate.particleMaterial(); }
    @Override public int materialFlags() { return delegate.materialFlags(); }
    /**
     * Without a position no support can be found, so this overload is never shifted; compact()
     * probes through it.
     */
    @Override public void collectParts(RandomSource random, List<BlockStateModelPart> parts) { delegate.collectParts(random, parts); }
}
