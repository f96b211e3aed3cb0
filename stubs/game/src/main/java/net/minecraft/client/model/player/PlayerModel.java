// Stand-in for Minecraft's PlayerModel: the head to turn and the arm width.
package net.minecraft.client.model.player;

import net.minecraft.client.model.geom.ModelPart;

public class PlayerModel {
    public final ModelPart head = new ModelPart();
    public final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        this.slim = slim;
    }
}
