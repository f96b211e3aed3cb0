// Stand-in for Minecraft's GuiGraphics: paints fills, text, textures and player previews into an image the host can save.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix3x2fStack;

public class GuiGraphics {
    private static final int SCALE = 2;
    private final BufferedImage image;
    private final Graphics2D canvas;
    /**
     * No draw here applies this pose, whereas Minecraft's GuiGraphics transforms each fill, text
     * and blit by it.
     */
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final java.util.List<String> texts = new java.util.ArrayList<>();

    public GuiGraphics(int width, int height) {
        image = new BufferedImage(width * SCALE, height * SCALE, BufferedImage.TYPE_INT_ARGB);
        canvas = image.createGraphics();
        canvas.scale(SCALE, SCALE);
        canvas.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        canvas.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9));
    }

    public BufferedImage image() { return image; }

    /** The strings drawn so far, so the host can print what a screen shows. */
    public java.util.List<String> texts() { return texts; }

    public Matrix3x2fStack pose() { return pose; }

    /**
     * Empty here, as draws paint at once in call order; Minecraft's opens a new layer above
     * earlier draws.
     */
    public void nextStratum() { }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        canvas.setColor(new Color(color, true));
        canvas.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /**
     * Ignores the font and draws no shadow, unlike Minecraft, which uses that font and shades text
     * by default.
     */
    public void drawString(Font font, String text, int x, int y, int color) {
        texts.add(text);
        canvas.setColor(new Color(color, true));
        canvas.drawString(text, x, y + 7);
    }

    public void drawString(Font font, Component text, int x, int y, int color) { drawString(font, text.getString(), x, y, color); }

    public void drawString(Font font, FormattedCharSequence text, int x, int y, int color) { drawString(font, text.text(), x, y, color); }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawCenteredString(font, text.getString(), x, y, color); }

    /** Draws a region of a texture; a texture without pixels is drawn as a grey box. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        BufferedImage source = Minecraft.getInstance().getTextureManager().getTexture(texture).image();
        if (source == null) {
            fill(x, y, x + width, y + height, 0xFF808080);
            return;
        }
        float sx = source.getWidth() / (float) textureWidth, sy = source.getHeight() / (float) textureHeight;
        canvas.drawImage(source, x, y, x + width, y + height, (int) (u * sx), (int) (v * sy), (int) ((u + uWidth) * sx), (int) ((v + vHeight) * sy), null);
    }

    /**
     * Scale, rotations and pivot are ignored: a flat figure replaces Minecraft's posed 3D model.
     */
    public void submitSkinRenderState(PlayerModel model, Identifier texture, float scale, float rotationX, float rotationY, float pivotY, int x0, int y0, int x1, int y1) {
        paintFigure(texture, null, model.slim, model.head.yRot, x0, y0, x1, y1);
    }

    /** A flat front view of a player, 16 by 32 skin pixels, fitted into the box, the head moved toward its yaw, with the cape beside it. */
    public void paintFigure(Identifier skin, Identifier cape, boolean slim, float headYaw, int x0, int y0, int x1, int y1) {
        int unit = Math.max(1, Math.min((x1 - x0) / 20, (y1 - y0) / 32));
        int left = (x0 + x1) / 2 - 8 * unit, top = (y0 + y1) / 2 - 16 * unit;
        int arm = slim ? 3 : 4;
        int[][] parts = {{8, 8, 8, 8, 4, 0}, {20, 20, 8, 12, 4, 8}, {44, 20, arm, 12, 4 - arm, 8}, {36, 52, arm, 12, 12, 8}, {4, 20, 4, 12, 4, 20}, {20, 52, 4, 12, 8, 20}};
        parts[0][4] -= Math.round(Math.sin(headYaw) * 2);
        for (int[] p : parts) blit(null, skin, left + p[4] * unit, top + p[5] * unit, p[0], p[1], p[2] * unit, p[3] * unit, p[2], p[3], 64, 64);
        if (cape != null) blit(null, cape, left + 17 * unit, top + 8 * unit, 1, 1, 5 * unit, 8 * unit, 10, 16, 64, 32);
    }
}
