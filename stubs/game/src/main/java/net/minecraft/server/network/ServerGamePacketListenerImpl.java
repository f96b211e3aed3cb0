// Stand-in for Minecraft's ServerGamePacketListenerImpl: the server's end of a player's connection.
package net.minecraft.server.network;

import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements ServerPlayerConnection, PacketListener {
    private final Connection connection;
    private final ServerPlayer player;
    private final Consumer<String> chat;

    /** Chat is shown on the player's screen, here handed to the host. */
    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player, Consumer<String> chat) {
        this.connection = connection;
        this.player = player;
        this.chat = chat;
        connection.setListener(this);
        player.connection = this;
    }

    @Override public ServerPlayer getPlayer() { return player; }

    @Override public void send(Packet<?> packet) { connection.send(packet); }

    /**
     * NeoForge wraps a payload in a custom-payload packet before sending, while this stub hands
     * the payload itself to the connection.
     */
    public void send(CustomPacketPayload payload) { connection.send(payload); }

    public void sendSystemMessage(Component message) { chat.accept(message.getString()); }

    public Connection getConnection() { return connection; }
}
