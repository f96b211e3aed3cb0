// Stand-in for Minecraft's EditBox: a one-line text field.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }

    public void setHint(Component hint) { this.hint = hint; }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    @Override public void onClick(double mouseX, double mouseY) { setFocused(true); }

    /**
     * Characters always go at the end, with no cursor and no filter, unlike Minecraft, which
     * inserts at the cursor and skips disallowed characters.
     */
    @Override public boolean charTyped(char character, int modifiers) {
        if (!active || !isFocused() || value.length() >= maxLength) return false;
        setValue(value + character);
        return true;
    }

    /** 259 is backspace. */
    @Override public boolean keyPressed(int key, int scanCode, int modifiers) {
        if (!active || !isFocused() || key != 259 || value.isEmpty()) return false;
        setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF000000);
        boolean empty = value.isEmpty() && hint != null;
        graphics.drawString(font, empty ? hint.getString() : value, getX() + 4, getY() + (height - 8) / 2, empty ? 0xFF707070 : 0xFFE0E0E0);
    }
}
