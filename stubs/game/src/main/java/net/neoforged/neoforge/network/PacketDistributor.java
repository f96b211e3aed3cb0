// Stand-in for NeoForge's PacketDistributor: sends payloads from the server.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        player.connection.send(payload);
        // Each extra payload goes out as its own send in this stub, unlike NeoForge, which wraps a
        // payload and its extras together in one bundle packet.
        for (CustomPacketPayload more : payloads) player.connection.send(more);
    }
}
