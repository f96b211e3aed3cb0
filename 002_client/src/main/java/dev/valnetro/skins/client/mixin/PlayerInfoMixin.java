/*
 * Rewrites the result of the game's per-player skin lookup with the textures registered for that
 * player's profile id.
 */
package dev.valnetro.skins.client.mixin;

import dev.valnetro.skins.client.Textures;

import java.util.UUID;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Substitui skin, capa, elytra e modelo do jogador pelas texturas registradas em Textures.
@Mixin(PlayerInfo.class)
public class PlayerInfoMixin {
    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void appearance(CallbackInfoReturnable<PlayerSkin> callback) {
        PlayerInfo player = (PlayerInfo) (Object) this;
        PlayerSkin original = callback.getReturnValue();
        UUID profile = player.getProfile().id();
        String skin = Textures.skin(profile);
        String cape = Textures.cape(profile);
        // With neither a skin nor a cape registered, the game's own value stands.
        if (skin == null && cape == null) return;
        // A registered cape replaces both the cape and the elytra textures. The model type follows
        // only a registered skin: "slim" gives slim and any other value gives wide, while without
        // a skin the original model is kept.
        callback.setReturnValue(new PlayerSkin(
                skin == null ? original.body()
                        : new ClientAsset.ResourceTexture(Identifier.parse(skin)),
                cape == null ? original.cape()
                        : new ClientAsset.ResourceTexture(Identifier.parse(cape)),
                cape == null ? original.elytra()
                        : new ClientAsset.ResourceTexture(Identifier.parse(cape)),
                skin == null ? original.model()
                        : Textures.model(profile).equals("slim")
                        ? PlayerModelType.SLIM : PlayerModelType.WIDE,
                false));
    }
}
