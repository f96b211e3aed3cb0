// Stand-in for blaze3d's NativeImage: a decoded image held as an AWT image.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final BufferedImage image;

    private NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(InputStream input) throws IOException {
        BufferedImage image = ImageIO.read(input);
        if (image == null) throw new IOException("Bad image");
        return new NativeImage(image);
    }

    public BufferedImage image() { return image; }

    /**
     * Releases nothing in this stub, unlike Minecraft's NativeImage, which frees its native pixel
     * memory on close.
     */
    @Override public void close() { }
}
