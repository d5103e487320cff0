package net.jaltator.wood.client.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.jaltator.wood.TactileWood;
import net.jaltator.wood.species.SpeciesAddons;

/**
 * The player's leaf image folder: PNG files listed by name and referenced from a motif
 * identifier under the {@code file/} prefix.
 */
public final class LeafImages {

    private LeafImages() {}

    /** The folder the player drops images into, created on demand. */
    public static Path dir() {
        Path d = WoodLeafProfiles.dir().resolve("images");
        // A failure is ignored and the path is still returned; list() and open() check the file
        // system themselves.
        try { Files.createDirectories(d); } catch (IOException ignored) {}
        return d;
    }

    /**
     * The player's folder wins; packs are tried in the order packs() gives them, and the first
     * match is used.
     */
    public static Path resolve(String name) {
        Path own = dir().resolve(name + ".png");
        if (Files.isRegularFile(own)) return own;
        // Fall back to the image folders of imported species packs.
        for (SpeciesAddons.Pack pack : SpeciesAddons.packs()) {
            Path p = SpeciesAddons.imagesOf(pack.folder()).resolve(name + ".png");
            if (Files.isRegularFile(p)) return p;
        }
        return own;   // missing either way — the caller treats that as "no image"
    }

    private static final String PREFIX = "file/";

    /** The motif identifier naming an image. */
    public static Identifier id(String name) {
        // The name becomes part of an identifier path, so it must be valid there.
        return Identifier.fromNamespaceAndPath("tactilewood", PREFIX + name);
    }

    /** Is this motif an image name (not a shape word)? */
    public static boolean isImage(Identifier id) {
        return id != null && "tactilewood".equals(id.getNamespace()) && id.getPath().startsWith(PREFIX);
    }

    /** The image name a motif refers to, or null for a shape word. */
    public static String nameOf(Identifier id) {
        // This is the inverse of id(): it strips the file/ prefix.
        return isImage(id) ? id.getPath().substring(PREFIX.length()) : null;
    }

    /** The stems of the PNG files in the folder, sorted case-insensitively. */
    public static List<String> list() {
        Path d = dir();
        if (!Files.isDirectory(d)) return List.of();
        // Only the player's folder is listed; pack images found by resolve() do not appear here.
        try (Stream<Path> files = Files.list(d)) {
            List<String> out = files.map(p -> p.getFileName().toString())
                    .filter(n -> n.toLowerCase().endsWith(".png")
                            && Files.isRegularFile(d.resolve(n.substring(0, n.length() - 4) + ".png")))
                    .map(n -> n.substring(0, n.length() - 4))
                    .toList();
            // The toList() result is unmodifiable, so it is copied before sorting.
            ArrayList<String> sorted = new ArrayList<>(out);
            sorted.sort(String::compareToIgnoreCase);
            return sorted;
        } catch (IOException e) {
            TactileWood.LOGGER.warn("Tactile: Wood — image folder unreadable: {}", e.toString());
            return List.of();
        }
    }

    /** The file in the player's folder for an image name. */
    public static Path file(String name) {
        // Unlike resolve(), this never falls back to pack folders.
        return dir().resolve(name + ".png");
    }

    /**
     * Open a named image's pixels. {@code null} when the name is null, the file is missing, or it
     * does not decode; a read failure is logged.
     */
    public static NativeImage open(String name) {
        Path f = resolve(name);
        // A null name or a missing file gives null without logging.
        if (name == null || !Files.isRegularFile(f)) return null;
        try (InputStream in = Files.newInputStream(f)) {
            return NativeImage.read(in);
        } catch (Exception e) {
            TactileWood.LOGGER.warn("Tactile: Wood — image unreadable ({}): {}", f, e.toString());
            return null;
        }
    }
}
