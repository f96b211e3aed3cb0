// Stand-in for Minecraft's Screen: widgets, their drawing and input, with NeoForge's init event.
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() { }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
        // Only the Post event is sent; NeoForge also posts ScreenEvent.Init.Pre before init.
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, List.copyOf(children), this::addEventWidget));
    }

    private void addEventWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) renderables.add(renderable);
        children.add(listener);
    }

    protected void clearWidgets() {
        children.clear();
        renderables.clear();
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    public List<? extends GuiEventListener> children() { return children; }

    /**
     * No background is drawn first, unlike Minecraft's Screen.render, which calls renderBackground
     * before its widgets.
     */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(renderables)) renderable.render(graphics, mouseX, mouseY, partialTick);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                for (GuiEventListener other : children) if (other != child) other.setFocused(false);
                child.setFocused(true);
                return true;
            }
        }
        return false;
    }

    public boolean charTyped(char character, int modifiers) {
        for (GuiEventListener child : List.copyOf(children)) if (child.isFocused() && child.charTyped(character, modifiers)) return true;
        return false;
    }

    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // Escape (256) always closes here; Minecraft first asks shouldCloseOnEsc, and moves focus
        // on Tab and arrows.
        if (key == 256) {
            onClose();
            return true;
        }
        for (GuiEventListener child : List.copyOf(children)) if (child.isFocused() && child.keyPressed(key, scanCode, modifiers)) return true;
        return false;
    }

    public void tick() { }

    public void onClose() { minecraft.setScreen(null); }

    public void removed() { }

    public boolean isPauseScreen() { return true; }

    public void onFilesDrop(List<Path> files) { }
}
