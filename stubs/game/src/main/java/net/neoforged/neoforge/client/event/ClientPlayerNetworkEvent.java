// Stand-in for NeoForge's ClientPlayerNetworkEvent.
package net.neoforged.neoforge.client.event;

import net.minecraft.network.Connection;
import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    private final Connection connection;

    protected ClientPlayerNetworkEvent(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() { return connection; }

    /**
     * NeoForge's event also carries the player and game mode, while this stub holds only the
     * connection.
     */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(Connection connection) { super(connection); }
    }
}
