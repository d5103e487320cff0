/*
 * Renders the current leaf design into one 64×64 card and keeps it in a dynamic texture registered
 * under ID for GUI drawing. Both update paths take the image held by SculptLeafSource, or a flat
 * green 16×16 image when none is selected. update() draws with a SculptLeaf's shape and style,
 * while updateMeasured() reads the shape from the image and the style from globals. publish()
 * copies the card into the shared texture, uploads it, and records the card's average colour and
 * opaque pixel count. reset() closes the texture so the next publish creates and registers a new
 * one.
 */
package net.jaltator.wood.species.sculpt;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.jaltator.wood.client.texture.LeafCard;
import net.jaltator.wood.client.texture.LeafShape;
import net.jaltator.wood.client.texture.LeafStyle;

public final class SculptLeafPreview {

    private SculptLeafPreview() { }

    public static final Identifier ID = Identifier.fromNamespaceAndPath("tactilewood", "sculpt_leaf_preview");
    public static final int CARD = 64;

    private static NativeImage image;
    private static DynamicTexture texture;

    /**
     * Written by publish; volatile so reads on other threads see the latest value. Dark grey is
     * kept when the card has no opaque pixel.
     */
    public static volatile int avgColor = 0xFF303030;

    public static volatile int opaqueCount;

    private static NativeImage dummySource;

    /**
     * Built once and reused; its 16×16 size is why the update paths pass frame 16 when they use
     * it.
     */
    private static void ensureDummy() {
        if (dummySource != null) return;
        dummySource = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                dummySource.setPixel(x, y, ARGB.color(255, 90, 130, 70));
            }
        }
    }

    public static void update(final SculptLeaf leaf) {
        update(leaf, false);
    }

    /**
     * accentsOnly strips sowing from the style and also passes the flag to LeafCard.draw.
     */
    public static void update(final SculptLeaf leaf, final boolean accentsOnly) {
        ensureDummy();
        final NativeImage src = SculptLeafSource.image();
        final int frame = src == null ? 16 : SculptLeafSource.frame();
        final LeafStyle style = accentsOnly ? leaf.toStyle().withoutSowing() : leaf.toStyle();
        publish(LeafCard.draw(src == null ? dummySource : src, leaf.toShape(), style, frame, CARD, 0x5EAF12L, accentsOnly));
    }

    /**
     * The first call allocates the image and texture and registers them under ID; later calls
     * overwrite the same image. Only pixels with alpha above 127 count toward the average: two
     * such pixels with red 200 and 100 give red 150. The card passed in is closed here after
     * copying.
     */
    private static void publish(final NativeImage card) {
        final Minecraft mc = Minecraft.getInstance();
        if (image == null) {
            image = new NativeImage(CARD, CARD, false);
            texture = new DynamicTexture(() -> "tactilewood-leaf-preview", image);
            mc.getTextureManager().register(ID, texture);
        }
        long sr = 0;
        long sg = 0;
        long sb = 0;
        long op = 0;
        for (int y = 0; y < CARD; y++) {
            for (int x = 0; x < CARD; x++) {
                final int p = card.getPixel(x, y);
                image.setPixel(x, y, p);
                if (ARGB.alpha(p) > 127) {
                    sr += ARGB.red(p);
                    sg += ARGB.green(p);
                    sb += ARGB.blue(p);
                    op++;
                }
            }
        }
        opaqueCount = (int) op;
        avgColor = op == 0 ? 0xFF303030 : ARGB.color(255, (int) (sr / op), (int) (sg / op), (int) (sb / op));
        card.close();
        texture.upload();
    }

    /**
     * Unlike update, the shape is measured from the source image itself and the style comes from
     * LeafStyle.fromGlobals().
     */
    public static void updateMeasured() {
        NativeImage src = SculptLeafSource.image();
        if (src == null) {
            ensureDummy();
            src = dummySource;
        }
        final int frame = src == dummySource ? 16 : SculptLeafSource.frame();
        publish(LeafCard.draw(src, LeafShape.read(src, frame), LeafStyle.fromGlobals(), frame, CARD, 0x5EAF12L));
    }

    public static boolean ready() {
        return texture != null;
    }

    /**
     * Nulling both makes ready() false until the next publish rebuilds and re-registers the
     * texture.
     */
    public static void reset() {
        if (texture != null) {
            texture.close();
            texture = null;
            image = null;
        }
    }
}
