// Stand-in for Minecraft's GuiEventListener: what receives clicks, keys and typed text.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }

    default boolean charTyped(char character, int modifiers) { return false; }

    default boolean keyPressed(int key, int scanCode, int modifiers) { return false; }

    void setFocused(boolean focused);

    boolean isFocused();
}
