/*
 * Turns translation keys, failures, server messages and JSON rows into display text through the
 * game's I18n lookup.
 */
package dev.valnetro.skins.client;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.http.HttpTimeoutException;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;

final class UiText {
    private static final String PREFIX = "arthous_skins_ui.";
    /**
     * Server messages are matched by exact text, so any other wording falls back to
     * error.server_rejected in serverError.
     */
    private static final Map<String, String> SERVER_ERRORS = Map.ofEntries(
            Map.entry("Remova este item dos outfits antes de excluí-lo.", "error.item_in_outfit"),
            Map.entry("Desvincule o item do outfit antes de excluí-lo.", "error.item_in_outfit"),
            Map.entry("Desvincule o item ativo antes de excluí-lo.", "error.item_active"),
            Map.entry("Já existe um item com esse nome.", "error.name_exists"),
            Map.entry("Limite de 100 itens atingido.", "error.library_full"),
            Map.entry("Item não encontrado na sua biblioteca.", "error.item_missing"),
            Map.entry("A aparência mudou; carregue novamente.", "error.appearance_changed"),
            Map.entry("Nome inválido; use 1 a 40 letras, números, espaços, _ ou -.", "error.invalid_name"),
            Map.entry("Nome inválido. Use 1-40 caracteres (letras, números, espaço, _ ou -).", "error.invalid_name"),
            Map.entry("A skin deve ter 64x32 ou 64x64 pixels.", "error.skin_dimensions"),
            Map.entry("A capa deve ter 64x32 pixels (layout Minecraft/elytra).", "error.cape_dimensions"),
            Map.entry("PNG inválido ou maior que 256 KiB.", "error.png_size"),
            Map.entry("Envie uma imagem PNG.", "error.png_required"),
            Map.entry("PNG inválido.", "error.png_invalid"),
            Map.entry("Não foi possível salvar ou ler a aparência no disco local.", "error.server_storage")
    );

    private UiText() {}

    static String get(String key, Object... arguments) {
        return I18n.get(key, arguments);
    }

    static String resolve(String value) {
        // Null becomes empty, prefixed values are translated, and anything else is shown
        // unchanged.
        return value != null && value.startsWith(PREFIX) ? get(value) : value == null ? "" : value;
    }

    static String error(Throwable failure) {
        // Searches the cause chain for the first translatable message or HTTP timeout, while the
        // IOException check below looks only at the outer failure.
        for (Throwable current = failure; current != null; current = current.getCause()) {
            if (current instanceof ClientMessages.Translatable localized) {
                return get(localized.key(), localized.arguments());
            }
            if (current instanceof HttpTimeoutException) return get(PREFIX + "error.timeout");
        }
        if (failure instanceof IOException) return get(PREFIX + "error.file_access");
        return get(PREFIX + "error.operation_failed");
    }

    static String serverError(String response) {
        // Returns a key, not translated text, and a prefixed key passes through only if a
        // translation exists for it.
        if (response != null && response.startsWith(PREFIX) && I18n.exists(response)) return response;
        // A null response maps through the empty string to the server_rejected default.
        return PREFIX + SERVER_ERRORS.getOrDefault(response == null ? "" : response, "error.server_rejected");
    }

    static String rowName(JsonObject row) {
        if (row.has("name_key")) {
            String key = row.get("name_key").getAsString();
            // A name_key without the prefix or without a translation falls back to the plain name,
            // then to an empty string.
            if (key.startsWith(PREFIX) && I18n.exists(key)) return get(key);
        }
        return row.has("name") ? row.get("name").getAsString() : "";
    }
}
