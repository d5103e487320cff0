// Stand-in for Minecraft's DirectoryLister: the sprite source "directory", every PNG under textures/SOURCE/
// as a sprite named PREFIX + its path there.
package net.minecraft.client.renderer.texture.atlas.sources;

import java.io.IOException;
import java.io.InputStream;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public record DirectoryLister(String sourcePath, String idPrefix) implements SpriteSource {
    public static final Identifier TYPE = Identifier.fromNamespaceAndPath("minecraft", "directory");
    public static final MapCodec<DirectoryLister> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("source").forGetter(DirectoryLister::sourcePath),
            Codec.STRING.fieldOf("prefix").forGetter(DirectoryLister::idPrefix)).apply(i, DirectoryLister::new));

    @Override
    public void run(ResourceManager resources, Output output) {
        String dir = "textures/" + sourcePath;
        resources.listResources(dir, f -> f.getPath().endsWith(".png")).forEach((file, res) -> {
            String path = file.getPath();
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(),
                    idPrefix + path.substring(dir.length() + 1, path.length() - ".png".length()));
            output.add(id, rm -> {
                try (InputStream in = res.open()) {
                    NativeImage img = NativeImage.read(in);
                    // The frame is always the whole image and any .mcmeta animation data is not
                    // read, so an animated strip stays one tall sprite here; Minecraft's sprite
                    // loader splits it into frames.
                    return new SpriteContents(id, new FrameSize(img.getWidth(), img.getHeight()), img);
                } catch (IOException e) {
                    System.out.println("could not read " + file + ": " + e);
                    return null;
                }
            });
        });
    }

    @Override public MapCodec<? extends SpriteSource> codec() { return CODEC; }
}
