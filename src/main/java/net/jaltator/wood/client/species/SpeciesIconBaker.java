package net.jaltator.wood.client.species;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.client.WoodCanopyShade;
import net.jaltator.wood.client.WoodLeafLook;
import net.jaltator.wood.client.WoodMesh;
import net.jaltator.wood.client.WoodSectionIndex;
import net.jaltator.wood.client.texture.WoodLeafProfiles;
import net.jaltator.wood.client.texture.WoodTuftSprites;
import net.jaltator.wood.species.sculpt.SculptFoliage;
import net.jaltator.wood.species.sculpt.SculptTree;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

/**
 * Photographe de l'icône d'espèce : dessine l'arbre sculpté ({@link SculptTree},
 * bois et houppes) dans une cible hors écran, sous un soleil de studio fixe,
 * puis recadre l'icône sur la zone effectivement occupée de la photo.
 *
 * <p>Le bois passe par {@link WoodMesh#emit}, les houppes par
 * {@link WoodMesh#emitFoliageTuft}, l'ombre de couronne par
 * {@link WoodCanopyShade}. {@code leafProfile} choisit la carte peinte et
 * l'allure du feuillage ; le reste se déduit du bloc et de l'arbre.</p>
 */
public final class SpeciesIconBaker {

    /** Côté de la carte d'espèce produite, en pixels. */
    public static final int SIZE = 256;
    /** Résolution de la photo (sur-échantillonnée puis réduite par box-filter à SIZE). */
    private static final int SHOT = 768;
    /** Fraction du côté de la carte occupée par l'arbre (le reste est marge). */
    private static final float FILL = 0.86f;
    /** Marge appliquée à l'échelle de rendu au-dessus de l'ajustement calculé. */
    private static final float SAFETY = 1.10f;
    /** α minimale d'un pixel pour compter dans le cadrage. */
    private static final int OPAQUE = 8;
    /** Inclinaison de la caméra, en degrés. */
    private static final float CAM_PITCH = 18f;
    /** Premier yaw essayé, et yaw de repli. */
    private static final float CAM_YAW = 35f;
    /** Nombre de yaws essayés sur un tour complet (pas de 15°). */
    private static final int YAW_STEPS = 24;
    /** Marge basse du cadrage, en fraction du côté, sous le bas de l'image occupée. */
    private static final float BOTTOM = 0.05f;
    /** Lumière maximale uniforme : seul l'ombrage de couronne module. */
    private static final int LIGHT = 0x00F000F0;
    /** Facteur appliqué aux rayons pour la boîte de cadrage (≈ √2). */
    private static final float CORNER = 1.4142137f;

    private SpeciesIconBaker() {}

    /**
     * Photographie {@code tree} et transmet la carte recadrée, ou {@code null}
     * si l'arbre est vide, l'écorce introuvable, hors du thread de rendu ou si
     * le rendu échoue.
     */
    public static void bake(
            SculptTree tree,
            SculptFoliage foliage,
            BlockState log,
            BlockState leaf,
            String leafProfile,
            Consumer<NativeImage> out) {
        // GPU calls below require the render thread, so any other thread gets null at once.
        if (tree == null || tree.nodes().isEmpty() || !RenderSystem.isOnRenderThread()) {
            out.accept(null);
            return;
        }
        TextureAtlasSprite bark = sprite(log);
        if (bark == null) { // pas de sprite d'écorce : pas de carte
            out.accept(null);
            return;
        }
        TextureAtlasSprite leafSprite = leaf == null ? null : leafSprite(leaf, leafProfile);
        int leafTint = leaf == null ? 0xFFFFFF : tintOf(leaf);
        WoodLeafLook look = look(leaf, leafProfile);
        float yaw = chooseYaw(tree);
        Bulb canopy = canopy(tree, foliage);
        Vector3f light = studioLight(yaw);
        // The target has a depth attachment, which lets the wood hide leaves behind it.
        TextureTarget target = new TextureTarget("tactilewood-carte", SHOT, SHOT, true);
        try {
            render(target, tree, foliage, bark, leafSprite, leafTint, look, yaw, canopy,
                light, fit(tree, foliage, look, yaw) * SHOT / (float) SIZE / SAFETY);
            // The read is asynchronous, so the card reaches out later. This callback owns the shot
            // and closes it even if crop or out throws. An all-clear photo yields null.
            read(target, SHOT, shot -> {
                try {
                    int[] seen = occupied(shot, SHOT);
                    out.accept(seen == null ? null : crop(shot, seen));
                } finally {
                    shot.close();
                }
            });
        } catch (RuntimeException e) {
            TactileWood.LOGGER.warn("Tactile: Wood — carte non rendue : {}", e.toString());
            // The target is freed here. On the normal path the read task frees it instead.
            target.destroyBuffers();
            out.accept(null);
        }
    }

    /**
     * Recadre la zone occupée de la photo en carré {@link #SIZE} : centrée
     * horizontalement, le bas posé à {@link #BOTTOM} du côté sous le bas de
     * l'image occupée, réduite par box-filter pondéré par α.
     */
    private static NativeImage crop(NativeImage shot, int[] seen) {
        // The crop square is the larger occupied extent divided by FILL. Example: 400 × 500 px
        // occupied gives side = 500 / 0.86 ≈ 581.4.
        float side = Math.max(seen[2] - seen[0] + 1, seen[3] - seen[1] + 1) / FILL;
        float x0 = (seen[0] + seen[2] + 1) * 0.5f - side / 2f;
        // The square's bottom edge sits side × BOTTOM below the last occupied row. With side 581.4
        // that is about 29 px of ground margin.
        float y0 = (seen[3] + 1 + side * BOTTOM) - side;
        NativeImage out = new NativeImage(SIZE, SIZE, false);
        float step = side / SIZE; // cellule source par texel (box-filter prémultiplié)
        // At least 2 samples per axis even when step < 1 (enlarging). Example: step 581.4 / 256 ≈
        // 2.27 gives ns = 3, so 9 samples per texel.
        int ns = Math.max(2, (int) Math.ceil(step)); // sous-échantillons par axe
        int n = ns * ns;
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                float sx0 = x0 + x * step;
                float sy0 = y0 + y * step;
                long sr = 0;
                long sg = 0;
                long sb = 0;
                long sa = 0;
                for (int dy = 0; dy < ns; dy++) {
                    for (int dx = 0; dx < ns; dx++) {
                        int px = (int) Math.floor(sx0 + (dx + 0.5f) * step / ns);
                        int py = (int) Math.floor(sy0 + (dy + 0.5f) * step / ns);
                        // Samples outside the shot still count in n. They lower the averaged α as
                        // transparent pixels would, but add no colour.
                        if (px < 0 || py < 0 || px >= SHOT || py >= SHOT) {
                            continue; // hors prise : transparent, ne dilue pas la couleur
                        }
                        int p = shot.getPixel(px, py); // ABGR (α = octet haut)
                        int a = p >>> 24;
                        sa += a;
                        sr += (p & 0xFF) * a;
                        sg += ((p >> 8) & 0xFF) * a;
                        sb += ((p >> 16) & 0xFF) * a;
                    }
                }
                if (sa == 0) {
                    out.setPixel(x, y, 0);
                } else { // α moyenne sur tous les sous-échantillons, couleur pondérée par α
                    // α is averaged over every sample, but colour is divided by the α sum.
                    // Transparent samples therefore fade the texel without darkening it.
                    int a = (int) (sa / n);
                    // Repacked in the same ABGR layout: blue in bits 16–23, red in the low byte.
                    out.setPixel(x, y, (a << 24) | (int) (sb / sa) << 16 | (int) (sg / sa) << 8
                        | (int) (sr / sa));
                }
            }
        }
        bleed(out); // les bords transparents prennent la couleur voisine
        return out;
    }

    /**
     * Diffuse la couleur des voisins opaques dans les texels transparents (leur
     * α reste nulle) : le filtrage de la carte ne tire pas de noir au bord du
     * feuillage.
     */
    private static void bleed(NativeImage img) {
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                if (img.getPixel(x, y) >>> 24 != 0) continue;
                int r = 0;
                int g = 0;
                int b = 0;
                int c = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx;
                        int ny = y + dy;
                        if (nx < 0 || ny < 0 || nx >= SIZE || ny >= SIZE) continue;
                        int p = img.getPixel(nx, ny);
                        // Filled texels keep α 0, so this in-place pass never chains. Only texels
                        // touching an opaque texel get a colour, and the rest stay 0.
                        if (p >>> 24 == 0) continue;
                        r += p & 0xFF;
                        g += (p >> 8) & 0xFF;
                        b += (p >> 16) & 0xFF;
                        c++;
                    }
                }
                // α stays 0, so coverage and the cropped bounds are unchanged.
                if (c > 0) img.setPixel(x, y, b / c << 16 | g / c << 8 | r / c);
            }
        }
    }

    private static void render(
            TextureTarget target,
            SculptTree tree,
            SculptFoliage foliage,
            TextureAtlasSprite bark,
            TextureAtlasSprite leaf,
            int leafTint,
            WoodLeafLook look,
            float yaw,
            Bulb canopy,
            Vector3f light,
            float scale) {
        GpuDevice device = RenderSystem.getDevice();
        // Clears to transparent (α 0) with depth at the far value 1.0. occupied() relies on
        // untouched pixels having α 0.
        device.createCommandEncoder().clearColorAndDepthTextures(
            target.getColorTexture(),
            0,
            target.getDepthTexture(),
            1.0);

        Projection projection = new Projection();
        // Orthographic in shot pixels, depth −2000..2000. centre() puts the tree's depth midpoint
        // at 0 so it stays inside.
        projection.setupOrtho(-2000f, 2000f, SHOT, SHOT, true);
        // Tampon de projection dédié, fermé en sortie.
        try (ProjectionMatrixBuffer pmb = new ProjectionMatrixBuffer("tactilewood-carte")) {
            GpuBufferSlice slice = pmb.getBuffer(projection);
            GpuBufferSlice savedProjection = RenderSystem.getProjectionMatrixBuffer();
            ProjectionType savedProjectionType = RenderSystem.getProjectionType();
            RenderSystem.setProjectionMatrix(slice, ProjectionType.ORTHOGRAPHIC);

            Matrix4fStack modelView = RenderSystem.getModelViewStack();
            modelView.pushMatrix();
            // Identity, so whatever the frame had on the model-view stack does not shift the
            // photo. It is popped in the finally block.
            modelView.identity();

            // Drawing goes to the target only while these overrides are set. The finally block
            // must clear them, or later frames would draw into the released target.
            RenderSystem.outputColorTextureOverride = target.getColorTextureView();
            RenderSystem.outputDepthTextureOverride = target.getDepthTextureView();
            try {
                // Éclairage vanilla des objets 3D.
                Minecraft.getInstance().gameRenderer.getLighting().setupFor(Lighting.Entry.ITEMS_3D);

                Vector3f centre = centre(tree, foliage, look, yaw);
                PoseStack pose = new PoseStack();
                // PoseStack applies these to vertices last-first: move the centre to the origin,
                // then yaw, then pitch, then scale, then offset to the shot's middle. That
                // pitch-then-yaw order must match camera(yaw), or fit() and centre() frame the
                // wrong view.
                pose.translate(SHOT / 2f, SHOT / 2f, 0f);
                pose.scale(scale, scale, -scale);
                pose.mulPose(Axis.XP.rotationDegrees(CAM_PITCH));
                pose.mulPose(Axis.YP.rotationDegrees(yaw));
                pose.translate(-centre.x, -centre.y, -centre.z);

                try (ByteBufferBuilder scratch = new ByteBufferBuilder(65536)) {
                    MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(scratch);
                    emitWood(pose, buffers.getBuffer(RenderTypes.solidMovingBlock()),
                        tree, bark, canopy, light);
                    buffers.endBatch(); // le bois écrit la profondeur AVANT les feuilles

                    if (leaf != null && foliage != null) {
                        emitFoliage(pose, buffers.getBuffer(RenderTypes.cutoutMovingBlock()),
                            tree, foliage, leaf, leafTint, look, canopy, light);
                        buffers.endBatch();
                    }
                }
            } finally {
                RenderSystem.outputColorTextureOverride = null;
                RenderSystem.outputDepthTextureOverride = null;
                modelView.popMatrix();
                RenderSystem.setProjectionMatrix(savedProjection, savedProjectionType);
            }
        }
    }

    /** Bois : un segment par lien parent → enfant. */
    private static void emitWood(PoseStack pose, VertexConsumer vc, SculptTree tree,
            TextureAtlasSprite bark, Bulb canopy, Vector3f light) {
        List<SculptTree.Node> nodes = tree.nodes();
        for (SculptTree.Node n : nodes) {
            if (n.parent() < 0) continue;
            SculptTree.Node p = SculptTree.find(nodes, n.parent());
            if (p == null) continue;
            float dx = n.x() - p.x();
            float dy = n.y() - p.y();
            float dz = n.z() - p.z();
            // Skips links shorter than 1e−4; they have no direction to build a segment from.
            if (dx * dx + dy * dy + dz * dz < 1.0e-8f) continue;
            // Rayon du segment = moyenne des rayons des extrémités.
            float r = Math.max(0.04f, (p.radius() + n.radius()) * 0.5f);
            WoodSectionIndex.LogRef ref = new WoodSectionIndex.LogRef(
                BlockPos.ZERO, null, p.x(), p.y(), p.z(), n.x(), n.y(), n.z(),
                r, true, true, 0f, false, false);
            // Shade is sampled once, at the segment's midpoint.
            float mul = wood(canopy, (p.x() + n.x()) * 0.5f, (p.y() + n.y()) * 0.5f, (p.z() + n.z()) * 0.5f, light);
            // Light is fixed at maximum, so mul is the only thing that varies brightness.
            WoodMesh.emit(pose.last(), vc, ref, bark, bark, LIGHT, mul, 0.0, 0.0, 0.0);
        }
    }

    /** Feuillage : une houppe par cellule de chaque organe. */
    private static void emitFoliage(PoseStack pose, VertexConsumer vc, SculptTree tree,
            SculptFoliage foliage, TextureAtlasSprite sprite, int tint, WoodLeafLook look,
            Bulb canopy, Vector3f light) {
        List<SculptTree.Node> nodes = tree.nodes();
        // At least one card per tuft even if the look asks for none.
        int cards = Math.max(1, look.cards());
        // Without a crown the tufts are drawn unshaded.
        WoodMesh.PointShade shade = canopy == null ? null
            : (x, y, z) -> canopy.tone(x, y, z, light);
        for (int id : foliage.organs()) {
            SculptTree.Node organ = SculptTree.find(nodes, id);
            if (organ == null) continue;
            for (SculptFoliage.Cell c : foliage.tuft(id)) {
                double x = organ.x() + c.x();
                double y = organ.y() + c.y();
                double z = organ.z() + c.z();
                // Seed built only from organ id and cell coordinates. The same tree gets the same
                // tuft variation on every bake.
                long seed = (long) c.x() * 73856093L ^ (long) c.y() * 19349663L
                    ^ (long) c.z() * 83492791L ^ id; // semence stable d'organe+cellule
                WoodMesh.emitFoliageTuft(pose.last(), vc, null, sprite, tint, x, y, z, 0.0, 0.0, 0.0,
                    look.size(), seed, cards, look.sizeJitter(), look.rotJitter(), look.tilt(),
                    null, shade);
            }
        }
    }

    /** Multiplicateur d'éclairage du bois : l'ombre de couronne, estompée sur une
     *  unité hors de la bande de couronne. */
    private static float wood(Bulb bulb, double x, double y, double z, Vector3f light) {
        if (bulb == null) return 1.0f;
        double base = bulb.oy();
        double top = base + bulb.canopy().span();
        float fade = 1.0f;
        if (y < base) {
            // Linear fade over one unit outside the band. Example: base 3, y 2.5, tone 0.6 gives 1
            // + (0.6 − 1) × 0.5 = 0.8. Beyond one unit the wood is left at 1.0.
            fade = (float) (1.0 - (base - y));
        } else if (y > top) {
            fade = (float) (1.0 - (y - top));
        }
        if (fade <= 0.0f) return 1.0f;
        return 1.0f + (bulb.tone(x, y, z, light) - 1.0f) * Math.min(1.0f, fade);
    }

    /**
     * L'ombre de couronne de la carte : un {@code Canopy} posé à
     * {@code (ox, oy, oz)}, {@code oy} = base de la couronne, {@code ox}/{@code oz}
     * = axe sous l'arbre.
     */
    private record Bulb(WoodCanopyShade.Canopy canopy, float ox, float oy, float oz) {

        /** Ton d'un point : niveau de lumière à travers la couronne plus la lueur lente. */
        float tone(double x, double y, double z, Vector3f l) {
            // The canopy profile is sampled relative to its origin: the root axis and the band's
            // base.
            double px = x - ox;
            double py = y - oy;
            double pz = z - oz;
            return WoodCanopyShade.tone(
                WoodCanopyShade.levelIn(canopy, px, py, pz, l.x, l.y, l.z)
                    + WoodCanopyShade.slow(canopy, px, py, pz));
        }
    }

    private static final int CANOPY_BINS = 8;

    /**
     * Construit l'ombre de couronne : profil radial moyen des houppes par bande
     * d'altitude, autour de l'axe des racines, ou {@code null} sans feuillage.
     */
    private static Bulb canopy(SculptTree tree, SculptFoliage foliage) {
        if (foliage == null || foliage.organs().isEmpty()) return null;
        List<SculptTree.Node> nodes = tree.nodes();
        // Axe : le centre des racines.
        float roots = 0;
        float ax = 0;
        float az = 0;
        for (SculptTree.Node n : nodes) {
            if (n.parent() < 0) {
                ax += n.x();
                az += n.z();
                roots++;
            }
        }
        // Without a root there is no axis, so there is no crown shade.
        if (roots == 0) return null;
        ax /= roots;
        az /= roots;
        // Bande d'altitude de la couronne, puis rayon moyen par bande.
        float loY = Float.MAX_VALUE;
        float hiY = -Float.MAX_VALUE;
        for (int id : foliage.organs()) {
            SculptTree.Node organ = SculptTree.find(nodes, id);
            if (organ == null) continue;
            for (SculptFoliage.Cell c : foliage.tuft(id)) {
                float y = organ.y() + c.y();
                loY = Math.min(loY, y);
                hiY = Math.max(hiY, y);
            }
        }
        // True when no organ resolved to a node or every tuft was empty.
        if (loY > hiY) return null;
        // At least 1 unit, so bin() never divides by zero for a flat crown.
        float span = Math.max(1f, hiY - loY);
        float[] sum = new float[CANOPY_BINS];
        int[] cnt = new int[CANOPY_BINS];
        for (int id : foliage.organs()) {
            SculptTree.Node organ = SculptTree.find(nodes, id);
            if (organ == null) continue;
            for (SculptFoliage.Cell c : foliage.tuft(id)) {
                float x = organ.x() + c.x();
                float y = organ.y() + c.y();
                float z = organ.z() + c.z();
                sum[bin(y, loY, span)] += (float) Math.sqrt((x - ax) * (x - ax) + (z - az) * (z - az));
                cnt[bin(y, loY, span)]++;
            }
        }
        float[] profile = new float[CANOPY_BINS];
        for (int i = 0; i < CANOPY_BINS; i++) profile[i] = cnt[i] > 0 ? sum[i] / cnt[i] : -1f;
        // Les nœuds dans la bande élargissent le profil à leur distance de l'axe.
        for (SculptTree.Node n : nodes) {
            // Wood inside the band can only widen a band's radius, never shrink it.
            if (n.y() < loY || n.y() > hiY) continue;
            int b = bin(n.y(), loY, span);
            profile[b] = Math.max(profile[b], (float) Math.sqrt((n.x() - ax) * (n.x() - ax) + (n.z() - az) * (n.z() - az)));
        }
        // Bandes vides (-1) : moyenne des voisines servies, sinon la seule voisine, sinon 1.3.
        for (int i = 0; i < CANOPY_BINS; i++) {
            if (profile[i] >= 0f) continue;
            int lo = i;
            int hi = i;
            while (lo >= 0 && profile[lo] < 0f) lo--;
            while (hi < CANOPY_BINS && profile[hi] < 0f) hi++;
            profile[i] = lo >= 0 && hi < CANOPY_BINS ? (profile[lo] + profile[hi]) / 2f
                : (lo >= 0 ? profile[lo] : (hi < CANOPY_BINS ? profile[hi] : 1.3f));
        }
        return new Bulb(new WoodCanopyShade.Canopy(0, span, 0f, 0f, profile, 1f), ax, loY, az);
    }

    private static int bin(float y, float loY, float span) {
        // Example: loY 2, span 4, y 3 gives (1 / 4) × 8 = bin 2. y = hiY would give 8, which is
        // clamped to 7.
        return Math.min(CANOPY_BINS - 1, Math.max(0, (int) (((y - loY) / span) * CANOPY_BINS)));
    }

    /** Soleil de studio FIXE dans le repère de la caméra, ramené dans le repère
     *  de l'arbre pour le yaw choisi. */
    private static Vector3f studioLight(float yaw) {
        Vector3f l = new Vector3f(-0.62f, 0.52f, 0.58f).normalize();
        // The rotation's inverse turns the camera-space sun into tree space. The highlight then
        // falls on the same side of the card whatever yaw is chosen.
        return camera(yaw).invert().transformDirection(l);
    }

    /** Yaw qui maximise la longueur projetée à l'écran des liens de l'arbre,
     *  parmi {@link #YAW_STEPS} angles à partir de {@link #CAM_YAW}. */
    private static float chooseYaw(SculptTree tree) {
        List<SculptTree.Node> nodes = tree.nodes();
        float best = CAM_YAW;
        // Starts below any score, so the first yaw is always taken.
        double bestScore = -1;
        Vector3f v = new Vector3f();
        for (int i = 0; i < YAW_STEPS; i++) {
            // Yaws run 35°, 50°, … 380° in 15° steps. The last one repeats 20° modulo 360.
            float yaw = CAM_YAW + i * (360f / YAW_STEPS);
            Matrix4f rot = camera(yaw);
            double score = 0;
            for (SculptTree.Node n : nodes) {
                if (n.parent() < 0) continue;
                SculptTree.Node p = SculptTree.find(nodes, n.parent());
                if (p == null) continue;
                v.set(n.x() - p.x(), n.y() - p.y(), n.z() - p.z());
                rot.transformDirection(v);
                // Only screen x and y count. A link pointing at the camera scores nothing.
                score += Math.sqrt(v.x * v.x + v.y * v.y);
            }
            // Strictly greater, so ties keep the earlier yaw. With no links every score is 0 and
            // CAM_YAW wins.
            if (score > bestScore) {
                bestScore = score;
                best = yaw;
            }
        }
        return best;
    }

    // Carte de houppe peinte pour le profil (ou déduite du nom du sprite du bloc),
    // sinon le sprite du bloc lui-même.
    private static TextureAtlasSprite leafSprite(BlockState state, String leafProfile) {
        TextureAtlasSprite raw = sprite(state);
        if (raw == null) return null;
        try {
            // A non-blank profile picks its own tuft. Otherwise the tuft is derived from the block
            // sprite's name.
            Identifier want = (leafProfile != null && !leafProfile.isBlank())
                ? WoodTuftSprites.tuftIdForProfile(leafProfile)
                : WoodTuftSprites.tuftIdFor(raw.contents().name());
            TextureAtlasSprite painted =
                Minecraft.getInstance().getAtlasManager().get(new SpriteId(TextureAtlas.LOCATION_BLOCKS, want));
            // The missing-texture sprite counts as absent, so the block's own sprite is used.
            boolean missing = painted == null
                || painted.contents().name().equals(MissingTextureAtlasSprite.getLocation());
            return missing ? raw : painted;
        } catch (RuntimeException e) {
            return raw;
        }
    }

    private static WoodLeafLook look(BlockState leaf, String leafProfile) {
        if (leaf == null) return WoodLeafLook.GLOBAL;
        try {
            int id = (leafProfile != null && !leafProfile.isBlank())
                ? WoodLeafProfiles.idOf(leafProfile) : 0;
            return WoodLeafLook.of(leaf.getBlock(), id);
        } catch (RuntimeException e) {
            return WoodLeafLook.GLOBAL;
        }
    }

    private static int tintOf(BlockState leaf) {
        Minecraft mc = Minecraft.getInstance();
        // The tint is sampled at the player's position, so it needs a loaded level and player.
        // Otherwise white.
        if (mc.level == null || mc.player == null) return 0xFFFFFF;
        try {
            BlockTintSource src = mc.getBlockColors().getTintSource(leaf, 0);
            // The mask drops the top byte, keeping RGB only.
            return src == null ? 0xFFFFFF : src.colorInWorld(leaf, mc.level, mc.player.blockPosition()) & 0xFFFFFF;
        } catch (RuntimeException e) {
            return 0xFFFFFF;
        }
    }

    private static Matrix4f camera(float yaw) {
        return new Matrix4f()
            .rotateX((float) Math.toRadians(CAM_PITCH))
            .rotateY((float) Math.toRadians(yaw));
    }

    /** Échelle (pixels de carte par unité monde) qui fait tenir la boîte projetée
     *  dans {@code SIZE × FILL}. */
    private static float fit(SculptTree tree, SculptFoliage foliage, WoodLeafLook look, float yaw) {
        float[] flat = project(bounds(tree, foliage, look), camera(yaw));
        // The 0.001 floor keeps a degenerate flat box from dividing by zero.
        float spanPX = Math.max(0.001f, flat[2] - flat[0]);
        float spanPY = Math.max(0.001f, flat[3] - flat[1]);
        return SIZE * FILL / Math.max(spanPX, spanPY);
    }

    /** Centre de l'enveloppe projetée, converti en monde. */
    private static Vector3f centre(SculptTree tree, SculptFoliage foliage, WoodLeafLook look, float yaw) {
        Matrix4f rot = camera(yaw);
        float[] flat = project(bounds(tree, foliage, look), rot);
        // The depth midpoint is included so the tree is centred in the projection's depth range
        // too.
        Vector3f c = new Vector3f((flat[0] + flat[2]) * 0.5f, (flat[1] + flat[3]) * 0.5f,
            (flat[4] + flat[5]) * 0.5f);
        return rot.invert().transformPosition(c);
    }

    /** Boîte de bornage de l'image opaque {@code {x0,y0,x1,y1}}, ou {@code null}. */
    private static int[] occupied(NativeImage img, int size) {
        int minX = size;
        int minY = size;
        int maxX = -1; // -1 = image vide
        int maxY = -1;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Faint fringe below OPAQUE does not widen the crop.
                if ((img.getPixel(x, y) >>> 24) < OPAQUE) continue;
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }
        }
        // null when no pixel reached OPAQUE; bake passes that on as no card.
        return maxX < 0 ? null : new int[] {minX, minY, maxX, maxY};
    }

    /** Boîte monde {@code {x0,y0,z0,x1,y1,z1}} → boîte caméra {@code {minX,minY,maxX,maxY,minZ,maxZ}}. */
    private static float[] project(float[] box, Matrix4f rot) {
        float[] out = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
        Vector3f v = new Vector3f();
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick the min or max on x, y and z, covering all 8 corners.
            v.set((i & 1) == 0 ? box[0] : box[3],
                  (i & 2) == 0 ? box[1] : box[4],
                  (i & 4) == 0 ? box[2] : box[5]);
            rot.transformPosition(v);
            out[0] = Math.min(out[0], v.x); out[1] = Math.min(out[1], v.y);
            out[2] = Math.max(out[2], v.x); out[3] = Math.max(out[3], v.y);
            out[4] = Math.min(out[4], v.z); out[5] = Math.max(out[5], v.z);
        }
        return out;
    }

    /** Boîte monde des nœuds, des segments et des houppes. */
    private static float[] bounds(SculptTree tree, SculptFoliage foliage, WoodLeafLook look) {
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
            -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        List<SculptTree.Node> nodes = tree.nodes();
        // Rayon des nœuds et des segments qui les relient.
        for (SculptTree.Node n : nodes) {
            // Radii are scaled by CORNER (≈ √2) as margin around each node and segment.
            float r = Math.max(0.04f, n.radius()) * CORNER;
            grow(b, n.x() - r, n.y() - r, n.z() - r);
            grow(b, n.x() + r, n.y() + r, n.z() + r);
            SculptTree.Node p = n.parent() < 0 ? null : SculptTree.find(nodes, n.parent());
            if (p == null) continue;
            float sr = Math.max(0.04f, (p.radius() + n.radius()) * 0.5f) * CORNER;
            grow(b, n.x() - sr, n.y() - sr, n.z() - sr);
            grow(b, n.x() + sr, n.y() + sr, n.z() + sr);
            grow(b, p.x() - sr, p.y() - sr, p.z() - sr);
            grow(b, p.x() + sr, p.y() + sr, p.z() + sr);
        }
        if (foliage != null) {
            // Tuft reach covers size plus positive jitter, at least 0.5. Example: size 1, jitter
            // 0.25 gives 1.25 × 1.414 ≈ 1.77.
            float reach = Math.max(0.5f, look.size() * (1.0f + Math.max(0f, look.sizeJitter())) * CORNER);
            for (int id : foliage.organs()) {
                SculptTree.Node organ = SculptTree.find(tree.nodes(), id);
                if (organ == null) continue;
                for (SculptFoliage.Cell c : foliage.tuft(id)) {
                    float x = organ.x() + c.x();
                    float y = organ.y() + c.y();
                    float z = organ.z() + c.z();
                    // Portée maximale d'une houppe autour de sa cellule.
                    grow(b, x - reach, y - reach, z - reach);
                    grow(b, x + reach, y + reach, z + reach);
                }
            }
        }
        return b;
    }

    private static void grow(float[] b, float x, float y, float z) {
        b[0] = Math.min(b[0], x);
        b[1] = Math.min(b[1], y);
        b[2] = Math.min(b[2], z);
        b[3] = Math.max(b[3], x);
        b[4] = Math.max(b[4], y);
        b[5] = Math.max(b[5], z);
    }

    private static TextureAtlasSprite sprite(BlockState state) {
        try {
            return Minecraft.getInstance().getModelManager().getBlockStateModelSet()
                .getParticleMaterial(state).sprite();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Copie asynchrone de la couleur de la cible vers un tampon lisible, puis
     *  conversion en image transmise à {@code out}. */
    private static void read(TextureTarget target, int size, Consumer<NativeImage> out) {
        GpuTexture tex = target.getColorTexture();
        GpuBuffer buf = RenderSystem.getDevice().createBuffer(
            () -> "tactilewood-carte-lecture", GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_MAP_READ,
            size * size * 4);
        CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
        enc.copyTextureToBuffer(tex, buf, 0L, () -> {
            NativeImage img = new NativeImage(size, size, false);
            try (GpuBuffer.MappedView view = enc.mapBuffer(buf, true, false)) {
                ByteBuffer data = view.data();
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        int i = (y * size + x) * 4;
                        // Octets lus B, G, R, A → setPixel en ABGR.
                        int b = data.get(i) & 0xFF;
                        int g = data.get(i + 1) & 0xFF;
                        int r = data.get(i + 2) & 0xFF;
                        int a = data.get(i + 3) & 0xFF;
                        img.setPixel(x, y, a << 24 | b << 16 | g << 8 | r);
                    }
                }
                out.accept(img); // le consommateur ferme l'image
            } catch (RuntimeException e) {
                img.close(); // le consommateur ne la possède pas : on ne fuit pas l'image
                TactileWood.LOGGER.warn("Tactile: Wood — relecture de carte : {}", e.toString());
            } finally {
                // The callback releases both the buffer and the target whether conversion
                // succeeded or not.
                buf.close();
                target.destroyBuffers(); // la cible éphémère se libère dans la tâche
            }
        }, 0);
    }
}
