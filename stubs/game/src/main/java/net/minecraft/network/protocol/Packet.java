// Stand-in for Minecraft's Packet: anything one side sends to the other.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
