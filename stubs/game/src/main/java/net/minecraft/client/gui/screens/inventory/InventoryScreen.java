// Stand-in for Minecraft's InventoryScreen entity preview: draws a player front view with its skin.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public class InventoryScreen {
    public static void renderEntityInInventoryFollowsAngle(GuiGraphics graphics, int x1, int y1, int x2, int y2, int scale, float yOffset, float angleX, float angleY, LivingEntity entity) {
        // Non-player entities draw nothing here; Minecraft renders any living entity.
        if (!(entity instanceof AbstractClientPlayer player)) return;
        PlayerSkin skin = player.getSkin();
        graphics.paintFigure(skin.body().texturePath(), skin.cape() == null ? null : skin.cape().texturePath(), skin.model() == PlayerModelType.SLIM, angleX, x1, y1, x2, y2);
    }
}
