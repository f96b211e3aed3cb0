/*
 * Tracks the last signed skin texture applied per subject and runs a protocol update only when a
 * profile's texture value or signature differs from it.
 */
package dev.valnetro.skins.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class SignedTextureUpdates {
  private record Texture(String value, String signature) { }

  private final Map<UUID, Texture> applied = new HashMap<>();

  public boolean applyIfChanged(UUID subject, JsonObject profile, Runnable protocolUpdate) {
    Texture texture = texture(profile);
    // A missing texture counts as null, so a subject with no record and a profile without a
    // texture triggers nothing.
    if (Objects.equals(applied.get(subject), texture)) return false;
    protocolUpdate.run();
    // The record changes only after the update runs, so if it throws, the next call compares
    // against the old texture and retries.
    if (texture == null) applied.remove(subject);
    else applied.put(subject, texture);
    return true;
  }

  public void forget(UUID subject) {
    applied.remove(subject);
  }

  public void clear() {
    applied.clear();
  }

  private static Texture texture(JsonObject profile) {
    JsonElement rawSkin = profile.get("skin");
    if (rawSkin == null || !rawSkin.isJsonObject()) return null;
    JsonElement rawTextures = rawSkin.getAsJsonObject().get("textures");
    if (rawTextures == null || !rawTextures.isJsonObject()) return null;
    JsonObject textures = rawTextures.getAsJsonObject();
    String value = string(textures.get("value"));
    String signature = string(textures.get("signature"));
    return value != null && signature != null ? new Texture(value, signature) : null;
  }

  private static String string(JsonElement value) {
    if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) return null;
    String text = value.getAsString();
    // Empty strings count as absent, so a texture needs both a non-empty value and a non-empty
    // signature.
    return text.isEmpty() ? null : text;
  }
}
