/*
 * Tests LocalAppearanceBackend directly against a temporary folder. It checks the validation
 * message for each bad image, name and media type, duplicate names and content, the 100-item
 * limit, delete guards for active or outfit-used items, If-Match revisions, and that the data
 * reads back through a new instance on the same folder. png and sha256 also serve
 * AppearanceRuntimeTest.
 */
package dev.valnetro.skins.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class LocalAppearanceBackendTest {
  /**
   * One actor for every test in the class; each test's fresh TempDir keeps the libraries apart.
   */
  private static final String ACTOR = UUID.randomUUID().toString();
  @TempDir Path dir;

  /**
   * Only pixel (0,0) gets rgb and the rest stays transparent, so a different rgb or size gives
   * different bytes and a different sha256.
   */
  static byte[] png(int width, int height, int rgb) throws IOException {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    image.setRGB(0, 0, rgb);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  private static String failure(Executable call) {
    // Fails the test unless the call throws ApiFailure, and returns that failure's message for
    // comparison.
    return assertThrows(ApiClient.ApiFailure.class, call).getMessage();
  }

  /** Stores the PNG and selects it as a new item; returns the item id. */
  private static String add(AppearanceBackend backend, String kind, String name, byte[] png) {
    String sha256 = LocalAppearanceBackend.sha256(png);
    // The bytes are uploaded first, then the item is created by referencing their hash.
    backend.uploadFile(ACTOR, kind, "classic", sha256, png, "image/png");
    return backend.call("POST", "/assets/ref", ACTOR, ApiClient.object("kind", kind, "name", name, "model", "classic", "sha256", sha256))
        .getAsJsonObject().get("id").getAsString();
  }

  @Test
  void checksImagesNamesAndLimit() throws IOException {
    LocalAppearanceBackend backend = new LocalAppearanceBackend(dir);
    byte[] skin = png(64, 64, 1);
    assertEquals("A skin deve ter 64x32 ou 64x64 pixels.", failure(() -> add(backend, "skins", "a", png(64, 16, 1))));
    assertEquals("A capa deve ter 64x32 pixels (layout Minecraft/elytra).", failure(() -> add(backend, "capes", "a", skin)));
    assertEquals("PNG inválido ou maior que 256 KiB.", failure(() -> add(backend, "skins", "a", "GIF89a....".getBytes())));
    assertEquals("Envie uma imagem PNG.", failure(() -> backend.uploadFile(ACTOR, "skins", "classic", "", skin, "image/gif")));
    String id = add(backend, "skins", "Steve", skin);
    assertEquals("Nome inválido; use 1 a 40 letras, números, espaços, _ ou -.", failure(() -> add(backend, "skins", "a/b", png(64, 32, 2))));
    assertEquals("Já existe um item com esse nome.", failure(() -> add(backend, "skins", "Steve", png(64, 32, 3))));
    // The same content under another name gives back the existing item's id rather than a second
    // item.
    assertEquals(id, add(backend, "skins", "Other", skin));
    // With the one stored skin, 99 outfits bring the library to 100 items, so the next outfit is
    // refused.
    for (int index = 1; index < 100; index++) backend.call("POST", "/outfits", ACTOR, ApiClient.object("name", "o" + index));
    assertEquals("Limite de 100 itens atingido.", failure(() -> backend.call("POST", "/outfits", ACTOR, ApiClient.object("name", "full"))));
  }

  @Test
  void guardsDeletesAndRevisionsAndKeepsData() throws IOException {
    LocalAppearanceBackend backend = new LocalAppearanceBackend(dir);
    String skin = add(backend, "skins", "Steve", png(64, 64, 1));
    String cape = add(backend, "capes", "Red", png(64, 32, 2));
    String outfit = backend.call("POST", "/outfits", ACTOR, ApiClient.object("name", "Look")).getAsJsonObject().get("id").getAsString();
    backend.call("POST", "/items/reset", ACTOR, ApiClient.object("kind", "outfits"));
    // After selecting the outfit, the profile selection holds the skin, cape and outfit ids
    // together.
    backend.call("POST", "/items/select", ACTOR, ApiClient.object("kind", "outfits", "id", outfit));
    JsonObject selection = backend.call("GET", "/profile", ACTOR, null).getAsJsonObject().getAsJsonObject("selection");
    assertEquals(ApiClient.object("skin_id", skin, "cape_id", cape, "outfit_id", outfit), selection);
    // The selected outfit cannot be deleted; resetting outfits clears that selection.
    assertEquals("Desvincule o item ativo antes de excluí-lo.", failure(() -> backend.call("DELETE", "/items/" + outfit, ACTOR, null)));
    backend.call("POST", "/items/reset", ACTOR, ApiClient.object("kind", "outfits"));
    // The cape is still referenced by an outfit, so deleting it is refused.
    assertEquals("Remova este item dos outfits antes de excluí-lo.", failure(() -> backend.call("DELETE", "/items/" + cape, ACTOR, null)));
    // The If-Match value is the current revision. The first delete succeeds with it, which changes
    // the revision, so reusing the same value is refused.
    Map<String, String> revision = Map.of("If-Match", backend.call("GET", "/profile", ACTOR, null).getAsJsonObject().get("revision").getAsString());
    backend.call("DELETE", "/items/" + outfit, ACTOR, null, revision);
    assertEquals("A aparência mudou; carregue novamente.", failure(() -> backend.call("DELETE", "/items/" + cape, ACTOR, null, revision)));
    assertEquals("Item não encontrado na sua biblioteca.", failure(() -> backend.call("DELETE", "/items/" + outfit, ACTOR, null)));
    backend.call("POST", "/items/select", ACTOR, ApiClient.object("kind", "skins", "id", skin, "model", "slim"));

    // A new instance on the same folder sees the slim model and the remaining cape, so the state
    // is persisted to disk.
    JsonObject profile = new LocalAppearanceBackend(dir).call("GET", "/profile", ACTOR, null).getAsJsonObject();
    assertEquals("slim", profile.getAsJsonObject("skin").get("model").getAsString());
    assertEquals("[\"" + cape + "\"]", profile.getAsJsonObject("ids").get("capes").toString());
  }
}
