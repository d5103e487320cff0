/*
 * Keeps the list of leaf textures a design can start from, and the currently chosen source image.
 * catalogue() scans the loaded resources for block textures ending in _leaves.png and adds the
 * user's imported images, reading each PNG's size from its header; it sorts the result and caches
 * it until invalidate(). select() loads an entry's pixels, replaces the held image and frame, and
 * reshapes a SculptLeaf from it, while image() and frame() expose that state to the preview.
 * Imported images are registered as dynamic textures the first time their id is requested, then
 * cached by name.
 */
package net.jaltator.wood.species.sculpt;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.client.texture.LeafImages;
import net.jaltator.wood.client.texture.LeafShape;

public final class SculptLeafSource {

    private SculptLeafSource() { }

    /**
     * texture is the id without "textures/" and ".png"; width and height come from the PNG header,
     * or stay 16 when it cannot be read.
     */
    public record Entry(Identifier texture, String label, String origin,
                        int width, int height) {
        /**
         * The smaller side is one frame, so a 16×64 strip gives 16.
         */
        public int frame() {
            return Math.min(this.width, this.height);
        }

        /**
         * For an imported image this registers a dynamic texture the first time it is called;
         * other entries map back to textures/<path>.png.
         */
        public Identifier file() {
            if (LeafImages.isImage(this.texture)) {
                return imported(LeafImages.nameOf(this.texture));
            }
            return Identifier.fromNamespaceAndPath(
                    this.texture.getNamespace(), "textures/" + this.texture.getPath() + ".png");
        }

        public boolean isImported() {
            return LeafImages.isImage(this.texture);
        }
    }

    /**
     * source is owned here and closed when select replaces it; frame starts at 16 until something
     * is selected.
     */
    private static List<Entry> catalogue;
    private static Identifier selected;
    private static NativeImage source;
    private static int frame = 16;

    public static List<Entry> catalogue() {
        if (catalogue != null) return catalogue;
        final List<Entry> out = new ArrayList<>();
        try {
            final Map<Identifier, Resource> found = Minecraft.getInstance()
                    .getResourceManager()
                    .listResources("textures/block", p -> p.getPath().endsWith("_leaves.png"));
            for (final Map.Entry<Identifier, Resource> e : found.entrySet()) {
                final Identifier file = e.getKey();
                final String path = file.getPath();
                final Identifier tex = Identifier.fromNamespaceAndPath(file.getNamespace(),
                        path.substring("textures/".length(), path.length() - ".png".length()));
                final int[] size = {16, 16};
                try (InputStream in = e.getValue().open()) {
                    readSize(in, size);
                } catch (final Exception ignored) {
                }
                out.add(new Entry(tex, pretty(tex), file.getNamespace(), size[0], size[1]));
            }
        } catch (final RuntimeException ex) {
            TactileWood.LOGGER.warn("Tactile: Wood — leaf catalogue unreadable: {}", ex.toString());
        }
        for (final String name : LeafImages.list()) {
            final int[] size = {16, 16};
            // An imported image that cannot be opened or read is left out, since the add sits
            // inside the try.
            try (InputStream in = Files.newInputStream(LeafImages.file(name))) {
                readSize(in, size);
                out.add(new Entry(LeafImages.id(name), name, "my images", size[0], size[1]));
            } catch (final Exception ignored) {
            }
        }
        // Imported images sort first, then the minecraft namespace, then other namespaces; ties go
        // by origin, then by label.
        out.sort(Comparator.comparing((Entry en) -> "my images".equals(en.origin()) ? 0
                        : "minecraft".equals(en.origin()) ? 1 : 2)
                .thenComparing(Entry::origin)
                .thenComparing(Entry::label));
        // The list is stored immutable and returned as is until invalidate() clears it.
        catalogue = List.copyOf(out);
        return catalogue;
    }

    // Width and height sit at bytes 16..23 of a PNG file (the IHDR chunk).
    private static void readSize(final InputStream in, final int[] out) throws IOException {
        // A short read leaves the defaults in place; Math.max(1) keeps sizes positive, so a value
        // with the top bit set, which reads as negative, becomes 1.
        final byte[] head = in.readNBytes(24);
        if (head.length < 24) return;
        out[0] = Math.max(1, int32(head, 16));
        out[1] = Math.max(1, int32(head, 20));
    }

    /**
     * Big-endian: four bytes 00 00 00 10 give 16.
     */
    private static int int32(final byte[] b, final int i) {
        return ((b[i] & 0xFF) << 24) | ((b[i + 1] & 0xFF) << 16)
                | ((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF);
    }

    /**
     * block/dark_oak_leaves becomes "Dark oak"; if nothing is left after stripping, the full path
     * is returned.
     */
    private static String pretty(final Identifier tex) {
        String name = tex.getPath();
        final int slash = name.lastIndexOf('/');
        if (slash >= 0) name = name.substring(slash + 1);
        if (name.endsWith("_leaves")) name = name.substring(0, name.length() - "_leaves".length());
        name = name.replace('_', ' ').trim();
        return name.isEmpty() ? tex.getPath()
                : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * If loading fails, the method returns false and the previous image, frame and selection stay.
     * The old image is closed only after the new one has loaded, and the leaf's drawing is reset
     * before it is refit to the measured shape.
     */
    public static boolean select(final Entry entry, final SculptLeaf leaf) {
        if (entry == null) return false;
        final NativeImage img = load(entry);
        if (img == null) return false;
        if (source != null) source.close();
        source = img;
        frame = Math.min(img.getWidth(), img.getHeight());
        selected = entry.texture();
        if (leaf != null) {
            leaf.resetDrawing();
            leaf.fromShape(LeafShape.read(img, frame));
        }
        return true;
    }

    /**
     * Imported images open from their file; others are read through the resource manager, where
     * failures are logged and give null.
     */
    private static NativeImage load(final Entry entry) {
        if (entry.isImported()) return LeafImages.open(LeafImages.nameOf(entry.texture()));
        try {
            try (InputStream in = Minecraft.getInstance().getResourceManager()
                    .getResourceOrThrow(entry.file()).open()) {
                return NativeImage.read(in);
            }
        } catch (final Exception e) {
            TactileWood.LOGGER.warn("Tactile: Wood — leaf model unreadable ({}): {}",
                    entry.texture(), e.toString());
            return null;
        }
    }

    /**
     * Maps an image name to its registered texture id. Names that fail to open are not cached and
     * yield tactilewood:missing, so they are tried again on the next call.
     */
    private static final Map<String, Identifier> IMPORTED = new HashMap<>();

    private static Identifier imported(final String name) {
        final Identifier cached = IMPORTED.get(name);
        if (cached != null) return cached;
        final NativeImage img = LeafImages.open(name);
        if (img == null) return Identifier.fromNamespaceAndPath("tactilewood", "missing");
        final Identifier id = Identifier.fromNamespaceAndPath("tactilewood",
                "leaf_image/" + name.toLowerCase().replaceAll("[^a-z0-9_]+", "_"));
        Minecraft.getInstance().getTextureManager()
                .register(id, new DynamicTexture(() -> "tactilewood-image-" + name, img));
        IMPORTED.put(name, id);
        return id;
    }

    public static Identifier selected() {
        return selected;
    }

    public static String selectedLabel() {
        return selected == null ? null : pretty(selected);
    }

    public static NativeImage image() {
        return source;
    }

    public static int frame() {
        return frame;
    }

    /**
     * Only the list is dropped, so the next catalogue() call rescans; registered imported textures
     * and the current selection stay.
     */
    public static void invalidate() {
        catalogue = null;
    }
}
