// Stand-in for Minecraft's Window: its size in GUI units.
package net.minecraft.client;

public record Window(int getGuiScaledWidth, int getGuiScaledHeight) {
}
