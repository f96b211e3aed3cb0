/*
 * Coordinates each connected player's appearance between chat commands, JSON messages from modded
 * clients and an AppearanceBackend. Entry points look up the player's record in players and pass
 * backend work to submit(), which lets one task per player run on a virtual thread and turns
 * failures into chat text or JSON error replies. Most successful changes end in refresh(), which
 * reloads the profile, applies it through the Port, rebuilds the appearance snapshot with image
 * data, broadcasts it to every joined player and resends the open catalog page. Page requests that
 * arrive while a task runs are remembered and replayed when it finishes.
 */
package dev.valnetro.skins.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The server's appearance core: chat commands, the bridge protocol and each player's look. Backend
 * calls run on virtual threads, one operation at a time per player, and their results go back only
 * through the Port.
 */
public final class AppearanceRuntime {
  /**
   * Callbacks into the platform layer; they are called from executor threads as well as from the
   * caller's thread.
   */
  public interface Port {
    void apply(UUID id, JsonObject profile);

    void message(UUID id, String text);

    void snapshot(UUID id, JsonObject data);

    void broadcast(Collection<UUID> recipients, JsonObject data);

    void log(String text);
  }

  /**
   * Rows per catalog page: page 2 covers catalog indexes 24 to 35.
   */
  private static final int PAGE = 12;
  /**
   * 262144 bytes, the largest image accepted from the backend.
   */
  private static final int MAX_PNG = 256 * 1024;
  /**
   * Maps a command root to the backend's kind; an unknown root maps to null.
   */
  private static final Map<String, String> KINDS = Map.of("skin", "skins", "cape", "capes", "outfit", "outfits");
  private final AppearanceBackend backend;
  private final Port port;
  private final Messages messages;
  /**
   * When the backend requires a verified identity and this is false, submit() refuses every
   * operation.
   */
  private final boolean authenticated;
  private final TemporaryAppearanceStore temporary;
  /**
   * Base64 image data by content hash, shared by all players.
   */
  private final ImageRelayCache images = new ImageRelayCache();
  private final ExecutorService executor = Executors.newVirtualThreadPerTaskExecutor();
  /**
   * Concurrent because platform threads and executor tasks read and change it at the same time.
   */
  private final Map<UUID, Player> players = new ConcurrentHashMap<>();
  /**
   * New at each start, so clients notice a restart and send their looks again.
   */
  private final String session = UUID.randomUUID().toString();

  /**
   * busy and again are guarded by the instance; the rest is written by the player's one running
   * operation and read elsewhere.
   */
  private static final class Player {
    final UUID id;
    final String name;
    /**
     * Account looks stored for this player, keyed by the kind string the client sent; leave()
     * deletes them.
     */
    final Map<String, TemporaryAppearanceStore.Asset> temporary = new ConcurrentHashMap<>();
    /**
     * kind and page are the catalog view the client last asked for; null kind means no view is
     * open.
     */
    volatile String kind;
    volatile int page;
    /**
     * Set by the first hello, marking a modded client.
     */
    volatile boolean bridge;
    /**
     * The last profile from the backend, carrying the revision sent as If-Match.
     */
    volatile JsonObject profile;
    volatile JsonObject appearance;
    boolean busy;
    boolean again;

    Player(UUID id, String name) {
      this.id = id;
      this.name = name;
    }
  }

  /**
   * Failures of bridge requests go back as JSON with the request's request_id, others to chat.
   */
  private record Reply(UUID id, boolean bridge, JsonElement requestId) { }

  /**
   * The temporary store is created here and closed by close().
   */
  public AppearanceRuntime(AppearanceBackend backend, Port port, Messages messages, boolean authenticated, Path temporaryDirectory) {
    this.backend = backend;
    this.port = port;
    this.messages = messages;
    this.authenticated = authenticated;
    this.temporary = new TemporaryAppearanceStore(temporaryDirectory);
  }

  public void join(UUID id, String name) {
    Player player = new Player(id, name);
    // Registered before the load starts, so messages arriving during it already find the player.
    players.put(id, player);
    submit(player, new Reply(id, false, null), current -> {
      try {
        refresh(current);
        port.message(id, messages.get("joined"));
      } catch (RuntimeException failure) {
        // The login look stays.
        port.log("Perfil de " + name + " indisponível: " + failure.getMessage());
        port.message(id, messages.get("unavailable"));
      }
    });
  }

  /**
   * Deletes the player's account looks from the temporary store as well.
   */
  public void leave(UUID id) {
    Player player = players.remove(id);
    if (player != null) player.temporary.values().forEach(temporary::remove);
  }

  /**
   * Reapplies the cached profile without a backend call; before the first successful load it does
   * nothing.
   */
  public void forceRefresh(UUID id) {
    Player player = players.get(id);
    if (player != null && player.profile != null) port.apply(id, player.profile);
  }

  /**
   * Sends the subject's last built snapshot to one viewer; nothing before the subject's first
   * load.
   */
  public void tracked(UUID viewer, UUID subject) {
    Player player = players.get(subject);
    if (player != null && player.appearance != null) port.snapshot(viewer, player.appearance);
  }

  /**
   * Chat commands reply without request id, so errors go to chat.
   */
  public void command(UUID id, String root, String[] args) {
    Player player = players.get(id);
    if (player != null) command(player, root, args, new Reply(id, false, null));
  }

  /**
   * Subcommands first, then the player's item ids as the last profile listed them.
   */
  public Collection<String> suggestions(UUID id, String root, String[] args) {
    Player player = players.get(id);
    // With zero or one word, subcommands are offered; create only under /outfit.
    if (args.length <= 1) return root.equals("outfit") ? List.of("list", "select", "reset", "delete", "create") : List.of("list", "select", "reset", "delete");
    if (args.length == 2 && (args[0].equals("select") || args[0].equals("delete")) && player != null && player.profile != null)
      return player.profile.getAsJsonObject("ids").getAsJsonArray(KINDS.get(root)).asList().stream().map(JsonElement::getAsString).toList();
    // The third word of a skin select is the model.
    if (args.length == 3 && args[0].equals("select") && root.equals("skin")) return List.of("classic", "slim");
    return args.length == 3 && args[0].equals("delete") ? List.of("confirm") : List.of();
  }

  /**
   * Keys are tried in a fixed order (hello, command, upload or asset_ref, account_select,
   * library_manage, kind), so a message carrying several runs only the first match.
   */
  public void clientMessage(UUID id, String json) {
    Player player = players.get(id);
    if (player == null) return;
    try {
      JsonObject message = JsonParser.parseString(json).getAsJsonObject();
      Reply reply = new Reply(id, true, message.get("request_id"));
      if (message.has("hello")) hello(player);
      else if (message.has("command")) {
        // Splits on runs of spaces: "skin select s1 slim" gives root "skin" and arguments select,
        // s1, slim.
        String[] words = message.get("command").getAsString().trim().split(" +");
        command(player, words[0], Arrays.copyOfRange(words, 1, words.length), reply);
      } else if (message.has("upload") || message.has("asset_ref"))
        submit(player, reply, current -> upload(current, reply, message.getAsJsonObject(message.has("upload") ? "upload" : "asset_ref")));
      else if (message.has("account_select")) submit(player, reply, current -> account(current, reply, message.getAsJsonObject("account_select")));
      else if (message.has("library_manage")) submit(player, reply, current -> manage(current, reply, message.getAsJsonObject("library_manage")));
      else if (message.has("kind")) {
        // Stored before the busy check so a replayed page uses the newest kind and page.
        player.kind = message.get("kind").getAsString();
        player.page = message.get("page").getAsInt();
        // A page asked for during another operation is sent when that one ends.
        synchronized (player) {
          if (player.busy) {
            player.again = true;
            return;
          }
        }
        submit(player, reply, this::page);
      }
    } catch (RuntimeException invalid) {
      // Missing fields or wrong types only get logged; the client gets no reply.
      port.log("Mensagem inválida de " + player.name + ": " + invalid.getMessage());
    }
  }

  public void close() {
    // shutdownNow interrupts running tasks and makes later submits throw on execute.
    executor.shutdownNow();
    players.clear();
    images.clear();
    temporary.close();
    backend.close();
  }

  /**
   * For tests: no operation is running.
   */
  boolean idle() {
    // Reads each busy flag under the player's lock, as submit() writes it.
    return players.values().stream().noneMatch(player -> { synchronized (player) { return player.busy; } });
  }

  private void hello(Player player) {
    boolean first = !player.bridge;
    player.bridge = true;
    // The capability list is sent on every hello; server_session lets a client tell that the
    // server restarted.
    port.snapshot(player.id, ApiClient.object("local_sync", 1, "server_session", session,
        "asset_refs", backend.supportsAssetReferences() ? 1 : 0, "account_selection", 1, "account_temporary", 1, "library_management", 1));
    // Port routing keeps only the looks this player tracks.
    if (first) for (Player other : players.values()) if (other.appearance != null) port.snapshot(player.id, other.appearance);
  }

  private void command(Player player, String root, String[] args, Reply reply) {
    // kind is null for a root outside KINDS.
    String kind = KINDS.get(root);
    String action = args.length == 0 ? "" : args[0];
    // A missing id or name, or create outside /outfit, gets the usage line.
    if (args.length < (action.equals("list") || action.equals("reset") ? 1 : 2) || action.equals("create") && !root.equals("outfit")) action = "";
    switch (action) {
      case "list" -> submit(player, reply, current -> list(current, kind));
      case "select" -> submit(player, reply, current -> saved(current, change(current, "POST", "/items/select",
          ApiClient.object("kind", kind, "id", args[1], "model", args.length > 2 ? args[2] : null))));
      case "reset" -> submit(player, reply, current -> saved(current, change(current, "POST", "/items/reset", ApiClient.object("kind", kind))));
      case "delete" -> {
        // Without confirm no backend call is made; the player only gets the command to repeat with
        // confirm.
        if (args.length > 2 && args[2].equals("confirm")) submit(player, reply, current -> saved(current, change(current, "DELETE", "/items/" + args[1], null)));
        else port.message(player.id, messages.get("confirm") + "/" + root + " delete " + args[1] + " confirm");
      }
      case "create" -> submit(player, reply, current -> saved(current, change(current, "POST", "/outfits",
          ApiClient.object("name", String.join(" ", Arrays.copyOfRange(args, 1, args.length))))));
      default -> port.message(player.id, "Uso: /" + root + " list | select <id>" + (root.equals("skin") ? " [classic|slim]" : "")
          + " | reset | delete <id>" + (root.equals("outfit") ? " | create <nome>" : ""));
    }
  }

  /**
   * Builds one line per item, "s1 - Blue", with the status in parentheses when it is not ready.
   */
  private void list(Player player, String kind) {
    StringBuilder text = new StringBuilder();
    for (JsonElement element : items(player, kind)) {
      JsonObject row = element.getAsJsonObject();
      String status = row.get("status").getAsString();
      text.append(text.isEmpty() ? "" : "\n").append(row.get("id").getAsString()).append(" - ").append(row.get("name").getAsString())
          .append(status.equals("ready") ? "" : " (" + status + ")");
    }
    port.message(player.id, text.isEmpty() ? "Nenhum item." : text.toString());
  }

  /**
   * An item that is not ready yet sends the player to the list.
   */
  private void saved(Player player, JsonElement result) {
    // A result without status, such as {} from a reset or a JsonNull, counts as saved.
    JsonElement status = result.isJsonObject() ? result.getAsJsonObject().get("status") : null;
    port.message(player.id, messages.get(status == null || status.getAsString().equals("ready") ? "saved" : "pending"));
    // The message goes out first; a failing refresh is then reported by submit().
    refresh(player);
  }

  /**
   * Both carry the look applied; a file is stored first, a bare sha256 may be unknown to the
   * backend.
   */
  private void upload(Player player, Reply reply, JsonObject data) {
    // With a file, the PNG is decoded, hashed and uploaded before it is referenced; with a bare
    // hash only the reference is asked for.
    String kind = data.get("kind").getAsString();
    String sha256;
    if (data.has("file")) {
      // Bad Base64 throws IllegalArgumentException, which submit() reports as not retryable.
      byte[] png = Base64.getDecoder().decode(data.get("file").getAsString());
      sha256 = LocalAppearanceBackend.sha256(png);
      backend.uploadFile(player.id.toString(), kind, data.get("model").getAsString(), sha256, png, "image/png");
    } else sha256 = data.get("sha256").getAsString();
    JsonObject item = backend.call("POST", "/assets/ref", player.id.toString(),
        ApiClient.object("kind", kind, "name", data.get("name"), "model", data.get("model"), "sha256", sha256)).getAsJsonObject();
    // The backend lacks that content, so the client is asked to send the file; nothing is
    // refreshed.
    if (item.has("missing")) {
      send(reply, ApiClient.object("asset_required", ApiClient.object("kind", kind, "sha256", sha256)));
      return;
    }
    send(reply, ApiClient.object("uploaded", ApiClient.object("kind", kind, "id", item.get("id"))));
    refresh(player);
  }

  /**
   * The account look: the backend's selection of the kind is cleared. A file is the account's
   * newer texture, shown to modded clients until the player leaves.
   */
  private void account(Player player, Reply reply, JsonObject data) {
    // A file is validated and stored as the account look of its kind; without one the stored look
    // of that kind is dropped.
    String kind = data.get("kind").getAsString();
    TemporaryAppearanceStore.Asset previous;
    if (data.has("file")) {
      byte[] png = Base64.getDecoder().decode(data.get("file").getAsString());
      String model = data.get("model").getAsString();
      TemporaryAppearanceStore.validate(png, kind, model);
      TemporaryAppearanceStore.Asset asset = temporary.put(player.id.toString(), kind, model, png);
      previous = player.temporary.put(kind, asset);
      // An equal asset is the one just stored, so it is not removed as the previous one.
      if (asset.equals(previous)) previous = null;
    } else previous = player.temporary.remove(kind);
    if (previous != null) temporary.remove(previous);
    // Clearing the server selection lets appearance() fall back to the account look.
    change(player, "POST", "/items/reset", ApiClient.object("kind", kind));
    send(reply, ApiClient.object("account_selected", ApiClient.object("kind", kind)));
    refresh(player);
  }

  /**
   * By id, or by the content of a local copy; a copy the server never received has nothing to
   * change.
   */
  private void manage(Player player, Reply reply, JsonObject data) {
    // Without an id, the catalog row with the same sha256 and model is used, the last match
    // winning; with none found nothing changes but the reply is still sent.
    String kind = data.get("kind").getAsString();
    String action = data.get("action").getAsString();
    JsonElement id = data.get("id");
    if (id == null) for (JsonElement element : items(player, kind)) {
      JsonObject row = element.getAsJsonObject();
      if (data.get("sha256").equals(row.get("sha256")) && data.get("model").equals(row.get("model"))) id = row.get("id");
    }
    boolean delete = action.equals("delete");
    // Any action other than delete renames through PATCH.
    if (id != null) change(player, delete ? "DELETE" : "PATCH", "/items/" + id.getAsString(), delete ? null : ApiClient.object("name", data.get("name")));
    send(reply, ApiClient.object("library_managed", ApiClient.object("kind", kind, "action", action)));
    refresh(player);
  }

  /**
   * Checks identity, then claims the player's busy flag; a second task while one runs gets the
   * retryable busy reply instead of queueing.
   */
  private void submit(Player player, Reply reply, Consumer<Player> task) {
    if (backend.requiresVerifiedIdentity() && !authenticated) {
      fail(reply, messages.get("identity"), false);
      return;
    }
    synchronized (player) {
      if (player.busy) {
        fail(reply, messages.get("busy"), true);
        return;
      }
      player.busy = true;
    }
    executor.execute(() -> {
      try {
        task.accept(player);
      } catch (ApiClient.ApiFailure failure) {
        // A stale revision reloads the profile, so a retry can pass.
        fail(reply, failure.getMessage(), failure.status() >= 500 || failure.status() == 412);
        if (failure.status() == 412) try { refresh(player); } catch (RuntimeException ignored) { }
      } catch (IllegalArgumentException failure) {
        fail(reply, failure.getMessage(), false);
      } catch (RuntimeException failure) {
        port.log("Operação de aparência de " + player.name + " falhou: " + failure);
        fail(reply, messages.get("unavailable"), true);
      } finally {
        boolean again;
        synchronized (player) {
          again = player.again;
          player.busy = false;
          player.again = false;
        }
        // The replay goes through submit() again, so it passes the same identity and busy checks;
        // its reply has no request id.
        if (again) submit(player, new Reply(player.id, true, null), this::page);
      }
    });
  }

  /**
   * Loads the profile, applies it, shows the look to everyone and refreshes the open view.
   */
  private void refresh(Player player) {
    // The profile must be stored before appearance() reads it.
    player.profile = backend.call("GET", "/profile", player.id.toString(), null).getAsJsonObject();
    port.apply(player.id, player.profile);
    player.appearance = appearance(player);
    // Sent to every joined player; the Port decides who actually receives it.
    port.broadcast(List.copyOf(players.keySet()), player.appearance);
    // Only players with an open catalog view get a new page.
    if (player.kind != null) page(player);
  }

  /**
   * Rows carry no image data; each row's image follows as an asset_image.
   */
  private void page(Player player) {
    // kind and page are copied once so a concurrent page request cannot mix values.
    String kind = player.kind;
    int page = player.page;
    // A page asked for before the first load triggers it here.
    if (player.profile == null) player.profile = backend.call("GET", "/profile", player.id.toString(), null).getAsJsonObject();
    JsonArray catalog = items(player, kind);
    JsonArray rows = new JsonArray();
    // With 30 items, page 1 gives indexes 12 to 23 and page 2 gives 24 to 29; a page past the end
    // gives no rows.
    for (int index = page * PAGE; index < Math.min(catalog.size(), page * PAGE + PAGE); index++) rows.add(catalog.get(index));
    port.snapshot(player.id, ApiClient.object("kind", kind, "page", page, "rows", rows, "total", catalog.size(),
        "catalog", catalog, "profile", player.profile));
    for (JsonElement element : rows) {
      JsonObject row = element.getAsJsonObject();
      // Images come from the cache or the backend, one message per row.
      if (row.has("sha256")) port.snapshot(player.id, ApiClient.object("asset_image", ApiClient.object("kind", kind, "id", row.get("id"),
          "sha256", row.get("sha256"), "image_data", image(player, row.get("sha256").getAsString()))));
    }
  }

  /**
   * What modded clients need to show unsigned looks. A temporary account look shows while no
   * server item of its kind is selected; with neither, the part is left out.
   */
  private JsonObject appearance(Player player) {
    // For each part, a selected server item wins over the account look.
    JsonObject look = ApiClient.object("minecraft_uuid", player.id.toString());
    for (String kind : List.of("skins", "capes")) {
      String key = kind.equals("skins") ? "skin" : "cape";
      // With nothing selected the profile holds a JSON null here, hence the isJsonObject check.
      JsonElement item = player.profile.get(key);
      TemporaryAppearanceStore.Asset asset = player.temporary.get(kind);
      if (item != null && item.isJsonObject()) {
        JsonObject chosen = item.getAsJsonObject();
        look.add(key, ApiClient.object("sha256", chosen.get("sha256"), "model", chosen.get("model"),
            "image_data", image(player, chosen.get("sha256").getAsString())));
      } else if (asset != null) {
        JsonObject part = asset.metadata();
        part.addProperty("image_data", Base64.getEncoder().encodeToString(temporary.content(asset)));
        look.add(key, part);
      }
    }
    return ApiClient.object("appearance", look);
  }

  /**
   * On a miss the image is read with the 256 KiB limit and cached; two tasks may both fetch the
   * same hash, and the later put simply overwrites.
   */
  private String image(Player player, String sha256) {
    String data = images.get(sha256);
    if (data == null) {
      data = Base64.getEncoder().encodeToString(backend.content(player.id.toString(), sha256, MAX_PNG));
      images.put(sha256, data);
    }
    return data;
  }

  private JsonArray items(Player player, String kind) {
    return backend.call("GET", "/items?kind=" + kind, player.id.toString(), null).getAsJsonObject().getAsJsonArray("items");
  }

  /**
   * The revision last loaded guards against changes made elsewhere since.
   */
  private JsonElement change(Player player, String method, String path, JsonObject body) {
    // Without a loaded profile no If-Match is sent; with revision 7 loaded and 8 stored, the
    // backend answers 412 and submit() reloads.
    return backend.call(method, path, player.id.toString(), body,
        player.profile == null ? Map.of() : Map.of("If-Match", player.profile.get("revision").getAsString()));
  }

  private void fail(Reply reply, String text, boolean retryable) {
    // Bridge errors go back as {"error", "retryable"} plus the request id.
    if (reply.bridge()) send(reply, ApiClient.object("error", text, "retryable", retryable));
    else port.message(reply.id(), text);
  }

  private void send(Reply reply, JsonObject message) {
    // The request id is echoed only when the request had one.
    if (reply.requestId() != null) message.add("request_id", reply.requestId());
    port.snapshot(reply.id(), message);
  }
}
