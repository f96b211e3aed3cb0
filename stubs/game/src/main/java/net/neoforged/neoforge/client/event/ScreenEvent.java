// Stand-in for NeoForge's ScreenEvent: after a screen's init and after it is drawn.
package net.neoforged.neoforge.client.event;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() { return screen; }

    public abstract static class Init extends ScreenEvent {
        private final List<GuiEventListener> listeners;
        private final Consumer<GuiEventListener> add;

        protected Init(Screen screen, List<GuiEventListener> listeners, Consumer<GuiEventListener> add) {
            super(screen);
            this.listeners = listeners;
            this.add = add;
        }

        public List<GuiEventListener> getListenersList() { return listeners; }

        public void addListener(GuiEventListener listener) { add.accept(listener); }

        public static class Post extends Init {
            public Post(Screen screen, List<GuiEventListener> listeners, Consumer<GuiEventListener> add) { super(screen, listeners, add); }
        }
    }

    public abstract static class Render extends ScreenEvent {
        private final GuiGraphics graphics;
        private final int mouseX;
        private final int mouseY;

        /**
         * Unlike NeoForge's render events, no partial tick is kept.
         */
        protected Render(Screen screen, GuiGraphics graphics, int mouseX, int mouseY) {
            super(screen);
            this.graphics = graphics;
            this.mouseX = mouseX;
            this.mouseY = mouseY;
        }

        public GuiGraphics getGuiGraphics() { return graphics; }

        public int getMouseX() { return mouseX; }

        public int getMouseY() { return mouseY; }

        public static class Post extends Render {
            public Post(Screen screen, GuiGraphics graphics, int mouseX, int mouseY) { super(screen, graphics, mouseX, mouseY); }
        }
    }
}
