/*
 * Wires the wardrobe UI into the client. It registers an open key, adds a wardrobe button and an
 * avatar preview to the title and pause screens, and exchanges JSON messages with the server over
 * the bridge payload channel. Incoming parts are joined by BridgeMessages, then receive routes
 * each full message to local sync, the pending library operation, textures, or the snapshot that
 * WardrobeScreen shows. Static state such as the snapshot, status, sync generation and pending
 * operation is shared by every handler, and it is reset when the active connection changes,
 * whether that is seen at login or on a tick. Local wardrobe assets are read on a virtual thread
 * and applied back on the game thread. Delete and rename requests carry a request id and are
 * resent with backoff until a matching reply arrives.
 */
package dev.valnetro.skins.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.valnetro.skins.common.BridgeMessages;
import dev.valnetro.skins.neo.BridgePayload;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "arthous_skins_ui", dist = Dist.CLIENT)
public final class ClientUi {
    public static final Gson JSON = new Gson();
    /**
     * Last server message that matched none of the specialised keys in receive; null until one
     * arrives and after resetServerView.
     */
    public static JsonObject snapshot;
    /**
     * Translation key or server error text for the UI to show; an empty string means no message.
     */
    public static String status = "";
    private static ClientPacketListener activeConnection;
    private static final BridgeMessages incoming = new BridgeMessages();
    private static final TemporaryAccountSelections accountTemporary = new TemporaryAccountSelections();
    /**
     * LocalSync sends through send, reports progress by setting status, and on its reset callback
     * drops temporary account selections and the server view.
     */
    private static final LocalSync localSync = new LocalSync(ClientUi::send, message -> status = message, () -> {
        accountTemporary.clear();
        resetServerView();
    });
    private static LocalWardrobe localLibrary;
    /**
     * Incremented by each syncLocal; a background result whose generation no longer matches is
     * thrown away, so only the newest sync is applied.
     */
    private static long localSyncGeneration;
    private static boolean localPreparing;
    /**
     * Wall-clock time after which tick checks the open wardrobe for server-side changes; zero
     * means no check is pending.
     */
    private static long refreshAfterSync;
    /**
     * When true, the next snapshot leaves status alone; that snapshot then sets it back to false.
     */
    private static boolean keepStatus;
    private static boolean libraryManagement;
    /**
     * At most one library operation is in flight; null when idle.
     */
    private static PendingManagement management;

    /**
     * Created on first use under the class lock and rooted at the game directory; if the
     * constructor throws, the field stays null and the next call tries again.
     */
    public static synchronized LocalWardrobe localLibrary() throws Exception {
        if (localLibrary == null) localLibrary = new LocalWardrobe(Minecraft.getInstance().gameDirectory.toPath());
        return localLibrary;
    }

    /**
     * The connection and a new generation are captured before the slow asset read starts on a
     * virtual thread; the result is handed back to the game thread through execute.
     */
    public static void syncLocal() {
        var connection = Minecraft.getInstance().getConnection();
        long generation = ++localSyncGeneration;
        localPreparing = true;
        Thread.startVirtualThread(() -> {
            try {
                var assets = localLibrary().syncAssets();
                Minecraft.getInstance().execute(() -> {
                    // Results are dropped if the player changed server or a newer sync began; e.g.
                    // generation 3 finishing after generation 4 started is ignored, and
                    // localPreparing stays true for generation 4.
                    if (Minecraft.getInstance().getConnection() != connection || generation != localSyncGeneration)
                        return;
                    localPreparing = false;
                    localSync.schedule(accountTemporary.merge(connection, assets));
                    // Without a bridge channel the assets are only kept locally, and status says
                    // so.
                    if (connection == null || !connection.hasChannel(BridgePayload.TYPE))
                        status = "arthous_skins_ui.status.saved_locally";
                });
            } catch (Exception e) {
                Minecraft.getInstance().execute(() -> {
                    if (Minecraft.getInstance().getConnection() != connection || generation != localSyncGeneration)
                        return;
                    localPreparing = false;
                    status = "arthous_skins_ui.error.local_appearance_read";
                });
            }
        });
    }

    /**
     * True from the start of syncLocal until both the local read and the LocalSync exchange have
     * finished.
     */
    public static boolean syncingLocal() {
        return localPreparing || localSync.busy();
    }

    /**
     * Ignored unless the given connection is still the current one; the stored selection is sent
     * by the resync that follows.
     */
    static void temporaryAccount(Object connection, String kind, String model, byte[] png) {
        if (Minecraft.getInstance().getConnection() != connection || connection == null) return;
        accountTemporary.put(connection, kind, model, png);
        syncLocal();
    }

    static Map<String, String> localCopies() {
        return localSync.acknowledged();
    }

    public static boolean preparingLocal() {
        return localPreparing;
    }

    static boolean managingLocal() {
        return management != null;
    }

    /**
     * Returns false with a wait status while another operation or sync runs. Without a bridge
     * channel the change is purely local, so success runs at once. A bridged server that did not
     * announce management support is refused. Otherwise the operation is queued and its first
     * attempt is sent immediately.
     */
    static boolean manageLocal(JsonObject operation, Runnable success) {
        if (management != null || syncingLocal()) {
            status = "arthous_skins_ui.status.wait_previous";
            return false;
        }
        var connection = Minecraft.getInstance().getConnection();
        if (connection == null || !connection.hasChannel(BridgePayload.TYPE)) {
            success.run();
            return true;
        }
        if (!libraryManagement) {
            status = "arthous_skins_ui.error.server_management_upgrade";
            return false;
        }
        management = new PendingManagement(connection, operation, success);
        // The operation must carry an action string; any action other than delete is reported as
        // renaming.
        status = "delete".equals(operation.get("action").getAsString())
                ? "arthous_skins_ui.status.deleting" : "arthous_skins_ui.status.renaming";
        tickManagement(System.currentTimeMillis());
        return true;
    }

    /**
     * Runs from manageLocal and on every tick. A changed connection drops the operation. A
     * deadline of zero with the backoff time reached means a send is due.
     */
    private static void tickManagement(long now) {
        var pending = management;
        if (pending == null) return;
        if (Minecraft.getInstance().getConnection() != pending.connection) {
            management = null;
            return;
        }
        // Nothing to do while the reply deadline is still ahead or the backoff delay has not
        // passed.
        if (pending.deadline > now || now < pending.next) return;
        // An expired deadline means the last request went unanswered.
        if (pending.deadline > 0) {
            pending.retry(now);
            return;
        }
        // Kept at most 31; retry stops growing the delay after the fifth attempt anyway.
        pending.attempts = Math.min(31, pending.attempts + 1);
        pending.deadline = now + LocalSync.ACK_TIMEOUT;
        // A failed send schedules a retry instead of waiting for the reply deadline.
        if (!send(pending.body)) pending.retry(now);
    }

    /**
     * Returns true when the message was taken as a reply to the pending operation. The request id
     * must match, and an acknowledgement must echo the same kind and action, otherwise the message
     * is left for the other handlers in receive. A retryable error schedules another attempt; any
     * other error ends the operation and shows the error.
     */
    private static boolean managementReply(JsonObject body) {
        var pending = management;
        if (pending == null || !body.has("request_id")
                || !pending.request.equals(body.get("request_id").getAsString())) return false;
        if (body.has("library_managed")) {
            var ack = body.getAsJsonObject("library_managed");
            var operation = pending.body.getAsJsonObject("library_manage");
            // Both fields are compared as JSON values, so a field missing from both sides still
            // counts as a match.
            if (!Objects.equals(ack.get("kind"), operation.get("kind"))
                    || !Objects.equals(ack.get("action"), operation.get("action"))) return false;
            management = null;
            pending.success.run();
            return true;
        }
        if (body.has("error")) {
            if (body.has("retryable") && body.get("retryable").getAsBoolean())
                pending.retry(System.currentTimeMillis());
            else {
                management = null;
                status = UiText.serverError(body.get("error").getAsString());
            }
            return true;
        }
        return false;
    }
    /**
     * Created by ClientVersion.key, registered in registerKeys and polled in tick.
     */
    private static final KeyMapping OPEN = ClientVersion.key();

    public ClientUi(IEventBus bus) {
        bus.addListener(this::registerKeys);
        // Work runs on the game thread through enqueueWork, and payloads from a listener other
        // than the current connection are ignored. incoming returns the joined JSON only once
        // every part has arrived; a malformed part sets the invalid response status.
        ClientVersion.registerBridge(bus, (payload, context) -> context.enqueueWork(() -> {
            var mc = Minecraft.getInstance();
            if (mc.getConnection() != context.listener()) return;
            trackConnection(mc);
            try {
                var complete = incoming.accept(payload.json(), System.currentTimeMillis());
                if (complete != null) receive(complete);
            } catch (Exception invalid) {
                status = "arthous_skins_ui.error.invalid_server_response";
            }
        }));
        NeoForge.EVENT_BUS.addListener(this::tick);
        NeoForge.EVENT_BUS.addListener(this::loggedIn);
        NeoForge.EVENT_BUS.addListener(this::pauseMenu);
        NeoForge.EVENT_BUS.addListener(this::pausePreview);
        NeoForge.EVENT_BUS.addListener(this::titleMenu);
        NeoForge.EVENT_BUS.addListener(this::titlePreview);
    }

    /** Square button with the shirt icon that opens the wardrobe. */
    private WardrobeButton wardrobeButton(Screen parent, int x, int y) {
        return new WardrobeButton(Component.translatable("key.arthous_skins_ui.open"), x, y, 20, 20,
                () -> Minecraft.getInstance().setScreen(new WardrobeScreen(parent)),
                (g, bx, by, w, h, hover) -> {
                    // A dark border, a face that lightens on hover, a highlight strip along the
                    // top, and a 12 pixel icon inset by 4.
                    g.fill(bx, by, bx + w, by + h, 0xFF080808);
                    g.fill(bx + 1, by + 1, bx + w - 1, by + h - 1, hover ? 0xFF303030 : 0xFF181818);
                    g.fill(bx + 2, by + 2, bx + w - 2, by + 3, 0xFF484848);
                    ClientVersion.icon(g, "shirt", bx + 4, by + 4, 12);
                });
    }

    private TitleLayout titleLayout(Screen screen) {
        // The wardrobe button is left out, so its own position never moves the layout it is placed
        // by.
        var widgets = screen.children().stream()
                .filter(child -> child instanceof AbstractWidget && !(child instanceof WardrobeButton))
                .map(child -> (AbstractWidget) child)
                .map(widget -> new TitleLayout.Widget(
                        widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight()))
                .toList();
        // Custom title menus are detected by the DUMenu mod and the screen class.
        boolean customMenu = TitleLayout.customMenu(ModList.get().isLoaded("dumenu"),
                screen.getClass().getName());
        return TitleLayout.of(screen.width, screen.height, widgets, customMenu);
    }

    private void titleMenu(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof TitleScreen)) return;
        var layout = titleLayout(event.getScreen());
        event.addListener(wardrobeButton(event.getScreen(), layout.buttonX(), layout.buttonY()));
    }

    /** Draws the avatar beside the title menu, following the cursor. */
    private void titlePreview(ScreenEvent.Render.Post event) {
        // The layout is rebuilt each frame from the current widgets, so the avatar follows any
        // change in the menu.
        if (!(event.getScreen() instanceof TitleScreen)) return;
        var p = titleLayout(event.getScreen());
        TitleAvatar.render(
                event.getGuiGraphics(), p.avatarLeft(), p.avatarTop(), p.avatarRight(), p.avatarBottom(),
                p.scale(), event.getMouseX(), event.getMouseY());
    }

    private void pauseMenu(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof PauseScreen screen)) return;
        // Only the full pause menu gets the button; with no buttons there is nothing to place it
        // beside.
        if (!screen.showsPauseMenu()) return;
        var widgets = event.getListenersList().stream().filter(w -> w instanceof Button)
                .map(w -> (Button) w)
                .toList();
        if (widgets.isEmpty()) return;
        // The leftmost button edge decides where the side column goes.
        int left = widgets.stream().mapToInt(w -> w.getX()).min().orElse(0);
        var layout = PauseLayout.beside(screen.height, left);
        event.addListener(wardrobeButton(screen, layout.buttonX(), layout.buttonY()));
    }

    /** Draws the player beside the pause menu and a "new" label on first run. */
    private void pausePreview(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof PauseScreen screen) || !screen.showsPauseMenu()) return;
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        var g = event.getGuiGraphics();
        var buttons = screen.children().stream()
                .filter(w -> w instanceof Button && !(w instanceof WardrobeButton))
                .map(w -> (Button) w).toList();
        // The wardrobe button is excluded so it is not taken as the menu's left edge; with no
        // buttons the menu is assumed to start 102 pixels left of centre.
        int left = buttons.stream().mapToInt(w -> w.getX()).min().orElse(screen.width / 2 - 102);
        var p = PauseLayout.beside(screen.height, left);
        ClientVersion.preview(event.getGuiGraphics(), p.avatarLeft(), p.avatarTop(), p.avatarRight(),
                p.avatarBottom(), p.scale(), event.getMouseX(), event.getMouseY(), mc.player);
        String newLabel = UiText.get("arthous_skins_ui.wardrobe.new");
        // The label starts 23 pixels right of the button and has 2 pixels of padding, and it is
        // drawn only if a gap remains before the menu; e.g. with buttonX 100 and a label 20 wide,
        // menuLeft must be over 147.
        if (TutorialState.firstRun() && p.buttonX() + 27 + mc.font.width(newLabel) < p.menuLeft()) {
            int x = p.buttonX() + 23, y = p.buttonY() + 5;
            g.fill(x - 2, y - 2, x + mc.font.width(newLabel) + 2, y + 10, 0xFF397746);
            g.drawString(mc.font, newLabel, x, y, 0xFFFFFFFF);
        }
    }

    private void registerKeys(RegisterKeyMappingsEvent e) {
        e.register(OPEN);
    }
    /**
     * Forgets everything learned from the server; used by resetConnection and by the LocalSync
     * reset callback.
     */
    private static void resetServerView() {
        snapshot = null;
        status = "";
        libraryManagement = false;
        management = null;
        Textures.clear();
        incoming.clear();
    }

    private void resetConnection(Minecraft mc) {
        // The new connection is stored first, so trackConnection sees it as current and does not
        // trigger a second reset.
        activeConnection = mc.getConnection();
        accountTemporary.clear();
        resetServerView();
        localSync.reset();
        localPreparing = false;
        refreshAfterSync = 0;
        // Establishing a saved skin/cape needs no open wardrobe screen.
        if (activeConnection != null) syncLocal();
    }

    private void loggedIn(ClientPlayerNetworkEvent.LoggingIn event) {
        var mc = Minecraft.getInstance();
        // Only reacts when the login belongs to the current listener's network connection.
        if (mc.getConnection() != null && mc.getConnection().getConnection() == event.getConnection()) resetConnection(mc);
    }

    /** Fallback for connection changes not seen through the login event. */
    private void trackConnection(Minecraft mc) {
        // Runs on every tick and every bridge payload.
        if (mc.getConnection() != activeConnection) resetConnection(mc);
    }

    private void tick(ClientTickEvent.Post e) {
        var mc = Minecraft.getInstance();
        trackConnection(mc);
        // Once a world is loaded, the title avatar state is released.
        if (mc.level != null) TitleAvatar.clear();
        if (activeConnection == null) return;
        // LocalSync only advances while in a world on a server with the bridge; tickManagement
        // checks its own connection.
        if (mc.player != null && activeConnection.hasChannel(BridgePayload.TYPE)) {
            localSync.tick(System.currentTimeMillis());
        }
        tickManagement(System.currentTimeMillis());
        // Runs once the delay set after an upload or account selection has passed and no sync is
        // running.
        if (refreshAfterSync > 0 && System.currentTimeMillis() >= refreshAfterSync
                && !syncingLocal()) {
            refreshAfterSync = 0;
            // Keep the status message when the open wardrobe reports a server-side change.
            if (mc.screen instanceof WardrobeScreen screen) keepStatus = screen.serverChanged();
        }
        while (OPEN.consumeClick()) if (mc.player != null) mc.setScreen(new WardrobeScreen());
    }

    /**
     * The JSON is split by BridgeMessages.encode and each part is sent as its own payload. Any
     * failure, including a missing channel, sets the unsupported status and returns false.
     */
    public static boolean send(JsonObject o) {
        try {
            var connection = Minecraft.getInstance().getConnection();
            if (connection == null || !connection.hasChannel(BridgePayload.TYPE))
                // The server has no bridge channel.
                throw new IllegalStateException();
            for (String part : BridgeMessages.encode(JSON.toJson(o)))
                ClientVersion.sendToServer(new BridgePayload(part));
            return true;
        } catch (Exception e) {
            status = "arthous_skins_ui.error.server_unsupported";
            return false;
        }
    }

    public static void request(String kind, int page) {
        var body = new JsonObject();
        body.addProperty("kind", kind);
        body.addProperty("page", page);
        send(body);
    }

    public static boolean command(String command) {
        return command(command, null);
    }

    public static boolean command(String command, String requestId) {
        var body = new JsonObject();
        body.addProperty("command", command);
        if (requestId != null) body.addProperty("request_id", requestId);
        return send(body);
    }

    /**
     * Order matters: LocalSync sees each message first, then the pending operation.
     * Acknowledgements neither claimed are dropped, then errors, images and appearances are
     * handled, and anything else becomes the snapshot.
     */
    private static void receive(String json) {
        try {
            var o = JsonParser.parseString(json).getAsJsonObject();
            // The management capability is read from every local sync message, even one LocalSync
            // does not accept.
            if (o.has("local_sync")) {
                libraryManagement = o.has("library_management") && o.get("library_management").getAsInt() >= 1;
            }
            if (localSync.receive(o, System.currentTimeMillis())) {
                if (o.has("local_sync")) libraryManagement = o.has("library_management") && o.get("library_management").getAsInt() >= 1;
                // An upload or account selection schedules the wardrobe check 500 ms later.
                if (o.has("uploaded") || o.has("account_selected")) refreshAfterSync = System.currentTimeMillis() + 500;
                if (Minecraft.getInstance().screen instanceof WardrobeScreen s) s.updated();
                return;
            }
            if (managementReply(o)) {
                if (Minecraft.getInstance().screen instanceof WardrobeScreen s) s.updated();
                return;
            }
            // Leftover acknowledgements are ignored so they never replace the snapshot.
            if (o.has("uploaded") || o.has("asset_required") || o.has("account_selected")
                    || o.has("library_managed")) return;
            if (o.has("error")) {
                // Errors with a request id that neither handler claimed are not shown.
                if (o.has("request_id")) return;
                status = UiText.serverError(o.get("error").getAsString());
                keepStatus = false;
                if (Minecraft.getInstance().screen instanceof WardrobeScreen s) s.updated();
                return;
            }
            if (o.has("asset_image")) {
                Textures.serverAsset(o.getAsJsonObject("asset_image"));
                if (Minecraft.getInstance().screen instanceof WardrobeScreen s) s.updated();
                return;
            }
            if (o.has("appearance")) {
                Textures.appearance(o.getAsJsonObject("appearance"));
                return;
            }
            snapshot = o;
            // A pending keepStatus preserves the message for this one snapshot only.
            if (!keepStatus) status = "";
            keepStatus = false;
            if (Minecraft.getInstance().screen instanceof WardrobeScreen s) s.updated();
        } catch (Exception e) {
            // Any failure to parse or read the message ends up here.
            status = "arthous_skins_ui.error.invalid_server_response";
        }
    }

    private static final class PendingManagement {
        final Object connection;
        final JsonObject body;
        final Runnable success;
        final String request;
        int attempts;
        long deadline;
        long next;

        PendingManagement(Object connection, JsonObject operation, Runnable success) {
            this.connection = connection;
            this.success = success;
            // The random request id matches replies, and the body holds a deep copy of the
            // operation, so later changes by the caller do not alter resends.
            this.request = UUID.randomUUID().toString();
            this.body = new JsonObject();
            body.add("library_manage", operation.deepCopy());
            body.addProperty("request_id", request);
        }

        /**
         * Setting the deadline to zero makes tickManagement resend once next is reached. The delay
         * is 2000 << min(4, attempts - 1), capped at LocalSync.MAX_RETRY_DELAY: attempt 1 waits 2
         * s, attempt 3 waits 8 s, and attempt 5 or later waits 32 s before the cap.
         */
        void retry(long now) {
            deadline = 0L;
            next = now + Math.min(LocalSync.MAX_RETRY_DELAY, 2_000L << Math.min(4, Math.max(0, attempts - 1)));
        }
    }
}
