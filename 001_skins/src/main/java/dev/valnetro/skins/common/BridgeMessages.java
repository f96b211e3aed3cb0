/*
 * Splits large JSON messages into Base64 fragments that fit the packet limit, and reassembles them
 * on the receiving side. encode is stateless. Each instance reassembles one message at a time
 * through accept, keeping the id, expected count, next index, start time and buffered bytes until
 * one of three things happens: the last fragment arrives, the partial message expires, or an error
 * clears it. Fragments must arrive in order from index zero, and the joined bytes must form valid
 * UTF-8.
 */
package dev.valnetro.skins.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public final class BridgeMessages {
  /**
   * Messages at or under this UTF-8 size are sent unsplit, and accept rejects any packet larger
   * than this.
   */
  public static final int MAX_PACKET_BYTES = 30_000;
  public static final int MAX_MESSAGE_BYTES = 1_048_576;
  private static final int CHUNK_BYTES = 16_384;
  /**
   * 64 chunks of 16,384 bytes equal exactly the 1,048,576-byte message cap.
   */
  private static final int MAX_CHUNKS = 64;
  private static final long EXPIRY_MILLIS = 30_000;
  private String id;
  private int count;
  private int next;
  private long started;
  private ByteArrayOutputStream bytes;

  public static List<String> encode(String json) {
    byte[] utf8 = json.getBytes(StandardCharsets.UTF_8);
    if (utf8.length > MAX_MESSAGE_BYTES) throw new IllegalArgumentException("Bridge message too large");
    if (utf8.length <= MAX_PACKET_BYTES) return List.of(json);
    String packetId = UUID.randomUUID().toString();
    // Ceiling division: a 40,000-byte message gives (40,000 + 16,383) / 16,384 = 3 chunks of
    // 16,384, 16,384 and 7,232 bytes.
    int chunks = (utf8.length + CHUNK_BYTES - 1) / CHUNK_BYTES;
    ArrayList<String> packets = new ArrayList<>(chunks);
    for (int index = 0; index < chunks; index++) {
      int offset = index * CHUNK_BYTES;
      int end = Math.min(offset + CHUNK_BYTES, utf8.length);
      JsonObject fragment = new JsonObject();
      fragment.addProperty("id", packetId);
      fragment.addProperty("index", index);
      fragment.addProperty("count", chunks);
      fragment.addProperty("data", Base64.getEncoder()
          .encodeToString(Arrays.copyOfRange(utf8, offset, end)));
      JsonObject packet = new JsonObject();
      packet.add("fragment", fragment);
      packets.add(packet.toString());
    }
    return List.copyOf(packets);
  }

  public String accept(String packet, long now) {
    try {
      if (packet.getBytes(StandardCharsets.UTF_8).length > MAX_PACKET_BYTES)
        throw new IllegalArgumentException("Bridge packet too large");
      JsonElement root = JsonParser.parseString(packet);
      // Anything that is not an object with a fragment key is an ordinary message and is returned
      // unchanged.
      if (!root.isJsonObject() || !root.getAsJsonObject().has("fragment")) return packet;
      JsonObject outer = root.getAsJsonObject();
      if (outer.size() != 1 || !outer.get("fragment").isJsonObject())
        throw new IllegalArgumentException("Invalid bridge fragment");
      JsonObject fragment = outer.getAsJsonObject("fragment");
      if (fragment.size() != 4) throw new IllegalArgumentException("Invalid bridge fragment");
      String packetId = string(fragment, "id");
      // Round-tripping through UUID rejects ids that are not in canonical lowercase hyphenated
      // form.
      if (!UUID.fromString(packetId).toString().equals(packetId))
        throw new IllegalArgumentException("Invalid bridge fragment id");
      int index = integer(fragment, "index");
      int chunks = integer(fragment, "count");
      if (chunks < 2 || chunks > MAX_CHUNKS || index < 0 || index >= chunks)
        throw new IllegalArgumentException("Invalid bridge fragment count");
      String encoded = string(fragment, "data");
      // Caps the encoded text before decoding at (16,384 + 2) / 3 * 4 = 21,848 characters, the
      // Base64 length of one full chunk.
      if (encoded.length() > ((CHUNK_BYTES + 2) / 3) * 4)
        throw new IllegalArgumentException("Bridge fragment too large");
      byte[] chunk = Base64.getDecoder().decode(encoded);
      // Every fragment except the last must be exactly one full chunk, which matches what encode
      // produces.
      if (chunk.length == 0 || chunk.length > CHUNK_BYTES || (index < chunks - 1 && chunk.length != CHUNK_BYTES))
        throw new IllegalArgumentException("Invalid bridge fragment size");
      // A partial message older than 30 seconds is dropped before this fragment is handled, and so
      // is one whose start lies in the future because the clock moved back.
      if (bytes != null && (now < started || now - started > EXPIRY_MILLIS)) clear();
      if (index == 0) {
        if (bytes != null) throw new IllegalArgumentException("Bridge message already in progress");
        id = packetId;
        count = chunks;
        next = 0;
        started = now;
        bytes = new ByteArrayOutputStream();
      }
      // A fragment that does not continue the current message in id, count and next index aborts
      // it, because the catch below clears the state.
      if (bytes == null || !packetId.equals(id) || chunks != count || index != next)
        throw new IllegalArgumentException("Out-of-order bridge fragment");
      if (bytes.size() + chunk.length > MAX_MESSAGE_BYTES)
        throw new IllegalArgumentException("Bridge message too large");
      bytes.writeBytes(chunk);
      next++;
      // Null tells the caller that more fragments are expected.
      if (next < count) return null;
      byte[] complete = bytes.toByteArray();
      clear();
      // Strict decoding throws on malformed UTF-8 instead of substituting replacement characters.
      return StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(complete))
          .toString();
    } catch (Exception exception) {
      clear();
      throw new IllegalArgumentException("Invalid bridge message", exception);
    }
  }

  private static String string(JsonObject row, String key) {
    JsonElement value = row.get(key);
    if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
      throw new IllegalArgumentException("Invalid bridge fragment " + key);
    return value.getAsString();
  }

  private static int integer(JsonObject row, String key) {
    JsonElement value = row.get(key);
    // The number's text must be one to three digits, which rejects negatives, fractions and
    // exponents before getAsInt.
    if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
        || !value.getAsString().matches("[0-9]{1,3}"))
      throw new IllegalArgumentException("Invalid bridge fragment " + key);
    return value.getAsInt();
  }

  public void clear() {
    id = null;
    count = 0;
    next = 0;
    started = 0;
    bytes = null;
  }
}
