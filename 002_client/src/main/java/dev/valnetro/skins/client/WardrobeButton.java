/*
 * A Button whose drawing can come from a Renderer callback, while press handling and narration
 * stay those of Button.
 */
package dev.valnetro.skins.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** A button drawn by its renderer, or as a plain Button when there is none. */
final class WardrobeButton extends Button {
    @FunctionalInterface
    interface Renderer {
        void render(GuiGraphics g, int x, int y, int width, int height, boolean hover);
    }

    private final Renderer renderer;

    WardrobeButton(Component label, int x, int y, int width, int height, Runnable onPress, Renderer renderer) {
        super(x, y, width, height, label, button -> onPress.run(), DEFAULT_NARRATION);
        this.renderer = renderer;
    }

    WardrobeButton(String label, int x, int y, int width, int height, Runnable onPress, Renderer renderer) {
        this(Component.literal(label), x, y, width, height, onPress, renderer);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float delta) {
        // A null renderer falls back to Button's own drawing; otherwise the renderer gets the
        // current bounds and hover state each frame.
        if (renderer == null) super.renderWidget(g, mouseX, mouseY, delta);
        else renderer.render(g, getX(), getY(), width, height, isHovered());
    }
}
