/*
 * Builds flat-shaded quad geometry for wood and foliage and writes it straight into a
 * VertexConsumer under a PoseStack pose. Logs become square prisms along any axis through emit and
 * prism, whose sides and caps go through tiled, which cuts each quad at whole UV units so textures
 * repeat per unit of length, and then face, which shades by normal and picks the winding. Fixed
 * boxes (branch, half log) and single cube faces reuse that tiled-then-face path with axis-aligned
 * corners. Foliage uses a separate leaf path: cards and crossed tufts carry per-vertex colour,
 * sampled light and bent or mirrored normals, with card light cached per block in a
 * caller-supplied map. Every method is static, and the only shared state is the light cache and
 * scratch position the caller passes in.
 */
package net.jaltator.wood.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

public final class WoodMesh {
    private WoodMesh() {}

    /**
     * Scale from half side to corner distance: a corner placed r·√2 along a 45-degree diagonal
     * lies r along each frame axis, so each prism side is 2r wide; with r = 0.25 the corner sits
     * about 0.354 from the axis.
     */
    private static final double CORNER = Math.sqrt(2.0);

    /**
     * Shifts both axis endpoints by (sx, sy, sz) so vertices are written relative to that origin,
     * then hands the log's radius, cap flags and u phase unchanged to prism.
     */
    public static void emit(
            PoseStack.Pose pose, VertexConsumer vc, WoodSectionIndex.LogRef ref,
            TextureAtlasSprite barkTex, TextureAtlasSprite endTex, int light,
            float colorMul, double sx, double sy, double sz) {
        prism(pose, vc, barkTex, endTex, light, colorMul,
                ref.ax() - sx, ref.ay() - sy, ref.az() - sz,
                ref.bx() - sx, ref.by() - sy, ref.bz() - sz,
                ref.r(), ref.capStart(), ref.capEnd(), ref.uPhase());
    }


    /**
     * Sideways and vertical weights that bendNormal adds to a tuft plane's face normal at each
     * corner; the larger sideways weight spreads corner normals more across the plane than up or
     * down.
     */
    private static final double  TUFT_BEND_H = 0.65;
    private static final double  TUFT_BEND_V = 0.35;

    /**
     * Square prism of half side r from a to b: four bark sides whose u spans 2r around the sprite
     * centre and whose v runs from 0 to the axis length, so bark repeats once per unit of length,
     * plus optional caps.
     */
    private static void prism(
            PoseStack.Pose pose, VertexConsumer vc, TextureAtlasSprite barkTex,
            TextureAtlasSprite endTex, int light, float colorMul,
            double ax, double ay, double az, double bx, double by, double bz,
            float r, boolean capStart, boolean capEnd, float uPhase) {

        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Endpoints closer than 1e-4 give no usable axis direction, and dividing by a near-zero
        // length would blow up, so nothing is emitted.
        if (len < 1.0e-4) return;
        dx /= len; dy /= len; dz /= len;

        // Orthonormal frame {p,q} perpendicular to the axis.
        double rfx, rfy, rfz;
        // The reference vector is x unless the axis lies within about 26 degrees of x (|dx| ≥
        // 0.9), then z, so the projection below never shrinks toward zero before it is normalized.
        if (Math.abs(dx) < 0.9) { rfx = 1; rfy = 0; rfz = 0; }
        else { rfx = 0; rfy = 0; rfz = 1; }
        double dot = rfx * dx + rfy * dy + rfz * dz;
        // Gram-Schmidt step: removing the axis component from the reference gives p, and q = axis
        // × p completes the frame. For a vertical log, axis (0,1,0) yields p = (1,0,0) and q =
        // (0,0,-1).
        double px = rfx - dot * dx, py = rfy - dot * dy, pz = rfz - dot * dz;
        double pl = Math.sqrt(px * px + py * py + pz * pz);
        px /= pl; py /= pl; pz /= pl;
        double qx = dy * pz - dz * py, qy = dz * px - dx * pz, qz = dx * py - dy * px;

        // Four corner direction vectors at 45, 135, 225, 315 degrees.
        final double[][] dir = new double[4][3];
        for (int k = 0; k < 4; k++) {
            // Corners sit on the diagonals between p and q, so the sides run parallel to p and q;
            // for the vertical log above the four sides face ±x and ±z like block faces.
            double ang = Math.PI * 0.25 + k * (Math.PI * 0.5);
            double ca = Math.cos(ang), sa = Math.sin(ang);
            dir[k][0] = px * ca + qx * sa;
            dir[k][1] = py * ca + qy * sa;
            dir[k][2] = pz * ca + qz * sa;
        }

        double rr = r * CORNER;
        // u window centred on 0.5 with the side's width 2r, shifted by uPhase; r = 0.25 and uPhase
        // = 0 give u 0.25 to 0.75, and tiled wraps any part that crosses a whole number into the
        // next tile.
        double uS = 0.5 - r + uPhase, uE = 0.5 + r + uPhase;

        // Scratch corner points, reused for all four sides.
        double[] a0 = new double[3], b0 = new double[3], a1 = new double[3], b1 = new double[3];
        // Each side runs a0→b0 at the start and a1→b1 at the end; v spans 0 to len, so a log 2.5
        // long is cut by tiled into bark pieces of length 1, 1 and 0.5.
        for (int k = 0; k < 4; k++) {
            // (k + 1) & 3 steps to the next corner and wraps 3 back to 0, closing the ring.
            int k2 = (k + 1) & 3;
            at(a0, ax, ay, az, dir[k], rr); at(b0, ax, ay, az, dir[k2], rr);
            at(a1, bx, by, bz, dir[k], rr); at(b1, bx, by, bz, dir[k2], rr);
            // Face normal = bisector of the two corner directions.
            tiled(pose, vc, barkTex, light, colorMul,
                    dir[k][0] + dir[k2][0], dir[k][1] + dir[k2][1], dir[k][2] + dir[k2][2],
                    a0, b0, b1, a1, uS, uE, 0.0, len);
        }
        // The end cap uses endTex when given and falls back to bark, while the start cap always
        // uses bark. Cap normals point along the axis at b and against it at a, and face uses them
        // to choose the winding.
        if (capEnd) cap(pose, vc, endTex != null ? endTex : barkTex, light, colorMul, bx, by, bz, dir, r, rr, dx, dy, dz);
        if (capStart) cap(pose, vc, barkTex, light, colorMul, ax, ay, az, dir, r, rr, -dx, -dy, -dz);
    }

    /** Cap face over the cross-section, textured about the sprite's center (0.5). */
    private static void cap(
            PoseStack.Pose pose, VertexConsumer vc, TextureAtlasSprite tex, int light, float colorMul,
            double cx, double cy, double cz, double[][] dir, float r, double rr,
            double nx, double ny, double nz) {
        // Half-width of the cap's UV window, capped at 0.5 so it stays inside one sprite tile: r =
        // 0.25 shows sprite u,v 0.25 to 0.75, while r = 0.7 shows the whole sprite squeezed onto
        // the cap.
        float h = Math.min(r, 0.5f);
        // Corners go around the cross-section in order starting from dir[2]; since face checks
        // winding against the cap normal, the same order serves both caps.
        tiled(pose, vc, tex, light, colorMul, nx, ny, nz,
                at(cx, cy, cz, dir[2], rr), at(cx, cy, cz, dir[3], rr),
                at(cx, cy, cz, dir[0], rr), at(cx, cy, cz, dir[1], rr),
                0.5 - h, 0.5 + h, 0.5 - h, 0.5 + h);
    }

    /**
     * Allocating form: a new point at distance rr along d from the centre.
     */
    private static double[] at(double cx, double cy, double cz, double[] d, double rr) {
        return new double[]{cx + d[0] * rr, cy + d[1] * rr, cz + d[2] * rr};
    }

    /**
     * In-place form, used in the prism side loop so the four scratch arrays are reused rather than
     * reallocated per side.
     */
    private static void at(double[] out, double cx, double cy, double cz, double[] d, double rr) {
        out[0] = cx + d[0] * rr;
        out[1] = cy + d[1] * rr;
        out[2] = cz + d[2] * rr;
    }

    private static void tiled(
            PoseStack.Pose pose, VertexConsumer vc, TextureAtlasSprite tex, int light,
            double nx, double ny, double nz,
            double[] p00, double[] p10, double[] p11, double[] p01,
            double u0, double u1, double v0, double v1) {
        // Shortcut for callers with no colour scaling: colorMul 1 leaves only the directional
        // shade.
        tiled(pose, vc, tex, light, 1.0f, nx, ny, nz, p00, p10, p11, p01, u0, u1, v0, v1);
    }

    /** Splits the quad at whole-number UV boundaries so each sub-quad maps
     *  into a single tile of the sprite; every sub-quad is flat shaded. */
    private static void tiled(
            PoseStack.Pose pose, VertexConsumer vc, TextureAtlasSprite tex, int light, float colorMul,
            double nx, double ny, double nz,
            double[] p00, double[] p10, double[] p11, double[] p01,
            double u0, double u1, double v0, double v1) {
        // Scratch corners for each sub-quad, overwritten by bilerp on every inner iteration.
        double[] q00 = new double[3], q10 = new double[3], q11 = new double[3], q01 = new double[3];
        // Walks u from u0 toward u1 one tile at a time; the 1e-6 slack ends the loop before sliver
        // quads and makes a start exactly on a whole number begin the next tile. Example: u0 =
        // 0.8, u1 = 1.3 gives 0.8–1.0 in tile 0 and 1.0–1.3 in tile 1, sent to the sprite as u
        // 0.8–1.0 and 0.0–0.3. An empty or reversed range emits nothing.
        for (double a0 = u0; a0 < u1 - 1.0e-6; ) {
            double a1 = Math.min(Math.floor(a0 + 1.0e-6) + 1.0, u1);
            // Fractions of the way across the whole quad where this piece starts and ends; the
            // divisor is non-zero because the loop only runs when u1 exceeds u0.
            double ua = (a0 - u0) / (u1 - u0);
            double ub = (a1 - u0) / (u1 - u0);
            // Index of the tile this piece lies in, subtracted so the local u stays within [0,1]
            // for the sprite lookup.
            float uBase = (float) Math.floor(a0 + 1.0e-6);
            // Same tiling in v, nested so each u strip is cut into v pieces.
            for (double c0 = v0; c0 < v1 - 1.0e-6; ) {
                double c1 = Math.min(Math.floor(c0 + 1.0e-6) + 1.0, v1);
                double va = (c0 - v0) / (v1 - v0);
                double vb = (c1 - v0) / (v1 - v0);
                float vBase = (float) Math.floor(c0 + 1.0e-6);
                // Corner positions come from bilinear interpolation, so pieces follow the source
                // quad's edges even when they are not parallel.
                bilerp(q00, p00, p10, p11, p01, ua, va);
                bilerp(q10, p00, p10, p11, p01, ub, va);
                bilerp(q11, p00, p10, p11, p01, ub, vb);
                bilerp(q01, p00, p10, p11, p01, ua, vb);
                // Tint 0xffffff leaves the shade uncoloured.
                face(pose, vc, tex, light, colorMul, 0xffffff, nx, ny, nz,
                        q00, (float) (a0 - uBase), (float) (c0 - vBase),
                        q10, (float) (a1 - uBase), (float) (c0 - vBase),
                        q11, (float) (a1 - uBase), (float) (c1 - vBase),
                        q01, (float) (a0 - uBase), (float) (c1 - vBase));
                c0 = c1;
            }
            a0 = a1;
        }
    }

    /**
     * Bilinear blend with p00 at (0,0), p10 at (1,0), p11 at (1,1) and p01 at (0,1); u = 0.5, v =
     * 0 gives the midpoint of p00 and p10.
     */
    private static void bilerp(double[] out, double[] p00, double[] p10, double[] p11, double[] p01,
                               double u, double v) {
        for (int i = 0; i < 3; i++) {
            out[i] = (p00[i] * (1 - u) + p10[i] * u) * (1 - v) + (p01[i] * (1 - u) + p11[i] * u) * v;
        }
    }

    /**
     * Writes one quad with a single colour and normal at all four corners; the corners may be
     * given in either direction around the quad.
     */
    private static void face(
            PoseStack.Pose pose, VertexConsumer vc, TextureAtlasSprite tex,
            int light, float colorMul, int tint,
            double nx, double ny, double nz,
            double[] p0, float u0, float v0,
            double[] p1, float u1, float v1,
            double[] p2, float u2, float v2,
            double[] p3, float u3, float v3) {
        double x0 = p0[0], y0 = p0[1], z0 = p0[2];
        double x1 = p1[0], y1 = p1[1], z1 = p1[2];
        double x2 = p2[0], y2 = p2[1], z2 = p2[2];
        double x3 = p3[0], y3 = p3[1], z3 = p3[2];

        // Normals such as the prism's unnormalized corner bisectors are scaled to unit length
        // here; a zero vector is left as it is.
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len > 1.0e-9) { nx /= len; ny /= len; nz /= len; }

        // Flat per-face shade from the normal, scaled by colorMul and the tint.
        float sh = Math.min(diffuse(nx, ny, nz) * colorMul, 1.0f);
        // Tint channels scale the shade; tint 0xffffff gives cr = cg = cb = sh.
        float cr = sh * ((tint >> 16) & 0xFF) / 255f;
        float cg = sh * ((tint >> 8) & 0xFF) / 255f;
        float cb = sh * (tint & 0xFF) / 255f;

        // If the winding of (p0,p1,p2) runs opposite to n, emit the quad in
        // reverse order (p0,p3,p2,p1) so its geometric normal agrees with n.
        double e1x = x1 - x0, e1y = y1 - y0, e1z = z1 - z0;
        double e2x = x2 - x0, e2y = y2 - y0, e2z = z2 - z0;
        double vx = e1y * e2z - e1z * e2y;
        double vy = e1z * e2x - e1x * e2z;
        double vz = e1x * e2y - e1y * e2x;
        // A degenerate quad, whose cross product is zero, keeps the given order.
        if (vx * nx + vy * ny + vz * nz >= 0) {
            vert(pose, vc, x0, y0, z0, tex.getU(u0), tex.getV(v0), light, cr, cg, cb, nx, ny, nz);
            vert(pose, vc, x1, y1, z1, tex.getU(u1), tex.getV(v1), light, cr, cg, cb, nx, ny, nz);
            vert(pose, vc, x2, y2, z2, tex.getU(u2), tex.getV(v2), light, cr, cg, cb, nx, ny, nz);
            vert(pose, vc, x3, y3, z3, tex.getU(u3), tex.getV(v3), light, cr, cg, cb, nx, ny, nz);
        } else {
            vert(pose, vc, x0, y0, z0, tex.getU(u0), tex.getV(v0), light, cr, cg, cb, nx, ny, nz);
            vert(pose, vc, x3, y3, z3, tex.getU(u3), tex.getV(v3), light, cr, cg, cb, nx, ny, nz);
            vert(pose, vc, x2, y2, z2, tex.getU(u2), tex.getV(v2), light, cr, cg, cb, nx, ny, nz);
            vert(pose, vc, x1, y1, z1, tex.getU(u1), tex.getV(v1), light, cr, cg, cb, nx, ny, nz);
        }
    }

    /** Per-vertex shade factor sampled at a world point. */
    @FunctionalInterface
    public interface PointShade {
        float at(double x, double y, double z);
    }

    /** Directional flat shade: x faces 0.6, z faces 0.8, top faces full and
     *  bottom faces 0.5, clamped to 1. */
    private static float diffuse(double nx, double ny, double nz) {
        // The y term is the only one that depends on sign, so up and down faces differ while ±x
        // and ±z do not; a prism side with normal (0.707, 0, 0.707) gets 0.5·0.6 + 0.5·0.8 = 0.7.
        float y = (float) ny;
        float d = (float) (nx * nx) * 0.60f + y * y * ((3f + y) / 4f) + (float) (nz * nz) * 0.80f;
        return Math.min(d, 1f);
    }

    /**
     * Grey form: the one shade goes to all three colour channels.
     */
    private static void vert(
            PoseStack.Pose pose, VertexConsumer vc,
            double x, double y, double z, float u, float v,
            int light, float shade, double nx, double ny, double nz) {
        vert(pose, vc, x, y, z, u, v, light, shade, shade, shade, nx, ny, nz);
    }

    /**
     * Alpha is always 1; the pose transforms both the position and the normal.
     */
    private static void vert(
            PoseStack.Pose pose, VertexConsumer vc,
            double x, double y, double z, float u, float v,
            int light, float r, float g, float b, double nx, double ny, double nz) {
        vc.addVertex(pose, (float) x, (float) y, (float) z)
                .setColor(r, g, b, 1.0f)
                .setUv(u, v).setLight(light)
                .setNormal(pose, (float) nx, (float) ny, (float) nz);
    }

    /**
     * Whole-texture face on one side of the unit cube at (x0, y0, z0), with its normal the
     * opposite of the side's step so it faces into the cube: for UP the quad lies in the plane y0
     * + 1 with normal (0, -1, 0).
     */
    public static void emitClosingFace(
            PoseStack.Pose pose, VertexConsumer vc, TextureAtlasSprite tex,
            int light, float colorMul, int tint, Direction side, double x0, double y0, double z0) {
        double x1 = x0 + 1, y1 = y0 + 1, z1 = z0 + 1;
        double nx = -side.getStepX(), ny = -side.getStepY(), nz = -side.getStepZ();
        double[] p0, p1, p2, p3;
        // Each case lists the side's corners going around it; face fixes their winding against the
        // normal, and the default branch covers EAST at x0 + 1.
        switch (side) {
            case DOWN  -> { p0 = pt(x0, y0, z0); p1 = pt(x1, y0, z0); p2 = pt(x1, y0, z1); p3 = pt(x0, y0, z1); }
            case UP    -> { p0 = pt(x0, y1, z0); p1 = pt(x1, y1, z0); p2 = pt(x1, y1, z1); p3 = pt(x0, y1, z1); }
            case NORTH -> { p0 = pt(x0, y0, z0); p1 = pt(x1, y0, z0); p2 = pt(x1, y1, z0); p3 = pt(x0, y1, z0); }
            case SOUTH -> { p0 = pt(x0, y0, z1); p1 = pt(x1, y0, z1); p2 = pt(x1, y1, z1); p3 = pt(x0, y1, z1); }
            case WEST  -> { p0 = pt(x0, y0, z0); p1 = pt(x0, y0, z1); p2 = pt(x0, y1, z1); p3 = pt(x0, y1, z0); }
            default    -> { p0 = pt(x1, y0, z0); p1 = pt(x1, y0, z1); p2 = pt(x1, y1, z1); p3 = pt(x1, y1, z0); }
        }
        // UV 0 to 1 across the corners puts exactly one copy of the sprite on the face, with tint
        // passed through as given.
        face(pose, vc, tex, light, colorMul, tint, nx, ny, nz,
                p0, 0f, 0f, p1, 1f, 0f, p2, 1f, 1f, p3, 0f, 1f);
    }

    private static double[] pt(double x, double y, double z) {
        return new double[]{x, y, z};
    }

    /** Branch box centred on the origin: x in [-half, half], cross-section
     *  [-r, r]^2; end texture on the x faces, bark tiled along the sides. */
    public static void emitBranch(
            PoseStack.Pose pose, VertexConsumer vc, TextureAtlasSprite bark,
            TextureAtlasSprite end, int light, float half, float r) {
        // Both cross-section half extents equal r; len is the box's full x length and becomes the
        // bark u range.
        double hx = half, hy = r, hz = r;
        double len = 2.0f * half;
        // All six calls use the shorter tiled, so colour scale is 1. End faces take the sprite
        // once; bark sides run u 0 to len, one tile per unit, so half = 0.75 gives a full tile and
        // a half tile, while v 0 to 1 stretches one tile over the 2r width whatever r is.
        tiled(pose, vc, end, light, -1, 0, 0, pt(-hx, -hy, -hz), pt(-hx, -hy, hz), pt(-hx, hy, hz), pt(-hx, hy, -hz), 0.0, 1.0, 0.0, 1.0);
        tiled(pose, vc, end, light, 1, 0, 0, pt(hx, -hy, hz), pt(hx, -hy, -hz), pt(hx, hy, -hz), pt(hx, hy, hz), 0.0, 1.0, 0.0, 1.0);
        tiled(pose, vc, bark, light, 0, 0, 1, pt(-hx, -hy, hz), pt(hx, -hy, hz), pt(hx, hy, hz), pt(-hx, hy, hz), 0.0, len, 0.0, 1.0);
        tiled(pose, vc, bark, light, 0, 0, -1, pt(hx, -hy, -hz), pt(-hx, -hy, -hz), pt(-hx, hy, -hz), pt(hx, hy, -hz), 0.0, len, 0.0, 1.0);
        tiled(pose, vc, bark, light, 0, 1, 0, pt(-hx, hy, -hz), pt(hx, hy, -hz), pt(hx, hy, hz), pt(-hx, hy, hz), 0.0, len, 0.0, 1.0);
        tiled(pose, vc, bark, light, 0, -1, 0, pt(-hx, -hy, hz), pt(hx, -hy, hz), pt(hx, -hy, -hz), pt(-hx, -hy, -hz), 0.0, len, 0.0, 1.0);
    }

    /** Half-log box centred on the origin: x, y in [-0.5, 0.5], z in [-0.25, 0.25]. */
    public static void emitLogHalf(
            PoseStack.Pose pose, VertexConsumer vc, TextureAtlasSprite bark,
            TextureAtlasSprite end, int light) {
        // ry and rz are the half extents in x and y, d the half depth in z.
        double ry = 0.5, rz = 0.5, d = 0.25;
        // The narrow x faces show half the width of the end texture.
        tiled(pose, vc, end, light, -1, 0, 0, pt(-ry, -rz, -d), pt(-ry, -rz, d), pt(-ry, rz, d), pt(-ry, rz, -d), 0.0, 0.5, 0.0, 1.0);
        tiled(pose, vc, end, light, 1, 0, 0, pt(ry, -rz, d), pt(ry, -rz, -d), pt(ry, rz, -d), pt(ry, rz, d), 0.0, 0.5, 0.0, 1.0);
        // The -z face shows the end texture and the +z face bark, each with the whole sprite.
        tiled(pose, vc, end, light, 0, 0, -1, pt(ry, -rz, -d), pt(-ry, -rz, -d), pt(-ry, rz, -d), pt(ry, rz, -d), 0.0, 1.0, 0.0, 1.0);
        tiled(pose, vc, bark, light, 0, 0, 1, pt(-ry, -rz, d), pt(ry, -rz, d), pt(ry, rz, d), pt(-ry, rz, d), 0.0, 1.0, 0.0, 1.0);
        // Top and bottom run v 0 to 0.5 to match their depth of 0.5, the same half tile the x
        // faces use in u.
        tiled(pose, vc, bark, light, 0, -1, 0, pt(-ry, -rz, d), pt(ry, -rz, d), pt(ry, -rz, -d), pt(-ry, -rz, -d), 0.0, 1.0, 0.0, 0.5);
        tiled(pose, vc, bark, light, 0, 1, 0, pt(-ry, rz, -d), pt(ry, rz, -d), pt(ry, rz, d), pt(-ry, rz, d), 0.0, 1.0, 0.0, 0.5);
    }


    /** One double-sided card centred on the world point, spanning {@code half}
     *  along u and v; light and shade are sampled at each corner. */
    private static void card(
            PoseStack.Pose pose, VertexConsumer vc, BlockAndTintGetter level, TextureAtlasSprite sprite,
            float cr, float cg, float cb, double barX, double barY, double barZ, double ox, double oy, double oz,
            double ux, double uy, double uz, double vx, double vy, double vz, double half,
            int floorLight, BlockPos.MutableBlockPos scratch, Long2IntOpenHashMap lightCache, PointShade shade) {
        // u and v scaled to the half-size give the edge offsets from the centre; the normal is u ×
        // v, left unnormalized when they are parallel.
        double hx = ux * half, hy = uy * half, hz = uz * half;
        double tx = vx * half, ty = vy * half, tz = vz * half;
        double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nzz = ux * vy - uy * vx;
        double l = Math.sqrt(nx * nx + ny * ny + nzz * nzz);
        if (l > 1.0e-9) { nx /= l; ny /= l; nzz /= l; }
        // Corner a (−u −v) maps to sprite u0,v1 and c (+u +v) to u1,v0, so the sprite's top edge
        // lies along +v.
        float u0 = sprite.getU(0f), u1 = sprite.getU(1f), v0 = sprite.getV(0f), v1 = sprite.getV(1f);
        // Corners stay in world space for light and shade sampling and are shifted by (ox, oy, oz)
        // only when emitted.
        double ax2 = barX - hx - tx, ay2 = barY - hy - ty, az2 = barZ - hz - tz;
        double bx2 = barX + hx - tx, by2 = barY + hy - ty, bz2 = barZ + hz - tz;
        double cx2 = barX + hx + tx, cy2 = barY + hy + ty, cz2 = barZ + hz + tz;
        double dx2 = barX - hx + tx, dy2 = barY - hy + ty, dz2 = barZ - hz + tz;
        // Each corner samples its own block's light, so a card spanning two blocks blends their
        // light across the face.
        int la = light(level, lightCache, scratch, ax2, ay2, az2, floorLight);
        int lb = light(level, lightCache, scratch, bx2, by2, bz2, floorLight);
        int lc = light(level, lightCache, scratch, cx2, cy2, cz2, floorLight);
        int ld = light(level, lightCache, scratch, dx2, dy2, dz2, floorLight);
        // A null shade leaves every corner at full shade.
        float oa = shade == null ? 1f : shade.at(ax2, ay2, az2);
        float ob = shade == null ? 1f : shade.at(bx2, by2, bz2);
        float oc = shade == null ? 1f : shade.at(cx2, cy2, cz2);
        float od = shade == null ? 1f : shade.at(dx2, dy2, dz2);
        // Two-sided: each card is emitted with both windings so it shows from
        // either side when backface culling is enabled.
        cardFace(pose, vc, cr, cg, cb, nx, ny, nzz, ax2 - ox, ay2 - oy, az2 - oz, u0, v1, la, oa,
                bx2 - ox, by2 - oy, bz2 - oz, u1, v1, lb, ob, cx2 - ox, cy2 - oy, cz2 - oz, u1, v0, lc, oc,
                dx2 - ox, dy2 - oy, dz2 - oz, u0, v0, ld, od);
        // Mirror face: the same corners in reverse order with the normal negated.
        cardFace(pose, vc, cr, cg, cb, -nx, -ny, -nzz, dx2 - ox, dy2 - oy, dz2 - oz, u0, v0, ld, od,
                cx2 - ox, cy2 - oy, cz2 - oz, u1, v0, lc, oc, bx2 - ox, by2 - oy, bz2 - oz, u1, v1, lb, ob,
                ax2 - ox, ay2 - oy, az2 - oz, u0, v1, la, oa);
    }

    /** Packed light at a world point, cached per block position. A cached
     *  value of 0 returns {@code floorLight}; without a level or cache the
     *  result is full bright. */
    private static int light(
            BlockAndTintGetter level, Long2IntOpenHashMap lightCache, BlockPos.MutableBlockPos scratch,
            double wx, double wy, double wz, int floorLight) {
        // Example: a corner at (3.7, 64.2, -0.5) floors to block (3, 64, -1); other corners in
        // that block reuse the one stored value.
        if (level != null && lightCache != null) {
            int px = Mth.floor(wx), py = Mth.floor(wy), pz = Mth.floor(wz);
            long key = BlockPos.asLong(px, py, pz);
            int packed = lightCache.get(key);
            // A miss is recognised by -1, so the map's default return value must be -1 for new
            // blocks to be looked up and stored.
            if (packed == -1) {
                packed = LevelRenderer.getLightCoords(level, scratch.set(px, py, pz));
                lightCache.put(key, packed);
            }
            // The foliage tuft samples its own floorLight with a floor of 0, so a centre with
            // packed light 0 passes 0 through to its corners.
            return packed == 0 ? floorLight : packed;
        }
        return 0xF000F0;
    }

    /** One card quad with per-vertex light and shade, wound to agree with the
     *  given face normal. */
    private static void cardFace(
            PoseStack.Pose pose, VertexConsumer vc, float cr, float cg, float cb,
            double nx, double ny, double nz,
            double x0, double y0, double z0, float u0, float v0, int l0, float s0,
            double x1, double y1, double z1, float u1, float v1, int l1, float s1,
            double x2, double y2, double z2, float u2, float v2, int l2, float s2,
            double x3, double y3, double z3, float u3, float v3, int l3, float s3) {
        // Same winding test as face, but each corner's shade factor multiplies the tint per
        // vertex.
        double e1x = x1 - x0, e1y = y1 - y0, e1z = z1 - z0;
        double e2x = x2 - x0, e2y = y2 - y0, e2z = z2 - z0;
        double vx = e1y * e2z - e1z * e2y;
        double vy = e1z * e2x - e1x * e2z;
        double vz = e1x * e2y - e1y * e2x;
        if (vx * nx + vy * ny + vz * nz >= 0) {
            leafVert(pose, vc, x0, y0, z0, u0, v0, l0, cr * s0, cg * s0, cb * s0, nx, ny, nz);
            leafVert(pose, vc, x1, y1, z1, u1, v1, l1, cr * s1, cg * s1, cb * s1, nx, ny, nz);
            leafVert(pose, vc, x2, y2, z2, u2, v2, l2, cr * s2, cg * s2, cb * s2, nx, ny, nz);
            leafVert(pose, vc, x3, y3, z3, u3, v3, l3, cr * s3, cg * s3, cb * s3, nx, ny, nz);
        } else {
            leafVert(pose, vc, x0, y0, z0, u0, v0, l0, cr * s0, cg * s0, cb * s0, nx, ny, nz);
            leafVert(pose, vc, x3, y3, z3, u3, v3, l3, cr * s3, cg * s3, cb * s3, nx, ny, nz);
            leafVert(pose, vc, x2, y2, z2, u2, v2, l2, cr * s2, cg * s2, cb * s2, nx, ny, nz);
            leafVert(pose, vc, x1, y1, z1, u1, v1, l1, cr * s1, cg * s1, cb * s1, nx, ny, nz);
        }
    }

    /**
     * Same vertex layout as vert, used by the leaf paths that pass per-vertex colour and light.
     */
    private static void leafVert(PoseStack.Pose pose, VertexConsumer vc, double x, double y, double z,
            float u, float v, int light, float r, float g, float b, double nx, double ny, double nz) {
        vc.addVertex(pose, (float) x, (float) y, (float) z)
                .setColor(r, g, b, 1.0f).setUv(u, v)
                .setLight(light)
                .setNormal(pose, (float) nx, (float) ny, (float) nz);
    }

    /** Crossed tuft: two vertical planes (along x and along z), each emitted
     *  facing both ways, growing up or down from {@code cyAnchor}. */
    public static void emitTuft(
            PoseStack.Pose pose, VertexConsumer vc, TextureAtlasSprite sprite, int light,
            int tintRgb, double cx, double cyAnchor, double cz, double halfW, double len, boolean up,
            float uOff, float vOff) {
        // Unpacks the 0xRRGGBB tint into channel factors from 0 to 1.
        float cr = ((tintRgb >> 16) & 0xFF) / 255f;
        float cg = ((tintRgb >> 8) & 0xFF) / 255f;
        float cb = (tintRgb & 0xFF) / 255f;
        // Example: anchor 5.0 and len 0.6 span y 5.0 to 5.6 when up and 4.4 to 5.0 when down.
        double yTop = up ? cyAnchor + len : cyAnchor;
        double yBot = up ? cyAnchor : cyAnchor - len;
        // Sub-rectangle of the sprite matching the tuft's size, kept inside [0,1].
        float uSpan = (float) Math.min(2.0 * halfW, 1.0);
        float vSpan = (float) Math.min(len, 1.0);
        // The offset is clamped so the window ends by 1: halfW 0.3, len 0.6 and uOff 0.9 give
        // uSpan 0.6 and fu0 = min(0.9, 0.4) = 0.4, so u runs 0.4 to 1.0; halfW of 0.5 or more
        // takes the full width and fu0 becomes 0.
        float fu0 = Math.max(0f, Math.min(uOff, 1f - uSpan));
        float fu1 = fu0 + uSpan;
        float fv0 = Math.max(0f, Math.min(vOff, 1f - vSpan));
        float fv1 = fv0 + vSpan;
        // Side 0 and side 1 emit the same two planes with opposite normals, and leafQuadN winds
        // each copy to its normal, so each plane has a copy wound for each side. The first plane
        // lies along x with normal (0, 0, ±1), the second along z with normal (±1, 0, 0).
        for (int side = 0; side < 2; side++) {
            double sgn = side == 0 ? 1.0 : -1.0;
            tuftPlane(pose, vc, sprite, light, cr, cg, cb, fu0, fu1, fv0, fv1,
                    cx, yTop, yBot, cz, halfW, 1.0, 0.0, 0.0, 0.0, sgn);
            tuftPlane(pose, vc, sprite, light, cr, cg, cb, fu0, fu1, fv0, fv1,
                    cx, yTop, yBot, cz, halfW, 0.0, 1.0, sgn, 0.0, 0.0);
        }
    }

    private static void tuftPlane(
            PoseStack.Pose pose, VertexConsumer vc, TextureAtlasSprite sprite, int light,
            float cr, float cg, float cb, float fu0, float fu1, float fv0, float fv1,
            double cx, double yTop, double yBot, double cz, double halfW,
            double wx, double wz, double fnx, double fny, double fnz) {
        // Corners run top-left, top-right, bottom-right, bottom-left along the plane's width
        // direction, and each gets a normal bent toward its own corner.
        double hx = wx * halfW, hz = wz * halfW;
        double[] nTopL = bendNormal(wx, wz, -1.0, 1.0, fnx, fny, fnz);
        double[] nTopR = bendNormal(wx, wz, 1.0, 1.0, fnx, fny, fnz);
        double[] nBotR = bendNormal(wx, wz, 1.0, -1.0, fnx, fny, fnz);
        double[] nBotL = bendNormal(wx, wz, -1.0, -1.0, fnx, fny, fnz);
        leafQuadN(pose, vc, sprite, light, cr, cg, cb, fu0, fu1, fv0, fv1, fnx, fny, fnz,
                cx - hx, yTop, cz - hz, nTopL,
                cx + hx, yTop, cz + hz, nTopR,
                cx + hx, yBot, cz + hz, nBotR,
                cx - hx, yBot, cz - hz, nBotL);
    }

    /** Face normal bent toward the corner (sideways by TUFT_BEND_H, vertically
     *  by TUFT_BEND_V), normalized. */
    private static double[] bendNormal(double wx, double wz, double hFrac, double vFrac,
            double fnx, double fny, double fnz) {
        // Example: plane along x facing +z, top-right corner: (0.65, 0.35, 1) has length about
        // 1.243 and normalizes to about (0.523, 0.282, 0.805).
        double nx = wx * hFrac * TUFT_BEND_H + fnx;
        double ny = vFrac * TUFT_BEND_V + fny;
        double nz = wz * hFrac * TUFT_BEND_H + fnz;
        double l = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (l > 1.0e-9) { nx /= l; ny /= l; nz /= l; }
        return new double[]{nx, ny, nz};
    }

    /** Quad with per-vertex normals, wound to agree with the face normal. */
    private static void leafQuadN(
            PoseStack.Pose pose, VertexConsumer vc, TextureAtlasSprite sprite, int light,
            float cr, float cg, float cb, float fu0, float fu1, float fv0, float fv1,
            double fnx, double fny, double fnz,
            double x0, double y0, double z0, double[] n0,
            double x1, double y1, double z1, double[] n1,
            double x2, double y2, double z2, double[] n2,
            double x3, double y3, double z3, double[] n3) {
        // The first corner gets sprite (fu0, fv0) and the third (fu1, fv1), so the top edge reads
        // the upper part of the sub-rectangle.
        float u0 = sprite.getU(fu0), u1 = sprite.getU(fu1), v0 = sprite.getV(fv0), v1 = sprite.getV(fv1);
        double e1x = x1 - x0, e1y = y1 - y0, e1z = z1 - z0;
        double e2x = x2 - x0, e2y = y2 - y0, e2z = z2 - z0;
        double vx = e1y * e2z - e1z * e2y;
        double vy = e1z * e2x - e1x * e2z;
        double vz = e1x * e2y - e1y * e2x;
        // Winding is tested against the flat face normal, not the bent corner normals.
        if (vx * fnx + vy * fny + vz * fnz >= 0) {
            leafVert(pose, vc, x0, y0, z0, u0, v0, light, cr, cg, cb, n0[0], n0[1], n0[2]);
            leafVert(pose, vc, x1, y1, z1, u1, v0, light, cr, cg, cb, n1[0], n1[1], n1[2]);
            leafVert(pose, vc, x2, y2, z2, u1, v1, light, cr, cg, cb, n2[0], n2[1], n2[2]);
            leafVert(pose, vc, x3, y3, z3, u0, v1, light, cr, cg, cb, n3[0], n3[1], n3[2]);
        } else {
            leafVert(pose, vc, x0, y0, z0, u0, v0, light, cr, cg, cb, n0[0], n0[1], n0[2]);
            leafVert(pose, vc, x3, y3, z3, u0, v1, light, cr, cg, cb, n3[0], n3[1], n3[2]);
            leafVert(pose, vc, x2, y2, z2, u1, v1, light, cr, cg, cb, n2[0], n2[1], n2[2]);
            leafVert(pose, vc, x1, y1, z1, u1, v0, light, cr, cg, cb, n1[0], n1[1], n1[2]);
        }
    }

    /**
     * Convenience form with no point shade, so every corner keeps shade 1.
     */
    public static void emitFoliageTuft(
            PoseStack.Pose pose, VertexConsumer vc, BlockAndTintGetter extent, TextureAtlasSprite sprite,
            int tint, double x, double y, double z, double ox, double oy, double oz, double cy,
            long seed, int cards, float heightJit, float rotJit, float tiltMax, Long2IntOpenHashMap lightCache) {
        emitFoliageTuft(pose, vc, extent, sprite, tint, x, y, z, ox, oy, oz, cy,
                seed, cards, heightJit, rotJit, tiltMax, lightCache, null);
    }

    /** Foliage tuft: {@code cards} cards fanned evenly over 180 degrees about
     *  the vertical, each with hashed yaw jitter, tilt and size jitter;
     *  {@code cy} is the card half-size and {@code cards} below 1 clamps to 1. */
    public static void emitFoliageTuft(
            PoseStack.Pose pose, VertexConsumer vc, BlockAndTintGetter extent, TextureAtlasSprite sprite,
            int tint, double x, double y, double z, double ox, double oy, double oz, double cy,
            long seed, int cards, float heightJit, float rotJit, float tiltMax,
            Long2IntOpenHashMap lightCache, PointShade shade) {
        // Channel factors unpacked as in emitTuft.
        float cr = ((tint >> 16) & 0xFF) / 255f;
        float cg = ((tint >> 8) & 0xFF) / 255f;
        float cb = (tint & 0xFF) / 255f;
        // One scratch position serves every card's light lookups, as does the caller's light
        // cache.
        BlockPos.MutableBlockPos scratch = new BlockPos.MutableBlockPos();
        // floorLight is the light at the tuft centre; corners whose sampled light is 0 fall back
        // to it.
        int floorLight = light(extent, lightCache, scratch, x, y, z, 0);
        int n = Math.max(1, cards);
        for (int k = 0; k < n; k++) {
            // Base yaws step by π/n, so 3 cards start at 0, 60 and 120 degrees, and since cards
            // are double-sided this covers every direction; rotJit scales an extra turn of up to π
            // per card. Hash indices k·4+1, +2 and +3 keep the yaw, tilt and size draws separate
            // for each card.
            double yaw = k * (Math.PI / n) + rotJit * tuftHash(seed, k * 4 + 1) * Math.PI;
            // Each card tilts by pitch about its horizontal axis.
            double pitch = tiltMax * tuftHash(seed, k * 4 + 2) * (Math.PI * 0.5);
            // Size jitter is symmetric around cy: cy 0.4, heightJit 0.25 and a hash of 0.9 give
            // 0.4·(1 + 0.25·0.8) = 0.48; results below 0.05 are raised to 0.05 so a card never
            // shrinks to nothing or turns inside out.
            double wv = cy * (1.0f + heightJit * (tuftHash(seed, k * 4 + 3) * 2.0f - 1.0f));
            if (wv < 0.05) wv = 0.05;
            // u = (cos yaw, 0, sin yaw) and v = (−sin yaw·sin pitch, cos pitch, cos yaw·sin pitch)
            // are unit length and perpendicular, so card gets a square of side 2·wv; pitch 0 gives
            // an upright card.
            double cyaw = Math.cos(yaw), syaw = Math.sin(yaw);
            double cl = Math.cos(pitch), sl = Math.sin(pitch);
            // u: horizontal direction at the yaw; v: world up tilted by the pitch.
            card(pose, vc, extent, sprite, cr, cg, cb, x, y, z, ox, oy, oz,
                    cyaw, 0.0, syaw, -syaw * sl, cl, cyaw * sl,
                    wv, floorLight, scratch, lightCache, shade);
        }
    }





    /** Deterministic tuft hash in [0,1). */
    private static float tuftHash(long seed, int i) {
        // Mixes seed and index through multiply and xor-shift steps, so the result depends only on
        // the seed and index and repeats exactly for the same pair.
        long h = (seed + i * 7146057691288625177L) * 0x9E37_79B9_7F4A_7C15L;
        h ^= h >>> 30; h *= 0xBF58_476D_1CE4_E5B9L;
        h ^= h >>> 27;
        // The top 24 bits of the mixed value are scaled by the constant into the range given
        // above.
        return (int) (h >>> 40) * 5.9604645e-8f;
    }

}
