// Stand-in for Minecraft's TitleScreen: the main menu's column of buttons.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override protected void init() {
        int y = height / 4 + 48;
        String[] labels = {"Singleplayer", "Multiplayer", "Minecraft Realms"};
        // Every action is empty, whereas Minecraft's title buttons open screens or quit.
        for (int i = 0; i < labels.length; i++) addRenderableWidget(Button.of(Component.literal(labels[i]), button -> { }, width / 2 - 100, y + i * 24, 200, 20));
        addRenderableWidget(Button.of(Component.literal("Options..."), button -> { }, width / 2 - 100, y + 84, 98, 20));
        addRenderableWidget(Button.of(Component.literal("Quit Game"), button -> { }, width / 2 + 2, y + 84, 98, 20));
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF3B5E8C);
        graphics.drawCenteredString(font, title, width / 2, height / 4, 0xFFFFFFFF);
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
