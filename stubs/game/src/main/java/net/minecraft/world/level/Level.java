// Stand-in for Minecraft's Level: a world players stand in.
package net.minecraft.world.level;

public abstract class Level {
}
