// Stand-in for Minecraft's PlayerInfo: a tab-list entry with the profile the client draws a player from.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() { return profile; }

    public PlayerSkin getSkin() {
        return Minecraft.getInstance().getSkinManager().createLookup(profile, false).get();
    }
}
