/*
 * Serves the appearance API from local files: one JSON document per actor and one PNG per content
 * hash. call() is synchronized; it reads the actor's document, answers the two GETs at once,
 * checks If-Match against the stored revision for every other request, dispatches on method and
 * path, and writes the document back with the revision raised by one only when its content
 * changed. uploadFile validates PNGs and stores them under their SHA-256 name, and POST
 * /assets/ref turns a stored file into a library item. Items get short ids from a per-actor
 * counter, names unique per kind, at most 100 per actor, and deletion is refused while an item is
 * selected or used by an outfit.
 */
package dev.valnetro.skins.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * The appearance API, kept under runtimeDirectory: players/&lt;actor&gt;.json (items, selection,
 * revision) and assets/&lt;sha256&gt;.png. ApiClient speaks the same API over HTTP, with the actor in
 * X-Actor; answers are JSON, failures {"error": text} with their status.
 * <pre>
 * GET    /profile                 {revision, selection:{skin_id,cape_id,outfit_id}, skin, cape, ids:{kind:[id]}}
 * GET    /items?kind=K            {items:[{id,kind,name,model,sha256,status,renderable[,skin_id,cape_id]}]}
 * POST   /assets/ref {kind,name,model,sha256}  the item of that stored PNG, now selected with that model; {missing:true} without it
 * POST   /items/select {kind,id[,model]}       the item; an outfit selects its skin and cape
 * POST   /items/reset {kind}      {}; outfits clears skin and cape too
 * POST   /outfits {name}          an outfit of the current skin and cape
 * PATCH  /items/ID {name}         the item
 * DELETE /items/ID                {}
 * PUT    /assets/SHA256?kind=K&amp;model=M  PNG body (uploadFile)  {sha256}
 * GET    /assets/SHA256           the PNG (content)
 * </pre>
 * A change may send If-Match: revision; a stale one is refused with 412.
 */
public final class LocalAppearanceBackend implements AppearanceBackend {
  /**
   * 262144 bytes, the largest PNG accepted.
   */
  private static final int MAX_PNG = 256 * 1024;
  /**
   * Counts items of all kinds together.
   */
  private static final int MAX_ITEMS = 100;
  private static final String MISSING = "Item não encontrado na sua biblioteca.";
  private final Path players;
  private final Path assets;

  public LocalAppearanceBackend(Path runtimeDirectory) {
    players = runtimeDirectory.resolve("players");
    assets = runtimeDirectory.resolve("assets");
  }

  @Override public boolean requiresVerifiedIdentity() { return false; }

  @Override public boolean supportsAssetReferences() { return true; }

  @Override
  public synchronized JsonElement call(String method, String path, String actor, JsonElement body, Map<String, String> headers) {
    // The actor must parse as a UUID; writing it back in canonical form makes differently cased
    // ids share one file.
    Path file = players.resolve(UUID.fromString(actor) + ".json");
    // A missing file gives an empty document at revision 0 with the next id 1.
    JsonObject data = read(file);
    // A missing or non-object body acts as an empty object.
    JsonObject request = body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
    // Separates the path from its query, if any.
    String[] target = path.split("\\?", 2);
    if (method.equals("GET") && target[0].equals("/profile")) return profile(data);
    if (method.equals("GET") && target[0].equals("/items")) {
      // The only parameter is kind.
      JsonArray rows = new JsonArray();
      for (JsonElement item : items(data))
        if (("kind=" + text(item.getAsJsonObject(), "kind")).equals(target[1])) rows.add(row(data, item.getAsJsonObject()));
      return ApiClient.object("items", rows);
    }
    // GETs returned above, so only changes are checked; without the header no check is made, while
    // stored revision 5 and header "4" give 412.
    String expected = headers.get("If-Match");
    if (expected != null && !expected.equals(data.get("revision").getAsString()))
      throw new ApiClient.ApiFailure(412, "A aparência mudou; carregue novamente.");
    // Kept to tell whether the request really changed anything.
    JsonObject before = data.deepCopy();
    JsonObject selection = data.getAsJsonObject("selection");
    String kind = text(request, "kind");
    // Item paths collapse to "/items/" while /items/select and /items/reset stay, e.g. "PATCH
    // /items/c2" becomes "PATCH /items/".
    JsonElement result = switch (method + " " + target[0].replaceFirst("^/items/(?!select$|reset$).*", "/items/")) {
      case "POST /assets/ref" -> reference(data, request);
      // A model other than classic or slim leaves the item's model as it is.
      case "POST /items/select" -> select(data, item(data, kind, text(request, "id")), text(request, "model"));
      case "POST /items/reset" -> {
        // "skins" clears only the skin, "capes" only the cape, and any other kind both; the outfit
        // is always cleared.
        if (!"capes".equals(kind)) selection.add("skin_id", null);
        if (!"skins".equals(kind)) selection.add("cape_id", null);
        selection.add("outfit_id", null);
        yield new JsonObject();
      }
      // The outfit records the current skin and cape ids, which may be null.
      case "POST /outfits" -> row(data, add(data, ApiClient.object("kind", "outfits", "name", request.get("name"),
          "skin_id", selection.get("skin_id"), "cape_id", selection.get("cape_id"))));
      case "PATCH /items/" -> {
        // substring(7) drops "/items/", leaving the id; a null kind accepts any kind.
        JsonObject item = item(data, null, target[0].substring(7));
        // The item itself is passed so keeping its own name is not a clash.
        checkName(data, text(item, "kind"), text(request, "name"), item);
        item.add("name", request.get("name"));
        yield row(data, item);
      }
      case "DELETE /items/" -> {
        delete(data, item(data, null, target[0].substring(7)));
        yield new JsonObject();
      }
      default -> throw new ApiClient.ApiFailure(404, MISSING);
    };
    // Only a real change moves the revision and touches the disk.
    if (!data.equals(before)) {
      // E.g. revision 5 becomes 6.
      data.addProperty("revision", data.get("revision").getAsLong() + 1);
      write(file, data.toString().getBytes(StandardCharsets.UTF_8));
    }
    return result;
  }

  @Override
  public byte[] content(String actor, String encodedId, int expected) {
    // asset() refuses with 404 any id that is not 64 lowercase hex digits.
    Path file = asset(encodedId);
    if (!Files.exists(file)) throw new ApiClient.ApiFailure(404, MISSING);
    try {
      return Files.readAllBytes(file);
    } catch (IOException exception) {
      throw disk();
    }
  }

  @Override
  public synchronized JsonElement uploadFile(String actor, String kind, String model, String sha256, byte[] content, String mediaType) {
    if (!"image/png".equals(mediaType)) throw invalid("Envie uma imagem PNG.");
    // The body must hold at least the 8 bytes of the PNG file signature, start with it and stay
    // within 256 KiB.
    if (content.length < 8 || content.length > MAX_PNG || ByteBuffer.wrap(content).getLong() != 0x89504E470D0A1A0AL)
      throw invalid("PNG inválido ou maior que 256 KiB.");
    int width;
    int height;
    try (MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(content))) {
      // With no reader for the data next() throws, which the catch turns into an invalid PNG.
      ImageReader reader = ImageIO.getImageReaders(input).next();
      // The header is read first, so only images of an allowed size are decoded.
      reader.setInput(input, true, true);
      width = reader.getWidth(0);
      height = reader.getHeight(0);
      // Only an allowed size is fully decoded, so corrupt pixel data is caught too.
      if (width == 64 && (height == 32 || height == 64)) reader.read(0);
      reader.dispose();
    } catch (IOException | RuntimeException exception) {
      throw invalid("PNG inválido.");
    }
    // Skins may be 64x32 or 64x64, every other kind only 64x32; a 64x64 cape is refused.
    if (width != 64 || height != 32 && (!kind.equals("skins") || height != 64))
      throw invalid(kind.equals("skins") ? "A skin deve ter 64x32 ou 64x64 pixels." : "A capa deve ter 64x32 pixels (layout Minecraft/elytra).");
    String hash = sha256(content);
    // The claimed hash must match the content, so a file's name always equals its hash.
    if (!hash.equals(sha256)) throw invalid("PNG inválido.");
    // A file with this name already holds this content, so it is not rewritten.
    if (!Files.exists(asset(hash))) write(asset(hash), content);
    return ApiClient.object("sha256", hash);
  }

  static String sha256(byte[] content) {
    try {
      // Lowercase hex of 64 characters, the form asset() accepts.
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /** An item of the same kind and content is reused with the model asked; otherwise the stored PNG makes a new one. */
  private JsonObject reference(JsonObject data, JsonObject request) {
    // Reads the hash and resolves its file before checking kind, so a bad hash answers 404 first.
    String kind = text(request, "kind");
    String sha256 = text(request, "sha256");
    Path file = asset(sha256);
    // Capes and unknown kinds get classic; skins get slim only when asked.
    String model = "skins".equals(kind) && "slim".equals(text(request, "model")) ? "slim" : "classic";
    if (!"skins".equals(kind) && !"capes".equals(kind)) throw invalid("Tipo inválido.");
    for (JsonElement element : items(data)) {
      JsonObject item = element.getAsJsonObject();
      // The existing item is reselected, keeping its name even if another was sent.
      if (kind.equals(text(item, "kind")) && sha256.equals(text(item, "sha256"))) return select(data, item, model);
    }
    // The file matters only when a new item must be made.
    if (!Files.exists(file)) return ApiClient.object("missing", true);
    // No model is passed, so the one set in the new item stays.
    return select(data, add(data, ApiClient.object("kind", kind, "name", request.get("name"), "model", model, "sha256", sha256)), null);
  }

  private static JsonObject select(JsonObject data, JsonObject item, String model) {
    JsonObject selection = data.getAsJsonObject("selection");
    JsonElement id = item.get("id");
    switch (text(item, "kind")) {
      case "skins" -> {
        // item is the stored object, so the new model is saved with the document.
        if ("classic".equals(model) || "slim".equals(model)) item.addProperty("model", model);
        selection.add("skin_id", id);
        selection.add("outfit_id", null);
      }
      case "capes" -> {
        selection.add("cape_id", id);
        selection.add("outfit_id", null);
      }
      // Outfits copy their skin and cape ids, possibly null, into the selection.
      default -> {
        selection.add("skin_id", item.get("skin_id"));
        selection.add("cape_id", item.get("cape_id"));
        selection.add("outfit_id", id);
      }
    }
    return row(data, item);
  }

  private static void delete(JsonObject data, JsonObject item) {
    JsonElement id = item.get("id");
    // Compares against skin_id, cape_id and outfit_id alike; deleting the selected s1 gives 409.
    if (data.getAsJsonObject("selection").asMap().containsValue(id))
      throw new ApiClient.ApiFailure(409, "Desvincule o item ativo antes de excluí-lo.");
    for (JsonElement other : items(data))
      if (id.equals(other.getAsJsonObject().get("skin_id")) || id.equals(other.getAsJsonObject().get("cape_id")))
        throw new ApiClient.ApiFailure(409, "Remova este item dos outfits antes de excluí-lo.");
    // Removes the first element equal to the item.
    items(data).remove(item);
  }

  /**
   * Checks the name and the limit before taking an id, so a refused item uses no counter value.
   */
  private static JsonObject add(JsonObject data, JsonObject item) {
    checkName(data, text(item, "kind"), text(item, "name"), null);
    if (items(data).size() >= MAX_ITEMS) throw new ApiClient.ApiFailure(409, "Limite de 100 itens atingido.");
    long next = data.get("next").getAsLong();
    data.addProperty("next", next + 1);
    // Short ids, typed in commands: s1, c2, o3.
    item.addProperty("id", text(item, "kind").charAt(0) + String.valueOf(next));
    items(data).add(item);
    return item;
  }

  /** Names are unique within a kind. */
  private static void checkName(JsonObject data, String kind, String name, JsonObject self) {
    // The blank check refuses names of only spaces, which the pattern alone would accept.
    if (name == null || name.isBlank() || !name.matches("[A-Za-z0-9 _-]{1,40}"))
      throw invalid("Nome inválido; use 1 a 40 letras, números, espaços, _ ou -.");
    for (JsonElement other : items(data))
      if (other != self && kind.equals(text(other.getAsJsonObject(), "kind")) && name.equals(text(other.getAsJsonObject(), "name")))
        throw new ApiClient.ApiFailure(409, "Já existe um item com esse nome.");
  }

  /**
   * A null kind accepts an item of any kind.
   */
  private static JsonObject item(JsonObject data, String kind, String id) {
    JsonObject item = find(data, id);
    if (item == null || kind != null && !kind.equals(text(item, "kind"))) throw new ApiClient.ApiFailure(404, MISSING);
    return item;
  }

  private static JsonObject find(JsonObject data, String id) {
    // A null id matches nothing, so an empty selection finds no item.
    for (JsonElement item : items(data)) if (item.getAsJsonObject().get("id").getAsString().equals(id)) return item.getAsJsonObject();
    return null;
  }

  /** An outfit row shows its skin's content and model. */
  private static JsonObject row(JsonObject data, JsonObject item) {
    // A copy, so status and renderable never reach the stored document.
    JsonObject row = item.deepCopy();
    // An outfit whose skin is gone or unset shows no content.
    JsonObject skin = "outfits".equals(text(item, "kind")) ? find(data, text(item, "skin_id")) : null;
    if (skin != null) {
      row.add("sha256", skin.get("sha256"));
      row.add("model", skin.get("model"));
    }
    row.addProperty("status", "ready");
    row.addProperty("renderable", true);
    return row;
  }

  private static JsonObject profile(JsonObject data) {
    JsonObject selection = data.getAsJsonObject("selection");
    JsonObject ids = ApiClient.object("skins", new JsonArray(), "capes", new JsonArray(), "outfits", new JsonArray());
    // Ids are grouped by each item's kind.
    for (JsonElement item : items(data)) ids.getAsJsonArray(text(item.getAsJsonObject(), "kind")).add(item.getAsJsonObject().get("id"));
    return ApiClient.object("revision", data.get("revision"), "selection", selection,
        "skin", find(data, text(selection, "skin_id")), "cape", find(data, text(selection, "cape_id")), "ids", ids);
  }

  private static JsonArray items(JsonObject data) {
    return data.getAsJsonArray("items");
  }

  private static String text(JsonObject object, String key) {
    JsonElement value = object.get(key);
    // A missing key and a JSON null both give null.
    return value == null || value.isJsonNull() ? null : value.getAsString();
  }

  private Path asset(String sha256) {
    // Only hash-shaped names reach the path, so no other file under assets can be named.
    if (sha256 == null || !sha256.matches("[0-9a-f]{64}")) throw new ApiClient.ApiFailure(404, MISSING);
    return assets.resolve(sha256 + ".png");
  }

  private static JsonObject read(Path file) {
    try {
      // Unreadable or malformed files become the 500 disk failure.
      return Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject()
          : ApiClient.object("revision", 0, "next", 1, "items", new JsonArray(), "selection", new JsonObject());
    } catch (IOException | RuntimeException exception) {
      throw disk();
    }
  }

  /** Written beside the target and moved over it, so a crash never leaves half a file. */
  private static void write(Path file, byte[] content) {
    try {
      Files.createDirectories(file.getParent());
      // Created in the target's own directory so the move stays on one file system and can be
      // atomic.
      Path temporary = Files.createTempFile(file.getParent(), "write-", ".tmp");
      Files.write(temporary, content);
      Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException exception) {
      throw disk();
    }
  }

  private static ApiClient.ApiFailure invalid(String text) {
    return new ApiClient.ApiFailure(400, text);
  }

  private static ApiClient.ApiFailure disk() {
    return new ApiClient.ApiFailure(500, "Não foi possível salvar ou ler a aparência no disco local.");
  }
}
