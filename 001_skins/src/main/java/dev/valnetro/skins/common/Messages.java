/*
 * Loads user-facing message texts from a properties file over built-in Portuguese defaults, and
 * writes the defaults out when the file does not exist yet.
 */
package dev.valnetro.skins.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public final class Messages {
  private final Properties values = new Properties();

  public Messages(Path path) {
    // Defaults are set before loading, so entries in the file override them while keys absent from
    // the file keep their default.
    values.setProperty("saved", "Aparência confirmada pelo backend.");
    values.setProperty("busy", "Aguarde a operação anterior.");
    values.setProperty("unavailable", "Perfil indisponível. A última aparência válida será mantida.");
    values.setProperty("identity", "Identidade não autenticada. Configure a integração de autenticação.");
    values.setProperty("joined", "Perfil sincronizado.");
    values.setProperty("confirm", "Repita com confirm no final para excluir: ");
    values.setProperty("pending", "Importação em processamento. Consulte /skin list e selecione quando estiver pronta.");

    try {
      if (Files.exists(path)) try (var reader = Files.newBufferedReader(path)) { values.load(reader); }
      else {
        Files.createDirectories(path.getParent());
        try (var writer = Files.newBufferedWriter(path)) { values.store(writer, "jdoe's skin manager — messages"); }
      }
    } catch (IOException exception) {
      throw new UncheckedIOException(exception);
    }
  }

  /**
   * An unknown key returns the key itself rather than null.
   */
  public String get(String key) { return values.getProperty(key, key); }
}
