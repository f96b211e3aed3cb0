// Stand-in for Minecraft's SkinManager: a profile's skin from its signed textures property, else the default skin; textures are not downloaded.
package net.minecraft.client.resources;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Supplier;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public class SkinManager {
    /**
     * requireSecure is ignored; Minecraft's lookup then checks the textures signature.
     */
    public Supplier<PlayerSkin> createLookup(GameProfile profile, boolean requireSecure) {
        return () -> {
            Property textures = profile.properties().get("textures").stream().findFirst().orElse(null);
            if (textures == null) return DefaultPlayerSkin.get(profile.id());
            JsonObject all = JsonParser.parseString(new String(Base64.getDecoder().decode(textures.value()), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("textures");
            JsonObject skin = all.getAsJsonObject("SKIN");
            JsonObject cape = all.getAsJsonObject("CAPE");
            boolean slim = skin != null && skin.has("metadata") && "slim".equals(skin.getAsJsonObject("metadata").get("model").getAsString());
            ClientAsset.Texture body = skin == null ? DefaultPlayerSkin.get(profile.id()).body() : texture(skin);
            return new PlayerSkin(body, cape == null ? null : texture(cape), cape == null ? null : texture(cape), slim ? PlayerModelType.SLIM : PlayerModelType.WIDE, textures.signature() != null);
        };
    }

    private static ClientAsset.Texture texture(JsonObject entry) {
        String url = entry.get("url").getAsString();
        return new ClientAsset.ResourceTexture(Identifier.fromNamespaceAndPath("minecraft", "skins/" + url.substring(url.lastIndexOf('/') + 1).toLowerCase()));
    }
}
