// Stand-in for Minecraft's PlayerModelType: wide (classic) or slim arms.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM, WIDE
}
