// Stand-in for Minecraft's client: its thread, screen, connection, player and resource managers.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.SkinManager;

public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Render thread"));
    private final User user;
    private final Window window;
    private final TextureManager textureManager = new TextureManager();
    private final SkinManager skinManager = new SkinManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private ClientPacketListener connection;

    public Minecraft(File gameDirectory, User user, int width, int height) {
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.window = new Window(width, height);
        instance = this;
    }

    public static Minecraft getInstance() { return instance; }

    /**
     * Tasks always go to a separate thread's queue, even when called from that thread; Minecraft
     * can run such a task at once on its own thread.
     */
    public void execute(Runnable task) { thread.execute(task); }

    public void halt() { thread.shutdown(); }

    public ClientPacketListener getConnection() { return connection; }

    public void setConnection(ClientPacketListener connection) { this.connection = connection; }

    /** Without a level, a null screen means the title screen. */
    public void setScreen(Screen next) {
        if (next == null && level == null) next = new TitleScreen();
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public User getUser() { return user; }

    public GameProfile getGameProfile() { return new GameProfile(user.getProfileId(), user.getName()); }

    public Window getWindow() { return window; }

    public TextureManager getTextureManager() { return textureManager; }

    public SkinManager getSkinManager() { return skinManager; }

    public EntityModelSet getEntityModels() { return entityModels; }
}
