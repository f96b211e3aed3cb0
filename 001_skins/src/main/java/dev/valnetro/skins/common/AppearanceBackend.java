/*
 * Abstracts an appearance backend: a generic JSON call addressed by method, path and acting
 * identity, raw content fetch, file upload, two capability flags, and a close that does nothing
 * unless overridden.
 */
package dev.valnetro.skins.common;

import com.google.gson.JsonElement;

import java.util.Map;

public interface AppearanceBackend extends AutoCloseable {
  JsonElement call(String method, String path, String actor, JsonElement body, Map<String, String> headers);

  /**
   * Convenience overload that sends no extra headers.
   */
  default JsonElement call(String method, String path, String actor, JsonElement body) {
    return call(method, path, actor, body, Map.of());
  }

  byte[] content(String actor, String encodedId, int expected);

  JsonElement uploadFile(String actor, String kind, String model, String sha256, byte[] content, String mediaType);

  default boolean requiresVerifiedIdentity() { return true; }

  default boolean supportsAssetReferences() { return false; }

  @Override default void close() { }
}
