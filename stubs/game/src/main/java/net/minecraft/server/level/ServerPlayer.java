// Stand-in for Minecraft's ServerPlayer: a player on the server with its connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(ServerLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }

    /**
     * The game sends a system chat packet, while this stub only passes the text on to the
     * connection.
     */
    public void sendSystemMessage(Component message) {
        connection.sendSystemMessage(message);
    }
}
