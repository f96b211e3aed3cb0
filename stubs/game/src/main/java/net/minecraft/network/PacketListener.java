// Stand-in for Minecraft's PacketListener: one side's end of a connection.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

public interface PacketListener {
    /** Handles a vanilla packet that arrived from the other side. */
    default void handle(Packet<?> packet) { }
}
