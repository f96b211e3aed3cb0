// Stand-in for Minecraft's ClientPacketListener: the client's end of the game connection and its tab list.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;

public class ClientPacketListener implements PacketListener {
    private final Connection connection;
    private final Map<UUID, PlayerInfo> playerInfo = new ConcurrentHashMap<>();
    private final Consumer<Packet<?>> observer;

    /** The observer sees every vanilla packet, as a debug screen would. */
    public ClientPacketListener(Connection connection, Consumer<Packet<?>> observer) {
        this.connection = connection;
        this.observer = observer;
        connection.setListener(this);
    }

    public Connection getConnection() { return connection; }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return connection.hasChannel(type); }

    public PlayerInfo getPlayerInfo(UUID id) { return playerInfo.get(id); }

    @Override public void handle(Packet<?> packet) {
        if (packet instanceof ClientboundPlayerInfoRemovePacket remove) remove.profileIds().forEach(playerInfo::remove);
        // Each listed profile gets a fresh entry whatever the actions; Minecraft adds entries only
        // for the add-player action.
        if (packet instanceof ClientboundPlayerInfoUpdatePacket update) update.profiles().forEach(profile -> playerInfo.put(profile.id(), new PlayerInfo(profile)));
        observer.accept(packet);
    }
}
