// Stand-in for Minecraft's ConfirmScreen: a question with yes and no buttons.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    private final BooleanConsumer callback;
    private final Component message;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override protected void init() {
        // Fixed English labels, where Minecraft uses its translated yes and no texts.
        addRenderableWidget(Button.of(Component.literal("Yes"), button -> callback.accept(true), width / 2 - 155, height / 6 + 96, 150, 20));
        addRenderableWidget(Button.of(Component.literal("No"), button -> callback.accept(false), width / 2 + 5, height / 6 + 96, 150, 20));
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF101010);
        graphics.drawCenteredString(font, title, width / 2, 70, 0xFFFFFFFF);
        graphics.drawCenteredString(font, message, width / 2, 90, 0xFFFFFFFF);
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
