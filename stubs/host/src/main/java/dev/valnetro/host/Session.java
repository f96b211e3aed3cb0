// Example host: one run of the dedicated-server stand-in and the game-client stand-in, joined in memory and driven by typed action lines.
package dev.valnetro.host;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import dev.valnetro.skins.common.BridgeMessages;
import dev.valnetro.skins.neo.BridgePayload;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.PlayerSkin;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class Session implements Function<String, String> {
    private static Handler logs;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, ServerPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, BridgeMessages> incoming = new ConcurrentHashMap<>();
    private final Map<String, Connection> remotes = new ConcurrentHashMap<>();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final PayloadRegistrar.Registry serverChannels = new PayloadRegistrar.Registry();
    private final PayloadRegistrar.Registry clientChannels = new PayloadRegistrar.Registry();
    private final PayloadRegistrar.Registry bridgeChannels = new PayloadRegistrar.Registry();
    private final ScheduledExecutorService ticks = Executors.newSingleThreadScheduledExecutor();
    private final List<AutoCloseable> outside = new ArrayList<>();
    private final MinecraftServer server;
    private final Minecraft client;
    private final GameProfile profile;
    private int mouseX;
    private int mouseY;

    public Session(Path folder, Map<String, String> given, List<String> mods) throws Exception {
        Path run = folder.toAbsolutePath();
        Files.createDirectories(run);
        if (Files.exists(run.resolve("host.properties"))) {
            Properties file = new Properties();
            try (Reader reader = Files.newBufferedReader(run.resolve("host.properties"))) { file.load(reader); }
            file.forEach((key, value) -> settings.put((String) key, (String) value));
        }
        settings.putAll(given);
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        logs = new Handler() {
            @Override public void publish(LogRecord record) { print("[log] " + record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        root.addHandler(logs);
        FMLPaths.loadAbsolutePaths(run);
        ModList.get().getModIds().add("minecraft");
        if (settings.containsKey("neoforwarding")) {
            com.sonic2423.neoforwarding.Config.load(Path.of(settings.get("neoforwarding")));
            ModList.get().getModIds().add("neoforwarding");
        }
        String name = settings.getOrDefault("player-name", "Steve");
        UUID id = settings.containsKey("player-uuid") ? UUID.fromString(settings.get("player-uuid")) : offline(name);
        String token = settings.getOrDefault("access-token", "");
        profile = new GameProfile(id, name);
        if (settings.containsKey("mojang-port")) {
            MojangServices mojang = MojangServices.start(Integer.parseInt(settings.get("mojang-port")), Path.of(settings.getOrDefault("mojang-keystore", "stubs/host/services.p12")));
            mojang.account(token, id, name);
            outside.add(mojang::close);
        }
        if (settings.containsKey("backend-port")) outside.add(BackendServer.start(run.resolve("backend"), Integer.parseInt(settings.get("backend-port")), settings.getOrDefault("backend-key", "")));
        // When the setting is absent, online mode is off, unlike a vanilla dedicated server, whose
        // default is online-mode=true.
        server = new MinecraftServer(Boolean.parseBoolean(settings.getOrDefault("online-mode", "false")), settings.getOrDefault("server-ip", "127.0.0.1"));
        // The default window size is 640x360, smaller than the game's usual 854x480 start size.
        client = new Minecraft(run.toFile(), new User(name, id, token), Integer.parseInt(settings.getOrDefault("width", "640")), Integer.parseInt(settings.getOrDefault("height", "360")));
        IEventBus serverBus = BusBuilder.builder().build();
        IEventBus clientBus = BusBuilder.builder().build();
        for (String mod : mods) {
            Class<?> type = Class.forName(mod);
            ModList.get().getModIds().add(type.getAnnotation(Mod.class).value());
            // Each mod class is built once for every dist listed in its @Mod annotation, and each
            // build gets that side's own bus. A mod that names both sides is therefore constructed
            // twice in this one JVM. NeoForge constructs a mod once per process, with a single mod
            // event bus.
            for (Dist dist : type.getAnnotation(Mod.class).dist()) type.getConstructor(IEventBus.class).newInstance(dist == Dist.CLIENT ? clientBus : serverBus);
        }
        serverBus.post(new RegisterPayloadHandlersEvent(serverChannels, Dist.DEDICATED_SERVER));
        clientBus.post(new RegisterPayloadHandlersEvent(clientChannels, Dist.CLIENT));
        clientBus.post(new RegisterKeyMappingsEvent());
        new RegisterPayloadHandlersEvent(bridgeChannels, Dist.CLIENT).registrar("1").playBidirectional(BridgePayload.TYPE, BridgePayload.CODEC,
                (payload, context) -> received(((ServerPlayer) context.player()).getGameProfile().name(), payload.json()));
        onServer(() -> {
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        });
        onClient(() -> client.setScreen(null));
        ticks.scheduleAtFixedRate(() -> client.execute(() -> {
            if (client.screen != null) client.screen.tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }), 50, 50, TimeUnit.MILLISECONDS);
        settle(0);
    }

    private static UUID offline(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void print(String line) {
        output.add(line);
    }

    /** Bridge messages that a player without the client mod received, put back together, long images cut short. */
    private void received(String player, String packet) {
        String json = incoming.computeIfAbsent(player, key -> new BridgeMessages()).accept(packet, System.currentTimeMillis());
        if (json != null) print("[" + player + "] <= " + json.replaceAll("\"[A-Za-z0-9+/=]{100,}\"", "\"<base64>\""));
    }

    private void onServer(Runnable task) {
        on(server::execute, "[server] ", task);
    }

    private void onClient(Runnable task) {
        on(client::execute, "[client] ", task);
    }

    private void on(java.util.concurrent.Executor thread, String side, Runnable task) {
        thread.execute(() -> {
            try {
                task.run();
            } catch (Exception failure) {
                print(side + failure);
            }
        });
    }

    /** Waits until both threads ran what was queued and nothing was printed or rebuilt for 500 ms, or until the wait given. */
    private void settle(long atLeast) {
        long start = System.currentTimeMillis();
        int quiet = 0;
        int seen = -1;
        while (System.currentTimeMillis() - start < 15_000 && (quiet < 5 || System.currentTimeMillis() - start < atLeast)) {
            CompletableFuture.runAsync(() -> { }, server::execute).join();
            CompletableFuture.runAsync(() -> { }, client::execute).join();
            try {
                Thread.sleep(100);
            } catch (InterruptedException stop) {
                return;
            }
            // A screen rebuilt since the last look counts as activity, as printed lines do.
            int now = output.size() + CompletableFuture.supplyAsync(() -> client.screen == null ? 0 : client.screen.children().stream().mapToInt(System::identityHashCode).sum(), client::execute).join();
            quiet = now == seen ? quiet + 1 : 0;
            seen = now;
        }
    }

    @Override public String apply(String line) {
        try {
            run(line.stripLeading().split(" ", 3));
        } catch (Exception failure) {
            print("error: " + failure);
        }
        synchronized (output) {
            String printed = String.join("\n", output);
            output.clear();
            return printed;
        }
    }

    private void run(String[] words) throws Exception {
        String action = words[0];
        String rest = words.length < 2 ? "" : words.length == 2 ? words[1] : words[1] + " " + words[2];
        switch (action) {
            case "join" -> join(words[1], words.length > 2 && words[2].equals("bridge"));
            case "leave" -> leave(player(words[1]));
            case "die" -> { ServerPlayer player = player(words[1]); onServer(() -> player.setHealth(0)); }
            // Respawning keeps the same ServerPlayer object and only restores health before
            // posting the event. Vanilla respawn replaces the player with a new ServerPlayer
            // instance.
            case "respawn" -> { ServerPlayer player = player(words[1]); onServer(() -> { player.setHealth(20); NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player)); }); }
            case "cmd" -> { ServerPlayer player = player(words[1]); String command = words[2].replaceFirst("^/", ""); onServer(() -> { try { commands.execute(command, new CommandSourceStack(player)); } catch (Exception failure) { print("[" + words[1] + "] chat: " + failure.getMessage()); } }); }
            case "suggest" -> { ServerPlayer player = player(words[1]); String input = words[2].replaceFirst("^/", ""); onServer(() -> { try { print("[" + words[1] + "] suggestions: " + String.join(", ", commands.getCompletionSuggestions(input, new CommandSourceStack(player)).join().texts())); } catch (Exception failure) { print("[" + words[1] + "] " + failure.getMessage()); } }); }
            case "send" -> { player(words[1]); for (String part : BridgeMessages.encode(words[2])) remotes.get(words[1]).send(new BridgePayload(part)); }
            case "connect" -> connect();
            case "disconnect" -> { leave(player(profile.name())); onClient(() -> { client.setConnection(null); client.level = null; client.player = null; client.setScreen(null); }); }
            case "key" -> { int code = switch (rest) { case "esc" -> 256; case "enter" -> 257; case "backspace" -> 259; default -> Character.toUpperCase(rest.charAt(0)); }; onClient(() -> { if (client.screen != null && code >= 256) client.screen.keyPressed(code, 0, 0); else KeyMapping.click(code); }); }
            case "title" -> onClient(() -> client.setScreen(new TitleScreen()));
            case "pause" -> onClient(() -> client.setScreen(new PauseScreen(true)));
            case "mouse", "click" -> { mouseX = Integer.parseInt(words[1]); mouseY = Integer.parseInt(words[2]); if (action.equals("click")) onClient(() -> client.screen.mouseClicked(mouseX, mouseY, 0)); }
            case "press" -> onClient(() -> press(rest));
            case "fill" -> onClient(() -> { press(words[1]); while (client.screen.keyPressed(259, 0, 0)) { } words[2].chars().forEach(c -> client.screen.charTyped((char) c, 0)); });
            case "type" -> onClient(() -> rest.chars().forEach(c -> client.screen.charTyped((char) c, 0)));
            case "erase" -> onClient(() -> { for (int i = 0; i < Integer.parseInt(rest); i++) client.screen.keyPressed(259, 0, 0); });
            case "drop" -> onClient(() -> client.screen.onFilesDrop(List.of(Path.of(rest).toAbsolutePath())));
            case "wait" -> settle(Long.parseLong(rest));
            case "skin" -> onClient(() -> skin(rest.isEmpty() ? profile.name() : rest));
            case "screen" -> onClient(() -> printScreen(render()));
            case "save" -> onClient(() -> { try { ImageIO.write(render().image(), "png", Path.of(rest).toFile()); print("saved " + rest); } catch (Exception failure) { print("error: " + failure); } });
            case "quit" -> { quit(); return; }
            default -> print("unknown action: " + action + " (join, leave, die, respawn, cmd, suggest, send, connect, disconnect, key, title, pause, mouse, click, press, fill, type, erase, drop, wait, skin, screen, save, quit)");
        }
        settle(0);
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player " + name);
        return player;
    }

    /** Another player: without the client mod, or with the bridge channel whose messages are printed. */
    private void join(String name, boolean bridge) {
        ServerPlayer[] self = new ServerPlayer[1];
        Connection remote = new Connection(bridge ? bridgeChannels : new PayloadRegistrar.Registry(), Runnable::run, () -> self[0]);
        remote.setListener(new PacketListener() {
            @Override public void handle(Packet<?> packet) { print("[" + name + "] <- " + describe(packet)); }
        });
        remotes.put(name, remote);
        self[0] = login(new GameProfile(offline(name), name), remote);
    }

    /** A packet's name, and for tab-list updates each player's name and whether its profile carries signed textures. */
    private static String describe(Packet<?> packet) {
        String name = packet.getClass().getSimpleName();
        if (!(packet instanceof ClientboundPlayerInfoUpdatePacket update)) return name;
        return name + update.profiles().stream().map(player -> " " + player.name() + (player.properties().get("textures").stream().anyMatch(p -> p.signature() != null) ? " with signed textures" : "")).collect(java.util.stream.Collectors.joining(","));
    }

    private ServerPlayer login(GameProfile joining, Connection remote) {
        ServerPlayer player = new ServerPlayer(server.overworld(), joining);
        Connection local = new Connection(serverChannels, server::execute, () -> player);
        Connection.pair(local, remote);
        new ServerGamePacketListenerImpl(local, player, text -> print("[" + joining.name() + "] chat: " + text));
        players.put(joining.name(), player);
        onServer(() -> {
            server.getPlayerList().add(player);
            player.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(server.getPlayerList().getPlayers()));
            for (ServerPlayer other : server.getPlayerList().getPlayers()) if (other != player) other.connection.send(ClientboundPlayerInfoUpdatePacket.createPlayerInitializing(List.of(player)));
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            server.overworld().getChunkSource().chunkMap.addEntity(player);
            for (ServerPlayer other : server.getPlayerList().getPlayers()) server.overworld().getChunkSource().chunkMap.move(other, true);
        });
        return player;
    }

    private void leave(ServerPlayer player) {
        players.remove(player.getGameProfile().name());
        onServer(() -> {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            server.getPlayerList().remove(player);
            server.overworld().getChunkSource().chunkMap.removeEntity(player);
            for (ServerPlayer other : server.getPlayerList().getPlayers()) other.connection.send(new ClientboundPlayerInfoRemovePacket(List.of(player.getUUID())));
            player.connection.getConnection().disconnect();
        });
    }

    /** The game client joins the server as its own player, with the client mod's channels. */
    private void connect() {
        Connection remote = new Connection(clientChannels, client::execute, () -> client.player);
        ClientPacketListener listener = new ClientPacketListener(remote, packet -> print("[" + profile.name() + "] <- " + describe(packet)));
        CompletableFuture.runAsync(() -> {
            client.level = new ClientLevel();
            client.player = new LocalPlayer(client.level, profile);
            client.setConnection(listener);
        }, client::execute).join();
        login(profile, remote);
        onClient(() -> {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(remote));
            client.setScreen(null);
        });
    }

    /** Clicks the middle of the first active widget with this label. */
    private void press(String label) {
        for (var child : client.screen.children()) {
            if (child instanceof AbstractWidget widget && widget.active && widget.getMessage().getString().equals(label)) {
                client.screen.mouseClicked(widget.getX() + widget.getWidth() / 2, widget.getY() + widget.getHeight() / 2, 0);
                return;
            }
        }
        print("no widget '" + label + "'");
    }

    private void skin(String name) {
        var info = client.getConnection() == null ? null : client.getConnection().getPlayerInfo(offline(name).equals(profile.id()) || name.equals(profile.name()) ? profile.id() : offline(name));
        if (info == null) {
            print("no player info for " + name);
            return;
        }
        PlayerSkin skin = info.getSkin();
        print("skin " + name + ": body=" + skin.body().texturePath() + " cape=" + (skin.cape() == null ? "-" : skin.cape().texturePath())
                + " elytra=" + (skin.elytra() == null ? "-" : skin.elytra().texturePath()) + " model=" + skin.model());
    }

    private GuiGraphics render() {
        GuiGraphics graphics = new GuiGraphics(client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight());
        if (client.screen == null) return graphics;
        client.screen.render(graphics, mouseX, mouseY, 0);
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(client.screen, graphics, mouseX, mouseY));
        return graphics;
    }

    private void printScreen(GuiGraphics graphics) {
        if (client.screen == null) {
            print("screen: none (in game)");
            return;
        }
        print("screen: " + client.screen.getClass().getSimpleName());
        for (var child : client.screen.children()) {
            if (!(child instanceof AbstractWidget widget)) continue;
            String label = widget instanceof EditBox box ? "edit '" + box.getValue() + "'" : "'" + widget.getMessage().getString() + "'";
            print("  widget " + label + " at " + widget.getX() + "," + widget.getY() + " " + widget.getWidth() + "x" + widget.getHeight() + (widget.active ? "" : " (inactive)"));
        }
        print("  text: " + String.join(" | ", graphics.texts()));
    }

    private void quit() {
        onServer(() -> NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server)));
        settle(0);
        ticks.shutdownNow();
        server.halt();
        client.halt();
        for (AutoCloseable closeable : outside) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
        print("stopped");
    }
}
