/*
 * Picks the backend for a configured mode: local storage under the runtime directory, or the HTTP
 * client.
 */
package dev.valnetro.skins.common;

import java.nio.file.Path;
import java.util.Locale;

public final class AppearanceBackends {
  private AppearanceBackends() { }

  public static AppearanceBackend open(Path runtimeDirectory, String mode, String baseUrl, String apiKey) {
    // A null or blank mode selects local, and trimming plus root-locale lowercasing make " HTTP "
    // match http; any other value is rejected.
    String normalized = mode == null ? "local" : mode.trim().toLowerCase(Locale.ROOT);
    return switch (normalized) {
      case "", "local" -> new LocalAppearanceBackend(runtimeDirectory);
      case "http" -> new ApiClient(baseUrl == null ? "" : baseUrl, apiKey == null ? "" : apiKey);
      default -> throw new IllegalArgumentException("backend-mode deve ser local ou http.");
    };
  }
}
