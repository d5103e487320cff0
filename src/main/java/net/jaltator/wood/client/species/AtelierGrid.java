package net.jaltator.wood.client.species;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Sol-grille de l'atelier : une nappe au plan du sol autour de l'origine. Des lignes FINES
 * chaque bloc, plus épaisses et plus marquées toutes les 5, qui s'estompent avec la distance.
 *
 * <p>Camera-relative via un {@link RenderTypes#debugQuads()} : les sommets sont exprimés
 * relativement à l'œil. Cosmétique pure : visible seulement en atelier.
 */
public final class AtelierGrid {

    /** Demi-étendue du sol-grille en blocs (lignes de -SPAN à +SPAN). */
    private static final int SPAN = 32;
    /** Une ligne majeure (plus forte, prégnante) tous les {@code MAJOR} blocs — rythme 1/5. */
    private static final int MAJOR = 5;
    /** Hauteur du mur de grille en blocs. */
    private static final int WALL = 32;

    /** Active le MUR de grille (verticales montantes + horizontales tous les blocs) dans le
        plan Z de l'origine, en contrepoint du sol-nappe. */
    public static boolean wall = false;

    private AtelierGrid() {
    }

    /** S'inscrit au bus d'événements de NeoForge. */
    public static void register() {
        // The handler is private static and registered by method reference, so it only runs
        // through this listener.
        NeoForge.EVENT_BUS.addListener(AtelierGrid::onRender);
    }

    @SubscribeEvent
    private static void onRender(SubmitCustomGeometryEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Draws nothing outside the atelier or without a client level.
        if (!AtelierWorld.inAtelier(mc) || mc.level == null) return;

        BlockPos o = AtelierWorld.origin();
        CameraRenderState cam = event.getLevelRenderState().cameraRenderState;
        Vec3 eye = cam.pos;
        double y = o.getY() + 0.002; // un soupçon au-dessus de la dalle, pour ne pas y plonger
        event.getSubmitNodeCollector().submitCustomGeometry(
                event.getPoseStack(),
                RenderTypes.debugQuads(),
                (pose, vc) -> {
                    // 2 × SPAN + 1 = 65 lines per direction. Majors fall on i = -30, -25 … 0 … 30,
                    // so one always passes through the origin.
                    for (int i = -SPAN; i <= SPAN; i++) {
                        boolean major = Math.floorMod(i, MAJOR) == 0;
                        // Parallèles à Z (varie en Z, fixe en X) puis parallèles à X.
                        line(pose, vc, eye, o.getX() + i + 0.5, y, o.getZ() - SPAN + 0.5,
                                o.getX() + i + 0.5, y, o.getZ() + SPAN + 0.5, major, true);
                        line(pose, vc, eye, o.getX() - SPAN + 0.5, y, o.getZ() + i + 0.5,
                                o.getX() + SPAN + 0.5, y, o.getZ() + i + 0.5, major, false);
                    }
                    if (wall) {
                        double z = o.getZ() + 0.5; // le mur est posé dans le plan Z de l'origine
                        // Verticales montantes (varient en Y, fixes en X et Z=z).
                        for (int i = -SPAN; i <= SPAN; i++) {
                            boolean major = Math.floorMod(i, MAJOR) == 0;
                            upright(pose, vc, eye, o.getX() + i + 0.5, o.getY(), z,
                                    o.getX() + i + 0.5, o.getY() + WALL, z, major);
                        }
                        // Horizontales (varient en X, fixes en Y=sol+h) : les paliers.
                        for (int h = 0; h <= WALL; h++) {
                            boolean major = Math.floorMod(h, MAJOR) == 0;
                            upright(pose, vc, eye, o.getX() - SPAN + 0.5, o.getY() + h, z,
                                    o.getX() + SPAN + 0.5, o.getY() + h, z, major);
                        }
                    }
                });
    }

    /** Une ligne du mur (dans le plan Z fixé). L'axe qui varie le plus décide de la direction
     *  dans laquelle le ruban prend sa largeur (X pour une montante, Y pour une horizontale). */
    private static void upright(PoseStack.Pose pose, VertexConsumer vc, Vec3 eye,
                                double x0, double y0, double z, double x1, double y1, double zz, boolean major) {
        // Fade uses the full 3D distance from the eye to the middle of the line, unlike the floor,
        // which uses horizontal distance only.
        double mx = (x0 + x1) * 0.5 - eye.x, my = (y0 + y1) * 0.5 - eye.y, mz = z - eye.z;
        double dist = Math.sqrt(mx * mx + my * my + mz * mz);
        // Fondu plus long que le mur (WALL*1.4) : le voile n'avale pas la moitié du plan.
        float fade = (float) Math.max(0.0, 1.0 - dist / (WALL * 1.4));
        // Lines that are almost transparent are skipped. At fade 0.02, alpha would be at most
        // 0.02² × 0.40 ≈ 0.00016.
        if (fade <= 0.02f) return;
        // Squared fade falls off faster near the edge. At dist = WALL × 0.7 ≈ 22.4, fade is 0.5
        // and a major line gets alpha 0.25 × 0.40 = 0.10.
        float a = fade * fade * (major ? 0.40f : 0.15f);
        float c = major ? 0.70f : 0.52f;
        double half = major ? 0.022 : 0.012;
        // Montante (Y varie) → ruban large en X ; horizontale (X varie) → large en Y.
        boolean vertical = Math.abs(y1 - y0) > Math.abs(x1 - x0);
        double ox = vertical ? half : 0.0, oy = vertical ? 0.0 : half;
        // Vertices are made eye-relative in double before the float cast in vertex(), so large
        // world coordinates lose no precision.
        double ex = x0 - eye.x, ey = y0 - eye.y, ez = z - eye.z;
        double fx = x1 - eye.x, fy = y1 - eye.y;
        quad(pose, vc, c, a, ex - ox, ey - oy, ez, fx - ox, fy - oy, ez,
                fx + ox, fy + oy, ez, ex + ox, ey + oy, ez);
    }

    /** Une ligne du sol horizontal. {@code alongZ} : la ligne court le long de Z (largeur en X),
     *  sinon le long de X (largeur en Z). La majeure reçoit le ruban un peu plus large et PLUS clair. */
    private static void line(PoseStack.Pose pose, VertexConsumer vc, Vec3 eye,
                             double x0, double y, double z0, double x1, double y1, double z1,
                             boolean major, boolean alongZ) {
        // le fondu se juge sur le milieu de la ligne (distance horizontale au regard)
        double mx = (x0 + x1) * 0.5 - eye.x, mz = (z0 + z1) * 0.5 - eye.z;
        double dist = Math.sqrt(mx * mx + mz * mz);
        // Fade reaches 0 at SPAN = 32 blocks horizontally. A line at 16 blocks gets fade 0.5, so
        // alpha is 0.25 of its base.
        float fade = (float) Math.max(0.0, 1.0 - dist / SPAN); // s'efface vers le bord du carré
        if (fade <= 0.02f) return;

        // Très subtil : majeure juste un cran plus prégnante que le fil.
        float a = fade * fade * (major ? 0.45f : 0.18f);
        float c = major ? 0.72f : 0.55f; // gris sourd (pas de noir pur), majeure d'un cran plus marqué
        double half = major ? 0.022 : 0.012; // demi-largeur du ruban (blocs)
        // relatif à la caméra
        double ax = x0 - eye.x, az = z0 - eye.z;
        double bx = x1 - eye.x, bz = z1 - eye.z;
        double ey = y - eye.y;
        // décalage perpendiculaire à la ligne, dans le plan horizontal → ruban de largeur constante
        double ox = alongZ ? half : 0.0;
        double oz = alongZ ? 0.0 : half;
        quad(pose, vc, c, a,
                ax - ox, ey, az - oz, bx - ox, ey, bz - oz,
                bx + ox, ey, bz + oz, ax + ox, ey, az + oz);
    }

    /** Émet un quad (4 sommets) d'une couleur uniforme. */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc, float c, float a,
                             double x1, double y1, double z1, double x2, double y2, double z2,
                             double x3, double y3, double z3, double x4, double y4, double z4) {
        // Order a−, b−, b+, a+ walks around the ribbon, so the quad never crosses itself.
        vertex(pose, vc, c, a, x1, y1, z1);
        vertex(pose, vc, c, a, x2, y2, z2);
        vertex(pose, vc, c, a, x3, y3, z3);
        vertex(pose, vc, c, a, x4, y4, z4);
    }

    /** Un sommet gris uniforme, avec l'alpha donné. */
    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, float c, float a,
                               double x, double y, double z) {
        vc.addVertex(pose, (float) x, (float) y, (float) z).setColor(c, c, c, a);
    }
}
