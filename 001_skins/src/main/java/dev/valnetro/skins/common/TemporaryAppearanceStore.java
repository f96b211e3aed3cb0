/*
 * Keeps validated skin and cape PNGs as files in a private temporary directory for the life of a
 * session. validate checks kind, model, size, signature and decoded dimensions. put stores bytes
 * under an id derived from connection, kind, model and content hash, and content reads them back
 * only while the store is open and only from this store's directory. close deletes the files and
 * the directory and makes further puts fail.
 */
package dev.valnetro.skins.common;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

final class TemporaryAppearanceStore implements AutoCloseable {
  /**
   * The 256 KiB cap applies both when validating and when reading a stored file back.
   */
  private static final int MAX_PNG = 256 * 1024;
  private final Path directory;
  private boolean closed;

  record Asset(String id, String kind, String model, String hash, Path file) {
    JsonObject metadata() {
      return ApiClient.object(
          "id", id,
          "source", "temporary",
          "sha256", hash,
          "model", model,
          "name", "Conta",
          "status", "ready",
          "renderable", true,
          "temporary", true);
    }
  }

  TemporaryAppearanceStore(Path parent) {
    try {
      // Without a parent the system temp location is used; otherwise a fresh session- directory is
      // created under the parent.
      if (parent == null) directory = Files.createTempDirectory("asm-account-");
      else {
        Files.createDirectories(parent);
        directory = Files.createTempDirectory(parent, "session-");
      }
    } catch (IOException exception) {
      throw new IllegalStateException("Não foi possível iniciar o armazenamento temporário.", exception);
    }
  }

  static void validate(byte[] png, String kind, String model) {
    // The first eight bytes must be the PNG file signature.
    if (!Set.of("skins", "capes").contains(kind)
        || !Set.of("classic", "slim").contains(model)
        || png == null || png.length < 24 || png.length > MAX_PNG
        || ByteBuffer.wrap(png).getLong() != 0x89504E470D0A1A0AL)
      throw new IllegalArgumentException("PNG temporário inválido.");
    // After the header checks, ImageIO decodes the image; setting the input to seek forward only
    // and ignore metadata keeps reading to a single pass.
    try (MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(png))) {
      Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
      if (!readers.hasNext()) throw new IOException("PNG required");
      ImageReader reader = readers.next();
      try {
        reader.setInput(input, true, true);
        int width = reader.getWidth(0);
        int height = reader.getHeight(0);
        // Width must be 64, and height 32 is accepted for either kind while 64 is accepted only
        // for skins, so a 64x64 cape fails.
        if (!"png".equalsIgnoreCase(reader.getFormatName()) || width != 64
            || height != 32 && (!kind.equals("skins") || height != 64)) throw new IOException("Invalid dimensions");
        // Reading the full image catches corrupt pixel data that the header alone would not
        // reveal.
        if (reader.read(0) == null) throw new IOException("Invalid pixels");
      } finally {
        reader.dispose();
      }
    } catch (IOException exception) {
      throw new IllegalArgumentException("PNG temporário inválido.", exception);
    }
  }

  synchronized Asset put(String connection, String kind, String model, byte[] png) {
    if (closed) throw new IllegalStateException("Armazenamento temporário encerrado.");
    try {
      String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
      // The id is a name-based UUID, so the same connection, kind, model and bytes always map to
      // the same file.
      String id = UUID.nameUUIDFromBytes((connection + ":" + kind + ":" + model + ":" + hash)
          .getBytes(StandardCharsets.US_ASCII)).toString();
      Path file = directory.resolve(id + ".png");
      // An existing file already holds the same input, so it is reused; CREATE_NEW would otherwise
      // fail on it.
      if (!Files.exists(file)) Files.write(file, png, StandardOpenOption.CREATE_NEW);
      return new Asset(id, kind, model, hash, file);
    } catch (Exception exception) {
      throw new IllegalStateException("Não foi possível salvar o PNG temporário.", exception);
    }
  }

  synchronized byte[] content(Asset asset) {
    try {
      // Rejects reads after close, files outside this store's directory and oversized files, all
      // reported as a 503 failure.
      if (closed || !asset.file().getParent().equals(directory) || Files.size(asset.file()) > MAX_PNG)
        throw new IOException("Missing temporary PNG");
      return Files.readAllBytes(asset.file());
    } catch (IOException exception) {
      throw new ApiClient.ApiFailure(503, "Imagem temporária indisponível.");
    }
  }

  synchronized void remove(Asset asset) {
    // Deletion errors are ignored, so a leftover file stays until close lists and deletes the
    // directory.
    try { Files.deleteIfExists(asset.file()); } catch (IOException ignored) { }
  }

  @Override
  public synchronized void close() {
    if (closed) return;
    // The store is marked closed first so put fails from here on, and deletion failures are
    // ignored so close never throws.
    closed = true;
    try (Stream<Path> files = Files.list(directory)) {
      files.forEach(file -> { try { Files.deleteIfExists(file); } catch (IOException ignored) { } });
    } catch (IOException ignored) { }
    try { Files.deleteIfExists(directory); } catch (IOException ignored) { }
  }
}
