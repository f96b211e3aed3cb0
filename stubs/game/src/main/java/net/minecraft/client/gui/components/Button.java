// Stand-in for Minecraft's Button: a labelled widget that runs its action when clicked.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    public static final CreateNarration DEFAULT_NARRATION = Supplier::get;
    protected final OnPress onPress;

    public interface OnPress {
        void onPress(Button button);
    }

    public interface CreateNarration {
        Component createNarrationMessage(Supplier<Component> message);
    }

    /**
     * The narration argument is dropped, where Minecraft's Button keeps it for its narration.
     */
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Button of(Component message, OnPress onPress, int x, int y, int width, int height) {
        return new Button(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    @Override public void onClick(double mouseX, double mouseY) { onPress.onPress(this); }

    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Plain fills replace Minecraft's button sprites.
        graphics.fill(getX(), getY(), getX() + width, getY() + height, !active ? 0xFF2A2A2A : isHovered ? 0xFF6A6A6A : 0xFF4A4A4A);
        graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
