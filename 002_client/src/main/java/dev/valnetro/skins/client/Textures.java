/*
 * Keeps the client's textures for player looks and wardrobe card thumbnails. Each one is keyed by
 * the SHA-256 of its PNG, so an image is registered once however many players or cards use it.
 * Server appearance messages fill the per-player looks. Card rows get their texture from inline
 * image data, from a background fetch of an image URL, or from a server asset message. skin, cape
 * and model answer renderers by laying the worn card over the server look; that card is the
 * wardrobe preview set by preview(), or one swapped in for a single renderModel() call. clear()
 * releases every registered texture and empties all state.
 */
package dev.valnetro.skins.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;

/**
 * Textures of players' looks and of wardrobe cards, on the client thread. Each PNG is registered
 * once as "arthous_skins_ui:appearance/<sha256 of the PNG>" and released by clear().
 */
public final class Textures {
    /**
     * Null fields mean that part has no texture; model is null exactly when skin is null, and
     * otherwise "slim" or "classic".
     */
    private record Look(String skin, String cape, String model) {}

    /** Texture id → whether it is a skin (else a cape). */
    private static final Map<String, Boolean> textures = new HashMap<>();
    /** Card row id → texture id. */
    private static final Map<String, String> rows = new HashMap<>();
    /**
     * The server look per player, replaced whole by each appearance() message for that UUID.
     */
    private static final Map<UUID, Look> players = new HashMap<>();
    /**
     * Row ids whose image_url fetch has started; an id stays here after a failed fetch until
     * clear(), so it is not fetched again.
     */
    private static final Set<String> fetching = new HashSet<>();
    // The card a player wears over the look above: the wardrobe's preview, or a card being drawn.
    private static UUID wearer;
    private static JsonObject wornRow;
    private static String wornKind;

    private Textures() {}

    /** Null when the PNG cannot be read. */
    private static String register(byte[] png, boolean skin) {
        try {
            // The id depends only on the bytes, so the same PNG sent for two players or two cards
            // is registered once and shared; the skin flag is overwritten by the latest caller.
            String id = "arthous_skins_ui:appearance/"
                    + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
            if (!textures.containsKey(id)) ClientVersion.register(id, png);
            textures.put(id, skin);
            return id;
        } catch (Exception e) {
            // A failed digest or registration gives null, which card() and appearance() treat as
            // no texture.
            return null;
        }
    }

    private static String register(JsonObject o, boolean skin) {
        // Base64 decoding runs before the try in register(byte[]), so a malformed image_data
        // string throws to the caller instead of giving null.
        return register(Base64.getDecoder().decode(o.get("image_data").getAsString()), skin);
    }

    static String model(JsonObject o) {
        JsonElement m = o.get("model");
        // Only the exact string "slim" gives slim; a missing key, JSON null, an object or any
        // other string gives "classic".
        return m != null && m.isJsonPrimitive() && m.getAsString().equals("slim") ? "slim" : "classic";
    }

    static void appearance(JsonObject o) {
        UUID id = UUID.fromString(o.get("minecraft_uuid").getAsString());
        String skin = o.has("skin") ? register(o.getAsJsonObject("skin"), true) : null;
        String cape = o.has("cape") ? register(o.getAsJsonObject("cape"), false) : null;
        // A look whose skin and cape are both absent or both fail to register is dropped, so
        // skin(), cape() and model() give null for that player.
        if (skin == null && cape == null) players.remove(id);
        else players.put(id, new Look(skin, cape, skin == null ? null : model(o.getAsJsonObject("skin"))));
    }

    static void serverAsset(JsonObject o) {
        // Any kind other than "capes" counts as a skin.
        card(o.get("id").getAsString(), register(o, !o.get("kind").getAsString().equals("capes")));
    }

    private static void card(String row, String id) {
        if (id != null) rows.put(row, id);
    }

    static String rowTexture(JsonObject row) {
        return rows.get(row.get("id").getAsString());
    }

    /**
     * Local cards bring image_data, account cards an image_url fetched once; server cards come by
     * serverAsset.
     */
    static void thumbnail(JsonObject row, String kind) {
        String key = row.get("id").getAsString();
        boolean skin = !kind.equals("capes");
        // A row that already has a texture is never loaded again; a row whose inline image failed
        // is tried again on the next call, since card() stored nothing for it.
        if (rows.containsKey(key)) return;
        if (row.has("image_data")) card(key, register(row, skin));
        else if (row.has("image_url") && fetching.add(key)) {
            String url = row.get("image_url").getAsString();
            Thread.startVirtualThread(() -> {
                try {
                    byte[] png = AccountApi.readTexture(url, !skin);
                    // Registration is handed back to the client thread because the maps here are
                    // plain HashMaps used from that thread.
                    Minecraft.getInstance().execute(() -> card(key, register(png, skin)));
                } catch (Exception ignored) {
                    // The card stays without a picture.
                }
            });
        }
    }

    static void drawThumbnail(GuiGraphics g, JsonObject row, int x, int y, int size) {
        String id = rowTexture(row);
        if (id != null) ClientVersion.thumbnail(g, id, x, y, size, textures.get(id));
    }

    static void preview(JsonObject row, String kind) {
        var player = Minecraft.getInstance().player;
        // Without a local player the wearer is null, so look() never applies the card.
        wearer = player == null ? null : player.getUUID();
        wornRow = row;
        wornKind = kind;
    }

    static void stopPreview() {
        wearer = null;
        wornRow = null;
    }

    /** Draws the player wearing the card, then puts the wardrobe's preview back. */
    static void renderModel(GuiGraphics g, JsonObject row, String kind, int x, int y, int right, int bottom,
                            int scale, int mouseX, int mouseY, LivingEntity player) {
        // The wardrobe's preview is saved so that skin(), cape() and model() answer for this
        // player and row during the draw, then restored in finally even if drawing throws.
        UUID previewWearer = wearer;
        JsonObject previewRow = wornRow;
        String previewKind = wornKind;
        wearer = player.getUUID();
        wornRow = row;
        wornKind = kind;
        try {
            ClientVersion.preview(g, x, y, right, bottom, scale, mouseX, mouseY, player);
        } finally {
            wearer = previewWearer;
            wornRow = previewRow;
            wornKind = previewKind;
        }
    }

    /** The server's look, with the worn card's skin (and its model) or cape over it. */
    private static Look look(UUID player) {
        Look base = players.get(player);
        // A worn row with no registered texture yet leaves the server look untouched.
        String card = player.equals(wearer) && wornRow != null ? rowTexture(wornRow) : null;
        if (card == null) return base;
        if (base == null) base = new Look(null, null, null);
        // Example: base Look(skinA, capeB, "slim") with a worn skins card whose row has no model
        // gives Look(card, capeB, "classic"); a worn capes card gives Look(skinA, card, "slim").
        return wornKind.equals("capes") ? new Look(base.skin, card, base.model) : new Look(card, base.cape, model(wornRow));
    }

    public static String skin(UUID player) {
        Look look = look(player);
        return look == null ? null : look.skin;
    }

    public static String cape(UUID player) {
        Look look = look(player);
        return look == null ? null : look.cape;
    }

    public static String model(UUID player) {
        Look look = look(player);
        return look == null ? null : look.model;
    }

    static void clear() {
        textures.keySet().forEach(ClientVersion::release);
        textures.clear();
        rows.clear();
        players.clear();
        fetching.clear();
        // Also drops the wardrobe preview, since its row's texture id has just been released.
        stopPreview();
    }
}
