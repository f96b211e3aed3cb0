// Stand-in for Minecraft's DefaultPlayerSkin: the built-in skin a UUID gets.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public class DefaultPlayerSkin {
    public static PlayerSkin get(UUID id) {
        // Only Steve or Alex, by hash parity; Minecraft picks among several default skins.
        boolean slim = (id.hashCode() & 1) == 1;
        var body = new ClientAsset.ResourceTexture(Identifier.parse(slim ? "entity/player/slim/alex" : "entity/player/wide/steve"));
        return new PlayerSkin(body, null, null, slim ? PlayerModelType.SLIM : PlayerModelType.WIDE, true);
    }
}
