// Stand-in for Minecraft's dedicated server: its own thread for queued work, a player list, one level and its settings.
package net.minecraft.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld = new ServerLevel(this);
    private final boolean onlineMode;
    private final String localIp;

    public MinecraftServer(boolean onlineMode, String localIp) {
        this.onlineMode = onlineMode;
        this.localIp = localIp;
    }

    /**
     * The task is always queued, even when called from the server thread, where the game runs it
     * at once.
     */
    public void execute(Runnable task) { thread.execute(task); }

    public PlayerList getPlayerList() { return playerList; }

    public ServerLevel overworld() { return overworld; }

    public boolean usesAuthentication() { return onlineMode; }

    public String getLocalIp() { return localIp; }

    public void halt() { thread.shutdown(); }
}
