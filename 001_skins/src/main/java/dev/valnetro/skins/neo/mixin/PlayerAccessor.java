/*
 * Mixin interface adding a setter for Player's gameProfile field so a player's profile can be
 * swapped.
 */
package dev.valnetro.skins.neo.mixin;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Player.class)
public interface PlayerAccessor {
    @Accessor("gameProfile")
    @Mutable
    void setGameProfile(GameProfile profile);
}
