package net.jaltator.wood.client.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.ARGB;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.tree.TextureParams;

/**
 * Atlas sprite source that turns every {@code *_leaves.png} block texture into a tuft card and an
 * accent card, and draws one tuft and one accent sprite per named leaf profile.
 *
 * <p>Texture-keyed sprites live under {@code tuft/<namespace>/<path>} and
 * {@code tuft_accent/<namespace>/<path>}; profile-keyed sprites under {@code tuft/profile/<slug>}
 * and {@code tuft_accent/profile/<slug>}.
 */
public final class WoodTuftSprites implements SpriteSource {

    public static final Identifier ID = Identifier.fromNamespaceAndPath("tactilewood", "leaf_tufts");
    /**
     * The source has no fields, so every decoded instance behaves the same.
     */
    public static final MapCodec<WoodTuftSprites> CODEC = MapCodec.unit(WoodTuftSprites::new);

    /** The atlas location of the tuft built from the given leaf texture. */
    public static Identifier tuftIdFor(Identifier textureId) {
        return Identifier.fromNamespaceAndPath("tactilewood",
                "tuft/" + textureId.getNamespace() + "/" + textureId.getPath());
    }

    /**
     * The atlas location for a tuft rendered under a leaf-profile recipe, keyed by profile (and
     * not its source texture) so every texture that adopts the recipe shares one sprite.
     */
    public static Identifier tuftIdForProfile(String profile) {
        return Identifier.fromNamespaceAndPath("tactilewood", "tuft/profile/" + slug(profile));
    }

    /** The atlas location of a profile-recipe tuft drawn as its accent layer. */
    public static Identifier accentIdForProfile(String profile) {
        return Identifier.fromNamespaceAndPath("tactilewood", "tuft_accent/profile/" + slug(profile));
    }

    /** Lower-cases the name and replaces anything outside {@code [a-z0-9_-]} with '_'. */
    private static String slug(String name) {
        StringBuilder b = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = Character.toLowerCase(name.charAt(i));
            // Non-ASCII letters also become '_'. For example "Dark Oak" becomes "dark_oak".
            // Different names can share a slug: "a b" and "a_b" both map to "a_b", and then the
            // same id is added twice.
            b.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-' ? c : '_');
        }
        return b.toString();
    }

    /** The atlas location of the accent layer built from the given leaf texture. */
    public static Identifier accentIdFor(Identifier textureId) {
        return Identifier.fromNamespaceAndPath("tactilewood",
                "tuft_accent/" + textureId.getNamespace() + "/" + textureId.getPath());
    }

    @Override
    public void run(ResourceManager resourceManager, SpriteSource.Output output) {
        // Re-read the leaf profiles on every reload.
        WoodLeafProfiles.reload();

        Map<Identifier, Resource> found = resourceManager.listResources("textures/block", p ->
                p.getPath().endsWith("_leaves.png"));
        int count = 0;
        for (Map.Entry<Identifier, Resource> entry : found.entrySet()) {
            // Maps for example minecraft:textures/block/oak_leaves.png to
            // minecraft:block/oak_leaves. tuftIdFor then makes that
            // tactilewood:tuft/minecraft/block/oak_leaves.
            Identifier texId = TEXTURE_ID_CONVERTER.fileToId(entry.getKey());
            Identifier outId = tuftIdFor(texId);
            Resource resource = entry.getValue();
            // The loader runs later and captures this resource and id. Failures are logged and
            // returned as null, so no exception leaves the loader.
            output.add(outId, loader -> {
                try (InputStream in = resource.open()) {
                    NativeImage src = NativeImage.read(in);
                    try {
                        NativeImage img = transform(src, texId, resourceManager);
                        return new SpriteContents(outId, new FrameSize(img.getWidth(), img.getHeight()), img);
                    } finally {
                        // The source image is closed once transform has built a new one. The
                        // returned image goes into SpriteContents and is not closed here.
                        src.close();
                    }
                } catch (IOException | RuntimeException e) {
                    TactileWood.LOGGER.warn("Tactile: Wood — could not build the tuft texture for {}: {}",
                            texId, e.toString());
                    return null;
                }
            });

            // Its accent sibling, built from the same texture.
            Identifier accentId = accentIdFor(texId);
            output.add(accentId, loader -> {
                try (InputStream in = resource.open()) {
                    NativeImage src = NativeImage.read(in);
                    try {
                        NativeImage img = transform(src, texId, resourceManager, true);
                        FruitShapes.publish(accentId, img);
                        return new SpriteContents(accentId, new FrameSize(img.getWidth(), img.getHeight()), img);
                    } finally {
                        src.close();
                    }
                } catch (IOException | RuntimeException e) {
                    // Unlike the tuft loader, failures here are not logged.
                    return null;
                }
            });
            // Counts one per texture even though two sprites were queued. The profile loop below
            // adds two per profile.
            count++;
        }

        // Every named leaf profile also gets its own tuft and accent sprite, keyed by profile.
        for (Map.Entry<String, LeafProfile> e : WoodLeafProfiles.named().entrySet()) {
            LeafProfile profile = e.getValue();
            // Read from the profile's source texture, or the texture it applies to.
            Identifier srcTex = profile.source() != null ? profile.source() : profile.appliesTo();
            if (srcTex == null) {
                continue;
            }
            Identifier file = TEXTURE_ID_CONVERTER.idToFile(srcTex);
            // A missing source file skips the profile without a warning.
            Resource res = resourceManager.getResource(file).orElse(null);
            if (res == null) {
                continue;
            }
            emitProfile(output, tuftIdForProfile(e.getKey()), res, srcTex, resourceManager, profile, false);
            emitProfile(output, accentIdForProfile(e.getKey()), res, srcTex, resourceManager, profile, true);
            count += 2;
        }
        TactileWood.LOGGER.info("Tactile: Wood — {} leaf textures turned into tuft cards.", count);
    }

    @Override
    public MapCodec<? extends SpriteSource> codec() {
        return CODEC;
    }

    /** Publish one profile's tuft or accent sprite from an already-resolved source image. */
    private static void emitProfile(SpriteSource.Output output, Identifier id, Resource res,
            Identifier srcTex, ResourceManager manager,
            LeafProfile profile, boolean accentsOnly) {
        output.add(id, loader -> {
            try (InputStream in = res.open()) {
                NativeImage src = NativeImage.read(in);
                try {
                    NativeImage img = transform(src, srcTex, manager, accentsOnly, profile);
                    // Only accent images are published, as on the texture-keyed path.
                    if (accentsOnly) {
                        FruitShapes.publish(id, img);
                    }
                    return new SpriteContents(id, new FrameSize(img.getWidth(), img.getHeight()), img);
                } finally {
                    src.close();
                }
            } catch (IOException | RuntimeException e) {
                TactileWood.LOGGER.warn("Tactile: Wood — could not build the tuft texture for {}: {}",
                        id, e.toString());
                return null;
            }
        });
    }

    private static NativeImage transform(NativeImage src, Identifier texId, ResourceManager manager) {
        return transform(src, texId, manager, false);
    }

    private static NativeImage transform(NativeImage src, Identifier texId, ResourceManager manager,
            boolean accentsOnly) {
        return transform(src, texId, manager, accentsOnly, null);
    }

    private static NativeImage transform(NativeImage src, Identifier texId, ResourceManager manager,
            boolean accentsOnly, LeafProfile forced) {
        // For a strip taller than wide, only the first square frame is used.
        int frame = Math.min(src.getWidth(), src.getHeight());
        // Upscale factor, clamped to 1..4.
        int scale = Math.max(1, Math.min(4, TextureParams.upscale));
        int size = frame * scale;

        if (TextureParams.drawn) {
            // The seed comes from the texture id, so the same texture draws the same card on every
            // reload. Profile sprites pass their source texture here, so they share that texture's
            // seed.
            long seed = texId.toString().hashCode();
            // An explicitly passed profile wins; otherwise look one up for the texture.
            LeafProfile profile = forced != null
                    ? forced : WoodLeafProfiles.forTexture(texId);
            if (profile != null) {
                // Draw from the profile's source image, falling back to the given one.
                NativeImage domain = domainOf(profile, src, manager);
                int df = Math.min(domain.getWidth(), domain.getHeight());
                try {
                    // The output size still follows src's frame, even when the profile's image has
                    // a different size.
                    return LeafCard.draw(domain, profile.shape(), profile.style(), df, size, seed,
                            accentsOnly);
                } finally {
                    // Only images that domainOf opened are closed here. The caller owns src.
                    if (domain != src) {
                        domain.close();
                    }
                }
            }

            // Without a profile, the shape is read from the texture itself and drawn with the
            // global style.
            LeafShape shape = LeafShape.read(src, frame);
            return LeafCard.draw(src, shape, LeafStyle.fromGlobals(), frame, size, seed,
                    accentsOnly);
        }

        // This path draws no accents, so the accent sprite is a blank square.
        if (accentsOnly) {
            return new NativeImage(size, size, true);
        }

        int[] rgb = new int[size * size];
        float[] alpha = new float[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Samples at each output pixel's centre in source units. With scale 4, x = 0 reads
                // 0.125; the half-texel shift in sampleSmooth then clamps that to 0.
                int p = sampleSmooth(src, frame, (x + 0.5F) / scale, (y + 0.5F) / scale);
                rgb[y * size + x] = p;
                alpha[y * size + x] = ARGB.alpha(p) / 255.0F;
            }
        }

        // Optional colour blur; the radius is given in source texels.
        float radius = TextureParams.blur * scale;
        if (radius > 0.01F) {
            rgb = blurRgb(rgb, alpha, size, radius);
        }

        int average = averageColor(rgb, alpha, size);
        float flat = clamp01(TextureParams.flatten);
        float bright = Math.max(0.0F, TextureParams.brightness);
        // The blurred alpha field is thresholded at a quantile chosen from the source coverage,
        // shifted by the silhouette setting, so the output keeps about as much leaf as the source.
        float[] soft = blurAlpha(alpha, size, Math.max(1.0F, 0.8F * scale));
        float srcCoverage = coverage(alpha);
        // Silhouette moves the kept share by at most 0.35 either way. Coverage 0.5 with silhouette
        // 1.0 gives 0.85; the clamp keeps the result between 0.05 and 0.98, so the card is never
        // empty and never fully solid.
        float target = clamp(srcCoverage + clamp(TextureParams.silhouette, -1.0F, 1.0F) * 0.35F,
                0.05F, 0.98F);
        // Thresholds at the (1 - target) quantile so about a target share of texels stays solid.
        // With target 0.6, q is 0.4 and the lowest 40% of blurred alpha goes transparent; ties at
        // the cut value can keep a little more.
        float cut = quantile(soft, 1.0F - target);

        NativeImage out = new NativeImage(size, size, false);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int i = y * size + x;
                if (soft[i] < cut) {
                    // Below the cut: fully transparent.
                    out.setPixel(x, y, 0);
                    continue;
                }
                int c = rgb[i];
                int r = ARGB.red(c);
                int g = ARGB.green(c);
                int b = ARGB.blue(c);
                if (flat > 0.0F) {
                    // Mixes each channel toward the average. For example r = 100, average 200 and
                    // flatten 0.25 gives 125.
                    r = Math.round(r + (ARGB.red(average) - r) * flat);
                    g = Math.round(g + (ARGB.green(average) - g) * flat);
                    b = Math.round(b + (ARGB.blue(average) - b) * flat);
                }
                // A floor of 1 keeps black pixels from dividing by zero.
                float peak = Math.max(Math.max(r, Math.max(g, b)), 1.0F);
                // Caps the gain so the brightest channel lands at 255 at most and hue is kept.
                // Peak 200 with brightness 1.5 gives k = min(1.5, 1.275) = 1.275.
                float k = Math.min(bright, 255.0F / peak);
                out.setPixel(x, y, ARGB.color(255, ch(r * k), ch(g * k), ch(b * k)));
            }
        }
        return out;
    }

    /**
     * The image a recipe's {@code source} names: a named leaf image, or another texture read
     * through the resource manager. Falls back to the given image. The caller closes what comes
     * back unless it is the image it passed in.
     */
    private static NativeImage domainOf(LeafProfile profile, NativeImage fallback,
            ResourceManager manager) {
        if (profile.source() == null) {
            return fallback;
        }
        if (LeafImages.isImage(profile.source())) {
            NativeImage img = LeafImages.open(LeafImages.nameOf(profile.source()));
            return img == null ? fallback : img;
        }
        if (manager == null) {
            return fallback;
        }
        // Same mapping as the texture converter. For example, minecraft:block/birch_leaves is read
        // from minecraft:textures/block/birch_leaves.png.
        Identifier file = Identifier.fromNamespaceAndPath(profile.source().getNamespace(),
                "textures/" + profile.source().getPath() + ".png");
        try (InputStream in = manager.getResourceOrThrow(file).open()) {
            return NativeImage.read(in);
        } catch (Exception e) {
            return fallback;
        }
    }

    /** Fraction of texels above the alpha cut-off — measures how much leaf the picture has. */
    private static float coverage(float[] alpha) {
        int n = 0;
        for (float a : alpha) {
            if (a > 0.5F) {
                n++;
            }
        }
        return (float) n / alpha.length;
    }

    private static float quantile(float[] values, float q) {
        float[] sorted = values.clone();
        Arrays.sort(sorted);
        // Rounds to the nearest index and clamps it into range. With 256 values and q 0.4, the
        // index is round(102.0) = 102.
        int i = Math.max(0, Math.min(sorted.length - 1, Math.round(q * (sorted.length - 1))));
        return sorted[i];
    }

    /** Bilinear read of the source card, weighted by alpha so empty corners do not bleed in. */
    private static int sampleSmooth(NativeImage src, int frame, float fx, float fy) {
        // Moves from texel edges to texel centres and clamps to the first frame. Both axes stop at
        // frame - 1, so only the top-left square is ever read.
        float x = clamp(fx - 0.5F, 0.0F, frame - 1.0F);
        float y = clamp(fy - 0.5F, 0.0F, frame - 1.0F);
        int x0 = (int) x;
        int y0 = (int) y;
        int x1 = Math.min(x0 + 1, frame - 1);
        int y1 = Math.min(y0 + 1, frame - 1);
        float tx = x - x0;
        float ty = y - y0;

        int p00 = src.getPixel(x0, y0);
        int p10 = src.getPixel(x1, y0);
        int p01 = src.getPixel(x0, y1);
        int p11 = src.getPixel(x1, y1);
        // Alpha is plain bilinear, but colour below is weighted by each corner's alpha. This keeps
        // the RGB of transparent texels out of edge pixels.
        float a = lerp(lerp(ARGB.alpha(p00), ARGB.alpha(p10), tx),
                lerp(ARGB.alpha(p01), ARGB.alpha(p11), tx), ty);
        float wsum = 0;
        float r = 0;
        float g = 0;
        float b = 0;
        float[] w = {(1 - tx) * (1 - ty), tx * (1 - ty), (1 - tx) * ty, tx * ty};
        int[] p = {p00, p10, p01, p11};
        for (int k = 0; k < 4; k++) {
            float ww = w[k] * (ARGB.alpha(p[k]) / 255.0F);
            r += ARGB.red(p[k]) * ww;
            g += ARGB.green(p[k]) * ww;
            b += ARGB.blue(p[k]) * ww;
            wsum += ww;
        }
        // When all four corners are transparent, the result is transparent black.
        if (wsum <= 0.0001F) {
            return 0;
        }
        return ARGB.color(Math.round(a), ch(r / wsum), ch(g / wsum), ch(b / wsum));
    }

    /** Two-pass separable Gaussian blur of the RGB channels, weighted by alpha. */
    private static int[] blurRgb(int[] rgb, float[] alpha, int size, float radius) {
        int[] tmp = new int[rgb.length];
        int[] out = new int[rgb.length];
        blurAxis(rgb, alpha, tmp, size, radius, true);
        blurAxis(tmp, alpha, out, size, radius, false);
        return out;
    }

    private static void blurAxis(int[] in, float[] alpha, int[] out, int size, float radius, boolean horizontal) {
        int r = (int) Math.ceil(radius);
        float inv2s2 = 1.0F / (2.0F * radius * radius);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float sum = 0;
                float sr = 0;
                float sg = 0;
                float sb = 0;
                for (int d = -r; d <= r; d++) {
                    int sx = horizontal ? x + d : x;
                    int sy = horizontal ? y : y + d;
                    if (sx < 0 || sy < 0 || sx >= size || sy >= size) {
                        continue;
                    }
                    int i = sy * size + sx;
                    // Transparent texels get zero weight, so they add no colour to their
                    // neighbours.
                    float w = (float) Math.exp(-(d * d) * inv2s2) * alpha[i];
                    int c = in[i];
                    sr += ARGB.red(c) * w;
                    sg += ARGB.green(c) * w;
                    sb += ARGB.blue(c) * w;
                    sum += w;
                }
                int i = y * size + x;
                if (sum <= 0.0001F) {
                    // With no visible texel in reach, the input colour is kept.
                    out[i] = in[i];
                } else {
                    // Alpha is written as 255 here because alpha is tracked in its own array. Both
                    // passes weight by the unblurred alpha.
                    out[i] = ARGB.color(255, ch(sr / sum), ch(sg / sum), ch(sb / sum));
                }
            }
        }
    }

    private static float[] blurAlpha(float[] alpha, int size, float radius) {
        float[] out = new float[alpha.length];
        int r = (int) Math.ceil(radius);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float sum = 0;
                int n = 0;
                for (int dy = -r; dy <= r; dy++) {
                    for (int dx = -r; dx <= r; dx++) {
                        int sx = x + dx;
                        int sy = y + dy;
                        if (sx < 0 || sy < 0 || sx >= size || sy >= size) {
                            continue;
                        }
                        sum += alpha[sy * size + sx];
                        n++;
                    }
                }
                out[y * size + x] = n == 0 ? alpha[y * size + x] : sum / n;
            }
        }
        return out;
    }

    private static int averageColor(int[] rgb, float[] alpha, int size) {
        double r = 0;
        double g = 0;
        double b = 0;
        double w = 0;
        for (int i = 0; i < size * size; i++) {
            float a = alpha[i];
            if (a <= 0.01F) {
                continue;
            }
            r += ARGB.red(rgb[i]) * a;
            g += ARGB.green(rgb[i]) * a;
            b += ARGB.blue(rgb[i]) * a;
            w += a;
        }
        if (w <= 0.0001) {
            // With no visible texel, flatten mixes toward white.
            return ARGB.color(255, 255, 255, 255);
        }
        return ARGB.color(255, ch((float) (r / w)), ch((float) (g / w)), ch((float) (b / w)));
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static int ch(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : Math.round(v);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    private static float clamp01(float v) {
        return clamp(v, 0.0F, 1.0F);
    }
}
