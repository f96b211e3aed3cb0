// Stand-in for Minecraft's PauseScreen: the game menu's column of buttons.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.literal("Game Menu"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean showsPauseMenu() { return showPauseMenu; }

    @Override protected void init() {
        if (!showPauseMenu) return;
        String[] labels = {"Back to Game", "Advancements", "Options...", "Disconnect"};
        // Only the top button acts, closing the screen; Minecraft's others open screens or
        // disconnect.
        for (int i = 0; i < labels.length; i++) addRenderableWidget(Button.of(Component.literal(labels[i]), button -> { if (button.getY() == height / 4 + 8) onClose(); }, width / 2 - 102, height / 4 + 8 + i * 24, 204, 20));
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xC0101010);
        graphics.drawCenteredString(font, title, width / 2, 40, 0xFFFFFFFF);
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
