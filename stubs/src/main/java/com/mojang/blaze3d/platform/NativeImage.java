// Stand-in for Blaze3D's NativeImage: really holds ARGB pixels, reads and writes real PNGs.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    /**
     * useCalloc is ignored and pixels always start zeroed; Blaze3D leaves them uninitialised when
     * it is false.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];   // fully transparent
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage b = ImageIO.read(in);
        if (b == null) throw new IOException("Not an image");
        NativeImage img = new NativeImage(b.getWidth(), b.getHeight(), false);
        b.getRGB(0, 0, img.width, img.height, img.pixels, 0, img.width);
        return img;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public int getPixel(int x, int y) { return pixels()[index(x, y)]; }

    public void setPixel(int x, int y, int argb) { pixels()[index(x, y)] = argb; }

    public void writeToFile(Path file) throws IOException {
        BufferedImage b = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        b.setRGB(0, 0, width, height, pixels(), 0, width);
        if (!ImageIO.write(b, "png", file.toFile())) throw new IOException("No PNG writer");
    }

    @Override public void close() { pixels = null; }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        return y * width + x;
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }
}
