// Stand-in for Minecraft's ClientboundAddEntityPacket.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;

/**
 * Carries only an id and a UUID, unlike the game's packet.
 */
public record ClientboundAddEntityPacket(int id, UUID uuid) implements Packet<Object> {
}
