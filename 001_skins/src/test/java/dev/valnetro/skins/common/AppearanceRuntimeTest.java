/*
 * Drives AppearanceRuntime end to end against a LocalAppearanceBackend in a temporary folder,
 * wrapped so that each call and upload is counted and can be held behind a latch. start builds the
 * runtime and joins one player, and unless the backend is held it waits until the runtime is idle.
 * The tests then feed bridge JSON through send or chat commands through runtime.command.
 * Assertions read the texts the port recorded in said and the JSON it recorded in sent. last scans
 * sent from newest to oldest, so each check sees the latest message that carries a given key. The
 * tests cover the identity gate, refusal while busy, the bridge handshake, uploads, paging,
 * library management and temporary account looks.
 */
package dev.valnetro.skins.common;

import static dev.valnetro.skins.common.LocalAppearanceBackendTest.png;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppearanceRuntimeTest {
  private final UUID id = UUID.randomUUID();
  /**
   * Copy-on-write lists, because the port is called from the runtime's worker thread while the
   * test thread reads.
   */
  private final List<String> said = new CopyOnWriteArrayList<>();
  private final List<JsonObject> sent = new CopyOnWriteArrayList<>();
  /**
   * Counts call and uploadFile only; content is neither counted nor held.
   */
  private final AtomicInteger calls = new AtomicInteger();
  /**
   * A count of one, released at once by start unless the backend is held, in which case the test
   * releases it.
   */
  private final CountDownLatch hold = new CountDownLatch(1);
  private Messages messages;
  private AppearanceRuntime runtime;
  @TempDir Path dir;

  /** Joins the player; a held backend blocks every call until hold is released. */
  private void start(boolean verified, boolean authenticated, boolean held) {
    LocalAppearanceBackend local = new LocalAppearanceBackend(dir.resolve("data"));
    // Released before the join so that the join's backend call does not block.
    if (!held) hold.countDown();
    AppearanceBackend backend = new AppearanceBackend() {
      @Override public JsonElement call(String method, String path, String actor, JsonElement body, Map<String, String> headers) {
        calls.incrementAndGet();
        // Every held call waits here, and an interrupt surfaces as an IllegalStateException.
        try { hold.await(); } catch (InterruptedException exception) { throw new IllegalStateException(exception); }
        return local.call(method, path, actor, body, headers);
      }
      @Override public byte[] content(String actor, String encodedId, int expected) { return local.content(actor, encodedId, expected); }
      @Override public JsonElement uploadFile(String actor, String kind, String model, String sha256, byte[] content, String mediaType) {
        calls.incrementAndGet();
        return local.uploadFile(actor, kind, model, sha256, content, mediaType);
      }
      // verified comes from start's first argument; authenticated is passed separately to the
      // runtime, so the tests can combine the two.
      @Override public boolean requiresVerifiedIdentity() { return verified; }
      @Override public boolean supportsAssetReferences() { return true; }
    };
    AppearanceRuntime.Port port = new AppearanceRuntime.Port() {
      // apply and log are ignored. snapshot and broadcast both land in sent, so the assertions
      // never tell them apart.
      @Override public void apply(UUID player, JsonObject profile) { }
      @Override public void message(UUID player, String text) { said.add(text); }
      @Override public void snapshot(UUID player, JsonObject data) { sent.add(data); }
      @Override public void broadcast(Collection<UUID> recipients, JsonObject data) { sent.add(data); }
      @Override public void log(String text) { }
    };
    messages = new Messages(dir.resolve("messages.properties"));
    runtime = new AppearanceRuntime(backend, port, messages, authenticated, dir.resolve("temporary"));
    runtime.join(id, "Ana");
    // A held start cannot wait for idle, because the join stays blocked until hold is released.
    if (!held) until(runtime::idle);
  }

  @AfterEach
  void close() {
    runtime.close();
  }

  /**
   * Busy-polls for up to 5 seconds and fails the test when the time runs out.
   */
  private static void until(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 5_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) fail("timed out");
      Thread.onSpinWait();
    }
  }

  /** Sends a bridge message and waits for the runtime to finish it. */
  private void send(String json) {
    runtime.clientMessage(id, json);
    until(runtime::idle);
  }

  private JsonObject last(String key) {
    // List.reversed is a newest-first view, so the latest message carrying the key wins. fail
    // throws, and its generic return type lets the method compile.
    for (JsonObject message : sent.reversed()) if (message.has(key)) return message;
    return fail("no " + key);
  }

  private void upload(String kind, byte[] png, String request) {
    // Always named "Meu" in the classic model with apply true, so the uploaded item also becomes
    // the worn look.
    send("{\"upload\":{\"kind\":\"" + kind + "\",\"name\":\"Meu\",\"model\":\"classic\",\"file\":\""
        + Base64.getEncoder().encodeToString(png) + "\",\"apply\":true},\"request_id\":\"" + request + "\"}");
  }

  private String uploaded(byte[] png) {
    upload("skins", png, "u");
    // Uses request id "u", so the upload's reply can be found by its uploaded key.
    return last("uploaded").getAsJsonObject("uploaded").get("id").getAsString();
  }

  private long temporaryFiles() throws IOException {
    // Walks the temporary folder recursively; the try closes the stream that Files.walk opens.
    try (Stream<Path> files = Files.walk(dir.resolve("temporary"))) {
      return files.filter(file -> file.toString().endsWith(".png")).count();
    }
  }

  @Test
  void unauthenticatedIdentityMakesNoBackendCall() {
    // The backend requires a verified identity but the player is not authenticated. The page
    // request must end in the identity message and error without one backend call.
    start(true, false, false);
    send("{\"kind\":\"skins\",\"page\":0}");
    assertEquals(List.of(messages.get("identity")), said);
    assertEquals(ApiClient.object("error", messages.get("identity"), "retryable", false), last("error"));
    assertEquals(0, calls.get());
  }

  @Test
  void oneOperationAtATimeAndDeleteAsksConfirm() {
    start(false, true, true);
    // With the join blocked, the list command gets the busy text, and the asset_ref gets a
    // retryable busy error carrying its request id. The capes page is queued rather than refused.
    // Delete without "confirm" only asks for confirmation, appending the command to repeat.
    runtime.command(id, "skin", new String[] {"list"});
    runtime.clientMessage(id, "{\"asset_ref\":{\"kind\":\"skins\",\"sha256\":\"00\"},\"request_id\":\"r1\"}");
    runtime.clientMessage(id, "{\"kind\":\"capes\",\"page\":0}");
    runtime.command(id, "skin", new String[] {"delete", "s1"});
    assertEquals(List.of(messages.get("busy"), messages.get("confirm") + "/skin delete s1 confirm"), said);
    assertEquals(ApiClient.object("error", messages.get("busy"), "retryable", true, "request_id", "r1"), last("error"));
    // The join's backend call starts on its own thread; the rest were refused before reaching the backend.
    until(() -> calls.get() > 0);
    // Exactly one call, the join's own: none of the later requests reached the backend.
    assertEquals(1, calls.get());
    hold.countDown();
    // The page asked for while busy follows the join.
    until(() -> sent.stream().anyMatch(message -> message.has("rows")));
    assertTrue(said.contains(messages.get("joined")));
  }

  @Test
  void bridgeHandshakeUploadAndPage() throws IOException {
    start(false, true, false);
    // The hello reply lists the capability flags. server_session varies between runs, so only its
    // length is checked, and it is removed before the exact comparison.
    send("{\"hello\":1}");
    JsonObject sync = last("local_sync");
    assertTrue(sync.get("server_session").getAsString().length() <= 128);
    sync.remove("server_session");
    assertEquals(ApiClient.object("local_sync", 1, "asset_refs", 1, "account_selection", 1, "account_temporary", 1, "library_management", 1), sync);

    byte[] skin = png(64, 64, 7);
    String sha256 = LocalAppearanceBackend.sha256(skin);
    // A reference to content the backend does not hold is answered with asset_required, echoing
    // the kind, the sha256 and the request id.
    send("{\"asset_ref\":{\"kind\":\"skins\",\"name\":\"Meu\",\"model\":\"classic\",\"sha256\":\"" + sha256 + "\"},\"request_id\":\"r1\"}");
    assertEquals(ApiClient.object("asset_required", ApiClient.object("kind", "skins", "sha256", sha256), "request_id", "r1"), last("asset_required"));
    String item = uploaded(skin);
    assertEquals(ApiClient.object("uploaded", ApiClient.object("kind", "skins", "id", item), "request_id", "u"), last("uploaded"));
    String image = Base64.getEncoder().encodeToString(skin);
    // Because the upload had apply set, the appearance carries the same PNG bytes in Base64.
    assertEquals(image, last("appearance").getAsJsonObject("appearance").getAsJsonObject("skin").get("image_data").getAsString());

    send("{\"kind\":\"skins\",\"page\":0}");
    JsonObject snapshot = last("rows");
    JsonObject row = snapshot.getAsJsonArray("rows").get(0).getAsJsonObject();
    // The single row reports the uploaded id, the name, the classic model, ready, renderable and
    // the content hash. catalog equals rows, and the profile selects the item.
    assertEquals(List.of(item, "Meu", "classic", "ready", "true", sha256),
        Stream.of("id", "name", "model", "status", "renderable", "sha256").map(key -> row.get(key).getAsString()).toList());
    assertEquals(1, snapshot.get("total").getAsInt());
    assertEquals(snapshot.get("rows"), snapshot.get("catalog"));
    assertEquals(item, snapshot.getAsJsonObject("profile").getAsJsonObject("selection").get("skin_id").getAsString());
    assertEquals(ApiClient.object("kind", "skins", "id", item, "sha256", sha256, "image_data", image), last("asset_image").get("asset_image"));

    upload("skins", png(64, 16, 1), "r3");
    // A 64x16 skin is rejected with the size message as a non-retryable error tied to request r3.
    assertEquals(ApiClient.object("error", "A skin deve ter 64x32 ou 64x64 pixels.", "retryable", false, "request_id", "r3"), last("error"));
  }

  @Test
  void libraryManagementAndTemporaryAccountLook() throws IOException {
    start(false, true, false);
    byte[] skin = png(64, 64, 7);
    String item = uploaded(skin);
    send("{\"library_manage\":{\"kind\":\"skins\",\"action\":\"rename\",\"id\":\"" + item + "\",\"name\":\"Nova\"},\"request_id\":\"m1\"}");
    // The rename is acknowledged, and the later list prints "id - new name" as the last said line.
    assertEquals(ApiClient.object("library_managed", ApiClient.object("kind", "skins", "action", "rename"), "request_id", "m1"), last("library_managed"));
    runtime.command(id, "skin", new String[] {"list"});
    until(runtime::idle);
    assertEquals(item + " - Nova", said.getLast());
    send("{\"library_manage\":{\"kind\":\"skins\",\"action\":\"delete\",\"id\":\"" + item + "\"},\"request_id\":\"m2\"}");
    // The renamed item is still worn from the upload, so deleting it by id is refused.
    assertEquals("Desvincule o item ativo antes de excluí-lo.", last("error").get("error").getAsString());

    send("{\"account_select\":{\"kind\":\"skins\",\"model\":\"slim\",\"file\":\"" + Base64.getEncoder().encodeToString(png(64, 64, 9))
        + "\"},\"request_id\":\"a1\"}");
    assertEquals(ApiClient.object("account_selected", ApiClient.object("kind", "skins"), "request_id", "a1"), last("account_selected"));
    assertEquals(1, temporaryFiles());
    JsonObject look = last("appearance").getAsJsonObject("appearance").getAsJsonObject("skin");
    assertTrue(look.get("temporary").getAsBoolean() && look.get("model").getAsString().equals("slim"));
    // The account choice cleared the server skin, so its local copy can go by content.
    send("{\"library_manage\":{\"kind\":\"skins\",\"action\":\"delete\",\"sha256\":\"" + LocalAppearanceBackend.sha256(skin)
        + "\",\"model\":\"classic\"},\"request_id\":\"m3\"}");
    assertTrue(last("library_managed").has("library_managed"));
    runtime.command(id, "skin", new String[] {"list"});
    until(runtime::idle);
    assertEquals("Nenhum item.", said.getLast());
    // Leaving removes the player's temporary PNG.
    runtime.leave(id);
    assertEquals(0, temporaryFiles());
  }
}
