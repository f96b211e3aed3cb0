// Stand-in for Minecraft's AbstractTexture: pixels the GUI can draw, or none.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public class AbstractTexture implements AutoCloseable {
    private final BufferedImage image;

    public AbstractTexture(BufferedImage image) {
        this.image = image;
    }

    public BufferedImage image() { return image; }

    @Override public void close() { }
}
