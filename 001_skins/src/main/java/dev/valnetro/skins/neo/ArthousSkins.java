/*
 * Connects a dedicated-server mod to NeoForge events so that an AppearanceRuntime can drive player
 * appearance. The runtime is built when the server starts, from a properties file under the config
 * directory. Join, leave, respawn and tracking events go to the runtime, and the skin, cape and
 * outfit commands go to its command and suggestion methods. The runtime calls back through a Port
 * that swaps profiles, sends chat lines and delivers JSON snapshots as bridge packets. Per-player
 * state is kept in maps keyed by UUID, and a per-login token in connections guards every queued
 * callback.
 */
package dev.valnetro.skins.neo;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.valnetro.skins.common.AppearanceBackend;
import dev.valnetro.skins.common.AppearanceBackends;
import dev.valnetro.skins.common.AppearanceRuntime;
import dev.valnetro.skins.common.BridgeMessages;
import dev.valnetro.skins.common.Messages;
import dev.valnetro.skins.common.SignedTextureUpdates;
import dev.valnetro.skins.common.SnapshotPackets;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@Mod(value = "arthous_skins", dist = Dist.DEDICATED_SERVER)
public final class ArthousSkins {
    /**
     * Stays null until the startup block finishes without throwing; commands, joins and incoming
     * packets are ignored or refused while it is null.
     */
    private AppearanceRuntime runtime;
    private MinecraftServer server;
    /**
     * Holds the path read from trusted-local-velocity-config, or an empty string when the key is
     * absent; with an empty string VelocityTrust.verified returns false and the per-join recheck
     * is skipped.
     */
    private String trustedProxyConfig;
    private boolean requiresVerifiedIdentity;
    /**
     * Holds the profile captured at login. Port.apply only acts on players found here, and
     * VersionAdapter.apply always starts from this base, so each apply replaces the previous
     * textures instead of stacking on them.
     */
    private final Map<UUID, GameProfile> originals = new HashMap<>();
    private final SignedTextureUpdates signedTextures = new SignedTextureUpdates();
    /**
     * Holds players that have sent at least one bridge packet; deliver sends only to these.
     */
    private final Set<UUID> clients = ConcurrentHashMap.newKeySet();
    /**
     * Keeps one BridgeMessages per player, fed every raw packet. The entry is dropped when accept
     * throws IllegalArgumentException, so the next packet starts a new one.
     */
    private final Map<UUID, BridgeMessages> incoming = new HashMap<>();
    /**
     * Holds a fresh Object per login, compared by identity so that callbacks queued during an
     * earlier session of the same UUID do nothing.
     */
    private final Map<UUID, Object> connections = new ConcurrentHashMap<>();

    /**
     * Game events are registered on the NeoForge bus, while payload registration goes on the mod
     * bus passed in by the loader.
     */
    public ArthousSkins(IEventBus bus) {
        NeoForge.EVENT_BUS.addListener(this::started); NeoForge.EVENT_BUS.addListener(this::stopping);
        NeoForge.EVENT_BUS.addListener(this::join); NeoForge.EVENT_BUS.addListener(this::leave);
        NeoForge.EVENT_BUS.addListener(this::respawn); NeoForge.EVENT_BUS.addListener(this::tracked); NeoForge.EVENT_BUS.addListener(this::commands); bus.addListener(this::network);
    }

    private void network(RegisterPayloadHandlersEvent event) {
        // The channel is versioned "1" and marked optional, so clients without it can still
        // connect; the same payload type travels both ways.
        event.registrar("1").optional().playBidirectional(BridgePayload.TYPE, BridgePayload.CODEC, (BridgePayload payload, IPayloadContext context) -> {
            // enqueueWork moves the body off the network thread onto the main thread.
            context.enqueueWork(() -> {
                if (runtime == null || !(context.player() instanceof ServerPlayer p)) return;
                UUID id = p.getUUID(); clients.add(id);
                // accept receives the raw text and the current time in milliseconds; a non-null
                // result goes to runtime.clientMessage, and null forwards nothing.
                try { String json = incoming.computeIfAbsent(id, key -> new BridgeMessages()).accept(payload.json(), System.currentTimeMillis()); if (json != null) runtime.clientMessage(id, json); }
                catch (IllegalArgumentException failure) { incoming.remove(id); }
            });
        });
    }

    /**
     * On first run this writes server.properties with backend-mode=local. It then loads the file
     * and opens the backend on the data subdirectory; backend-url and api-key are null when
     * absent. Any exception is logged, and runtime stays unset.
     */
    private void started(ServerStartedEvent event) {
        server = event.getServer();
        try {
            Path dir = FMLPaths.CONFIGDIR.get().resolve("arthous-skins"); Files.createDirectories(dir); Path file = dir.resolve("server.properties"); Properties config = new Properties();
            if (!Files.exists(file)) { config.setProperty("backend-mode", "local"); try (BufferedWriter writer = Files.newBufferedWriter(file)) { config.store(writer, "wardrobe skin manager; local storage needs no URL or API key"); } }
            try (BufferedReader reader = Files.newBufferedReader(file)) { config.load(reader); }
            trustedProxyConfig = config.getProperty("trusted-local-velocity-config", "");
            AppearanceBackend backend = AppearanceBackends.open(dir.resolve("data"), config.getProperty("backend-mode", "local"), config.getProperty("backend-url"), config.getProperty("api-key"));
            // The && binds tighter than ||. Identities count as authenticated on an online-mode
            // server, or when the backend needs verified identity and the proxy passes
            // VelocityTrust. A throwing check lands in the catch and leaves runtime null.
            requiresVerifiedIdentity = backend.requiresVerifiedIdentity(); if (!requiresVerifiedIdentity) System.getLogger("arthous_skins").log(System.Logger.Level.INFO, "Armazenamento local iniciado; sem serviço HTTP externo."); boolean authenticated = server.usesAuthentication() || requiresVerifiedIdentity && VelocityTrust.verified(server.getLocalIp(), trustedProxyConfig);
            runtime = new AppearanceRuntime(backend, new AppearanceRuntime.Port() {
                // Dead or dying players and players with no captured original are skipped.
                // applyIfChanged receives the runnable that swaps the profile and refreshes the
                // player.
                @Override public void apply(UUID id, JsonObject profile) { main(id, p -> { if (!p.isDeadOrDying() && originals.containsKey(id)) { signedTextures.applyIfChanged(id, profile, () -> { VersionAdapter.apply(p, originals.get(id), profile); Refresh.refreshPlayer(p); }); } }); }
                @Override public void message(UUID id, String text) { main(id, p -> p.sendSystemMessage(Component.literal("[wardrobe skin manager] " + text))); }
                // A snapshot is a one-recipient delivery.
                @Override public void snapshot(UUID id, JsonObject data) { deliver(List.of(id), data); }
                @Override public void broadcast(Collection<UUID> recipients, JsonObject data) { deliver(recipients, data); }
                @Override public void log(String text) { System.getLogger("arthous_skins").log(System.Logger.Level.INFO, text); }
            }, new Messages(dir.resolve("messages.properties")), authenticated, dir.resolve("account-temporary"));
        } catch (Exception e) { System.getLogger("arthous_skins").log(System.Logger.Level.ERROR, "Appearance service disabled: " + e.getMessage()); }
    }

    // Runs the callback on the server thread, skipped if the player left or reconnected in the meantime.
    private void main(UUID id, Consumer<ServerPlayer> callback) { Object connection = connections.get(id); if (connection == null) return; server.execute(() -> { ServerPlayer p = server.getPlayerList().getPlayer(id); if (p != null && connections.get(id) == connection) callback.accept(p); }); }

    /**
     * Recipients are filtered now to those with a live token and a bridge client, and each token
     * is recorded. The data is encoded once before queuing, then sent on the server thread only to
     * targets whose token is unchanged.
     */
    private void deliver(Collection<UUID> recipients, JsonObject data) {
        Map<UUID, Object> targets = new LinkedHashMap<>();
        for (UUID id : recipients) { Object connection = connections.get(id); if (connection != null && clients.contains(id)) targets.put(id, connection); }
        if (targets.isEmpty()) return;
        // Each string from SnapshotPackets becomes its own BridgePayload and is sent in order. A
        // null subject means the snapshot is sent without a tracking check.
        SnapshotPackets encoded = new SnapshotPackets(data); UUID subjectId = encoded.subject(); List<BridgePayload> packets = encoded.strings().stream().map(BridgePayload::new).toList();
        server.execute(() -> {
            // If the subject has logged off, subject is null, and a non-null subjectId then blocks
            // every send.
            ServerPlayer subject = subjectId == null ? null : server.getPlayerList().getPlayer(subjectId);
            for (Map.Entry<UUID, Object> target : targets.entrySet()) { ServerPlayer player = server.getPlayerList().getPlayer(target.getKey()); if (player != null && connections.get(target.getKey()) == target.getValue() && clients.contains(target.getKey()) && (subjectId == null || subject != null && VersionAdapter.tracking(player, subject))) for (BridgePayload packet : packets) PacketDistributor.sendToPlayer(player, packet); }
        });
    }

    /**
     * On an offline-mode server whose backend needs verified identity and which has a proxy
     * config, the proxy is checked again on every login. A failure sends a notice and returns
     * before any token or original is stored, so runtime callbacks for that player are skipped.
     * The token must be set before runtime.join, because main drops callbacks for players without
     * one.
     */
    private void join(PlayerEvent.PlayerLoggedInEvent e) { if (runtime == null || !(e.getEntity() instanceof ServerPlayer p)) return; if (requiresVerifiedIdentity && !server.usesAuthentication() && trustedProxyConfig != null && !trustedProxyConfig.isBlank()) { try { VelocityTrust.verified(server.getLocalIp(), trustedProxyConfig); } catch (Exception failure) { p.sendSystemMessage(Component.literal("[wardrobe skin manager] A autenticação do proxy precisa ser corrigida.")); return; } } connections.put(p.getUUID(), new Object()); signedTextures.forget(p.getUUID()); originals.put(p.getUUID(), VersionAdapter.copy(p.getGameProfile())); runtime.join(p.getUUID(), VersionAdapter.name(p.getGameProfile())); }
    /**
     * Port.apply skips dead or dying players; respawn is where the runtime is asked to refresh
     * again.
     */
    private void respawn(PlayerEvent.PlayerRespawnEvent e) { if (runtime != null) runtime.forceRefresh(e.getEntity().getUUID()); }
    /**
     * Only player-to-player tracking is forwarded, as viewer and subject UUIDs.
     */
    private void tracked(PlayerEvent.StartTracking e) { if (runtime != null && e.getEntity() instanceof ServerPlayer viewer && e.getTarget() instanceof ServerPlayer subject) runtime.tracked(viewer.getUUID(), subject.getUUID()); }
    /**
     * The token is removed first, so callbacks already queued by main or deliver find no match and
     * do nothing.
     */
    private void leave(PlayerEvent.PlayerLoggedOutEvent e) { UUID id = e.getEntity().getUUID(); connections.remove(id); if (runtime != null) runtime.leave(id); originals.remove(id); signedTextures.forget(id); clients.remove(id); incoming.remove(id); }

    private void commands(RegisterCommandsEvent event) {
        // Only player sources may run these commands. A bare root dispatches with no arguments,
        // and the greedy string is split on runs of spaces. For suggestions the remaining text is
        // split on single spaces, keeping trailing empties: "set " gives ["set", ""] with an empty
        // prefix. The offset is just after the last space, so only the last word is replaced.
        for (String root : List.of("skin", "cape", "outfit")) event.getDispatcher().register(Commands.literal(root).requires(source -> source.getEntity() instanceof ServerPlayer).executes(ctx -> dispatch(ctx.getSource().getPlayerOrException(), root, new String[0])).then(Commands.argument("args", StringArgumentType.greedyString()).suggests((ctx, builder) -> { if (runtime == null) return builder.buildFuture(); ServerPlayer p = ctx.getSource().getPlayerOrException(); String[] args = builder.getRemaining().split(" ", -1); String prefix = args[args.length - 1]; int offset = builder.getInput().lastIndexOf(' ') + 1; SuggestionsBuilder out = builder.createOffset(offset); runtime.suggestions(p.getUUID(), root, args).stream().filter(x -> x.startsWith(prefix)).forEach(out::suggest); return out.buildFuture(); }).executes(ctx -> dispatch(ctx.getSource().getPlayerOrException(), root, StringArgumentType.getString(ctx, "args").split(" +")))));
    }

    /**
     * Returns 0 when storage is unavailable and 1 after handing the command to the runtime.
     */
    private int dispatch(ServerPlayer player, String root, String[] args) { if (runtime == null) { player.sendSystemMessage(Component.literal("wardrobe skin manager: armazenamento indisponível. Confira o log do servidor.")); return 0; } runtime.command(player.getUUID(), root, args); return 1; }

    /**
     * Connections are cleared first, so pending callbacks are skipped before the runtime closes.
     */
    private void stopping(ServerStoppingEvent event) { connections.clear(); if (runtime != null) runtime.close(); originals.clear(); signedTextures.clear(); clients.clear(); incoming.clear(); }
}
