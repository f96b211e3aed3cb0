/*
 * Adapts profile and tracking operations to this game version. name and copy read a GameProfile or
 * pass it through. tracking checks whether one player's connection is in another player's seen-by
 * set, and apply rebuilds a player's profile from a stored original with new textures.
 */
package dev.valnetro.skins.neo;

import com.google.common.collect.LinkedHashMultimap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;

import dev.valnetro.skins.neo.mixin.ChunkMapAccessor;
import dev.valnetro.skins.neo.mixin.PlayerAccessor;
import dev.valnetro.skins.neo.mixin.TrackedEntityAccessorInvoker;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerPlayer;

public final class VersionAdapter {
    /**
     * The same player always counts and different levels never do. Otherwise the subject's
     * chunk-map entry is looked up by entity id, and a missing entry means the subject is not
     * tracked.
     */
    public static boolean tracking(ServerPlayer observer, ServerPlayer source) {
        if (observer == source) return true;
        if (observer.level() != source.level()) return false;
        ChunkMap map = source.level().getChunkSource().chunkMap;
        TrackedEntityAccessorInvoker tracked = (TrackedEntityAccessorInvoker) ((ChunkMapAccessor) map).getEntityMap().get(source.getId());
        return tracked != null && tracked.getSeenBy().contains(observer.connection);
    }
    public static String name(GameProfile p) { return p.name(); }
    public static GameProfile copy(GameProfile p) { return p; }
    /**
     * Properties start from the original on every call. When skin or its textures object is
     * missing or JSON null, or when value or signature is JSON null, the original textures
     * property is kept.
     */
    public static void apply(ServerPlayer player, GameProfile original, JsonObject profile) {
        LinkedHashMultimap<String, Property> properties = LinkedHashMultimap.create(original.properties());
        JsonElement skin = profile.get("skin"), texture = skin == null || skin.isJsonNull() ? null : skin.getAsJsonObject().get("textures");
        if (texture != null && texture.isJsonObject() && !texture.getAsJsonObject().get("value").isJsonNull() && !texture.getAsJsonObject().get("signature").isJsonNull()) {
            // removeAll before put leaves exactly one textures property.
            JsonObject signed = texture.getAsJsonObject(); properties.removeAll("textures");
            properties.put("textures", new Property("textures", signed.get("value").getAsString(), signed.get("signature").getAsString()));
        }
        ((PlayerAccessor) player).setGameProfile(new GameProfile(original.id(), original.name(), new PropertyMap(properties)));
    }
}
