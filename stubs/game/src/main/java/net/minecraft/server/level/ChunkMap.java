// Stand-in for Minecraft's ChunkMap: the tracked entities of a level and the connections that see each one.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ChunkMap {
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();

    public void addEntity(Entity entity) {
        // No player sees the entity until move is called, whereas the game's addEntity starts
        // tracking at once for players in range.
        entityMap.put(entity.getId(), new TrackedEntity(entity));
    }

    public void removeEntity(Entity entity) {
        TrackedEntity tracked = entityMap.remove(entity.getId());
        if (tracked != null) for (ServerPlayerConnection viewer : Set.copyOf(tracked.seenBy)) tracked.removePlayer(viewer.getPlayer());
    }

    /** Starts or stops tracking of every other entity for this player, as the game does when it moves. */
    public void move(ServerPlayer player, boolean visible) {
        for (TrackedEntity tracked : entityMap.values()) {
            if (tracked.entity == player) continue;
            if (visible) tracked.updatePlayer(player);
            else tracked.removePlayer(player);
        }
    }

    class TrackedEntity {
        private final Entity entity;
        private final Set<ServerPlayerConnection> seenBy = new HashSet<>();

        TrackedEntity(Entity entity) {
            this.entity = entity;
        }

        void removePlayer(ServerPlayer player) {
            // Unlike NeoForge, no StopTracking event is posted here.
            if (seenBy.remove(player.connection)) player.connection.send(new ClientboundRemoveEntitiesPacket(entity.getId()));
        }

        void updatePlayer(ServerPlayer player) {
            if (player == entity || !seenBy.add(player.connection)) return;
            player.connection.send(new ClientboundAddEntityPacket(entity.getId(), entity.getUUID()));
            NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
        }
    }
}
