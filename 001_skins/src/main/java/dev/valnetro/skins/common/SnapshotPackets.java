/*
 * Encodes a snapshot once into bridge packet strings and records the subject UUID from its
 * appearance block, or null when there is none.
 */
package dev.valnetro.skins.common;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public final class SnapshotPackets {
  private final UUID subject;
  private final List<String> strings;

  public SnapshotPackets(JsonObject snapshot) {
    this.subject = snapshot.has("appearance")
        ? UUID.fromString(snapshot.getAsJsonObject("appearance").get("minecraft_uuid").getAsString())
        : null;
    this.strings = BridgeMessages.encode(ApiClient.JSON.toJson(snapshot));
  }

  public UUID subject() { return subject; }

  public List<String> strings() { return strings; }

  public List<byte[]> bytes() {
    // Re-encodes the strings as UTF-8 on every call.
    return strings.stream().map(value -> value.getBytes(StandardCharsets.UTF_8)).toList();
  }
}
